/*
 * Lets the tests start the catalogue server once per JVM and obtain a service whose download has
 * finished.
 */
package com.dordera.openskyradio;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.BindException;

import org.robolectric.Robolectric;

import webservice.StationWebService;

/** The host's part for the tests: the stand-in web service and a service that has downloaded. */
class Host {
    static boolean serving = false;

    static void serveCatalogue() throws Exception {
        if (serving)
            return;
        try {
            // The catalogue directory comes from the catalogue system property and defaults to
            // stubs/catalogue. A BindException is taken to mean a server is already serving.
            StationWebService.start(new File(System.getProperty("catalogue", "stubs/catalogue")));
        } catch (BindException alreadyServing) {
        }
        serving = true;
    }

    /** Creates the service as the host does and waits until its download thread has built the shows. */
    static BackgroundAudioService downloadedService() throws Exception {
        serveCatalogue();
        BackgroundAudioService service = Robolectric.buildService(BackgroundAudioService.class).create().get();
        // Polls every 50 ms for at most 600 tries, about 30 s. It stops once the shows exist and
        // the download thread is in a timed wait, which is taken as the end of its pass.
        for (int i = 0; i < 600 && !(service.mwksshowobjects != null
                && service.mDownloadThread.getState() == Thread.State.TIMED_WAITING); i++)
            Thread.sleep(50);
        assertTrue("download finished", service.doneLoading());
        return service;
    }
}
