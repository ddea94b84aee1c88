/*
 * Exercises the launcher's carousel and the list screens it opens. tap clicks a carousel child and
 * returns the next activity intent the shadow recorded, or null when the click opens a dialog
 * instead. press clicks an alert dialog button and idles the main looper so the posted work runs.
 * list saves a preference string and builds the screen that reads it, and title and click read and
 * tap its rows.
 */
package com.dordera.openskyradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.carouseldemo.controls.Carousel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh test instance per method, so every test gets a new launcher.
     */
    OpenSkyRadioAndroidApp1Activity launcher = Robolectric.buildActivity(OpenSkyRadioAndroidApp1Activity.class).setup().get();

    Intent tap(int position) {
        ((Carousel) launcher.findViewById(R.id.carousel)).getChildAt(position).performClick();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void carouselPositionsOpenTheirScreens() {
        assertEquals(CoverFlowExample.class.getName(), tap(0).getComponent().getClassName());
        Intent fb = tap(1);
        assertEquals(wksWebActivity.class.getName(), fb.getComponent().getClassName());
        assertEquals("http://www.wavevault.example/mobileapp.php?type=fb", fb.getStringExtra("url"));
        assertEquals("http://www.wavevault.example/about.php", tap(2).getStringExtra("url"));
        assertEquals(wksVideoList.class.getName(), tap(3).getComponent().getClassName());
        assertEquals(wksForumList.class.getName(), tap(4).getComponent().getClassName());
    }

    void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mailDialogSendsTypedTextOrSaysThereIsNoMailApp() {
        // Position 5 opens a dialog rather than an activity, hence null.
        assertNull(tap(5));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Hello station");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"info@wavevault.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello station", mail.getStringExtra(Intent.EXTRA_TEXT));

        tap(5);
        // The negative button closes the dialog without starting anything.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // With activity checking on, starting an intent that no activity handles fails, and the
        // app answers with the toast checked below.
        shadowOf(app).checkActivities(true);
        tap(5);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheStationText() {
        launcher.share();
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://www.wavevault.example"));
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-hdpi")
    public void logoIsCappedAtThirtyPercentOfTheScreen() {
        DisplayMetrics d = launcher.getResources().getDisplayMetrics();
        assertEquals(1.5f, d.density, 0);
        ImageView logo = (ImageView) launcher.findViewById(R.id.splashscreen);
        assertEquals((int) (d.widthPixels * .3), logo.getMaxWidth());
        assertEquals((int) (d.heightPixels * .3), logo.getMaxHeight());
    }

    @Test
    public void webActivityLoadsItsUrl() {
        wksWebActivity web = Robolectric.buildActivity(wksWebActivity.class,
                new Intent(app, wksWebActivity.class).putExtra("url", "http://www.wavevault.example/about.php")).setup().get();
        assertEquals("http://www.wavevault.example/about.php",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Both list screens read the WaveCast preference file and show their rows in R.id.videos.
     */
    ListView list(Class<? extends android.app.Activity> screen, String key, String lines) {
        app.getSharedPreferences("WaveCast", Context.MODE_PRIVATE).edit().putString(key, lines).commit();
        return (ListView) Robolectric.buildActivity(screen).setup().get().findViewById(R.id.videos);
    }

    String title(ListView lv, int position) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.textview1)).getText().toString();
    }

    Intent click(ListView lv, int position) {
        // The view is passed as null and the position doubles as the row id.
        lv.performItemClick(null, position, position);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void videoListOpensTheVideo() {
        // An encoded line and a plain url|title line both parse, giving two rows, and the first
        // title comes out decoded.
        ListView lv = list(wksVideoList.class, "video", "http%3A%2F%2Fv.example%2F1.mp4%7CStudio+tour\nhttp://v.example/2.mp4|Concert\n");
        assertEquals(2, lv.getCount());
        assertEquals("Studio tour", title(lv, 0));
        Intent view = click(lv, 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://v.example/2.mp4", view.getDataString());
    }

    @Test
    public void forumListSkipsLinesWithoutTildeAndOpensTheTopic() {
        // The line without a tilde is dropped, leaving two rows. The text before the tilde becomes
        // the t parameter of the topic URL.
        ListView lv = list(wksForumList.class, "forum", "101~Welcome\nno separator\n102%7ESong+requests\n");
        assertEquals(2, lv.getCount());
        assertEquals("Song requests", title(lv, 1));
        Intent view = click(lv, 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.wavevault.example/viewtopic.php?t=102", view.getDataString());
    }
}
