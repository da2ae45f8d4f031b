/*
 * Adds a bundled music track under the session's combined video. Tapping a row copies the track's
 * raw resource to a new audio file. It then mixes that file with the combined video on the job
 * thread, producing a new .mp4. On success the new file replaces the old one in the work items and
 * becomes the combined video, the session is saved and the screen closes. On failure a 1001
 * message carrying the error text goes to the screen in front.
 */
package com.dormetia.activities.apps;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.dialog.AudioDialog;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Lists the bundled music tracks and lays the chosen one under the combined video. On success the
 * combined video is the new file and withAudio is set; cancelling leaves withAudio as it was.
 */
public class SelectMusicActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_music);

        ListView list = (ListView) findViewById(R.id.music_list);
        // Row positions are used as indexes into AudioDialog.TRACKS, so the string array and
        // TRACKS must have the same length and order.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.ui_audio_tracks)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addMusic(AudioDialog.TRACKS[position]);
            }
        });
    }

    public void cancelAction(View view) {
        finish();
    }

    private void addMusic(final int rawId) {
        final String video = session.getVideoCombinedUri();
        // Music can only be added once a combined video exists.
        if (video == null) {
            showError("Combine video first");
            return;
        }
        showProgressDialog("Adding music...");

        // Copying and mixing run on the job thread, so they queue behind any other job already
        // posted.
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                // This also becomes the app's current audio file name.
                final String audio = app.getNewAudioFileName();
                // Kind 1 gives an .mp4 name for the mixed result.
                final String fileName = app.newFileName("with_audio", 1);
                try {
                    // The track is written out to a file first, because the mixer is given Uris
                    // parsed from file paths.
                    copyRaw(rawId, audio);
                    MediaHelpers.addSoundTrack(Uri.parse(video), Uri.parse(audio), true, fileName,
                            SelectMusicActivity.this, new MediaHelpers.MediaProcessCallback() {
                        @Override
                        public void onSuccess() {
                            // The voice over recorded next is mixed over the first work item
                            // (StepBaseActivity.combineAudio), so the video with music takes the
                            // place of the one it was made from.
                            List<String> items = session.getCurrentWorkItems();
                            // Matched by string equality. If the combined video is not among the
                            // work items, the list is left as is and only the combined video
                            // changes.
                            int index = items.indexOf(video);
                            if (index >= 0) {
                                items.set(index, fileName);
                            }
                            session.setVideoCombined(fileName);
                            session.setWithAudio(true);
                            // Saved so that a restart restores the video with music.
                            sessionManager.save(getApplicationContext(), session);
                            // The copied track is no longer needed once it is mixed in.
                            Helpers.deleteFile(audio);
                            dismissProgressDialog();
                            // finish is posted to the UI thread because this callback may run
                            // elsewhere.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onException(Exception e) {
                            logError(e);
                            // Code 1001 carries the error text to the screen in front, on the UI
                            // thread.
                            app.dispatchMessage(1001, getResourceString(R.string.error_adding_sound_track) + "\n" + e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    logError(e);
                    app.dispatchMessage(1001, getResourceString(R.string.error_adding_sound_track) + "\n" + e.getMessage());
                }
            }
        });
    }

    private void copyRaw(int rawId, String toPath) throws Exception {
        InputStream in = getResources().openRawResource(rawId);
        OutputStream out = new FileOutputStream(toPath);
        try {
            // The loop ends when read returns 0 or -1 at the end of the resource.
            byte[] buff = new byte[8192];
            int read;
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            // Both streams are closed whether the copy finishes or throws.
            in.close();
            out.close();
        }
    }
}
