/*
 * Checks what BackgroundAudioService's download leaves behind: the raw catalogue saved in shared
 * preferences, episodes regrouped per show, the show and ad objects, and cover bitmaps cached in
 * private files. Each test gets its service from Host.downloadedService, which serves the
 * catalogue and waits for the download thread. pref reads back the saved strings the same way the
 * app does.
 */
package com.dordera.openskyradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogueDownloadTest {
    Application app = RuntimeEnvironment.getApplication();

    String pref(String key) {
        return WKSUtility.readSharedPreference(key, app);
    }

    @Test
    public void downloadSavesRegroupsBuildsShowsReadsAdsAndCachesCovers() throws Exception {
        BackgroundAudioService service = Host.downloadedService();

        // episode-1 keeps the downloaded episode list in its still-encoded form; the per-show keys
        // below are derived from it.
        assertTrue(pref("episode-1").startsWith("Monday~Traffic+and+weather~"));
        assertTrue(pref("listofshows").contains("Morning+Talk"));
        assertTrue(pref("video").contains("Studio+tour"));
        assertTrue(pref("forum").contains("Song+requests"));
        assertTrue(pref("ad").contains("shop.php"));
        // grouped by the fourth field, first three fields re-encoded; the four-field line is dropped
        assertEquals("Monday%7ETraffic+and+weather%7Ehttp%3A%2F%2Fwww.wavevault.example%2Fmorning1.mp3\n"
                + "Tuesday%7ECity+news%7Ehttp%3A%2F%2Fwww.wavevault.example%2Fmorning2.mp3\n", pref("episode1"));
        // split drops the trailing empty string, so one newline-terminated line counts as 1.
        assertEquals(1, pref("episode3").split("\n").length);

        // the seven-field show line is dropped
        assertEquals(3, service.mwksshowobjects.length);
        WKSUtility.wksshow show = service.mwksshowobjects[0];
        assertEquals("Morning Talk", show.name);
        assertEquals("http://www.wavevault.example/morning.png", show.pic);
        assertEquals("http://www.wavevault.example/morning.php", show.webpage);
        assertEquals(2, service.vad.size());
        assertEquals("Visit our shop", service.vad.get(0).desc);
        assertNull(service.vad.get(1).desc);

        // A fetched cover is 120 wide and 270 tall, while a placeholder is 180 tall, so height
        // tells the two apart below.
        Bitmap cover = service.mImageBitmapwks[0];
        assertEquals(120, cover.getWidth());
        assertEquals(270, cover.getHeight());
        // The cover is also saved under the show's name, letting a later pass load it without the
        // web.
        Bitmap cached = BitmapFactory.decodeStream(app.openFileInput("Morning Talk"));
        assertEquals(270, cached.getHeight());
        // the show whose cover can't be fetched keeps its slot and its placeholder; the next cover is in its own slot
        assertNull(service.mImages[1]);
        assertEquals(180, service.mImageBitmapwks[1].getHeight());
        assertEquals(270, service.mImageBitmapwks[2].getHeight());
    }

    @Test
    public void serviceCreatedAgainDownloadsForItself() throws Exception {
        // A service that was created and then destroyed must not stop a new one from running its
        // own download.
        Robolectric.buildService(BackgroundAudioService.class).create().destroy();
        assertEquals(3, Host.downloadedService().mwksshowobjects.length);
    }

    @Test
    public void nextPassReadsCoverFromCacheBeforeWeb() throws Exception {
        BackgroundAudioService service = Host.downloadedService();
        // A 7 by 7 PNG saved under the third show's name must be preferred over the web cover,
        // giving height 7.
        try (FileOutputStream out = app.openFileOutput("Evening Stories", Context.MODE_PRIVATE)) {
            Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        // Clearing slot 0 makes this pass rebuild it as well; it still comes out 270 tall.
        service.mImages[0] = null;
        assertTrue(service.createReflectedImages(false));
        assertEquals(7, service.mImageBitmapwks[2].getHeight());
        assertEquals(270, service.mImageBitmapwks[0].getHeight());
    }

    @Test
    public void notificationOnlyWhenEpisodeListChanged() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A different saved list makes the downloaded one count as changed, so one notification is
        // posted, and it opens the launcher. The second download finds an identical list and posts
        // none.
        app.getSharedPreferences("WaveCast", Context.MODE_PRIVATE).edit().putString("episode-1", "old list\n").commit();
        Host.downloadedService();
        assertEquals(1, shadowOf(nm).size());
        assertEquals(OpenSkyRadioAndroidApp1Activity.class.getName(), shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());

        nm.cancelAll();
        Host.downloadedService();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void showNumbersAreTheTextBeforeTheFirstTilde() {
        // As the expected array shows, blank lines yield nothing and an encoded tilde counts as a
        // separator.
        assertArrayEquals(new String[] {"12", "7"}, WKSUtility.getShowNumbers("12~a~b\n\n7%7Eb\n"));
        try {
            // A nonblank line without a tilde throws StringIndexOutOfBoundsException instead of
            // being skipped.
            WKSUtility.getShowNumbers("no separator\n");
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }
}
