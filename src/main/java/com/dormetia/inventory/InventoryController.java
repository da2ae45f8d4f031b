/*
 * Downloads a file over HTTP to local storage on a background job handler and reports the outcome
 * through a listener. A lazily created shared instance owns no state of its own, so each call runs
 * independently. Data flows from the connection's input stream through a 4096-byte buffer into a
 * file, while progress percentages are posted to the UI handler. Completion and error callbacks
 * are invoked directly on the job handler's thread, not posted to the UI handler, so listeners
 * must switch threads themselves before touching views.
 */
package com.dormetia.inventory;

import com.dormetia.App;
import com.dormetia.enums.Constant;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InventoryController implements Constant {
    public static InventoryController instance;

    private InventoryController() {
    }

    /**
     * Creates the instance on first call and returns the same one afterwards; there is no
     * synchronization, so it relies on being called from one thread.
     */
    public static InventoryController getInstance() {
        if (instance == null) {
            instance = new InventoryController();
        }
        return instance;
    }

    public interface OnVideoDownloadListener {
        void onCompleted(String filepath);

        void onError(String error);

        void onProgress(int percent);
    }

    /**
     * Delegates with a null output path, which makes the download pick a generated temporary file
     * name.
     */
    public void downloadVideoFromUrl(final String urlPath, final OnVideoDownloadListener listener) {
        downloadVideoFromUrl(urlPath, null, listener);
    }

    public void downloadVideoFromUrl(final String urlPath,
                                     final String outputPath,
                                     final OnVideoDownloadListener listener) {
        App.getInstance().getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                InputStream input = null;
                OutputStream output = null;

                try {
                    connection = (HttpURLConnection) new URL(urlPath).openConnection();
                    // Caches are disabled so each call fetches fresh bytes from the server instead
                    // of a cached response.
                    connection.setDefaultUseCaches(false);
                    connection.setUseCaches(false);
                    connection.connect();

                    // expect HTTP 200 OK
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // Returning here still runs the finally block, which disconnects the
                        // connection.
                        listener.onError("There was a problem downloading video file.");
                        return;
                    }

                    // This is -1 when the server sends no Content-Length, in which case no
                    // progress is reported at all.
                    final int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();

                    final String filePath = outputPath == null ? App.getInstance()
                            .newFileName("cma_tmp_", 1) : outputPath;
                    output = new FileOutputStream(filePath);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;

                        if (fileLength > 0) {
                            // The running total is copied into a final local so the posted
                            // runnable sees the value at this moment, and the multiplication
                            // happens in long arithmetic, so large files do not overflow; for
                            // example 2048 of 8192 bytes gives 25.
                            final long t = total;
                            App.getInstance().getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress((int) (t * 100 / fileLength));
                                }
                            });
                        }
                        output.write(data, 0, count);
                    }

                    listener.onCompleted(filePath);

                } catch (Exception e) {
                    // The message may be null for exceptions created without one.
                    listener.onError(e.getMessage());
                } finally {
                    // Output is closed before input; any IOException while closing is swallowed so
                    // the disconnect below still happens.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            }
        });
    }
}
