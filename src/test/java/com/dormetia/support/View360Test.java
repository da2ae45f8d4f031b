/*
 * Checks View360's download of its first outside image against a stub HTTP server: a good URL
 * yields one completion and a half-size bitmap, while a missing file or a malformed URL yields
 * none and keeps the earlier image. The helper waits on the downloader thread and then drains the
 * main looper before counting.
 */
package com.dormetia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.dormetia.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class View360Test {

    private static View360 view(String url) throws Exception {
        return new View360(new JSONObject().put("view_360_id", 7).put("dealership_id", 1).put("stock_id", 102)
                .put("stock_number", "U2002").put("stock_vin", "VIN102").put("images_outside", new JSONArray().put(url)));
    }

    /** Runs downloadImage to its end and counts the completions that reach the UI thread. */
    private static int download(View360 view) throws Exception {
        AtomicInteger done = new AtomicInteger();
        view.downloadImage(done::incrementAndGet);
        // Only live threads are listed, so this joins any download still running under that name;
        // a thread that has already finished is simply absent.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("View360ImageDownloader")) {
                thread.join();
            }
        }
        // Completions reach the main looper, so they are counted only after it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return done.get();
    }

    @Test
    public void downloadImageFetchesTheFirstOutsideImageAndABadUrlDoesNothing() throws Exception {
        StubServer server = StubServer.start();
        try {
            View360 view = view(server.baseUrl() + "/files/v360_outside.png");
            assertEquals(1, download(view));
            Bitmap image = view.getImage();
            assertEquals(80, image.getWidth()); // 160x120 at half size

            view.setImageUrl(server.baseUrl() + "/files/missing.png");
            assertEquals(0, download(view));
            view.setImageUrl("not a url");
            assertEquals(0, download(view));
            assertSame(image, view.getImage());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
