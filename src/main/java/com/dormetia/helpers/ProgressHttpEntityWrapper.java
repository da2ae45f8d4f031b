/*
 * Wraps an HttpEntity so that, while it is written, a FilterOutputStream counts the bytes and
 * reports them as a percent of the entity's length.
 */
package com.dormetia.helpers;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An entity that reports how much of it has been written, in percent of its length.
 */
public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

    /**
     * Called on the writing thread each time the whole percent changes, 0..100.
     */
    public interface ProgressCallback {
        void progress(float percent);
    }

    private final ProgressCallback progressCallback;

    public ProgressHttpEntityWrapper(HttpEntity entity, ProgressCallback progressCallback) {
        super(entity);
        this.progressCallback = progressCallback;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // An unknown length is negative, and then nothing is reported.
        final long total = getContentLength();
        super.writeTo(new FilterOutputStream(out) {
            private long written;
            private int lastPercent = -1;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes the whole block to the wrapped stream in one call, instead of
                // FilterOutputStream's byte-by-byte loop.
                out.write(b, off, len);
                count(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                count(1);
            }

            private void count(int len) {
                written += len;
                if (total > 0 && progressCallback != null) {
                    // For example, 250 of 1000 bytes gives 25.0; the float is passed as it is, but
                    // calls happen only when its whole part changes.
                    float percent = Math.min(100f, written * 100f / total);
                    if ((int) percent != lastPercent) {
                        lastPercent = (int) percent;
                        progressCallback.progress(percent);
                    }
                }
            }
        });
    }
}
