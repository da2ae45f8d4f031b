/*
 * Builds a real video with ffmpeg and checks that MediaMetadata, made directly or through
 * MediaHelpers, reports the video's length and size and returns a full-size frame.
 */
package com.dormetia.support;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dormetia.helpers.MediaHelpers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaMetadataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheRealClip() throws Exception {
        File clip = new File(tmp.getRoot(), "clip.mp4");
        // ffmpeg must be on the PATH; its lavfi testsrc input writes 3 s of 320x240 video at 25
        // fps, and a non-zero exit fails the test before anything is read.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=3",
                "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (MediaMetadata m : new MediaMetadata[]{new MediaMetadata(Uri.fromFile(clip), activity),
                MediaHelpers.getMediaMetadata(Uri.parse(clip.getPath()), activity)}) {
            assertEquals(3000, m.getDuration());
            assertEquals(320, m.getWidth());
            assertEquals(240, m.getHeight());
            Bitmap frame = m.getFrameAtTime(1000);
            assertEquals(320, frame.getWidth());
            assertEquals(240, frame.getHeight());
            m.close();
        }
    }
}
