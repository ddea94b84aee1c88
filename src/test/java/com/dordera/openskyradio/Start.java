/*
 * Plays the host step by step. open builds whatever activity an intent names and prints it, next
 * waits for the app to ask for an activity, and idle advances the main looper one second. run
 * opens Splash, then creates, starts and binds the service Splash asked for, and opens the
 * launcher. It waits for the download and prints the shows, then optionally taps a carousel item
 * and, on the show browser, an episode.
 */
package com.dordera.openskyradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.carouseldemo.controls.Carousel;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in Robolectric, its host here, as a user would: Splash from the launcher icon,
 * the catalogue served by the stand-in web service. The host's part only: it creates the service
 * and the activities that the app asks for, and prints each screen reached. -Dtap=N taps the
 * launcher's carousel item N; on the show browser it then taps the first episode.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    Application app = RuntimeEnvironment.getApplication();

    Activity open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + (intent.hasExtra("url") ? " " + intent.getStringExtra("url") : ""));
        return screen;
    }

    Activity next() throws Exception {
        // Polls 100 times, 50 ms apart, for up to 5 s.
        for (int i = 0; i < 100; i++) {
            Intent asked = shadowOf(app).getNextStartedActivity();
            if (asked != null)
                return asked.getComponent() == null ? null : open(asked);
            Thread.sleep(50);
        }
        return null;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void run() throws Exception {
        Host.serveCatalogue();
        // the device plays whatever audio it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        open(new Intent(app, Splash.class));

        Intent asked = shadowOf(app).getNextStartedService();
        // Null when Splash found no network and started nothing.
        if (asked == null)
            return;
        // Flags 0 and start id 1 for the single start command.
        BackgroundAudioService service = Robolectric.buildService(BackgroundAudioService.class, asked).create().startCommand(0, 1).get();
        // Any later bind, such as the show browser's, receives this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudioService.class), service.onBind(asked));
        System.out.println("Service: BackgroundAudioService downloading");
        Activity screen = next();

        // Waits up to 10 s, 200 tries of 50 ms, for the download to finish.
        for (int i = 0; i < 200 && !service.doneLoading(); i++)
            Thread.sleep(50);
        // Prints each show's id, name and cover address.
        for (WKSUtility.wksshow show : service.mwksshowobjects)
            System.out.println("Show " + show.id + ": " + show.name + " " + show.pic);

        if (System.getProperty("tap") == null)
            return;
        ((Carousel) screen.findViewById(R.id.carousel)).getChildAt(Integer.parseInt(System.getProperty("tap"))).performClick();
        idle();
        screen = next();
        if (screen instanceof CoverFlowExample) {
            idle();
            System.out.println("Covers: " + ((Gallery) screen.findViewById(R.id.coverflow)).getCount()
                    + ", description: " + ((TextView) screen.findViewById(R.id.description)).getText());
            ListView episodes = (ListView) screen.findViewById(R.id.episodes);
            episodes.performItemClick(null, 0, 0);
            // Joining the player thread makes the printed text and state reflect the finished
            // load.
            BackgroundAudioService.playerThread.join();
            System.out.println("Playing: " + ((TextView) screen.findViewById(R.id.playertext)).getText() + " " + service.isPlaying());
        }
    }
}
