/*
 * Drives the show browser and the service's player under Robolectric. knownMedia registers the two
 * episode URLs so the shadow MediaPlayer can prepare them, and any other URL fails. browse hands
 * the activity a given service's binder and advances the main looper one second, so the connection
 * and the first update tick run. until and popupShown poll while idling the looper, because the ad
 * popup is shown from another thread. played joins the player thread and then idles, so its posted
 * results reach the views.
 */
package com.dordera.openskyradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ShowBrowserTest {
    static final String MONDAY = "http://www.wavevault.example/morning1.mp3";
    static final String TUESDAY = "http://www.wavevault.example/morning2.mp3";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void knownMedia() {
        // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay.
        for (String url : new String[] {MONDAY, TUESDAY})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    ActivityController<CoverFlowExample> browse(BackgroundAudioService service) {
        // Binding returns this binder without creating a service, so each test decides whether the
        // service has downloaded.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudioService.class), service.onBind(null));
        ActivityController<CoverFlowExample> browser = Robolectric.buildActivity(CoverFlowExample.class).setup();
        idle(1);
        return browser;
    }

    /** Runs the main thread's posted work until done holds, for at most the given milliseconds. */
    void until(BooleanSupplier done, int millis) throws Exception {
        // Runs millis / 20 rounds of 20 ms each; 5000 gives 250 rounds.
        for (int i = 0; i < millis / 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the popup's thread to show it on the main thread. */
    boolean popupShown() throws Exception {
        until(() -> WKSUtility.p != null && WKSUtility.p.isShowing(), 5000);
        // Reports the state after waiting, false if the popup never showed in time.
        return WKSUtility.p.isShowing();
    }

    void played() throws Exception {
        BackgroundAudioService.playerThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browserShowsCoversDescriptionEpisodesAndPlaysTheTappedOne() throws Exception {
        BackgroundAudioService service = Host.downloadedService();
        ActivityController<CoverFlowExample> screen = browse(service);
        CoverFlowExample browser = screen.get();

        Gallery g = (Gallery) browser.findViewById(R.id.coverflow);
        // Three shows give three covers, and gallery items are the service's own bitmap objects,
        // since covers copies the references.
        assertEquals(3, g.getCount());
        assertSame(service.mImageBitmapwks[2], g.getItemAtPosition(2));
        assertEquals("News and talk for the bay area", ((TextView) browser.findViewById(R.id.description)).getText().toString());
        ListView episodes = (ListView) browser.findViewById(R.id.episodes);
        assertEquals(2, episodes.getCount());
        // The first show is selected at start, so the list uses the adapter cached under episode1.
        assertSame(episodes.getAdapter(), service.episodes.get("episode1"));

        // The selection listener fires only once the looper runs, which idle(1) provides.
        g.setSelection(2);
        idle(1);
        assertEquals("Stories before bed", ((TextView) browser.findViewById(R.id.description)).getText().toString());
        assertEquals(1, episodes.getCount());

        g.setSelection(0);
        idle(1);
        // Row 1 of the first show is the Tuesday episode.
        episodes.performItemClick(null, 1, 1);
        played();
        assertTrue(service.isPlaying());
        assertEquals("Tuesday", ((TextView) browser.findViewById(R.id.playertext)).getText().toString());
        // The service is playing, so the button pauses it.
        browser.findViewById(R.id.playerbutton).performClick();
        assertFalse(service.isPlaying());

        assertTrue(popupShown());
        LinearLayout ad = (LinearLayout) WKSUtility.p.getContentView();
        // The last child holds the ad text. One ad has a null desc, so either "Visit our shop" or
        // an empty string is accepted.
        assertTrue(((TextView) ad.getChildAt(ad.getChildCount() - 1)).getText().toString().matches("Visit our shop|"));
        screen.destroy();
        // onDestroy dismisses the ad popup.
        assertFalse(WKSUtility.p.isShowing());
    }

    @Test
    public void loadingDialogShowsUntilTheServiceHasLoaded() {
        // Built but not created, so doneLoading is false when the browser connects and the loading
        // dialog appears. After init, the next tick dismisses it.
        BackgroundAudioService service = Robolectric.buildService(BackgroundAudioService.class).get();
        browse(service);
        assertTrue(WKSUtility.isDialogShowing());
        service.init();
        idle(1);
        assertFalse(WKSUtility.isDialogShowing());
    }

    @Test
    public void playbackLoadsPausesSeeksAndStops() throws Exception {
        ServiceController<BackgroundAudioService> controller = Robolectric.buildService(BackgroundAudioService.class);
        controller.get().mDownloadThread = new Thread(); // no download for this test
        BackgroundAudioService service = controller.create().get();
        service.loadAndPlay(MONDAY, "Monday");
        played();
        MediaPlayer first = BackgroundAudioService.getMediaPlayer();
        assertTrue(service.isPlaying());
        assertEquals("Monday", service.getDesc());

        service.loadAndPlay(TUESDAY, "Tuesday");
        played();
        // Loading a second episode releases the first player, which puts its shadow in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(service.isPlaying());
        service.pause();
        assertFalse(service.isPlaying());
        service.play();
        service.seek(5000);
        // Idling lets any work posted by seek finish before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, BackgroundAudioService.getMediaPlayer().getCurrentPosition());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call must pause playback.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());

        // Finishing the track makes the service stop itself.
        shadowOf(BackgroundAudioService.getMediaPlayer()).invokeCompletionListener();
        assertTrue(shadowOf(service).isStoppedBySelf());

        // This URL was never registered in knownMedia, so preparing fails and the service shows a
        // toast.
        service.loadAndPlay("http://www.wavevault.example/unknown.mp3", "Unknown");
        played();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot load show."));
    }

    @Test
    public void adPopupShowsTextAndCachedImageAndOpensItsLink() throws Exception {
        String img = "http://www.wavevault.example/cached.png";
        // The cached image is named by the URL-encoded image address, and this 9 by 9 PNG must be
        // shown instead of a fetched one.
        try (FileOutputStream out = app.openFileOutput(URLEncoder.encode(img), Context.MODE_PRIVATE)) {
            Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        wksWebActivity a = Robolectric.buildActivity(wksWebActivity.class, new Intent().putExtra("url", "about:blank")).setup().get();
        WKSUtility.showImageToast(a.findViewById(R.id.webview), a, "Visit our shop", "http://www.wavevault.example/shop.php", img, a);
        assertTrue(popupShown());
        LinearLayout ad = (LinearLayout) WKSUtility.p.getContentView();
        assertEquals(9, ((ImageView) ad.getChildAt(0)).getDrawable().getIntrinsicWidth());
        assertEquals("Visit our shop", ((TextView) ad.getChildAt(1)).getText().toString());
        // Tapping the popup opens its link in wksWebActivity.
        ad.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(wksWebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://www.wavevault.example/shop.php", open.getStringExtra("url"));
        // it goes by itself after 5 s
        until(() -> !ad.isAttachedToWindow(), 8000);
        assertFalse(ad.isAttachedToWindow());

        // With a null image no popup shows, checked after 200 ms plus a looper idle.
        WKSUtility.showImageToast(a.findViewById(R.id.webview), a, "No image", "http://x.example/", null, a);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WKSUtility.p.isShowing());
    }
}
