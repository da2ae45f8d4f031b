// Stand-in for ffmpeg4android's native runner (com.netcompss.loader.LoadJNI), which no package
// registry serves: it hands the command on to the system's ffmpeg binary.
package com.netcompss.loader;

import android.content.Context;

import com.netcompss.ffmpeg4android.CommandValidationException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoadJNI {

    private static final String FFMPEG = "/usr/bin/ffmpeg";

    /**
     * Runs complexCommand (element 0 is "ffmpeg", the rest its arguments, as given) and waits for
     * it. ffmpeg's output goes to workFolder/vk.log while it runs; a non-zero exit throws with the
     * log's tail.
     */
    public void run(String[] complexCommand, String workFolder, Context ctx) throws CommandValidationException {
        File log = new File(workFolder, "vk.log");
        log.getParentFile().mkdirs();
        List<String> command = new ArrayList<>();
        command.add(FFMPEG);
        command.addAll(Arrays.asList(complexCommand).subList(1, complexCommand.length));
        Process process = null;
        try {
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(log)
                    .redirectInput(new File("/dev/null"))
                    .start();
            int exit = process.waitFor();
            if (exit != 0)
                throw new CommandValidationException("ffmpeg exit " + exit + ": " + tail(log));
        } catch (IOException e) {
            throw new CommandValidationException("ffmpeg not started: " + e);
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new CommandValidationException("ffmpeg interrupted");
        }
    }

    private static String tail(File log) {
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            long start = Math.max(0, file.length() - 1000);
            byte[] bytes = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(bytes);
            return new String(bytes, "UTF-8").trim();
        } catch (IOException e) {
            return e.toString();
        }
    }
}
