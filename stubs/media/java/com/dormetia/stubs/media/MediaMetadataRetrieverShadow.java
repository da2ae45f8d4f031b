// Stands in for the device's media framework behind android.media.MediaMetadataRetriever (its native
// layer): Debian's ffprobe reads the data source, ffmpeg decodes the asked frame into a PNG.
package com.dormetia.stubs.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = MediaMetadataRetriever.class)
public class MediaMetadataRetrieverShadow {
    private final List<String> input = new ArrayList<>();
    private final Map<String, String> info = new HashMap<>();

    /** Runs a command; its output, or null when it fails. */
    static String run(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            return p.waitFor() == 0 ? out : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The file an open descriptor points at. */
    static String pathOf(FileDescriptor fd) throws Exception {
        Field f = FileDescriptor.class.getDeclaredField("fd");
        f.setAccessible(true);
        return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + f.getInt(fd))).toString();
    }

    // URLs (and any Uri the resolver could not open) come here with their request headers.
    @Implementation
    protected void _setDataSource(IBinder httpService, String path, String[] keys, String[] values) {
        String headers = "";
        for (int i = 0; keys != null && i < keys.length; i++)
            headers += keys[i] + ": " + values[i] + "\r\n";
        open(headers.isEmpty() ? Arrays.asList("-i", path) : Arrays.asList("-headers", headers, "-i", path));
    }

    // Paths, file Uris and content Uris come here as the descriptor the framework opened.
    @Implementation
    protected void _setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            open(Arrays.asList("-skip_initial_bytes", String.valueOf(offset), "-i", pathOf(fd)));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("setDataSource failed", e);
        }
    }

    private void open(List<String> source) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "format=duration:stream=width,height", "-of", "default=nw=1"));
        cmd.addAll(source);
        String out = run(cmd);
        if (out == null)
            throw new IllegalArgumentException("setDataSource failed: " + source);
        input.clear();
        input.addAll(source);
        info.clear();
        for (String line : out.split("\n")) {
            String[] kv = line.trim().split("=", 2);
            if (kv.length == 2 && !kv[1].equals("N/A"))
                info.put(kv[0], kv[1]);
        }
    }

    @Implementation
    protected String nativeExtractMetadata(int key) {
        if (key == MediaMetadataRetriever.METADATA_KEY_DURATION)
            return info.containsKey("duration") ? String.valueOf(Math.round(Double.parseDouble(info.get("duration")) * 1000)) : null;
        if (key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            return info.get("width");
        if (key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            return info.get("height");
        return null;
    }

    // Every getFrameAtTime / getScaledFrameAtTime ends here; a negative time means the first frame,
    // a time past the end gives null.
    @Implementation
    protected Bitmap _getFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight, MediaMetadataRetriever.BitmapParams params) {
        if (!info.containsKey("width"))
            return null;
        File png = null;
        try {
            png = File.createTempFile("frame", ".png");
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-ss", Math.max(timeUs, 0) + "us"));
            cmd.addAll(input);
            if (dstWidth > 0)
                cmd.addAll(Arrays.asList("-vf", "scale=" + dstWidth + ":" + dstHeight + ":force_original_aspect_ratio=decrease"));
            cmd.addAll(Arrays.asList("-frames:v", "1", png.getPath()));
            return run(cmd) != null && png.length() > 0 ? BitmapFactory.decodeFile(png.getPath()) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (png != null)
                png.delete();
        }
    }
}
