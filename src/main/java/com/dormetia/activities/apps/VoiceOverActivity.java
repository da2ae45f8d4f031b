/*
 * Records a microphone voice-over while the session's combined video plays, and caps each take at
 * the video's length. onCreate reads that video's duration through MediaHelpers and shows it in
 * whole seconds. The record button then switches between starting a take and stopping it. Starting
 * a take picks a new file, starts the recorder, runs a one-second countdown, plays the video and
 * mutes the music stream. Each countdown tick comes from a Timer thread but is posted to
 * uiHandler, so its changes to duration, the views and the recorder run on the UI thread. The use
 * button returns RESULT_OK after a take ends, cancel returns RESULT_CANCELED, and when the session
 * wants voice-over with music, onResume first opens the music picker.
 */
package com.dormetia.activities.apps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.support.MediaMetadata;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceOverActivity extends BaseActivity {
    /**
     * Static, so it is shared by every instance; the record handler sets a new name before each
     * take, and startRecording writes the audio to it.
     */
    private static String mFileName = null;

    private MediaRecorder mRecorder = null;
    private TextView remainingSeconds;
    /**
     * Read once in onCreate, and each new take resets duration from it, so every take gets the
     * full video length.
     */
    private MediaMetadata metadata = null;
    /**
     * Remaining time of the current take in milliseconds, shown as whole seconds; for example
     * 12500 is shown as "12s".
     */
    private long duration;
    private Timer timer;
    /**
     * recording is flipped before onRecord is called, so its new value picks the action;
     * waitingMusic records that the music picker has already been opened.
     */
    private boolean recording = false, waitingMusic;

    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * MediaRecorder needs this order: source, then format, then output file and encoder, then
     * prepare and start. A failed prepare makes start fail too; that failure frees the recorder
     * and reaches the caller.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            logError(e);
        }
        try {
            mRecorder.start();
        } catch (Exception e) {
            logError(e);
            mRecorder.release();
            mRecorder = null;
            // Rethrowing hands the failure to the record button's handler, which resets the button
            // and shows the error.
            throw e;
        }
    }

    /**
     * The null check lets both the timer and the button end a take. stop() throws if no valid
     * audio was captured, and that is logged too; the recorder is released either way.
     */
    private void stopRecording() {
        try {
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
            logError(e);
            mRecorder.release();
            mRecorder = null;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_record_audio);

        remainingSeconds = (TextView) findViewById(R.id.remainingSeconds);
        final Button use = (Button) findViewById(R.id.btnUseAudio);
        // Stays disabled until a take ends, so no result can be returned before any audio exists.
        use.setEnabled(false);
        use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the session as having recorded audio before returning RESULT_OK.
                session.setAudioRecorded(true);
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        });

        Button cancel = (Button) findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAction();
            }
        });

        final VideoView mVideoView = (VideoView) findViewById(R.id.videoView);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mVideoView.setVisibility(View.INVISIBLE);
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer player) {
                player.seekTo(1);
            }
        });

        final ImageButton record = (ImageButton) findViewById(R.id.btnRecordAudio);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Stops a take by hand. The flag is cleared first so that onRecord(false)
                    // stops the recorder.
                    if (recording) {
                        recording = false;
                        onRecord(recording);
                        record.setImageResource(R.drawable.audio_record_button);
                        // Later ticks stop after this, but the music stream stays muted until
                        // onDestroy.
                        timer.cancel();

                        mVideoView.stopPlayback();
                        mVideoView.setVisibility(View.INVISIBLE);
                        use.setEnabled(true);
                    } else {
                        recording = true;
                        // A fresh file name is needed before onRecord, because startRecording
                        // writes to mFileName.
                        mFileName = app.getNewAudioFileName();
                        record.setImageResource(R.drawable.audio_recording_button);
                        onRecord(recording);
                        use.setEnabled(false);

                        // Resets the countdown to the full video length for this take.
                        duration = metadata.getDuration();

                        timer = new Timer();
                        // The first tick comes after 1000 ms, and the next ones follow every 1000
                        // ms.
                        timer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Example: with 2500 ms, the first tick leaves 1500 ("1s")
                                        // and the second leaves 500 ("0s"). The third gives -500,
                                        // which stops the take and clamps to 0, so a 2.5 s video
                                        // gets about 3 s of recording.
                                        duration -= 1000;

                                        if (duration <= 0) {
                                            record.setImageResource(R.drawable.audio_record_button);
                                            recording = false;
                                            onRecord(recording);
                                            timer.cancel();
                                            duration = 0;
                                            use.setEnabled(true);
                                            record.setEnabled(true);
                                        }

                                        remainingSeconds.setText(duration / 1000 + "s");
                                    }
                                });
                            }
                        }, 1000, 1000);

                        mVideoView.setVisibility(View.VISIBLE);
                        // Plays the same combined video the metadata came from, so the countdown
                        // matches the picture.
                        mVideoView.setVideoURI(Uri.parse(session.getVideoCombinedUri()));
                        mVideoView.start();

                        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // The music stream stays muted for the rest of the activity; only
                        // onDestroy unmutes it.
                        amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A take that could not start leaves the screen ready for another one.
                    recording = false;
                    record.setImageResource(R.drawable.audio_record_button);
                    showError("The recording could not start.");
                }
            }
        });

        // Set before any click can happen; the record handler reads metadata when a take starts.
        metadata = MediaHelpers.getMediaMetadata(Uri.parse(session.getVideoCombinedUri()), this);
        duration = metadata.getDuration();
        remainingSeconds.setText(duration / 1000 + "s");
    }

    private void cancelAction() {
        // When the session wanted music with the voice-over, cancelling also drops the music
        // choice and saves the session so the change persists.
        if (session.isVoiceOverWithMusic()) {
            session.setVoiceOverWithMusic(false);
            session.setWithAudio(false);
            sessionManager.save(this, session);
        }

        session.setAudioRecorded(false);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume opens the music picker. A resume after it returns checks whether music
        // was chosen; if not, a dialog lets the user pick music again (YES) or cancel the screen
        // (NO).
        if (session.isVoiceOverWithMusic()) {
            if (!waitingMusic) {
                waitingMusic = true;
                app.showModalActivity(this, SelectMusicActivity.class);
            } else {
                // Once music is picked the flag stays set, so a later resume (screen off and on)
                // neither reopens the picker nor asks again.
                waitingMusic = session.isWithAudio();

                if (!session.isWithAudio()) {
                    createDialog("Alert", "In order to use the option 'RECORD VOICE OVER WITH MUSIC' you must to select music first and then record voice over. You cancelled music selection. Would you like to select music now?", "YES", "NO",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    waitingMusic = true;
                                    app.showModalActivity(VoiceOverActivity.this, SelectMusicActivity.class);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelAction();
                                }
                            }).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Undoes the mute set when a take started.
        amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        // A take left running (cancel, back) stops counting down here.
        if (timer != null) {
            timer.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // The recorder is released without stop when the screen leaves the foreground. A
            // countdown still running later calls stopRecording, which finds mRecorder null and
            // does nothing.
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
            logError(e);
        }
    }
}
