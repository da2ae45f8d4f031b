// Stands in for the device's microphone and audio encoder behind android.media.MediaRecorder (its
// native layer): stop() has Debian's ffmpeg write a plain 440 Hz tone, as long as the recording ran on
// the (fake) uptime clock and at least 100 ms, into the output file. Debian's ffmpeg has no AMR
// encoder, so THREE_GPP holds AAC in a 3gp file; MPEG_4 holds AAC in an mp4 (m4a) file.
package com.dormetia.stubs.media;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;

@Implements(value = MediaRecorder.class)
public class MediaRecorderShadow {
    private int format = MediaRecorder.OutputFormat.THREE_GPP;
    private String path;
    private long started = -1;

    @Implementation
    protected void setOutputFormat(int outputFormat) {
        format = outputFormat;
    }

    // prepare() opens the output (path, File or descriptor) and hands its descriptor on here.
    @Implementation
    protected void _setOutputFile(FileDescriptor fd) throws IOException {
        try {
            path = MediaMetadataRetrieverShadow.pathOf(fd);
        } catch (Exception e) {
            throw new IOException("unusable output file", e);
        }
    }

    @Implementation
    protected void start() {
        if (path == null)
            throw new IllegalStateException("start called before prepare");
        started = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void stop() {
        if (started < 0)
            throw new IllegalStateException("stop called while not recording");
        long ms = Math.max(100, SystemClock.uptimeMillis() - started);
        started = -1;
        if (MediaMetadataRetrieverShadow.run(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=" + ms + "ms", "-ac", "1", "-c:a", "aac",
                "-f", format == MediaRecorder.OutputFormat.MPEG_4 ? "mp4" : "3gp", path)) == null)
            throw new RuntimeException("stop failed");
    }
}
