// Stand-in for ffmpeg4android's CommandValidationException (com.netcompss.ffmpeg4android), which
// no package registry serves: thrown by LoadJNI.run when an ffmpeg command fails.
package com.netcompss.ffmpeg4android;

public class CommandValidationException extends Exception {

    public CommandValidationException(String message) {
        super(message);
    }
}
