/*
 * Drives the video step screen. It fills in dealer and item labels and sets the preview, combine,
 * sound and photos buttons from how many current work items the session holds. Each button leads
 * to recording, picking from the library, combining, a sound choice or export. Every sound choice
 * first makes sure a combined video exists. It then writes an audio track or renames the single
 * sequence, and reports back through a VideoProcessCallback. Export combines the sequences and
 * asks for audio when none is set. If the user goes into the sound menu, the pending export
 * callback waits in processFinalSequencesCallback until a sound handler finishes while exporting
 * is true.
 */
package com.dormetia.activities.video;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.dormetia.R;
import com.dormetia.activities.apps.PhotosActivity;
import com.dormetia.activities.apps.VoiceOverActivity;
import com.dormetia.dialog.AudioDialog;
import com.dormetia.dialog.ExportAlertDialog;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.StorageHelper;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.Session;
import com.dormetia.logic.Silhouette;
import com.dormetia.ui.VideoButton;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class VideoActivity extends StepBaseActivity {

    /**
     * Set by each sound handler when it finishes, and reloaded from session.isWithAudio() on every
     * resume. It marks the sound button completed and lets export skip the audio prompt.
     */
    private boolean hasAddedSound;
    /**
     * Set only when combineAction's combine finishes. The combine button shows completed only
     * while this is true and exactly one work item remains.
     */
    private boolean hasCombined;

    /**
     * True from the export confirmation until continueExporting ends. Sound handlers resume the
     * waiting export callback only while it is true, and cancelling the music dialog reopens the
     * sound menu only while it is true.
     */
    private boolean exporting;
    /**
     * Set by continueExporting. Once true, showOrientationWarning returns false for the rest of
     * this activity's life.
     */
    private boolean didExport;
    /**
     * Kept in a field so the item and cancel listeners can dismiss the dialog they belong to. The
     * cancel path also clears it.
     */
    private AudioDialog audioDialog;
    /**
     * One-shot export continuation. Whoever resumes it calls it and then nulls it, so each stored
     * callback runs at most once.
     */
    private VideoProcessCallback processFinalSequencesCallback;
    /**
     * Set by the export prompt. When true, continueExporting adds no default music track.
     */
    private boolean useOriginalAudio;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_video);
        super.onCreate(savedInstanceState);

        exporting = false;
        useOriginalAudio = false;

        final FrameLayout layout = (FrameLayout) findViewById(R.id.videoProductionLayout);
        // Refreshes the buttons once the frame has been laid out. The listener removes itself
        // first, so later layout passes do not repeat the refresh.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Before API 16 the removal method only exists under its older name,
                        // removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        updateVideoButtons();
                    }
                });

        Log.d(TAG, "onCreate - current work items: " + session.getCurrentWorkItems().size());

        // The camera-roll flag is cleared before the picker opens, so a later onCreate with the
        // same session does not open the picker again. libraryAction ignores its view, which is
        // why null is passed.
        if (session.isVideoFromCameraRoll()) {
            session.setVideoFromCameraRoll(false);
            libraryAction(null);
        }

        setTextViewValue(R.id.textDealershipName, "DEALERSHIP: " + session.getSelectedDealer().getName());
        setTextViewValue(R.id.textDealershipNameCollapsed, "DEALERSHIP: " + session.getSelectedDealer().getName());
        String title;
        String content;

        // OMR and CMH both show the repair item's RO value, labelled "RO NUMBER: " for OMR and
        // "MLS NUMBER: " for CMH. Every other app shows the current stock item's stock number.
        if (session.getSelectedApp() == Session.App.OMR || session.getSelectedApp() == Session.App.CMH) {
            title = session.getSelectedApp() == Session.App.OMR ? "RO NUMBER: " : "MLS NUMBER: ";
            content = session.getRepairItem().getRo();
        } else {
            title = "STOCK NUMBER: ";
            content = session.getCurrentStockItem().getStockNumber();
        }

        setTextViewValue(R.id.textStockNumber, title + content);

        // Builds a label such as "V 2.3 (41)" from versionName and versionCode. If the package
        // lookup fails, only a stack trace is printed and the label keeps its layout text.
        try {
            final PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            final String version = "V " + info.versionName + " (" + info.versionCode + ")";
            setTextViewValue(R.id.textVersion, version);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded from the session, so audio that was set while another activity was on top, such
        // as the voice-over screen, counts as added sound.
        hasAddedSound = session.isWithAudio();
        updateVideoButtons();

        final VideoButton previewButton = (VideoButton) findViewById(R.id.video_button_preview);
        // If the preview button has not finished its own setup, a second refresh is posted one
        // second later so the states are applied after it has.
        if (!previewButton.isInited()) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateVideoButtons();
                }
            }, 1000);
        }
    }

    @Override
    protected boolean showOrientationWarning() {
        // Once an export has run, the orientation warning is no longer shown.
        return !didExport;
    }

    @Override
    protected void updateVideoButtons() {
        // Posted through runOnUiThread, so it can be called from any thread, including processing
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Crashlytics.log(Log.INFO, TAG, "updateVideoButtons session.getCurrentWorkItems().size(): " + session.getCurrentWorkItems().size());

                try {
                    int images = 0;
                    final VideoButton previewButton = (VideoButton) findViewById(R.id.video_button_preview);
                    final VideoButton combineButton = (VideoButton) findViewById(R.id.video_button_combine);
                    final VideoButton soundButton = (VideoButton) findViewById(R.id.video_button_sound);
                    final VideoButton photosButton = (VideoButton) findViewById(R.id.video_button_photos);

                    // Button rules by work item count. Preview needs at least 1, combine needs at
                    // least 2, and sound needs exactly 1. For example, 3 items make preview,
                    // combine and photos active and sound inactive.
                    previewButton.setActive(session.getCurrentWorkItems().size() > 0);

                    combineButton.setActive(session.getCurrentWorkItems().size() > 1);
                    // Completed only once combining has left a single item. A fresh set of several
                    // sequences shows combine as active, not completed.
                    combineButton.setCompleted(session.getCurrentWorkItems().size() == 1 && hasCombined);
                    if (!session.isUnityWorksVideo()) {
                        soundButton.setActive(session.getCurrentWorkItems().size() == 1);
                        soundButton.setCompleted(hasAddedSound);

                        // With exactly one item, the session's audio flag overrides hasAddedSound
                        // for the completed mark.
                        if (session.getCurrentWorkItems().size() == 1) {
                            soundButton.setCompleted(session.isWithAudio());
                        }
                    } else {
                        // Sound stays inactive whenever session.isUnityWorksVideo() is true,
                        // whatever the item count. Its completed state is left as it was.
                        soundButton.setActive(false);
                    }

                    photosButton.setActive(session.getCurrentWorkItems().size() >= 1);

                    // With no items, the photos label and completed mark are left as they were.
                    // Otherwise the label shows the count, for example 2 checked extra photos plus
                    // 1 checked picture gives "PHOTOS (3)".
                    if (session.getCurrentWorkItems().size() >= 1) {
                        images = getImagesCount();
                        photosButton.setCompleted(images > 0);
                        if (images > 0) {
                            photosButton.setText(String.format("PHOTOS (%d)", images));
                        } else {
                            photosButton.setText("PHOTOS");
                        }
                    }

                    // The session is saved on every refresh. Any exception, such as a missing
                    // button view, is only logged to Crashlytics, and whatever button states were
                    // already set stay as they are.
                    sessionManager.save(getApplicationContext(), session);
                } catch (final Exception e) {
                    Crashlytics.log(Log.ERROR, TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Adds up checked additional pictures, checked pictures, and silhouettes whose image file
     * exists on disk. Silhouettes count by file presence rather than a checked flag. Returns 0
     * when all three collections are empty.
     */
    private int getImagesCount() {
        int images = 0;
        for (final PhotoItem photo : session.getAdditionalPictures()) {
            if (photo.isChecked()) {
                images++;
            }
        }

        for (final PhotoItem photo : session.getPictures()) {
            if (photo.isChecked()) {
                images++;
            }
        }

        for (final Silhouette silhouette : session.getSilhouettePictures().values()) {
            final File file = new File(silhouette.getImagePath());
            if (file.exists()) {
                images++;
            }
        }

        return images;
    }

    public void cancelAction(final View view) {
        showCancelDialog();
    }

    public void editAction(final View view) {

        Crashlytics.log(Log.INFO, TAG, "editAction");

        // Passes false to the shared sequence-editing handler.
        handleEditSequences(false);
    }

    public void exportAction(final View view) {
        Crashlytics.log(Log.INFO, TAG, "exportAction CurrentWorkItems: " + session.getCurrentWorkItems().size());

        // Once mUploadJson is set, the export button finishes the job instead of exporting again.
        // AOV returns to the menu and closes this screen. CMA, OMR and CMH upload the JSON in the
        // background behind an "Uploading" progress dialog. Any other app does nothing.
        if (mUploadJson != null) {
            switch (session.getSelectedApp()) {
                case AOV: {
                    app.setGoBackToMenu(true);
                    finish();
                    break;
                }

                case CMA:
                case OMR:
                case CMH: {
                    showProgressDialog("Uploading");
                    new DoUpload().execute(mUploadJson);
                    break;
                }

                default:
                    break;
            }
        } else if (canCombine()) {
            new ExportAlertDialog(this, new ExportAlertDialog.ExportAlertDialogListener() {
                @Override
                public void onExport() {
                    // Raised before processFinalSequence so that a detour through the sound menu
                    // can resume the export through processFinalSequencesCallback.
                    exporting = true;
                    processFinalSequence(new VideoProcessCallback() {
                        @Override
                        public void onProcessDone() {
                            sessionManager.save(getApplicationContext(), session);

                            app.dispatchMessage(1002, "Preparing video...");
                            // prepareUpload runs one second later on the app's job handler, after
                            // the session has been saved.
                            app.getJobHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    prepareUpload();
                                }
                            }, 1000);
                        }
                    });
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "export cancelled");
                }
            }).show();
        }
    }

    public void takeVideoAction(final View view) {
        Crashlytics.log(Log.INFO, TAG, "takeVideoAction");

        // maxVideoDuration blocks any further recording, and only the message is shown.
        if (maxVideoDuration) {
            // Show error message.
            app.dispatchMessage(1000, "The maximum video duration is 5 minutes.");
        } else {
            final long freeStorage = StorageHelper.getFreeExternalMemory();

            // Require at least 50 MB of free space.
            if (freeStorage < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
                showMessage("There's only " + StorageHelper.bytesToHuman(freeStorage) + " available in file system. Please, release more space to be able to record more sequences.", "Low Storage Availability");
            } else {
                // A new recording drops the combined video and the session audio flag. Combining
                // and sound must then be done again for the new set of sequences.
                session.setVideoCombined(null);
                session.setWithAudio(false);
                dispatchTakeVideoIntent();
            }
        }
    }

    public void previewAction(final View view) {
        Crashlytics.log(Log.INFO, TAG, "previewAction");

        // The tapped view is expected to be a VideoButton. An inactive one only shows a hint
        // toast.
        final VideoButton previewButton = (VideoButton) view;
        if (previewButton.isActive()) {
            try {
                final VideoView mVideoView = (VideoView) findViewById(R.id.videoView);

                // The view stays hidden while the listeners are attached, and is shown just before
                // the URI is set and playback starts.
                mVideoView.setVisibility(View.INVISIBLE);

                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mediaPlayer) {
                        mVideoView.setVisibility(View.INVISIBLE);
                    }
                });

                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        // Seeks to 1 ms (MediaPlayer positions are in milliseconds) as soon as the
                        // player is prepared.
                        mp.seekTo(1);
                    }
                });

                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.setVideoURI(mVideoUri);
                mVideoView.start();

                // Stop the preview when the user touches the video view.
                mVideoView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(final View view, final MotionEvent motionEvent) {
                        // A touch stops playback and hides the view. Returning false leaves the
                        // touch unconsumed, so other touch handling still sees it.
                        mVideoView.stopPlayback();
                        mVideoView.setVisibility(View.INVISIBLE);
                        return false;
                    }
                });

            } catch (final Exception e) {
                // Any failure while setting up playback is only printed, and the view may stay
                // visible.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Take a video sequence to preview.", Toast.LENGTH_SHORT).show();
        }

    }

    public void combineAction(final View view) {
        Crashlytics.log(Log.INFO, TAG, "combineAction");

        final VideoButton combineButton = (VideoButton) view;

        // Active only with two or more items. When combining finishes, the button is marked, the
        // buttons are refreshed and the session is saved.
        if (combineButton.isActive()) {

            combine(new VideoProcessCallback() {
                @Override
                public void onProcessDone() {
                    hasCombined = true;
                    updateVideoButtons();
                    sessionManager.save(getApplicationContext(), session);
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "Use this function to combine 2 or more video sequences.", Toast.LENGTH_SHORT).show();
        }
    }

    public void soundAction(final View view) {
        Crashlytics.log(Log.INFO, TAG, "soundAction");

        final VideoButton soundButton = (VideoButton) view;

        if (soundButton.isActive()) {
            showSoundOptions();
        } else {
            // The hint for an inactive sound button depends on why it is inactive:
            // isUnityWorksVideo, or not yet combined down to one item.
            if (session.isUnityWorksVideo()) {
                Toast.makeText(getApplicationContext(), "The sound option is not available when using UWM.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Combine your sequences before set sound.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void photosAction(final View view) {
        Crashlytics.log(Log.INFO, TAG, "photosAction");

        final VideoButton photosButton = (VideoButton) view;

        if (photosButton.isActive()) {
            app.showModalActivity(this, PhotosActivity.class);
        } else {
            Toast.makeText(getApplicationContext(), "Take a video sequence before start taking photos.", Toast.LENGTH_SHORT).show();
        }
    }

    public void libraryAction(final View view) {
        Crashlytics.log(Log.INFO, TAG, "Button Library");

        // Called both from the library button and, with a null view, from onCreate, so the storage
        // check covers both paths.
        final long freeStorage = StorageHelper.getFreeExternalMemory();

        // Require at least 50 MB of free space.
        if (freeStorage < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
            showMessage("There's only " + StorageHelper.bytesToHuman(freeStorage) + " available in file system. Please, release more space to be able to add more sequences.", "Low Storage Availability");
        } else {
            // Opens the system picker limited to video. The result comes back with request code 7
            // to onActivityResult, which here only calls super and logs.
            final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, 7);
        }
    }

    private void showSoundOptions() {

        Crashlytics.log(Log.INFO, TAG, "Button audio");

        // Sound options need a combined video path. Without one the menu does not open.
        if (session.getVideoCombinedUri() == null) {
            Toast.makeText(getApplicationContext(), "Combine video first", Toast.LENGTH_SHORT).show();
            return;
        }

        // Free space must be at least twice the combined file's size. For example, a 40 MB video
        // needs 80 MB free.
        File combVideoFile = new File(session.getVideoCombinedUri());
        Log.d(TAG, "File size: " + combVideoFile.length());
        long combVideoFileSize = combVideoFile.length();
        // Require twice the combined video's size to be free.
        combVideoFileSize = combVideoFileSize * 2;
        final long freeStorage = StorageHelper.getFreeExternalMemory();
        if (freeStorage < combVideoFileSize) {
            showMessage("There's only " + StorageHelper.bytesToHuman(freeStorage) + " available in file system. Please, release more space to continue.", "Low Storage Availability");
            return;
        }

        createOptionsDialog(
                "Action",
                Arrays.asList("Record Voice Over", "Record Voice Over With Music", "Select Music", "Silence", "Keep Original Audio"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // The id is the index in the option list: 0 voice over, 1 voice over with
                        // music, 2 select music, 3 silence, 4 keep original audio. Each option
                        // runs at once if session.hasVideoCombined(), otherwise only after combine
                        // finishes.
                        switch (id) {
                            case 0: {
                                Crashlytics.log(Log.INFO, TAG, "showSoundOptions - Record Voice Over - CurrentWorkItems: " + session.getCurrentWorkItems().size());

                                if (session.hasVideoCombined()) {
                                    // The voice-over-with-music flag is written before
                                    // VoiceOverActivity starts with request code 1. Option 1
                                    // differs from this one only in setting it to true.
                                    session.setVoiceOverWithMusic(false);
                                    startActivityForResult(VoiceOverActivity.class, 1);
                                } else {
                                    combine(new VideoProcessCallback() {
                                        @Override
                                        public void onProcessDone() {
                                            session.setVoiceOverWithMusic(false);
                                            startActivityForResult(VoiceOverActivity.class, 1);
                                        }
                                    });
                                }
                                break;
                            }

                            case 1: {
                                Crashlytics.log(Log.INFO, TAG, "showSoundOptions - Record Voice Over With Music - CurrentWorkItems: " + session.getCurrentWorkItems().size());

                                if (session.hasVideoCombined()) {
                                    session.setVoiceOverWithMusic(true);
                                    startActivityForResult(VoiceOverActivity.class, 1);
                                } else {
                                    combine(new VideoProcessCallback() {
                                        @Override
                                        public void onProcessDone() {
                                            session.setVoiceOverWithMusic(true);
                                            startActivityForResult(VoiceOverActivity.class, 1);
                                        }
                                    });
                                }
                                break;
                            }

                            case 2: {
                                Crashlytics.log(Log.INFO, TAG, "showSoundOptions - Select Music - CurrentWorkItems: " + session.getCurrentWorkItems().size());

                                if (session.hasVideoCombined()) {
                                    // The music picker opens only once a combined video exists, so
                                    // the chosen track always has a video to go under.
                                    showMusicOptions();
                                } else {
                                    combine(new VideoProcessCallback() {
                                        @Override
                                        public void onProcessDone() {
                                            showMusicOptions();
                                        }
                                    });
                                }
                                break;
                            }

                            case 3: {
                                Crashlytics.log(Log.INFO, TAG, "showSoundOptions - Silence - CurrentWorkItems: " + session.getCurrentWorkItems().size());

                                if (session.hasVideoCombined()) {
                                    // Silence is an audio track like any other, so it takes the
                                    // same copy-and-merge path as music.
                                    setSilentAudio();
                                } else {
                                    combine(new VideoProcessCallback() {
                                        @Override
                                        public void onProcessDone() {
                                            setSilentAudio();
                                        }
                                    });
                                }
                                break;
                            }

                            case 4: {
                                Crashlytics.log(Log.INFO, TAG, "showSoundOptions - Original sound - CurrentWorkItems: " + session.getCurrentWorkItems().size());

                                if (session.hasVideoCombined()) {
                                    // Keeping the original audio renames the first sequence rather
                                    // than merging a track.
                                    keepOriginalAudio();
                                } else {
                                    combine(new VideoProcessCallback() {
                                        @Override
                                        public void onProcessDone() {
                                            keepOriginalAudio();
                                        }
                                    });
                                }
                                break;
                            }
                        }
                    }
                }
        ).show();
    }

    private void showMusicOptions() {
        Crashlytics.log(Log.INFO, TAG, "showMusicOptions - CurrentWorkItems: " + session.getCurrentWorkItems().size());

        audioDialog = new AudioDialog(app, this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Dismissed before anything else, so the dialog is closed even if the copy fails.
                audioDialog.dismiss();

                Crashlytics.log(Log.INFO, TAG, "showMusicOptions - selected: " + position);

                int rawAudio = -1;
                // Positions 0 to 6 map to the dialog's tracks in order.
                switch (position) {
                    case 0: {
                        rawAudio = R.raw.successful_revolution;
                        break;
                    }
                    case 1: {
                        rawAudio = R.raw.morning_moon;
                        break;
                    }
                    case 2: {
                        rawAudio = R.raw.platinum;
                        break;
                    }
                    case 3: {
                        rawAudio = R.raw.successful_team;
                        break;
                    }

                    case 4: {
                        rawAudio = R.raw.ambience;
                        break;
                    }
                    case 5: {
                        rawAudio = R.raw.sign_of_the_cross;
                        break;
                    }
                    case 6: {
                        rawAudio = R.raw.step_into_the_sunshine;
                        break;
                    }
                }
                // Stops any sound already playing before the chosen track is copied.
                stopSound();

                // The copy goes to a freshly named audio file, and combineAudio then merges audio
                // into the combined video.
                final String fileName = app.getNewAudioFileName();

                try {
                    // A failed copy is shown and ends here, with no track to put under the video.
                    copyRAWtoSDCard(rawAudio, fileName);
                } catch (final IOException e) {
                    e.printStackTrace();
                    showError(e.getMessage());
                    return;
                }

                // When merging finishes, the sound is marked added, the buttons are refreshed, and
                // any waiting export resumes once.
                combineAudio(true, false, new VideoProcessCallback() {
                    @Override
                    public void onProcessDone() {
                        hasAddedSound = true;
                        updateVideoButtons();

                        if (exporting && processFinalSequencesCallback != null) {
                            processFinalSequencesCallback.onProcessDone();
                            processFinalSequencesCallback = null;
                        }
                    }
                });
            }
        });

        audioDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // Cancelling stops any playing sound and drops the dialog. During an export the
                // sound menu reopens, because the waiting export only resumes when a sound choice
                // finishes.
                stopSound();
                audioDialog.dismiss();
                audioDialog = null;

                if (exporting) {
                    showSoundOptions();
                }
            }
        });
        audioDialog.show();
    }

    private void setSilentAudio() {
        Crashlytics.log(Log.INFO, TAG, "setSilentAudio - CurrentWorkItems: " + session.getCurrentWorkItems().size());

        // Same path as a music choice, but it always uses the silent raw track. A failed copy
        // shows the error and neither marks sound nor resumes a waiting export.
        final String fileName = app.getNewAudioFileName();

        try {
            copyRAWtoSDCard(R.raw.silent, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            showError(e.getMessage());
            return;
        }

        combineAudio(true, false, new VideoProcessCallback() {
            @Override
            public void onProcessDone() {
                hasAddedSound = true;
                updateVideoButtons();

                if (exporting && processFinalSequencesCallback != null) {
                    processFinalSequencesCallback.onProcessDone();
                    processFinalSequencesCallback = null;
                }
            }
        });
    }

    private void keepOriginalAudio() {
        Crashlytics.log(Log.INFO, TAG, "keepOriginalAudio - CurrentWorkItems: " + session.getCurrentWorkItems().size());

        // Posted to the UI handler, so the rename and the sequence list change happen on that
        // thread.
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                // Rename video.
                final String fileName = app.newFileName("with_audio", 1);
                final Uri mediafile = Uri.parse(fileName);

                // Move the first sequence to the new file.
                Helpers.moveFile(session.getCurrentWorkItems().get(0), fileName);

                session.setVideoCombined(fileName);
                session.setWithAudio(true);

                removeSequences();
                addSequence(mediafile);

                hasAddedSound = true;
                updateVideoButtons();

                // Resumes a waiting export exactly once, the same way the music and silence paths
                // do.
                if (exporting && processFinalSequencesCallback != null) {
                    processFinalSequencesCallback.onProcessDone();
                    processFinalSequencesCallback = null;
                }
            }
        });
    }

    private void processFinalSequence(final VideoProcessCallback callback) {

        Crashlytics.log(Log.INFO, TAG, "processFinalSequence - CurrentWorkItems: " + session.getCurrentWorkItems().size());

        // Export always combines first. The audio prompt appears only if neither hasAddedSound nor
        // the session marks audio.
        combine(new VideoProcessCallback() {
            @Override
            public void onProcessDone() {

                if (hasAddedSound || session.isWithAudio()) {
                    continueExporting(callback);
                } else {

                    createOptionsDialog(
                            "EXPORT WITH",
                            Arrays.asList("MUSIC ONLY", "ORIGINAL AUDIO", "MORE SOUND OPTIONS"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    switch (id) {
                                        // MUSIC ONLY clears useOriginalAudio, so continueExporting
                                        // adds the default track. ORIGINAL AUDIO sets it, so the
                                        // current audio is kept.
                                        case 0: {
                                            useOriginalAudio = false;
                                            continueExporting(callback);
                                            break;
                                        }

                                        case 1: {
                                            useOriginalAudio = true;
                                            continueExporting(callback);
                                            break;
                                        }

                                        case 2: {
                                            // Stored so that whichever sound handler finishes next
                                            // can resume the export. showMusicOptions,
                                            // setSilentAudio, keepOriginalAudio and
                                            // combineAudioDone each call it once, and only while
                                            // exporting is true.
                                            processFinalSequencesCallback = callback;
                                            showSoundOptions();
                                            break;
                                        }
                                    }
                                }
                            }
                    ).show();
                }
            }
        });
    }

    private void continueExporting(final VideoProcessCallback callback) {
        // Adds the default music track only when the session has no audio, isUnityWorksVideo is
        // false and useOriginalAudio is false. For example, after "ORIGINAL AUDIO" the else branch
        // runs, marks audio and calls the callback directly.
        if (!session.isWithAudio() && !session.isUnityWorksVideo() && !useOriginalAudio) {
            // Use the default music track.
            final String fileName = app.getNewAudioFileName();

            try {
                copyRAWtoSDCard(R.raw.successful_revolution, fileName);
                // The callback is handed to combineAudio and runs when merging finishes. If the
                // copy fails, the error is shown and the callback is never called.
                combineAudio(true, false, callback);
            } catch (final IOException e) {
                showError(e.getMessage());
            }
        } else {
            session.setWithAudio(true);
            callback.onProcessDone();
        }

        // Reached in either branch, as soon as the track merge has been started or the callback
        // has returned. The export is then counted as done and exporting is cleared.
        didExport = true;
        exporting = false;
    }

    @Override
    public void combineAudioDone() {
        // Called when an audio merge finishes. It resumes a waiting export once, but only while
        // exporting is still true.
        if (exporting && processFinalSequencesCallback != null) {
            processFinalSequencesCallback.onProcessDone();
            processFinalSequencesCallback = null;
        }
    }

    private boolean canCombine() {
        // Needs only one item, not two. Export with a single sequence goes ahead, and
        // processFinalSequence's combine runs on that one item.
        if (session.getCurrentWorkItems().size() == 0) {
            showMessage("You need to take one or more sequences before select this option. Press video button to take a new sequence or press the PLUS button to get a video from your library.", "INFO");

            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results, including the picker's request code 7 and voice-over's request code 1, go
        // straight to super. The item count is logged afterwards.
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult - current work items: " + session.getCurrentWorkItems().size());
    }

    public void expandDealerInfoAction(final View view) {
        // The expanded and collapsed dealer frames are switched together, so exactly one of them
        // is visible after each action.
        findViewById(R.id.frameDealerInfoExpanded).setVisibility(View.VISIBLE);
        findViewById(R.id.frameDealerInfoCollapsed).setVisibility(View.GONE);
    }

    public void collapseDealerInfoAction(final View view) {
        findViewById(R.id.frameDealerInfoExpanded).setVisibility(View.GONE);
        findViewById(R.id.frameDealerInfoCollapsed).setVisibility(View.VISIBLE);
    }
}
