/*
 * Builds a video from several recorded or picked clips and then exports it. Each clip's file path
 * goes into the session's work items and appears as a draggable thumbnail in rows between an intro
 * button and an outro button. combine merges the clips, combineAudio adds a soundtrack, and
 * prepareUpload merges intro, combined video and outro, copies results to the camera roll and
 * calls checkVideoUpload. checkVideoUpload packs an upload folder and JSON metadata, which
 * DoUpload sends for CMA, OMR and CMH. Heavy work runs on the app's job handler and view changes
 * on uiHandler, and the session is saved through sessionManager after most changes. prepareUpload
 * refuses to run until a combined video with audio exists, so combine and then combineAudio must
 * come first.
 */
package com.dormetia.activities.video;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.v360.View360Activity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.dialog.ExportSummaryAlertDialog;
import com.dormetia.dialog.OrientationDialog;
import com.dormetia.helpers.Connectivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.helpers.ProgressHttpEntityWrapper;
import com.dormetia.helpers.StorageHelper;
import com.dormetia.inventory.InventoryController;
import com.dormetia.logic.CRM;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.RepairItem;
import com.dormetia.logic.Session;
import com.dormetia.logic.Silhouette;
import com.dormetia.logic.StockItem;
import com.dormetia.network.RestUtils;
import com.dormetia.share.Share;
import com.dormetia.share.ShareController;
import com.dormetia.support.MediaMetadata;
import com.dormetia.support.VideoIntroOutro;
import com.bergmannsoft.util.Utils;
import com.chilkatsoft.CkTar;
import com.crashlytics.android.Crashlytics;
import com.netcompss.ffmpeg4android.GeneralUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepBaseActivity extends BaseActivity {

    /**
     * Free external storage threshold checked before adding an intro or outro: 52428800 is 50 ×
     * 1024 × 1024 bytes.
     */
    protected static final long MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE = 52428800L; // 50 MB

    // FFMPEG
    protected Timer ffmpegTimer;
    /**
     * Both values are set when merge progress first reaches 99 and are read by the timer task to
     * turn elapsed milliseconds into a percentage.
     */
    protected long ffmpegStartTime;
    protected long ffmpegTotalTime;
    /**
     * Sum of MediaHelpers.getDuration over the clips being merged; it sizes the estimated
     * optimizing time (1.3 times this value).
     */
    protected int finalVideoDuration;

    /**
     * Incremented for every thumbnail that addThumb places, and shown as the duration when a
     * clip's metadata cannot be read, so the third such thumbnail shows "3s".
     */
    protected int fakeTime = 0;

    /**
     * Tag of the inner, draggable clip view: fl is the slot frame currently holding it and uri is
     * its clip. A drop swaps fl between two tags so each follows its view.
     */
    protected class ViewTag {
        FrameLayout fl;
        Uri uri;

        public ViewTag(FrameLayout fl, Uri u) {
            this.fl = fl;
            this.uri = u;
        }
    }

    /**
     * Metadata object built at the end of a full checkVideoUpload run and passed to DoUpload;
     * prepareUpload stops a CMA, OMR or CMH export when it is null.
     */
    protected JSONObject mUploadJson;
    /**
     * Thumbnail image size in pixels, converted from 99 × 73 dp in onCreate and applied to every
     * ImageView inside a slot by setThumb.
     */
    protected int mThumbWidth;
    protected int mThumbHeight;
    /**
     * Most recent clip URI: set by addSequence, by a successful combine, and by tapping a
     * thumbnail.
     */
    protected Uri mVideoUri;
    /**
     * Becomes true once addVideoSequencesDuration returns 300 or more; it is reset to false in
     * onCreate.
     */
    protected boolean maxVideoDuration;
    /**
     * Set to true in the finally block of checkVideoUpload, even when that run returns early from
     * inside its try block.
     */
    protected boolean uploaded = false;
    protected LayoutInflater mInflater;

    protected FrameLayout mButtonIntro;
    protected FrameLayout mButtonOutro;
    /**
     * The buttons here are not assigned in this class; the code below null-checks mButtonAudio,
     * mButtonCombine and cancelButton before using them.
     */
    protected ImageButton mButtonShot;
    protected Button mButtonReview;
    protected Button mButtonLibrary;
    protected Button mButtonAudio;
    protected Button mButtonCombine;
    protected Button mButtonUpload;
    protected Button mButtonPictures;
    protected Button cancelButton;
    protected LinearLayout mVideoSequences;

    /**
     * Outer slot frames of the clip thumbnails, in the order they were added. removeSequences
     * recycles their bitmaps and empties the list, and a thumbnail's delete action removes its own
     * frame.
     */
    protected List<FrameLayout> mLayoutSequences = new LinkedList<>();
    protected Uri newFileUri;
    protected CheckBox checkBoxWatermark;
    /**
     * Path of the metadata JSON written by checkVideoUpload; it is deleted after a successful
     * upload.
     */
    protected String jsonFile;

    protected OrientationDialog orientationDialog;

    static {
        // The native Chilkat library is loaded when the class is initialised, before
        // checkVideoUpload can create a CkTar.
        System.loadLibrary("chilkat");
    }

    // This activity has to be in landscape mode
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the session is missing, the method returns right after the superclass setup, so no
        // view wiring or listeners below are installed.
        super.onCreate(savedInstanceState);

        if (session == null) return;

        // Force landscape
        orientationDialog = new OrientationDialog(app, this);
        // The screen is meant to be landscape, so a portrait start shows the orientation dialog at
        // once; onConfigurationChanged handles later rotations.
        if(Helpers.isInPortrait(this)){
            orientationDialog.show();
        }

        ImageView iconTitle = (ImageView) findViewById(R.id.title_icon);
        ImageView iconTitle2 = (ImageView) findViewById(R.id.title_icon2);

        // Both title icons get the same drawable for the selected app; any other value leaves the
        // layout's icons unchanged.
        switch (session.getSelectedApp()) {
            case AOV:
                iconTitle.setImageResource(R.drawable.ic_aov);
                iconTitle2.setImageResource(R.drawable.ic_aov);
                break;
            case CMA:
                iconTitle.setImageResource(R.drawable.ic_cma);
                iconTitle2.setImageResource(R.drawable.ic_cma);
                break;
            case OMR:
                iconTitle.setImageResource(R.drawable.ic_omr);
                iconTitle2.setImageResource(R.drawable.ic_omr);
                break;
            case CMH:
                iconTitle.setImageResource(R.drawable.ic_cmh);
                iconTitle2.setImageResource(R.drawable.ic_cmh);
                break;
            default:
                break;
        }

        // Copies the ffmpeg4android license into the app's media folder so later FFmpeg merges can
        // use it; the library call decides whether a copy is needed.
        GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, app.getPathToAOVFolder());

        uploaded = false;
        checkBoxWatermark = (CheckBox) findViewById(R.id.checkbox_watermark);

        // A fresh start drops the combined video and audio flag, while continuing saved work keeps
        // them so the step can resume from them.
        if (!session.isContinueWorkInProgress()) {
            session.setVideoCombined(null);
            session.setWithAudio(false);
        }

        maxVideoDuration = false;

        // The running duration total is rebuilt from zero because each thumbnail added afterwards
        // (including reloaded ones) adds its own length again.
        session.resetVideoSequencesDuration();

        mVideoUri = null;

        mInflater = app.getLayoutInflater();

        mVideoSequences = (LinearLayout) findViewById(R.id.videoSequences);

        /* Create main containers for video sequences */

        mThumbWidth = (int) Helpers.dpToPixel(this, 99);
        mThumbHeight = (int) Helpers.dpToPixel(this, 73);

        // Every frame already present in the layout's rows is turned into a drag-and-drop slot
        // with no bitmap and no clip URI.
        for (int i = 0; i < mVideoSequences.getChildCount(); i++) {

            LinearLayout ll = (LinearLayout) mVideoSequences.getChildAt(i);

            for (int x = 0; x < ll.getChildCount(); x++) {

                final FrameLayout fl = (FrameLayout) ll.getChildAt(x);
                setThumb(fl, null, null);
            }
        }

        final FrameLayout videoProductionLayout = (FrameLayout) findViewById(R.id.videoProductionLayout);
        // Listener on the whole production area. Its drop case makes the dragged view (the local
        // state passed to startDrag in setThumb) visible again; it returns false for every event.
        videoProductionLayout.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    // DRAG STARTED
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Do nothing
                        break;
                    // DRAG ENTERED
                    case DragEvent.ACTION_DRAG_ENTERED:
                        // Do nothing
                        break;
                    // DRAG EXITED
                    case DragEvent.ACTION_DRAG_EXITED:
                        // Do nothing
                        break;
                    // DRAG DROPPED
                    case DragEvent.ACTION_DROP:
                        View view = (View) event.getLocalState();
                        view.setVisibility(View.VISIBLE);
                        break;
                    // DRAG ENDED
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Do nothing
                    default:
                        break;
                }
                return false;
            }
        });

        mButtonIntro = (FrameLayout) findViewById(R.id.btnIntro);
        // Intro button: when at least 50 MB is free it offers selfie (request code 8), library
        // (request code 4) or default video; otherwise it shows the free size and stops.
        mButtonIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.INFO, TAG, "Button Intro");
                long availableSize = StorageHelper.getFreeExternalMemory();
                if (availableSize < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
                    showMessage("There's only " + StorageHelper.bytesToHuman(availableSize) + " available in file system. Please, release more space to be able to add more sequences.", "Low Storage Availability");
                    return;
                }
                showIntroOutroOptions(8, 4);
            }
        });
        mButtonOutro = (FrameLayout) findViewById(R.id.btnOutro);
        mButtonOutro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.INFO, TAG, "Button Outro");
                long availableSize = StorageHelper.getFreeExternalMemory();
                if (availableSize < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
                    showMessage("There's only " + StorageHelper.bytesToHuman(availableSize) + " available in file system. Please, release more space to be able to add more sequences.", "Low Storage Availability");
                    return;
                }
                // Outro uses request codes 9 for the camera and 5 for the library, which
                // handlePickedVideo maps to the outro slot.
                showIntroOutroOptions(9, 5);
            }
        });

        // Saved clips, intro and outro are rebuilt only when the app is not on its way back to the
        // menu; onResume then clears and finishes instead.
        if (!app.isGoBackToMenu()) {
            reloadVideoURIsOnCreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShareController.getInstance().onResume();
        // When the go-back-to-menu flag is set, this activity deletes its session data and closes
        // itself as soon as it returns to the foreground.
        if (app.isGoBackToMenu()) {
            clearData();
            finish();
        }
    }

    @Override
    protected void willGoBackToMenu() {
        clearData();
    }

    /**
     * Deletes the combined video file, the saved session and the in-memory work items and
     * pictures. Order matters: the combined path is read from the session before it is set to
     * null.
     */
    private void clearData() {
        if (session.getVideoCombinedUri() != null) {
            Helpers.deleteFile(session.getVideoCombinedUri());
            session.setVideoCombined(null);
        }
        sessionManager.delete(getApplicationContext());
        session.clearWorkItems(this);
        session.clearPictures();
    }

    /**
     * Only logs the press and does not call the superclass, so the back key does not close the
     * activity here.
     */
    @Override
    public void onBackPressed() {
        Crashlytics.log(Log.INFO, TAG, "onBackPressed");
    }

    /**
     * Asks for confirmation. With no clips it just finishes; otherwise it clears pictures, deletes
     * clip, intro and outro files, resets combined video and audio state, deletes the saved
     * session and finishes.
     */
    protected void showCancelDialog() {
        Crashlytics.log(Log.INFO, TAG, "Button Cancel");
        createDialog("Alert?", "If you cancel, all current video sequences will be deleted. Would you like to cancel?", "YES", "NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Crashlytics.log(Log.INFO, TAG, "Button Cancel Yes");
                if (session.getCurrentWorkItems() == null || session.getCurrentWorkItems().size() <= 0) {
                    finish();
                    return;

                }

                showProgressDialog("Closing...");

                // The cleanup is queued on the job handler and then posted to uiHandler, so it
                // runs on the UI thread only after earlier background jobs have been dequeued.
                app.getJobHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The cancel flag is raised before files are deleted;
                                // removeSequences removes every work-item file and rebuilds an
                                // empty row holding only the intro and outro buttons.
                                app.setCancel(true);

                                session.getPictures().clear();
                                removeSequences();

                                if (session.getVideoIntro() != null) {
                                    Helpers.deleteFile(session.getVideoIntro().getUri());
                                }
                                if (session.getVideoOutro() != null) {
                                    Helpers.deleteFile(session.getVideoOutro().getUri());
                                }

                                session.setVideoCombined(null);
                                session.setWithAudio(false);
                                sessionManager.delete(getApplicationContext());
                                dismissProgressDialog();
                                finish();
                            }
                        });
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }

    /**
     * Reload video URIs on activity create
     */
    protected void reloadVideoURIsOnCreate() {

        // When resuming saved work, the backed-up step (2, 3 or 4) must not be ahead of the
        // current step; for example backup 3 with current step 2 returns without rebuilding
        // anything. Other backup values always rebuild.
        if (session.isContinueWorkInProgress()) {
            switch (session.getStepNumberBackup()) {
                case 2:
                    if (session.getStepNumber() < 2) return;
                    break;

                case 3:
                    if (session.getStepNumber() < 3) return;
                    break;

                case 4:
                    if (session.getStepNumber() < 4) return;
                    break;
            }
        }

        // A missing clip file is only logged; it still gets a thumbnail through updateUI, which
        // then shows its duration from fakeTime if metadata fails.
        Log.d(TAG, "reloadVideoURIsOnCreate - current work items: " + session.getCurrentWorkItems().size());
        for (String videoFile : session.getCurrentWorkItems()) {
            File file = new File(videoFile);
            if (!file.exists()) {
                Log.d(TAG, videoFile + " file not exists");
            }
            mVideoUri = Uri.parse(videoFile);
            updateUI(mVideoUri);
        }
        // The intro and outro are re-applied with their stored request codes, so a code of 4 or 8
        // goes back to the intro button and 5 or 9 to the outro.
        if (session.getVideoIntro() != null) {
            Intent data = new Intent();
            data.setData(Uri.parse(session.getVideoIntro().getUri()));
            handlePickedVideo(data, session.getVideoIntro().getAction());
        }
        if (session.getVideoOutro() != null) {
            Intent data = new Intent();
            data.setData(Uri.parse(session.getVideoOutro().getUri()));
            handlePickedVideo(data, session.getVideoOutro().getAction());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any open orientation dialog is dismissed on every change, so at most one exists; a new
        // one appears only for portrait and when showOrientationWarning allows it.
        if(null != orientationDialog){
            orientationDialog.dismiss();
            orientationDialog = null;
        }

        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && showOrientationWarning()){
            orientationDialog = new OrientationDialog(app, this);
            orientationDialog.show();
        }
    }

    /**
     * Shows dialog to choose an option
     *
     * @param takeAction   camera
     * @param libraryAction camera roll
     */
    protected void showIntroOutroOptions(final int takeAction, final int libraryAction) {

        // Option indexes are fixed: 0 selfie, 1 library, and 2 only when the user has a default
        // video, so the switch below cannot see 2 otherwise.
        List<String> options = new ArrayList<>(Arrays.asList("Selfie", "Video From Library"));
        if (session.getUser().hasDefaultVideo()) {
            options.add("Use Default Video");
        }

        createOptionsDialog("Choose an option", options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Crashlytics.log(Log.INFO, TAG, "selfie");
                        app.setSelfie(true);
                        startVideoActivity(takeAction);
                        break;
                    case 1:
                        Crashlytics.log(Log.INFO, TAG, "library");
                        Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        intent2.setType("video/*");
                        startActivityForResult(intent2, libraryAction);
                        break;
                    case 2:
                        // A previous download is deleted first so the new file replaces it under
                        // the same name in the profile folder.
                        String videoFileName = App.getInstance().getProfileDir() + "default_intro.mp4";

                        File df = new File(videoFileName);
                        if (df.exists()) {
                            df.delete();
                        }
                        showProgressDialog("");

                        // The listener's completion may run off the UI thread, so the picked-video
                        // handling is posted with runOnUiThread; progress updates the dialog as
                        // "Processing N%".
                        InventoryController.getInstance().downloadVideoFromUrl(session.getUser().getDefaultVideoUrl(), videoFileName, new InventoryController.OnVideoDownloadListener() {
                            @Override
                            public void onCompleted(String path) {
                                dismissProgressDialog();
                                final Intent data = new Intent();
                                data.setData(Uri.parse(path));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The default video is always used as intro
                                        handlePickedVideo(data, 8);
                                    }
                                });
                            }

                            @Override
                            public void onProgress(int progress) {
                                setProgressDialogMessage("Processing " + progress + "%");
                            }

                            @Override
                            public void onError(String erroMessage) {
                                showError(erroMessage);
                            }
                        });
                        break;
                }
            }
        }).show();
    }

    /**
     * Starts the camera with request code 0, which onActivityResult treats as a new work clip.
     */
    protected void startVideoActivity() {
        startVideoActivity(0);
    }

    /**
     * The selfie flag chooses the camera argument, 2 when set and 1 otherwise; this class only
     * ever sets that flag to true, in the intro or outro selfie option.
     */
    protected void startVideoActivity(final int action) {

        app.setTakeShot(false);

        // Start the video capture intent
        AOVOpenCameraV2.captureVideo(this, action, app.isSelfie() ? 2 : 1, null);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Share results are forwarded before the result code is checked, so the share flow also
        // sees cancelled results.
        if (requestCode == Share.SHARE_ACTION_SEND_REQUEST_CODE) {
            ShareController.getInstance().onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Cancelled or failed pickers and captures change nothing: no step number, extraction or
        // session save happens.
        if (resultCode != RESULT_OK) {
            return;
        }

        // A clip stays usable when its metadata cannot be read; only a successfully read duration
        // under 1500 rejects it, and the switch below then shows the too-small alert.
        boolean canUseVideo = true;

        try {
            if (data != null) {
                // Reject videos shorter than 1.5s
                MediaMetadata vm = MediaHelpers.getMediaMetadata(data.getData(), this);
                if (vm.getDuration() < 1500) {
                    canUseVideo = false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, null, e);
        }

        // The first accepted result moves the session from step 0 to step 1.
        if (session.getStepNumber() == 0) {
            session.setStepNumber(1);
        }

        // For AOV, each of the first four results is also sent for 360 extraction, indexed by the
        // current item count (0–3). This runs before the switch, for every request code.
        // The first one starts a new set, without the frames and 360 photos of the last. A result
        // without data brings no clip to extract.
        if (session.getSelectedApp() == Session.App.AOV && data != null) {
            if (session.getCurrentWorkItems().size() < 4) {
                if (session.getCurrentWorkItems().isEmpty()) view360Manager.clear();
                view360Manager.setNumberOfSequences(session.getCurrentWorkItems().size() + 1);
                view360Manager.extract(data.getData(), this, session.getCurrentWorkItems().size());
            }
        }

        Crashlytics.log(Log.INFO, TAG, "onActivityResult requestCode: " + requestCode);

        // The cancel button is hidden once any result is accepted.
        if (cancelButton != null) {
            cancelButton.setVisibility(View.INVISIBLE);
        }

        // Codes 0 and 7 add work clips, 4 and 8 set the intro, 5 and 9 set the outro, and 1 starts
        // the audio merge; other codes only save the session.
        switch (requestCode) {
            case 0:
                // Video from camera
                if (!canUseVideo) {
                    showAlert("Video is too small. Shoot a video with at least 2 seconds.");
                } else {
                    handleCameraVideo(data);
                }
                break;
            // Request code 1 merges the app's audio file into the first work item, without the raw
            // track and without silence.
            case 1:
                // Raw audio
                combineAudio(false, false);
                break;
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
                // Intro, outro or video from library
                if (!canUseVideo) {
                    showAlert("Video is too small. Shoot a video with at least 2 seconds.");
                } else {
                    handlePickedVideo(data, requestCode);
                }
                break;
        }

        // The session is saved after every accepted result, and subclasses refresh their buttons
        // through the updateVideoButtons hook.
        sessionManager.save(getApplicationContext(), session);

        updateVideoButtons();
    }

    /**
     * Toggles the delete buttons of all clip thumbnails and of the newest intro or outro
     * thumbnail. With forceHide true it neither refuses after combining nor shows "Nothing to
     * edit".
     */
    protected void handleEditSequences(boolean forceHide) {

        boolean found = false;

        // One work item plus a combined video means the clips were merged, so editing is refused
        // unless called with forceHide.
        if (session.getCurrentWorkItems().size() == 1 && session.getVideoCombinedUri() != null && !forceHide) {
            showAlert("You cannot edit the video after combine it.");
            return;
        }

        for (FrameLayout fl : mLayoutSequences) {
            View buttonDelete = fl.findViewById(R.id.button_delete);
            changeViewEditVisibility(buttonDelete);
            found = true;
        }

        Log.d(TAG, "mButtonIntro.getChildCount: " + mButtonIntro.getChildCount());

        // The intro and outro frames hold more than two children only once a thumbnail has been
        // added to them; the last child is the most recent one.
        if (mButtonIntro.getChildCount() > 2) {
            View buttonDelete = mButtonIntro.getChildAt(mButtonIntro.getChildCount() - 1).findViewById(R.id.button_delete);
            changeViewEditVisibility(buttonDelete);
            found = true;
        }
        Log.d(TAG, "mButtonOutro.getChildCount: " + mButtonOutro.getChildCount());
        if (mButtonOutro.getChildCount() > 2) {
            View buttonDelete = mButtonOutro.getChildAt(mButtonOutro.getChildCount() - 1).findViewById(R.id.button_delete);
            changeViewEditVisibility(buttonDelete);
            found = true;
        }

        if (!found && !forceHide) {
            showAlert("Nothing to edit.");
        }
    }

    /**
     * Flips between VISIBLE and INVISIBLE, so calling it twice restores the original state; a null
     * view is ignored.
     */
    protected void changeViewEditVisibility(View v) {

        if (v != null) {
            v.setVisibility(v.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * A capture result without an Intent adds nothing; otherwise its URI becomes a new work clip.
     */
    protected void handleCameraVideo(Intent data) {

        if (data == null) {
            return;
        }
        addSequence(data.getData());
    }

    /**
     * Uses combineAudioDone, an empty hook here, as the completion callback.
     */
    protected void combineAudio(final boolean withRaw, final boolean isSilence) {
        combineAudio(withRaw, isSilence, new VideoProcessCallback() {
            @Override
            public void onProcessDone() {
                combineAudioDone();
            }
        });
    }

    /**
     * Shows the progress message, then after a 2000 ms delay on the job handler adds a soundtrack
     * to the first work item, which is the combined video after combine has run.
     */
    protected void combineAudio(final boolean withRaw, final boolean isSilence, final VideoProcessCallback videoProcessCallback) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                app.dispatchMessage(1002, "Combining audio...");

                app.getJobHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // newFileName is called with suffix argument 1, the same one combine and
                        // prepareUpload use for merged videos.
                        final String fileName = app.newFileName("with_audio", 1);

                        // With isSilence true no audio URI is passed; otherwise the app's recorded
                        // audio file is used.
                        Uri uRawAudio = isSilence ? null : Uri.parse(app.getAudioFileName());
                        try {
                            MediaHelpers.addSoundTrack(Uri.parse(session.getCurrentWorkItems().get(0)), uRawAudio,
                                    withRaw, fileName, StepBaseActivity.this, new MediaHelpers.MediaProcessCallback() {
                                @Override
                                public void onSuccess() {
                                    final Uri u = Uri.parse(fileName);

                                    // Success records the new file as the combined video with
                                    // audio, which prepareUpload requires before it will export.
                                    session.setVideoCombined(fileName);
                                    session.setWithAudio(true);

                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (mButtonAudio != null) {
                                                mButtonAudio.setEnabled(false);
                                                mButtonAudio.setAlpha(0.5f);
                                            }

                                            // removeSequences deletes every current work item
                                            // file, here the video without audio, before the new
                                            // file is added, so the new file is not deleted with
                                            // them.
                                            removeSequences();
                                            addSequence(u);

                                            Helpers.deleteFile(app.getAudioFileName());

                                            // The callback runs on the UI thread here, while
                                            // combine invokes its callback on the job thread.
                                            if (videoProcessCallback != null) {
                                                videoProcessCallback.onProcessDone();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onException(Exception e) {
                                    logError(e);
                                    app.dispatchMessage(1001, getResourceString(R.string.error_adding_sound_track) + "\n" + e.getMessage());
                                }
                            });
                        } catch (Exception e) {
                            logError(e);
                            app.dispatchMessage(1001, getResourceString(R.string.error_adding_sound_track) + "\n" + e.getMessage());
                        } finally {
                            app.dispatchMessage(1003);
                        }
                    }
                }, 2000);


            }
        });

    }

    /**
     * Copies a raw resource to a file in 1024-byte chunks; both streams are closed in the finally
     * block even when a read or write throws.
     */
    protected void copyRAWtoSDCard(int rawId, String toPath) throws IOException {
        FileOutputStream out = new FileOutputStream(toPath);
        InputStream in = getResources().openRawResource(rawId);
        byte[] buff = new byte[1024];
        int read;

        try {
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Resolves the picked URI to a file path and shows its thumbnail, then stores it as the
     * session's intro (codes 4, 8) or outro (codes 5, 9), or adds it as a clip (code 7). Other
     * codes do nothing more.
     */
    protected void handlePickedVideo(final Intent data, int requestCode) {
        Crashlytics.log(TAG + " handlePickedVideo - intent: " + data);

        if (data == null) {
            return;
        }
        // A null path is replaced by an empty string only to build the File; the check below fails
        // on either a null path or a missing file.
        final String path = Helpers.getFilePath(data.getData(), this);

        File file = new File(path != null ? path : "");

        if (path == null || !file.exists()) {
            Crashlytics.log(TAG + " handlePickedVideo - file does not exist");
            showError("Error getting file content. Please, reboot your phone and try again.");
            return;
        }
        final FrameLayout fl = (FrameLayout) mInflater.inflate(R.layout.video_sequence_thumb,
                null /* viewGroup */);

        final Uri videoFile = Uri.parse(path);

        // The thumbnail is built from the resolved file path, not the original picker URI.
        setThumb(fl, MediaHelpers.getVideoThumbnail(videoFile, this), videoFile);

        switch (requestCode) {
            case 4:
            case 8:
                // Intro
                if (new File(path).exists()) {
                    // The request code is stored with the path so reloadVideoURIsOnCreate can send
                    // it back to the same button.
                    session.setVideoIntro(new VideoIntroOutro(path, requestCode));
                    mButtonIntro.addView(fl);

                    // The delete button stays hidden until edit mode toggles it, and its tag holds
                    // the thumbnail frame so the confirm action knows what to remove.
                    ImageButton imgBtn = (ImageButton) fl.findViewById(R.id.button_delete);
                    imgBtn.setVisibility(View.INVISIBLE);
                    imgBtn.setTag(fl);
                    imgBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            createDialog("Alert", "Are you sure you want to delete this item?", "Yes", "No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FrameLayout fl = (FrameLayout) view.getTag();

                                    mButtonIntro.removeView(fl);

                                    // Deleting removes the frame, the intro file and the session
                                    // intro, hides any shown delete buttons with forceHide, then
                                    // saves the session.
                                    if (session.getVideoIntro() != null) {
                                        Helpers.deleteFile(session.getVideoIntro().getUri());
                                    }

                                    session.setVideoIntro(null);

                                    handleEditSequences(true);

                                    sessionManager.save(getApplicationContext(), session);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    });
                    setThumbDuration(videoFile, fl, "Intro");
                } else {
                    showError("Unable to get intro from camera roll. Video path '" + path + "'");
                }
                break;

            case 5:
            case 9:
                // Outro
                if (new File(path).exists()) {
                    session.setVideoOutro(new VideoIntroOutro(path, requestCode));
                    mButtonOutro.addView(fl);

                    ImageButton imgBtn = (ImageButton) fl.findViewById(R.id.button_delete);
                    imgBtn.setVisibility(View.INVISIBLE);
                    imgBtn.setTag(fl);
                    imgBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            createDialog("Alert", "Are you sure you want to delete this item?", "Yes", "No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If the outro was already cleared, the confirm does nothing,
                                    // so the file is never deleted twice.
                                    if (session.getVideoOutro() == null) {
                                        return;
                                    }

                                    FrameLayout fl = (FrameLayout) view.getTag();

                                    mButtonOutro.removeView(fl);

                                    Helpers.deleteFile(session.getVideoOutro().getUri());

                                    session.setVideoOutro(null);

                                    handleEditSequences(true);

                                    sessionManager.save(getApplicationContext(), session);

                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();


                        }
                    });
                    setThumbDuration(videoFile, fl, "Outro");
                } else {
                    showError("Unable to get outro from camera roll. Video path '" + path + "'");
                }
                break;

            // The clip is added on a later UI-thread pass, and the file is checked again there
            // before it joins the work items.
            case 7:

                // Launched picker from list
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        File f = new File(path);
                        boolean ok = f.exists();
                        Log.d(TAG, "Adding new file " + path + " - exists: " + ok);
                        if (ok) {
                            addSequence(videoFile);
                            updateVideoButtons();
                        } else {
                            showError(String.format("Unable to get video from camera roll. Video path '%s'", path));
                        }
                    }
                });

                break;

            default:
                break;
        }
    }

    /**
     * Writes the optional prefix and whole seconds into the thumbnail's duration view; a duration
     * of 12700 gives "Intro 12s".
     */
    protected void setThumbDuration(Uri videoUri, FrameLayout fl, String prefix) {
        final TextView videoDurationView = (TextView) fl.findViewById(R.id.videoDuration);
        try {
            MediaMetadata retriever = MediaHelpers.getMediaMetadata(videoUri, this);
            videoDurationView.setText((prefix != null ? prefix + " " : "") + (int) (retriever.getDuration() / 1000) + "s");
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException falls back to "0s"; other exceptions from reading
            // metadata propagate to the caller.
            videoDurationView.setText("0s");
        }
    }

    /**
     * mVideoUri is updated even when the file cannot be found, and only the resolved file path,
     * not the URI, is stored in the work items.
     */
    protected void addSequence(final Uri videoUri) {

        mVideoUri = videoUri;

        String path = Helpers.getFilePath(videoUri, this);
        if (path != null && new File(path).exists()) {
            session.addVideoUri(path);
            updateUI(videoUri);
        } else {
            showError("Error retrieving file information.\n\n'" + path + "'");
        }
    }

    /**
     * Builds a thumbnail frame on the UI thread with a hidden delete button. addThumb places it in
     * a row and sets its duration and tap handling.
     */
    protected void updateUI(final Uri videoUri) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final FrameLayout fl = (FrameLayout) mInflater.inflate(R.layout.video_sequence_thumb, null);
                final Bitmap bitmap = MediaHelpers.getVideoThumbnail(videoUri, StepBaseActivity.this);
                final ImageButton imgBtn = (ImageButton) fl.findViewById(R.id.button_delete);
                imgBtn.setVisibility(View.INVISIBLE);
                imgBtn.setTag(fl);
                imgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        createDialog("Alert", "Are you sure you want to delete this item?", "Yes", "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FrameLayout fl = (FrameLayout) view.getTag();

                                // Deleting a clip removes its frame from the list and its row,
                                // deletes the file named by the frame's Uri tag, removes that path
                                // from the work items, hides edit buttons and saves.
                                mLayoutSequences.remove(fl);

                                ViewGroup vg = (ViewGroup) fl.getParent();
                                vg.removeView(fl);

                                // The frame's tag is the Uri set in addThumb, or the one swapped
                                // in by a drop, so the file deleted is the clip the slot currently
                                // shows.
                                String filePath = Helpers.getFilePath((Uri) fl.getTag(), StepBaseActivity.this);
                                Helpers.deleteFile(filePath);
                                Log.d(TAG, "work items: " + session.getCurrentWorkItems().size());
                                session.getCurrentWorkItems().remove(filePath);
                                Log.d(TAG, "work items after remove: " + session.getCurrentWorkItems().size());

                                handleEditSequences(true);

                                sessionManager.save(getApplicationContext(), session);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });

                // The frame joins mLayoutSequences before addThumb, so it is tracked even when
                // placing it throws and the exception is only logged.
                mLayoutSequences.add(fl);

                setThumb(fl, bitmap, videoUri);
                try {
                    addThumb(fl, videoUri);
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, TAG, e.getMessage());
                    Log.e(TAG, null, e);

                }
            }
        });

    }

    /**
     * Deletes every work item file and empties the list, recycles thumbnail bitmaps, then replaces
     * all rows with one new row holding only the intro and outro buttons.
     */
    protected void removeSequences() {

        for (String path : session.getCurrentWorkItems()) {
            Helpers.deleteFile(path);
        }

        session.getCurrentWorkItems().clear();

        // The intro and outro buttons are first detached from whatever row holds them, because a
        // view with a parent cannot be added to the new row.
        for (int i = 0; i < mVideoSequences.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) mVideoSequences.getChildAt(i);
            ll.removeView(mButtonIntro);
            ll.removeView(mButtonOutro);
        }

        mVideoSequences.removeAllViews();

        // Thumbnail bitmaps are recycled and cleared from their views before the frames are
        // dropped from the list.
        for (FrameLayout fl : mLayoutSequences) {
            ImageView iv = (ImageView) fl.findViewById(R.id.videoPreviewImage);

            if (iv != null) {
                if (iv.getDrawable() instanceof BitmapDrawable) {
                    ((BitmapDrawable) iv.getDrawable()).getBitmap().recycle();
                    iv.setImageBitmap(null);
                }
            }
        }

        mLayoutSequences.clear();

        LinearLayout ll = new LinearLayout(getBaseContext());
        ll.addView(mButtonIntro);
        ll.addView(mButtonOutro);

        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll_params.gravity = Gravity.CENTER_HORIZONTAL;
        mVideoSequences.addView(ll, ll_params);
        // Only a request to the garbage collector; the recycled bitmaps above are what free the
        // image memory.
        System.gc();
    }

    /**
     * For a slot (an outer frame whose first child is a FrameLayout), wires dragging on the inner
     * clip view and drop handling on the outer frame. It then sizes the ImageViews and sets the
     * bitmap when one is given.
     */
    protected void setThumb(FrameLayout fl, Bitmap bitmap, final Uri videoUri) {

        if (fl.getChildAt(0) instanceof FrameLayout) {
            final FrameLayout flTag = fl;

            fl = (FrameLayout) fl.getChildAt(0);

            // The inner view's ViewTag records its current slot and clip, and a drop reads it to
            // swap clips between slots.
            fl.setTag(new ViewTag(flTag, videoUri));

            // Any touch starts a drag carrying the inner view as local state and hides it; it is
            // shown again on drop or when the drag ends.
            fl.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    ClipData data = ClipData.newPlainText("", "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                    v.startDrag(data, shadowBuilder, v, 0);
                    v.setVisibility(View.INVISIBLE);
                    return true;
                }
            });

            // Returning true for every event, including ACTION_DRAG_STARTED, keeps this slot
            // receiving the later drop and end events of each drag.
            flTag.setOnDragListener(new View.OnDragListener() {
                public boolean onDrag(View v, DragEvent event) {

                    FrameLayout frameReached;
                    View view;
                    FrameLayout frameDropped;

                    switch (event.getAction()) {
                        // DRAG STARTED
                        case DragEvent.ACTION_DRAG_STARTED:
                            // Do nothing
                            break;
                        // DRAG ENTERED
                        case DragEvent.ACTION_DRAG_ENTERED:
                            // Do nothing
                            break;
                        // DRAG EXITED
                        case DragEvent.ACTION_DRAG_EXITED:
                            // Do nothing
                            break;
                        // DRAG DROPPED
                        case DragEvent.ACTION_DROP:
                            Log.d(TAG, "ACTION_DROP");

                            // A drag started outside setThumb's touch handler carries no local
                            // state and is refused.
                            view = (View) event.getLocalState();

                            if (view == null) {
                                return false;
                            }

                            frameReached = (FrameLayout) v;

                            // Dropping a clip onto its own slot changes nothing, and the view is
                            // just made visible again below.
                            if (frameReached == view.getParent()) {
                                Log.d(TAG, "ACTION_DROP frameReached == viewDropped.getParent()");
                            } else {
                                if (frameReached.getChildCount() > 0) {

                                    // The reached slot's clip view is found by its id; a swap
                                    // happens only when that view carries a ViewTag.
                                    View viewReached = frameReached.findViewById(R.id.videoFrame);

                                    if (viewReached.getTag() != null) {
                                        if (viewReached.getTag() instanceof ViewTag) {
                                            Log.d(TAG, "ACTION_DROP is instance of ViewTag");

                                            ViewTag vtDropped = (ViewTag) view.getTag();
                                            ViewTag vtReached = (ViewTag) viewReached.getTag();
                                            frameDropped = vtDropped.fl;

                                            Uri uriDropped = vtDropped.uri;
                                            Uri uriReached = vtReached.uri;

                                            Log.d(TAG, "Path dropped: " + Helpers.getFilePath(uriDropped, StepBaseActivity.this));
                                            Log.d(TAG, "Path reached: " + Helpers.getFilePath(uriReached, StepBaseActivity.this));

                                            // Intro and outro clips never take part in a swap; the
                                            // dragged view is shown again and the drop is accepted
                                            // without changes.
                                            if (session.isIntroOrOutro(uriDropped, getApplicationContext())
                                                    || session.isIntroOrOutro(uriReached, getApplicationContext())) {
                                                view.setVisibility(View.VISIBLE);
                                                return true;
                                            }

                                            Log.d(TAG, "frameReached.getChildCount: " + frameReached.getChildCount());
                                            Log.d(TAG, "frameDropped.getChildCount: " + frameDropped.getChildCount());

                                            // Both clip views are removed before either is
                                            // re-added, since a view cannot join a new parent
                                            // while it still has one; each goes in at index 0 so
                                            // it sits below the slot's other children.
                                            frameReached.removeView(viewReached);
                                            frameDropped.removeView(view);

                                            // Each ViewTag now points to the slot its view moved
                                            // to, so a later drag starts from the right frame.
                                            vtDropped.fl = frameReached;
                                            vtReached.fl = frameDropped;

                                            frameReached.addView(view, 0);
                                            frameDropped.addView(viewReached, 0);
                                            // The slots' Uri tags follow their clips too, so delete
                                            // and preview act on the clip each slot now shows.
                                            frameReached.setTag(uriDropped);
                                            frameDropped.setTag(uriReached);

                                            Log.d(TAG, "Before swap ----");
                                            session.printCurrentWorkItems();
                                            // The two paths also trade places in the session's
                                            // work items, so combine merges the clips in the order
                                            // shown on screen.
                                            session.changeUrisPosition(Helpers.getFilePath(uriDropped, StepBaseActivity.this), Helpers.getFilePath(uriReached, StepBaseActivity.this));
                                            Log.d(TAG, "After swap ----");
                                            session.printCurrentWorkItems();

                                            Log.d(TAG, "ACTION_DROP changeUrisPosition");

                                        } else {
                                            Log.d(TAG, "ACTION_DROP is NOT instance of ViewTag");
                                        }
                                    } else {
                                        Log.d(TAG, "ACTION_DROP viewReached.getTag() IS null");
                                    }
                                } else {
                                    Log.d(TAG, "ACTION_DROP frameReached.getChildCount() == 0");
                                }
                            }

                            // Reached after every drop that passed the local-state check, so the
                            // dragged view becomes visible whether or not a swap happened.
                            view.setVisibility(View.VISIBLE);
                            break;

                        // DRAG ENDED
                        case DragEvent.ACTION_DRAG_ENDED:
                            // When the drag ends, whether or not a drop was accepted, the dragged
                            // view is shown again.
                            view = (View) event.getLocalState();
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }

        Log.d(TAG, "ChildCount: " + fl.getChildCount());

        // Only direct ImageView children of the slot (or of the inner frame) get the thumbnail
        // size.
        for (int i = 0; i < fl.getChildCount(); i++) {

            View vista = fl.getChildAt(i);
            if (vista instanceof ImageView) {
                ((ImageView) vista).getLayoutParams().width = mThumbWidth;
                ((ImageView) vista).getLayoutParams().height = mThumbHeight;
            }
        }

        // A null bitmap leaves the current preview image as it is, as when onCreate prepares the
        // empty slots.
        if (bitmap != null) {
            ImageView iv = (ImageView) fl.findViewById(R.id.videoPreviewImage);
            iv.setImageBitmap(bitmap);
        }

    }

    /**
     * Places the frame in the last row, sets its duration text, adds that duration to the session
     * total and makes a tap select the clip.
     */
    protected void addThumb(FrameLayout fl, final Uri videoUri) {

        // Rows hold at most four children, and the last row always ends with the outro button.
        LinearLayout llrow = (LinearLayout) mVideoSequences.getChildAt(mVideoSequences.getChildCount() - 1);

        // With room, the clip goes just before the outro button: the row [intro, outro] becomes
        // [intro, clip, outro].
        if (llrow.getChildCount() < 4) {
            fl.setPadding(5, 0, 0, 0);
            llrow.addView(fl, llrow.getChildCount() - 1);
        } else {
            // A full row gives up the outro button for the clip, and a new row is started with the
            // outro: [intro, c1, c2, outro] becomes [intro, c1, c2, c3] plus [outro].
            llrow.removeView(mButtonOutro);
            fl.setPadding(5, 0, 0, 0);
            llrow.addView(fl);
            llrow = new LinearLayout(getBaseContext());
            llrow.addView(mButtonOutro, 0);
            LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ll_params.setMargins(0, 5, 0, 0);
            ll_params.gravity = Gravity.CENTER_HORIZONTAL;
            mVideoSequences.addView(llrow, ll_params);
        }

        MediaMetadata retriever = null;
        try {
            retriever = MediaHelpers.getMediaMetadata(videoUri, this);
        } catch (Exception e) {
            Log.e(TAG, null, e);
        }

        final TextView videoDurationView = (TextView) fl.findViewById(R.id.videoDuration);
        // fakeTime grows on every call but is used only when metadata could not be read.
        fakeTime++;
        int duration = retriever != null ?
                (int) (retriever.getDuration() / 1000) : fakeTime;

        // The session accumulates each clip's seconds; once the total it returns reaches 300 the
        // maximum-duration flag is set.
        if (session.addVideoSequencesDuration(duration) >= 300) {
            maxVideoDuration = true;
        }
        videoDurationView.setText(duration + "s");

        // The outer frame's tag is the clip Uri, which the delete action resolves and which a drop
        // replaces when clips swap slots.
        fl.setTag(videoUri);
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mVideoUri = (Uri) v.getTag();
            }
        });

    }

    /**
     * Checks only that some app handles ACTION_VIDEO_CAPTURE, then opens the app's own camera
     * activity with request code 0.
     */
    protected void dispatchTakeVideoIntent() {
        if (isIntentAvailable(getApplicationContext(), MediaStore.ACTION_VIDEO_CAPTURE)) {
            startVideoActivity();
        } else {
            app.dispatchMessage(1001, getResources().getString(R.string.error_action_video_capture_not_available));
        }
    }

    /**
     * Merges all work clips into one file on the job handler. Without enough storage it returns at
     * once. On success the clip thumbnails are replaced by the single merged clip.
     */
    protected void combine(final VideoProcessCallback videoProcessCallback) {

        long totalSize = 0;
        for (String path : session.getCurrentWorkItems()) {
            File file = new File(path);
            Log.d(TAG, "File size: " + file.length());
            totalSize += file.length();
        }

        // Twice the clips' combined size must be free: three 40 MB clips need 240 MB available.
        final long storageNeeded = totalSize * 2;
        long availableSize = StorageHelper.getFreeExternalMemory();
        if (availableSize < storageNeeded) {
            showMessage("There's only " + StorageHelper.bytesToHuman(availableSize) + " available in file system. Please, release more space to continue.", "Low Storage Availability");
            return;
        }

        app.dispatchMessage(1002, "Combining...");

        // The merge, the file checks and the callback all run on the job handler thread; only the
        // view changes are posted to uiHandler.
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {

                try {

                    final String newVideoFileName = app.newFileName("merged", 1);

                    Log.d(TAG, "Combine sequences");

                    // The duration is summed first so the optimizing estimate below has a total to
                    // work with.
                    finalVideoDuration = 0;
                    for (String video : session.getCurrentWorkItems()) {
                        File check = new File(video);
                        // A single missing clip aborts the whole combine. It is reported both to
                        // the debug log and to the user, whose error also ends the progress.
                        if (!check.exists()) {
                            RestUtils.sendDebugLog(app, "Video file does not exists at path " + video);
                            app.dispatchMessage(1001, "Video file does not exists at path " + video);
                            return;
                        }

                        finalVideoDuration += MediaHelpers.getDuration(Uri.parse(video), StepBaseActivity.this);
                    }

                    // The fade setting is stored in the session before the merge call.
                    session.setUseFade(true);

                    // The call is treated as blocking: the timer is cancelled and the output file
                    // checked right after it returns.
                    MediaHelpers.combineSequences(session.getCurrentWorkItems(), newVideoFileName, StepBaseActivity.this,
                            new MediaHelpers.CombineSequencesCallback() {

                                @Override
                                public void onUsingFFmpeg() {
                                    Log.d(TAG, "Combine sequences - FFMPEG is required");
                                    app.dispatchMessage(1002, "Processing sequences: 0%");
                                }

                                @Override
                                public void progress(int percent) {

                                    // Once the timer exists, the callback stops sending raw
                                    // percentages and the timer reports progress instead.
                                    if (ffmpegTimer == null) {
                                        app.dispatchMessage(1004, "Processing video sequences: " + percent + "%");
                                    }

                                    // The first 99% report starts a once-a-second ticker;
                                    // ffmpegTotalTime is 1.3 times the summed duration, and the
                                    // ticker's result is capped at 100.
                                    if (percent == 99 && ffmpegTimer == null) {

                                        ffmpegTotalTime = (int) (finalVideoDuration * 1.3);
                                        ffmpegStartTime = System.currentTimeMillis();

                                        ffmpegTimer = new Timer();
                                        ffmpegTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                long currentTime = System.currentTimeMillis();
                                                // Elapsed milliseconds over the estimate: with
                                                // ffmpegTotalTime 78000, 39000 ms elapsed shows 50%.
                                                int showPercent = (int) (((currentTime - ffmpegStartTime) * 100) / ffmpegTotalTime);
                                                if (showPercent > 100) {
                                                    showPercent = 100;
                                                }
                                                app.dispatchMessage(1004, "Optimizing: " + showPercent + "%");
                                            }
                                        }, 1000, 1000);
                                    }
                                }
                            });

                    // Cancelling and nulling the timer lets the next merge start a new ticker.
                    if (ffmpegTimer != null) {
                        ffmpegTimer.cancel();
                        ffmpegTimer = null;
                    }

                    final Uri u = Uri.parse(newVideoFileName);

                    // The combined path is recorded before the existence check below.
                    session.setVideoCombined(newVideoFileName);

                    File newVideoFile = new File(newVideoFileName);
                    // A missing output is reported and ends the combine, so the source clips and
                    // their thumbnails stay.
                    if (!newVideoFile.exists()) {
                        showError("There was an error combining sequences.\nStorage needed: "
                                + StorageHelper.bytesToHuman(storageNeeded)
                                + "\nAvailable: "
                                + StorageHelper.bytesToHuman(StorageHelper.getFreeExternalMemory()));
                        return;
                    }

                    mVideoUri = u;

                    // The merged file is not yet a work item when removeSequences deletes the
                    // source clips, so it survives and is then added as the only clip.
                    uiHandler.post(new Runnable() {
                        public void run() {

                            if (mButtonCombine != null) {
                                mButtonCombine.setEnabled(false);
                                mButtonCombine.setAlpha(0.5f);
                            }

                            removeSequences();
                            addSequence(u);
                        }

                    });

                    // The merged file's thumbnail is added by the posted UI work; the message and
                    // the completion dispatch that follow do not wait for it.
                    app.dispatchMessage(1004, "Optimizing...");
                    uiHandler.post(new Runnable() {
                        public void run() {

                            if (mButtonCombine != null) {
                                mButtonCombine.setEnabled(false);
                            }
                        }
                    });
                    app.dispatchMessage(1003);

                    // The callback runs on the job thread, unlike the one in combineAudio.
                    if (videoProcessCallback != null) {
                        videoProcessCallback.onProcessDone();
                    }


                } catch (Exception e) {
                    // Any exception during the merge is logged and dispatched as text; the clips
                    // and thumbnails are left as they were.
                    logError(e);
                    app.dispatchMessage(1001, e.toString());
                }

            }
        });
    }

    /**
     * Subclasses can override this to stop the portrait warning from appearing after a rotation.
     */
    protected boolean showOrientationWarning() {
        return true;
    }

    /**
     * Empty hook that subclasses override to refresh their buttons after results and clip changes.
     */
    protected void updateVideoButtons() {

    }

    /**
     * Exports the finished work: a storage check, checks for the stock or repair item and for a
     * combined video with audio, a final FFmpeg merge, camera-roll copies, the upload package,
     * then the upload or the AOV summary.
     */
    protected void prepareUpload() {

        Crashlytics.log(Log.INFO, TAG, "prepareUpload");

        long totalSize = 0;

        File file = new File(session.getVideoCombinedUri() != null ? session.getVideoCombinedUri() : "");
        Log.d(TAG, "File size: " + file.length());
        totalSize += file.length();

        // Every picture's bitmap is recycled, checked or not; only checked pictures count towards
        // the size.
        for (PhotoItem p : session.getPictures()) {

            if (p.getBitmap() != null) {
                p.getBitmap().recycle();
                p.setBitmap(null);
            }

            if (!p.isChecked()) {
                continue;
            }

            file = new File(p.getPath());
            Log.d(TAG, "File size: " + file.length());
            totalSize += file.length();
        }

        for (PhotoItem p : session.getAdditionalPictures()) {

            if (p.getBitmap() != null) {
                p.getBitmap().recycle();
                p.setBitmap(null);
            }

            if (!p.isChecked()) {
                continue;
            }

            file = new File(p.getPath());
            Log.d(TAG, "File size: " + file.length());
            totalSize += file.length();
        }

        // Silhouette paths are measured as files; a URL path is only printed and counts as
        // whatever length File reports for it.
        for (Silhouette s : session.getSilhouettePictures().values()) {

            String pictureUrl = s.getImagePath();

            if (Utils.isUrl(pictureUrl)) {
                System.out.println("URL!!!");
            }

            file = new File(pictureUrl);
            Log.d(TAG, "File size: " + file.length());
            totalSize += file.length();
        }

        // Like combine, twice the measured total must be free, or the export stops with the low
        // storage message.
        long storageNeeded = totalSize * 2;
        long availableSize = StorageHelper.getFreeExternalMemory();
        if (availableSize < storageNeeded) {
            showMessage("There's only " + StorageHelper.bytesToHuman(availableSize) + " available in file system. Please, release more space to continue.", "Low Storage Availability");
            return;
        }

        // A stock item or a repair item must exist; the error names repair for OMR, CMH for other
        // service apps and stock otherwise.
        StockItem si = session.getCurrentStockItem();
        RepairItem ri = session.getRepairItem();
        if (si == null && ri == null) {
            if (session.isServiceApp()) {
                if (session.getSelectedApp() == Session.App.OMR)
                    showError("Repair item not found.");
                else {
                    showError("CMH item not found.");
                }
            } else {
                showError("Stock item not found.");
            }
            return;
        }

        if(session.getVideoCombinedUri() == null || !session.isWithAudio()){
            toastText("Combine video and set audio before upload");
            return;
        }

        // Output name from the stock number, or the repair order when there is no stock item, with
        // spaces as underscores: "AB 12" becomes "AB_12".
        String name = (si != null ? si.getStockNumber() : ri.getRo()).replaceAll(" ", "_");
        String fileName = app.newFileName(name, 1);

        try {

            finalVideoDuration = 0;
            final List<String> videos = new LinkedList<>();

            // The merge list is intro, combined, outro in that order, skipping whichever is
            // absent, and the duration total covers the same files.
            if (session.getVideoIntro() == null && session.getVideoOutro() == null) {
                videos.add(session.getVideoCombinedUri());
                finalVideoDuration += MediaHelpers.getDuration(Uri.parse(session.getVideoCombinedUri()), StepBaseActivity.this);
            } else {
                if (session.getVideoIntro() != null) {
                    videos.add(session.getVideoIntro().getUri());
                    finalVideoDuration += MediaHelpers.getDuration(Uri.parse(session.getVideoIntro().getUri()), StepBaseActivity.this);
                }
                videos.add(session.getVideoCombinedUri());
                finalVideoDuration += MediaHelpers.getDuration(Uri.parse(session.getVideoCombinedUri()), StepBaseActivity.this);
                if (session.getVideoOutro() != null) {
                    videos.add(session.getVideoOutro().getUri());
                    finalVideoDuration += MediaHelpers.getDuration(Uri.parse(session.getVideoOutro().getUri()), StepBaseActivity.this);
                }
            }

            // The final argument true is passed as MediaHelpers defines it; progress is shown the
            // same way as in combine, including the optimizing ticker.
            MediaHelpers.combineSequencesFfmpeg(videos, fileName, StepBaseActivity.this, new MediaHelpers.CombineSequencesCallback() {

                @Override
                public void onUsingFFmpeg() {
                    app.dispatchMessage(1002, "Processing video sequences: 0%");
                }

                @Override
                public void progress(int percent) {

                    if (ffmpegTimer == null) {
                        app.dispatchMessage(1004, "Processing video sequences: " + percent + "%");
                    }

                    if (percent == 99 && ffmpegTimer == null) {

                        ffmpegTotalTime = (int) (finalVideoDuration * 1.3);
                        ffmpegStartTime = System.currentTimeMillis();

                        ffmpegTimer = new Timer();
                        ffmpegTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                long currentTime = System.currentTimeMillis();
                                int showPercent = (int) (((currentTime - ffmpegStartTime) * 100) / ffmpegTotalTime);
                                if (showPercent > 100) {
                                    showPercent = 100;
                                }
                                app.dispatchMessage(1004, "Optimizing: " + showPercent + "%");
                            }
                        }, 1000, 1000);
                    }
                }
            }, true);
            // A merge that leaves no file fails like one that throws: nothing is deleted.
            if (!new File(fileName).exists()) {
                throw new IOException("No merged video at " + fileName);
            }

            // RESET ALL TEMP VIDEOS
            session.setVideoIntro(null);
            session.setVideoOutro(null);

            if (ffmpegTimer != null) {
                ffmpegTimer.cancel();
                ffmpegTimer = null;
            }

            // After a good merge all inputs are deleted, including the old combined video, and the
            // new file becomes the combined video with audio. Because intro and outro were cleared
            // above, checkVideoUpload finds neither in this flow.
            for (String video : videos) {
                Helpers.deleteFile(video);
            }

            session.setVideoCombined(fileName);
            session.setWithAudio(true);

            File newVideoFile = new File(fileName);

            // Metadata is read only to log the final resolution and size.
            MediaMetadata metadata = new MediaMetadata(Uri.parse(fileName), this);

            Log.d(TAG, String.format("----- Final video ----- \n" +
                    "Resolution: %d x %d \n" +
                    "Size: %s \n" +
                    "------------", metadata.getWidth(), metadata.getHeight(), com.dormetia.helpers.Utils.bytesToHumanReadable(newVideoFile.length())));

            Log.i("test", "ffmpeg4android finished successfully");
        } catch (Exception e) {
            // A failed merge stops the export with its error; the intro, outro and combined
            // video stay as they were.
            Crashlytics.log(Log.ERROR, TAG, e.getMessage());
            Log.e("test", "vk run exception.", e);
            app.dispatchMessage(1001, e.toString());
            return;
        }

        setProgressDialogMessage("Preparing video: 90%");


        List<String> imagesToMoveCameraRoll = new ArrayList<>();

        // Camera-roll copies keep each source's file name inside the app's camera roll folder.
        String videoOutDir = app.getCameraRollDir();
        String videoOutPath;
        String videoOutName;

        videoOutPath = session.getVideoCombinedUri();
        videoOutName = Helpers.getFileName(Uri.parse(session.getVideoCombinedUri()), this);

        // With "Save videos to the camera roll" off, nothing is copied there or scanned.
        boolean saveToCameraRoll = app.getPreferenceBoolean("save_to_camera_roll", true);

        // A failed video copy stops the export with an error and a debug log; when saving is off
        // no copy is tried.
        if (saveToCameraRoll && !Helpers.copyFile(videoOutPath, videoOutDir + videoOutName)) {
            app.dispatchMessage(1001, "Error copying video to camera roll");
            RestUtils.sendDebugLog(app, "Error copying to camera roll");
            return;
        }

        // Paths are collected for the media scan, which runs only when saving to the camera roll
        // is on.
        imagesToMoveCameraRoll.add(videoOutDir + videoOutName);

        setProgressDialogMessage("Preparing video: 92%");

        List<PhotoItem> pictures = session.getPictures();
        pictures.addAll(session.getAdditionalPictures());

        for (PhotoItem pm : pictures) {

            // Unchecked pictures are skipped, and every picture is skipped when camera-roll saving
            // is off; any failed copy ends the export.
            if (!pm.isChecked() || !saveToCameraRoll) {
                continue;
            }

            String filePath, fileName1;

            filePath = pm.getPath();
            fileName1 = Helpers.getFileName(Uri.parse(pm.getPath()), this);

            if (Helpers.copyFile(filePath, videoOutDir + fileName1)) {
                imagesToMoveCameraRoll.add(videoOutDir + fileName1);
                continue;
            }

            app.dispatchMessage(1001,
                    String.format("Error copying image '%s' to camera roll", fileName1));
            RestUtils.sendDebugLog(app, "Error copying to camera roll 2");
            return;
        }

        for (Silhouette s : session.getSilhouettePictures().values()) {
            if (!saveToCameraRoll) {
                break;
            }

            String pictureUrl = s.getImagePath();
            String fileName1;

            // Silhouettes stored as URLs have no local file and are not copied.
            if (Utils.isUrl(pictureUrl)) {
                System.out.println("URL!!");
                continue;
            }

            fileName1 = Helpers.getFileName(Uri.parse(pictureUrl), this);
            if (Helpers.copyFile(pictureUrl, videoOutDir + fileName1)) {
                imagesToMoveCameraRoll.add(videoOutDir + fileName1);
                continue;
            }

            app.dispatchMessage(1001,
                    String.format("Error copying image '%s' to camera roll", fileName1));
            RestUtils.sendDebugLog(app, "Error copying to camera roll 2");
            return;
        }

        // Scanning registers the copied files with the system media store so galleries list them.
        if (saveToCameraRoll) {
            MediaScannerConnection.scanFile(this,
                    imagesToMoveCameraRoll.toArray(new String[imagesToMoveCameraRoll.size()]), null, null);
        }

        setProgressDialogMessage("Preparing video: 94%");
        // checkVideoUpload builds the upload folder, archive and mUploadJson, and returns early on
        // any error.
        checkVideoUpload();
        // CMA, OMR and CMH upload the package: when checkVideoUpload stopped on an error and left
        // none, the flow stops there too. AOV goes on to its summary with the exported video.
        if (mUploadJson == null && session.getSelectedApp() != Session.App.AOV) {
            return;
        }

        uiHandler.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {
                                      // After 2000 ms the dialog is closed, work items and intro
                                      // and outro are cleared, the setExported hook runs and the
                                      // session is saved before the app-specific step.
                                      dismissProgressDialog();

                                      // UPLOAD DELETE FILES
                                      session.getCurrentWorkItems().clear();
                                      session.setVideoIntro(null);
                                      session.setVideoOutro(null);
                                      setExported();
                                      sessionManager.save(getApplicationContext(), session);

                                      // CMA, OMR and CMH upload mUploadJson through DoUpload; AOV
                                      // shows the export summary, which can open the 360 view or
                                      // return to the menu.
                                      switch (session.getSelectedApp()) {

                                          case CMA:
                                          case OMR:
                                          case CMH:
                                              showProgressDialog("Uploading");
                                              new DoUpload().execute(mUploadJson);
                                              break;

                                          case AOV:
                                              new ExportSummaryAlertDialog(StepBaseActivity.this,
                                                      new ExportSummaryAlertDialog.ExportSummaryAlertDialogListener() {
                                                          @Override
                                                          public void onView360() {
                                                              app.showActivity(StepBaseActivity.this,
                                                                      View360Activity.class);
                                                          }

                                                          @Override
                                                          public void onContinue() {
                                                              // Continuing sets the go-back flag, so activities
                                                              // resumed afterwards also clear and finish
                                                              // themselves through onResume.
                                                              app.setGoBackToMenu(true);
                                                              clearData();
                                                              finish();
                                                          }
                                                      }).show();
                                              break;
                                      }
                                  }
                              }
                , 2000);

    }

    /**
     * Builds the upload folder and its metadata: intro and outro are moved in, the combined video
     * is copied in, a thumbnail is saved, checked pictures and silhouettes are moved or copied,
     * the folder is packed as tar.bz2, and the JSON is written.
     */
    protected void checkVideoUpload() {
        Crashlytics.log(Log.INFO, TAG, "checkVideoUpload");
        // Without a combined video with audio nothing is prepared, and mUploadJson keeps its
        // earlier value.
        if (session.getVideoCombinedUri() == null || !session.isWithAudio()) {
            return;
        }

        // A new upload folder is created for each call, and the trailing slash lets file names be
        // appended directly.
        uploadDir = app.newDirUpload();
        uploadDir = uploadDir + "/";

        String combinedFileName = Helpers.getFileName(Uri.parse(session.getVideoCombinedUri()), this);
        String introFileName = null;
        String outroFileName = null;

        // Intro and outro are moved rather than copied, so a failed move stops here with their
        // files possibly already out of place.
        if (session.getVideoIntro() != null) {
            introFileName = Helpers.getFileName(Uri.parse(session.getVideoIntro().getUri()), this);
            if (!Helpers.moveFile(Helpers.getFilePath(Uri.parse(session.getVideoIntro().getUri()), this), uploadDir + introFileName)) {
                app.dispatchMessage(1001, "Error moving file");
                return;
            }
        }

        if (session.getVideoOutro() != null) {
            outroFileName = Helpers.getFileName(Uri.parse(session.getVideoOutro().getUri()), this);
            if (!Helpers.moveFile(Helpers.getFilePath(Uri.parse(session.getVideoOutro().getUri()), this), uploadDir + outroFileName)) {
                app.dispatchMessage(1001, "Error moving file");
                return;
            }
        }

        String videoFilePath = session.getVideoCombinedUri();

        // The result of this copy to the final video store is not checked.
        Helpers.copyFile(videoFilePath, app.finalVideoStore());

        StockItem si = session.getCurrentStockItem();
        RepairItem ri = session.getRepairItem();
        // Service apps need a repair item and the others a stock item; the matching metadata block
        // below reads only that one.
        if (session.isServiceApp()) {
            if (ri == null) {
                showError("Repair item not found.");
                return;
            }
        } else {
            if (si == null) {
                showError("Stock item not found.");
                return;
            }
        }

        setProgressDialogMessage("Preparing video: 95%");

        // The combined video is copied, not moved, so its original path stays valid for the
        // metadata and camera-roll steps.
        if (!Helpers.copyFile(videoFilePath, uploadDir + combinedFileName)) {
            app.dispatchMessage(1001, "Error moving file");
            return;
        }

        setProgressDialogMessage("Preparing video: 96%");

        MediaMetadata metadata = MediaHelpers.getMediaMetadata(Uri.parse(videoFilePath), this);

        // When no frame can be taken, the last existing picture file in the session's list is used
        // instead; later matches overwrite earlier ones.
        Bitmap videoFrame = metadata.getFrameAtTime(1);

        if (null == videoFrame) {
            for (PhotoItem pm : session.getPictures()) {
                File f = new File(pm.getPath());
                if (f.exists()) {
                    videoFrame = com.dormetia.helpers.Utils.getBitmapFromFile(pm.getPath());
                }
            }
        }

        // ThumbnailUtils.extractThumbnail centre-crops and scales the frame to 640 × 360 for the
        // placeholder image.
        Bitmap bmThumbnail = ThumbnailUtils.extractThumbnail(videoFrame, 640, 360);

        // A frame already 640×360 comes back as the thumbnail itself, so it is kept.
        if (videoFrame != null && videoFrame != bmThumbnail) {
            videoFrame.recycle();
        }

        // The placeholder name carries a timestamp so repeated exports do not collide inside the
        // folder.
        String thumVideoTitle = "placeholder" + com.dormetia.helpers.Utils.getTimeStamp("yyyyMMddHHmmsszzz") + ".jpg";
        com.dormetia.helpers.Utils.saveImage(bmThumbnail, uploadDir + thumVideoTitle);

        // Metadata duration is divided by 1000, so 95400 becomes 95.
        long duration = metadata.getDuration() / 1000;

        File fileVideo = new File(videoFilePath);
        long fileVideoSize = fileVideo.length();

        setProgressDialogMessage("Preparing video: 97%");

        JSONObject postMetaDataObject = new JSONObject();
        JSONObject payloadMetaDataObject = new JSONObject();

        JSONArray imagesArray;

        // The outer try guarantees uploaded is set even when an inner step returns early or JSON
        // building fails.
        try {
            try {

                payloadMetaDataObject.put("RecordDate", Helpers.getTimeStamp("yyyy-MM-dd HH:mm:00"));
                payloadMetaDataObject.put("ImportDate", Helpers.getTimeStamp("yyyy-MM-dd HH:mm:00"));

                // Service apps send repair order and customer fields with OMR_PRO or CMH_PRO as
                // the service type; the others send the stock item's vehicle and customer fields.
                if (session.isServiceApp()) {
                    payloadMetaDataObject.put("RoNumber", ri.getRo());
                    payloadMetaDataObject.put("FirstName", ri.getFirstName());
                    payloadMetaDataObject.put("LastName", ri.getLastName());
                    payloadMetaDataObject.put("CompanyName", ri.getCompany());
                    payloadMetaDataObject.put("DealershipId", session.getSelectedDealer().getId());
                    payloadMetaDataObject.put("ServiceType", session.getSelectedApp() == Session.App.OMR ? "OMR_PRO" : "CMH_PRO");
                } else {
                    payloadMetaDataObject.put("Category", 1);
                    payloadMetaDataObject.put("videoID", si.getStockid());
                    payloadMetaDataObject.put("stockID", si.getStockid());
                    payloadMetaDataObject.put("stockNumber", si.getStockNumber());
                    payloadMetaDataObject.put("make", si.getMake());
                    payloadMetaDataObject.put("model", si.getModel());
                    payloadMetaDataObject.put("isNew", si.isNewCar());
                    payloadMetaDataObject.put("year", si.getYear());
                    payloadMetaDataObject.put("vin", si.getVin());
                    payloadMetaDataObject.put("trim", si.getTrimExtras());
                    payloadMetaDataObject.put("color", si.getColor());
                    payloadMetaDataObject.put("mileage", si.getMilage());
                    payloadMetaDataObject.put("dealerID", session.getSelectedDealer().getId());
                    payloadMetaDataObject.put("customerName", si.getCustomerName());
                    payloadMetaDataObject.put("customerEmail", si.getCustomerEmail());
                    payloadMetaDataObject.put("customerPhone", si.getCustomerPhone());
                    payloadMetaDataObject.put("customerCrmNumber", si.getCustomerCrmNumber());
                }

                payloadMetaDataObject.put("userID", session.getUser().getId());
                payloadMetaDataObject.put("video-file", combinedFileName);
                // The watermark choice is read from the checkbox found in onCreate.
                payloadMetaDataObject.put("use_watermark", checkBoxWatermark.isChecked());

                if (introFileName != null) {
                    payloadMetaDataObject.put("video-intro-file", introFileName);
                }
                if (outroFileName != null) {
                    payloadMetaDataObject.put("video-outro-file", outroFileName);
                }

                setProgressDialogMessage("Preparing video: 98%");

                // count numbers images across pictures and silhouettes: two pictures get 0 and 1,
                // and the first silhouette gets 2.
                int count = 0;
                imagesArray = new JSONArray();
                for (PhotoItem pm : session.getPictures()) {

                    if (!pm.isChecked()) {
                        continue;
                    }

                    String fileName = Helpers.getFileName(Uri.parse(pm.getPath()), this);
                    Log.d(TAG, String.format("Moving pic %s", fileName));
                    // A checked picture is moved into the folder and then deleted at its old path;
                    // the first failure stops the whole preparation.
                    if (Helpers.moveFile(pm.getPath(), uploadDir + fileName)) {
                        Helpers.deleteFile(pm.getPath());
                        JSONObject pictureMetaData = new JSONObject();
                        pictureMetaData.put("pathToImage", fileName);
                        pictureMetaData.put("sequenceNumber", count);
                        pictureMetaData.put("title", fileName);
                        imagesArray.put(pictureMetaData);
                        count++;
                        continue;
                    }

                    app.dispatchMessage(1001, "Error moving file");
                    return;
                }

                // Local silhouettes are copied in and then deleted; URL silhouettes keep the URL
                // as their name and are not copied, but still get an image record.
                for (Silhouette s : session.getSilhouettePictures().values()) {

                    String pictureUrl = s.getImagePath();
                    String fileName;

                    if (Utils.isUrl(pictureUrl)) {
                        fileName = pictureUrl;
                    } else {
                        fileName = Helpers.getFileName(Uri.parse(pictureUrl), this);
                    }

                    Log.d(TAG, String.format("Moving pic %s", fileName));

                    if (!Utils.isUrl(pictureUrl)) {
                        if (Helpers.copyFile(pictureUrl, uploadDir + fileName)) {
                            Helpers.deleteFile(pictureUrl);
                        } else {
                            app.dispatchMessage(1001, "Error moving file");
                            return;
                        }
                    } else {
                        System.out.println("URL!!! >>");
                    }

                    JSONObject pictureMetaData = new JSONObject();
                    pictureMetaData.put("pathToImage", fileName);
                    pictureMetaData.put("sequenceNumber", count);
                    pictureMetaData.put("title", fileName);
                    // Silhouette records also carry the position and silhouette id, unlike picture
                    // records.
                    pictureMetaData.put("position", s.getPosition());
                    pictureMetaData.put("silhouette_id", s.getSilhouetteId());
                    imagesArray.put(pictureMetaData);

                    count++;
                }

                setProgressDialogMessage("Preparing video: 99%");

                // The payload is completed with the image records, placeholder name, duration and
                // original video size before the folder is packed.
                payloadMetaDataObject.put("imageRecords", imagesArray);
                payloadMetaDataObject.put("placeholder", thumVideoTitle);
                payloadMetaDataObject.put("duration", duration);
                payloadMetaDataObject.put("video_length", fileVideoSize);

                // The whole upload folder becomes the archive root, and the archive is written
                // with newFileName suffix argument 4; a failed write stops with the library's
                // error text.
                CkTar tar = new CkTar();
                tar.UnlockComponent("CHILKAT_UNLOCK_CODE");
                tar.AddDirRoot(uploadDir);

                String fileZipCompression = app.newFileName("zip", 4);

                boolean success = tar.WriteTarBz2(fileZipCompression);
                if (!success) {
                    app.dispatchMessage(1001, "Error compressing files: " + tar.lastErrorText());
                    return;
                }


                setProgressDialogMessage("Preparing video: 100%");
                // The post object carries the archive path, the copied video path and, for
                // non-service apps, the stock number.
                postMetaDataObject.put("compressedfile", fileZipCompression);
                postMetaDataObject.put("videopath", uploadDir + combinedFileName);
                if (!session.isServiceApp()) {
                    postMetaDataObject.put("stocknumber", si.getStockNumber());
                }

                // The shown size sums the combined, intro and outro files inside the folder.
                fileVideoSize = new File(uploadDir + combinedFileName).length();
                if (introFileName != null) {
                    fileVideoSize += new File(uploadDir + introFileName).length();
                }
                if (outroFileName != null) {
                    fileVideoSize += new File(uploadDir + outroFileName).length();
                }
                // Decimal units with integer division: 2,500,000 bytes becomes 2500 KB and then "2
                // MB".
                String sizeUnit = " BYTES";
                if (fileVideoSize > 1000) {
                    fileVideoSize /= 1000;
                    sizeUnit = " KB";
                }
                if (fileVideoSize > 1000) {
                    fileVideoSize /= 1000;
                    sizeUnit = " MB";
                }
                String videoSize = fileVideoSize + sizeUnit;
                postMetaDataObject.put("videosize", videoSize);
                postMetaDataObject.put("creationdate", Helpers.getTimeStamp("dd MMM yyyy"));

                postMetaDataObject.put("metadata", payloadMetaDataObject);

                // The post object is saved as JSON with suffix argument 3, and its own file name
                // is stored in it first.
                jsonFile = app.newFileName("upload", 3);

                Log.d(TAG, jsonFile);

                postMetaDataObject.put("jsonfilename", jsonFile);
                BufferedWriter bw = null;
                try {
                    // A failed JSON write is only logged; mUploadJson is still set below.
                    bw = new BufferedWriter(new FileWriter(new File(jsonFile)));
                    bw.write(postMetaDataObject.toString());
                    bw.flush();
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, TAG, e.getMessage());
                    Log.e(TAG, e.toString());
                } finally {
                    if (bw != null) {
                        try {
                            bw.close();
                        } catch (IOException ignore) {
                        }
                    }
                }

                // mUploadJson is set only when every step above succeeded.
                mUploadJson = postMetaDataObject;

                setProgressDialogMessage("Preparing video: 100%");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } finally {
            // Runs on every exit from the try, including error returns and JSON exceptions.
            uploaded = true;
        }
    }

    /**
     * Empty hook run after the export cleanup and before the session is saved.
     */
    protected void setExported() {

    }

    /**
     * Completion callback for combine and combineAudio; combine calls it on the job thread and
     * combineAudio on the UI thread.
     */
    public interface VideoProcessCallback {
        void onProcessDone();
    }

    /**
     * Empty hook called after the soundtrack is added through the two-argument combineAudio.
     */
    public void combineAudioDone(){}

    /**
     * Uploads the archive and metadata as a multipart POST. On success it fetches the dealer's CRM
     * list and starts sharing; finishing or confirming a cancel of sharing clears the data and
     * returns to the menu.
     */
    protected class DoUpload extends AsyncTask<JSONObject, Void, String> {

        @Override
        protected String doInBackground(JSONObject... jsonObject) {

            Crashlytics.log(Log.INFO, TAG, "DoUpload.doInBackground");

            // Only the first argument is used; it must be the post object built by
            // checkVideoUpload.
            JSONObject postObject = jsonObject[0];

            String responsePost = null;
            try {

                String compressedFile = postObject.getString("compressedfile");
                File toUpload = new File(compressedFile);

                // The request has two parts: the metadata JSON as text under PayloadMetaData and
                // the tar.bz2 file under payload-data.
                FileBody fileBody = new FileBody(toUpload);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.addTextBody("PayloadMetaData", postObject.getJSONObject("metadata").toString());
                builder.addPart("payload-data", fileBody);

                String URL;
                // CMA posts to its own video endpoint, and OMR and CMH share the repair video
                // endpoint.
                if (session.getSelectedApp() == Session.App.CMA) {
                    URL = "https://api.example/res-tful/android-cma-video-v2";
                } else {
                    URL = "https://api.example/res-tful/android-repair-video";
                }

                // The progress callback updates the dialog with the percentage and switches to
                // "Processing" at exactly 100.
                responsePost = RestUtils.doPostFile(builder.build(), URL, session.getAuthorization(), new ProgressHttpEntityWrapper.ProgressCallback() {
                    @Override
                    public void progress(float progressPercent) {
                        int percent = (int) progressPercent;
                        setProgressDialogMessage("Uploading " + percent + "%");

                        if (percent == 100) {
                            setProgressDialogMessage("Processing");
                        }
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, null, e);

                // Errors show the exception message only when the connection is up and fast;
                // otherwise a generic connectivity message is shown.
                if (Connectivity.isConnected(StepBaseActivity.this)
                        && Connectivity.isConnectedFast(StepBaseActivity.this)) {
                    app.dispatchMessage(1001, e.getMessage());
                } else {
                    app.dispatchMessage(1001, "Please, check your internet connection and try again.");
                }
            }
            return responsePost;
        }

        @Override
        protected void onPostExecute(String responsePost) {

            // A null response means the upload failed and the error was already dispatched, so
            // nothing more happens here.
            if (responsePost == null) {
                return;
            }

            Crashlytics.log(Log.INFO, TAG, "DoUpload.onPostExecute");

            dismissProgressDialog();

            try {
                JSONObject jsonObject = new JSONObject(responsePost);
                // Only a "success" status, in any letter case, continues; otherwise the server's
                // message or a default text is dispatched.
                boolean success = "success".equalsIgnoreCase(jsonObject.getString("status"));
                if (success) {
                    jsonObject = jsonObject.getJSONObject("data");
                    JSONObject jsonVideoDetails = jsonObject.getJSONObject("video");
                    JSONArray jsonImagesDetails = jsonObject.getJSONArray("images");

                    // The uploaded video's URL is handed to ShareController before sharing starts.
                    ShareController.getInstance().setVideoUrl(jsonVideoDetails.getString("url"));

                    String adminName = session.getSelectedDealer().getName();
                    String customAdminName = app.getPreferenceString("admin_name", null);

                    // A non-empty admin_name preference overrides the dealer's name.
                    adminName = customAdminName != null && customAdminName.length() > 0 ? customAdminName : adminName;

                    String customMailSubject = session.getUser().getMailSubject();
                    if (com.dormetia.helpers.Utils.isValidNotEmpty(customMailSubject)) {
                        customMailSubject = session.getUser().getMailSubject();
                    } else if (com.dormetia.helpers.Utils.isValidNotEmpty(session.getSelectedDealer().getMailSubject())) {
                        customMailSubject = session.getSelectedDealer().getMailSubject();
                    }

                    String subject = "Please find a video for the vehicle you are interested in from " + adminName + " VIDEO_URL";
                    if (session.isServiceApp()) {
                        subject = "Important repair video from " + adminName + " - OKMyRepair® Pro";
                        if (session.getSelectedApp() == Session.App.CMH) {
                            subject = "Important video from " + adminName + " - CMyHome® Pro";
                        }
                        subject = "Your Technician at " + adminName + " has sent you a Video Multi-point Inspection. Please click on the link below to view your personalized video. Your Service Advisor will be in touch shortly, if any additional work is recommended at this time.\r\nVIDEO_URL";
                    }


                    // Image URLs from the response are kept in order and passed to sharing.
                    final List<String> images_url = new ArrayList<>();

                    // ADD IMAGES URL
                    if (jsonImagesDetails.length() > 0) {

                        subject += "\r\n\r\n";

                        subject += "Images:\r\n";
                        for (int i = 0; i < jsonImagesDetails.length(); i++) {

                            JSONObject jsonImageDetails = jsonImagesDetails.getJSONObject(i);

                            String image = jsonImageDetails.getString("url");

                            subject += image + "\r\n";

                            images_url.add(jsonImageDetails.getString("url"));
                        }
                    }

                    // CMA responses give stock_id and the others repair_id; either becomes the id
                    // passed to sharing.
                    final int stock_id = session.getSelectedApp() == Session.App.CMA
                            ? jsonObject.getInt("stock_id")
                            : jsonObject.getInt("repair_id");

                    // The local JSON file and upload folder are removed only after a successful
                    // upload.
                    Helpers.deleteFile(jsonFile);
                    Helpers.deleteDirectory(uploadDir);

                    // Fetches the dealership's CRM entries in the background, then starts sharing
                    // whether or not the fetch worked.
                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {

                            String responsePost = null;
                            try {

                                JSONObject postMetaDataObject = new JSONObject();
                                postMetaDataObject.put("dealership_id", session.getSelectedDealer().getId());
                                postMetaDataObject.put("info", "GET_CRM");

                                // The request body asks for GET_CRM for the selected dealership.
                                responsePost = RestUtils.doPost(new StringEntity(postMetaDataObject.toString()),
                                        "https://api.example/res-tful/pulls", session.getAuthorization(),
                                        "application/json");

                            } catch (Exception e) {
                                Log.e(TAG, null, e);
                            }
                            return responsePost;
                        }

                        @Override
                        protected void onPostExecute(String responsePost) {
                            try {

                                // Any failure, including a null response, is caught and logged. If
                                // it happens before the clear, the CRM list is unchanged; if it
                                // happens during the loop, the list is partly refilled.
                                JSONObject json = new JSONObject(responsePost);
                                JSONArray data = json.getJSONArray("data");

                                session.getCrms().clear();

                                for (int j = 0; j < data.length(); j++) {
                                    CRM crm = new CRM(data.getJSONObject(j));
                                    session.getCrms().add(crm);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, null, e);
                            }

                            // The listener is attached after sharing is started, and both of its
                            // outcomes can end this activity.
                            ShareController.getInstance().shareCmaOmrVideoImages(stock_id, images_url, StepBaseActivity.this);
                            ShareController.getInstance().setOnShareControllerListener(new ShareController.OnShareControllerListener() {
                                @Override
                                public void onCompleted() {
                                    // Completion sets the go-back flag, clears the session data
                                    // and closes this screen.
                                    app.setGoBackToMenu(true);
                                    clearData();
                                    StepBaseActivity.this.finish();
                                }

                                @Override
                                public void onCancel(@Nonnull final ShareController.OnCancelResponseListener listener) {

                                    createDialog("Alert", "You will return to apps screens without send the video. Your video will be available on dashboard. Are you sure to cancel?",
                                            "YES", "NO", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Confirming tells the share flow to cancel and
                                                    // leaves like completion; declining passes false so
                                                    // sharing continues.
                                                    listener.cancel(true);
                                                    app.setGoBackToMenu(true);
                                                    clearData();
                                                    StepBaseActivity.this.finish();
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    listener.cancel(false);
                                                }
                                            }).show();
                                }
                            });

                        }
                    }.execute();

                } else {
                    String error;
                    if (!jsonObject.isNull("message")) {
                        error = jsonObject.getString("message");
                    } else {
                        error = "Error uploading files";
                    }
                    app.dispatchMessage(1001, error);
                }
            } catch (Exception e) {
                Log.e(TAG, null, e);
                app.dispatchMessage(1001, "response: " + responsePost + " -- " + e.toString());
            }

        }
    }
}
