/*
 * Reads video metadata and frames through MediaMetadata and does video work by running ffmpeg
 * through LoadJNI in App's working folder. Each ffmpeg run writes its log to vk.log in that
 * folder, and run reads the log back. probe makes a run that only reads the inputs, and input()
 * cuts the part for one file out of its log. The regexes then take the duration, picture size,
 * rotation and whether there is sound from that part. The commands for adding a sound track and
 * for joining clips are built from these facts. run deletes vk.log first, so each answer is that
 * run's log only while runs don't overlap.
 */
package com.dormetia.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.dormetia.App;
import com.dormetia.support.MediaMetadata;
import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.loader.LoadJNI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Video metadata and frames, and the video work done with ffmpeg in the app's working folder.
 */
public class MediaHelpers {
    private static final String TAG = "MediaHelpers";
    /**
     * Matches ffmpeg's progress lines, e.g. "time=00:01:02.50" gives 00, 01 and 02.50.
     */
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    /**
     * Matches an input's length, e.g. "Duration: 00:00:12.34".
     */
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    /**
     * Takes the first ", WxH" after "Video: ", e.g. "Video: h264 (High), yuv420p, 1920x1080" gives
     * 1920 and 1080.
     */
    private static final Pattern SIZE = Pattern.compile("Video: .*?, (\\d{2,5})x(\\d{2,5})");
    /**
     * Matches ffmpeg's rotation note, e.g. "rotation of -90" gives -90.
     */
    private static final Pattern ROTATION = Pattern.compile("rotation of (-?\\d+)");

    public interface MediaProcessCallback {
        void onSuccess();

        void onException(Exception e);
    }

    public interface CombineSequencesCallback {
        void onUsingFFmpeg();

        /**
         * 0..99 while ffmpeg runs.
         */
        void progress(int percent);
    }

    public static MediaMetadata getMediaMetadata(Uri uri, Activity activity) {
        return new MediaMetadata(uri, activity);
    }

    /**
     * In milliseconds, 0 when it can't be read.
     */
    public static long getDuration(Uri uri, Activity activity) {
        MediaMetadata metadata = new MediaMetadata(uri, activity);
        // The finally block closes the metadata even when reading the duration throws.
        try {
            return metadata.getDuration();
        } finally {
            metadata.close();
        }
    }

    /**
     * The frame at 1 s (or mid-clip for a shorter one); null when there is none.
     */
    public static Bitmap getVideoThumbnail(Uri video, Activity activity) {
        MediaMetadata metadata = new MediaMetadata(video, activity);
        try {
            // For example, a duration of 10000 asks for 1000, one of 1200 asks for 600, and 0 asks
            // for 0.
            return metadata.getFrameAtTime(Math.min(1000, metadata.getDuration() / 2));
        } catch (RuntimeException e) {
            Log.e(TAG, "No frame in " + video, e);
            return null;
        } finally {
            metadata.close();
        }
    }

