/*
 * Checks Splash's two start paths. With a network, it starts the audio service, clears the
 * doneinitializing flag, and moves to the launcher on a touch. Without one, it shows a toast,
 * finishes, and starts nothing.
 */
package com.dordera.openskyradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlineStartsServiceResetsFlagAndOpensLauncherOnTouch() throws Exception {
        // The flag is set true first, so the assert below can show that Splash reset it.
        app.getSharedPreferences("WaveCast", Context.MODE_PRIVATE).edit().putBoolean("doneinitializing", true).commit();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundAudioService.class.getName(), service.getComponent().getClassName());
        assertFalse(app.getSharedPreferences("WaveCast", Context.MODE_PRIVATE).getBoolean("doneinitializing", true));

        long start = SystemClock.uptimeMillis();
        Intent next = null;
        // Keeps touching, 20 ms apart for up to 100 tries or about 2 s, because the launcher may
        // not open on the first touch.
        for (int i = 0; i < 100 && next == null; i++) {
            splash.onTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 0, 0, 0));
            Thread.sleep(20);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(OpenSkyRadioAndroidApp1Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineShowsToastFinishesAndStartsNothing() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to Splash.
        shadowOf(cm).setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot connect to the Internet. Exiting."));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