    /**
     * Like getVideoThumbnail, but a plain black picture when the video gives no frame.
     */
    public static Bitmap getVideoThumbnailOrBlack(Uri video, Activity activity) {
        Bitmap frame = getVideoThumbnail(video, activity);
        if (frame == null) {
            // A 320x180 ARGB bitmap filled with black stands in when there is no frame.
            frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLACK);
        }
        return frame;
    }

    /**
     * Puts a sound track under the video, keeping the video's length: withRaw, the audio replaces
     * the video's sound; otherwise it is mixed over it. A null audio removes the sound.
     */
    public static void addSoundTrack(Uri video, Uri audio, boolean withRaw, String outPath, Activity activity,
                                     MediaProcessCallback callback) {
        try {
            String videoPath = Helpers.getFilePath(video, activity);
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-i", videoPath));
            if (audio == null) {
                // With no audio, only the video stream is mapped and -an drops all sound.
                command.addAll(Arrays.asList("-map", "0:v", "-an"));
            } else {
                command.addAll(Arrays.asList("-i", Helpers.getFilePath(audio, activity)));
                // Mixing happens only without withRaw and only when the probe shows an audio
                // stream in the video, so a silent video gets the new audio on its own. The probe
                // is one extra ffmpeg run.
                boolean mix = !withRaw && input(probe(Collections.singletonList(videoPath), activity), 0).contains(": Audio:");
                // amix with duration=first lasts as long as the video's sound; apad pads the new
                // audio with silence without end, and -shortest then ends the output with the
                // video.
                command.addAll(Arrays.asList("-filter_complex", mix
                                ? "[0:a][1:a]amix=inputs=2:duration=first:dropout_transition=0[a]"
                                : "[1:a]apad[a]",
                        "-map", "0:v", "-map", "[a]", "-c:a", "aac", "-b:a", "128k"));
                if (!mix) {
                    command.add("-shortest");
                }
            }
            // The video stream is copied without re-encoding; only the audio is encoded, as 128k
            // AAC.
            command.addAll(Arrays.asList("-c:v", "copy", outPath));
            // run answers the log and not a status, so success is judged by whether the output
            // file exists.
            run(command, activity, null, 0);
            if (!new File(outPath).exists()) {
                throw new IOException("No sound track video at " + outPath);
            }
        } catch (Exception e) {
            callback.onException(e);
            return;
        }
        callback.onSuccess();
    }

    public static void combineSequences(List<String> inPaths, String outPath, Activity activity,
                                        CombineSequencesCallback callback) throws Exception {
        combineSequencesFfmpeg(inPaths, outPath, activity, callback, false);
    }

    /**
     * Joins the clips in their order into one H.264/AAC mp4 as long as all of them together. Each
     * clip is scaled and padded to the first one's picture size, and one without sound gets
     * silence. forWeb puts the file's index first, so it plays while it downloads. Returns when
     * ffmpeg is done.
     */
    public static void combineSequencesFfmpeg(List<String> inPaths, String outPath, Activity activity,
                                              CombineSequencesCallback callback, boolean forWeb) throws Exception {
        // One probe covers all the inputs, and its "Input #i" sections follow the order of inPaths
        // because the -i options are added in that order.
        String log = probe(inPaths, activity);
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y"));
        StringBuilder graph = new StringBuilder();
        StringBuilder concat = new StringBuilder();
        int width = 0;
        int height = 0;
        double total = 0;
        for (int i = 0; i < inPaths.size(); i++) {
            command.addAll(Arrays.asList("-i", inPaths.get(i)));
            String info = input(log, i);
            Matcher duration = DURATION.matcher(info);
            // A clip whose duration is not found counts as 0 seconds, both in the total used for
            // progress and for the length of any silence it gets.
            double seconds = duration.find() ? seconds(duration) : 0;
            total += seconds;
            if (i == 0) {
                Matcher size = SIZE.matcher(info);
                if (!size.find()) {
                    throw new IOException("No video in " + inPaths.get(0));
                }
                // Rounds down to even sizes, which yuv420p needs, e.g. 1281 becomes 1280.
                width = Integer.parseInt(size.group(1)) / 2 * 2;
                height = Integer.parseInt(size.group(2)) / 2 * 2;
                Matcher rotation = ROTATION.matcher(info);
                // A rotation of ±90 or 270 swaps the sides, e.g. 1920x1080 with "rotation of -90"
                // becomes 1080x1920.
                if (rotation.find() && Math.abs(Integer.parseInt(rotation.group(1))) % 180 == 90) {
                    int w = width;
                    width = height;
                    height = w;
                }
            }
            // Each clip is scaled to fit inside the first clip's size, padded to it in the middle,
            // and set to square pixels and 30 fps with its timestamps starting at zero; the size
            // is known before this line because clip 0 sets it.
            graph.append(String.format(Locale.US, "[%d:v]scale=%d:%d:force_original_aspect_ratio=decrease,"
                    + "pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=30,format=yuv420p,setpts=PTS-STARTPTS[v%d];",
                    i, width, height, width, height, i));
            if (info.contains(": Audio:")) {
                graph.append(String.format(Locale.US,
                        "[%d:a]aformat=sample_rates=44100:channel_layouts=stereo,asetpts=PTS-STARTPTS[a%d];", i, i));
            } else {
                // A clip without sound gets silent 44.1 kHz stereo trimmed to its length, e.g.
                // 12.34 s becomes "duration=12.340".
                graph.append(String.format(Locale.US, "anullsrc=r=44100:cl=stereo,atrim=duration=%.3f[a%d];", seconds, i));
            }
            concat.append(String.format(Locale.US, "[v%d][a%d]", i, i));
        }
        // For two clips this ends the graph with "[v0][a0][v1][a1]concat=n=2:v=1:a=1[v][a]", after
        // each clip's chains, which end in ';'.
        graph.append(concat).append("concat=n=").append(inPaths.size()).append(":v=1:a=1[v][a]");
        command.addAll(Arrays.asList("-filter_complex", graph.toString(), "-map", "[v]", "-map", "[a]",
                "-c:v", "libx264", "-preset", "veryfast", "-crf", "23", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", "128k"));
        if (forWeb) {
            command.addAll(Arrays.asList("-movflags", "+faststart"));
        }
        command.add(outPath);
        // The callback hears that ffmpeg is about to start before the blocking run, which then
        // reports progress against the summed duration.
        callback.onUsingFFmpeg();
        run(command, activity, callback, total);
    }

    /**
     * ffmpeg's description of the inputs: a run that reads their headers and writes nothing.
     */
    private static String probe(List<String> paths, Activity activity) throws CommandValidationException {
        // With -t 0 and the null muxer, ffmpeg reads the inputs' headers, logs their description
        // and writes no file.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y"));
        for (String path : paths) {
            command.addAll(Arrays.asList("-i", path));
        }
        command.addAll(Arrays.asList("-t", "0", "-f", "null", "-"));
        String log = run(command, activity, null, 0);
        // The log is cut at "Stream mapping:" so that the lines about the output that follow can't
        // match the last input's section.
        int end = log.indexOf("Stream mapping:");
        return end >= 0 ? log.substring(0, end) : log;
    }

    /**
     * The part of a probe about input i.
     */
    private static String input(String log, int i) {
        // The comma keeps "Input #1," from matching "Input #10,"; a missing section gives "", in
        // which no regex matches and no audio is found.
        int start = log.indexOf("Input #" + i + ",");
        if (start < 0) {
            return "";
        }
        int end = log.indexOf("Input #" + (i + 1) + ",", start);
        return end < 0 ? log.substring(start) : log.substring(start, end);
    }

    private static double seconds(Matcher m) {
        // For example, 01:02:03.5 gives 3600 + 120 + 3.5 = 3723.5 seconds.
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }

    /**
     * Runs ffmpeg in the working folder and answers its log. With a callback, the percent of
     * totalSeconds done (the last "time=" of the log) is reported while it runs.
     */
    private static String run(List<String> command, Activity activity, final CombineSequencesCallback callback,
                              final double totalSeconds) throws CommandValidationException {
        String workFolder = App.getInstance().getPathToAOVFolder();
        final File log = new File(workFolder, "vk.log");
        // The old log is deleted so the progress ticks and the answer see only this run's output.
        log.delete();
        Log.d(TAG, command.toString());
        Timer timer = null;
        // The timer runs only with a callback and a positive total, first after 500 ms and then
        // every 500 ms.
        if (callback != null && totalSeconds > 0) {
            timer = new Timer("ffmpeg-progress");
            timer.schedule(new TimerTask() {
                private int last = -1;

                @Override
                public void run() {
                    // The whole log is read again on each tick, and the last "time=" found wins.
                    Matcher time = TIME.matcher(read(log));
                    double done = -1;
                    while (time.find()) {
                        done = seconds(time);
                    }
                    // The value is capped at 99, e.g. 30 s done of 120 gives 25; before any
                    // "time=" is found, done stays -1 and nothing is reported.
                    int percent = (int) Math.min(99, done * 100 / totalSeconds);
                    if (done >= 0 && percent != last) {
                        last = percent;
                        // progress is called on the timer's thread, and only when the percent
                        // changes.
                        callback.progress(percent);
                    }
                }
            }, 500, 500);
        }
        try {
            // Blocks until ffmpeg returns; the finally block stops the timer even when the run
            // throws.
            new LoadJNI().run(command.toArray(new String[0]), workFolder, activity);
        } finally {
            if (timer != null) {
                timer.cancel();
            }
        }
        return read(log);
    }

    private static String read(File file) {
        // A missing or unreadable file gives ""; the bytes are decoded as UTF-8.
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
