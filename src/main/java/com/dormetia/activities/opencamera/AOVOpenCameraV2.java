/*
 * Extends the Open Camera main activity so the app can capture video, loose extra photos, or one
 * photo per silhouette in a guided series. Two static launchers pack the mode into intent extras,
 * and onCreate reads the "type" extra to build the overlay: a back button, an offline label, and,
 * for type 3, a silhouette strip with previous and next arrows, a count and a preview. Each saved
 * photo is resized on the app's job handler, then either added to the session as an additional
 * picture or assigned to the current silhouette, after which the strip moves to the next one. In
 * silhouette mode a background thread fetches feed image URLs and pairs them with silhouettes by
 * index. The silhouette list, the currentSilhouette index and the shared Session are read and
 * changed from the UI callbacks, the job handler and the feed thread.
 */
package com.dormetia.activities.opencamera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.camera2.AOVCameraPhotoPreviewActivity;
import com.dormetia.dialog.OrientationDialog;
import com.dormetia.helpers.Connectivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.StorageHelper;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.Session;
import com.dormetia.network.RestUtils;
import com.dormetia.support.CustomProgressbar;
import com.dormetia.support.Silhouettable;
import com.dormetia.support.View360Manager;
import com.bergmannsoft.dialog.AlertDialogUtils;
import com.bergmannsoft.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.opencamera.MainActivity;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AOVOpenCameraV2 extends MainActivity {

    private static final String TAG = AOVOpenCameraV2.class.getSimpleName();
    /**
     * Capture mode read from the launch intent: -1 when there are no extras, 1 and 2 for video (2
     * asks for the front camera), and 3 for silhouette or 360 photo capture; any other value gets
     * only the base camera and the back button.
     */
    private int type;
    /**
     * The manager, app and session references come from the App singleton when the activity object
     * is created, before onCreate runs.
     */
    View360Manager view360Manager = App.getInstance().getView360Manager();
    App app = App.getInstance();
    Session session = App.getInstance().getSession();
    /**
     * Filled only in type 3 with isSilhouette or isView360 set: from the 360 manager when
     * isView360 is set, otherwise from the app's silhouettables. It stays null in other modes.
     */
    List<Silhouettable> silhouettes;
    /**
     * Index of the silhouette shown and next to receive a photo. The arrows clamp it to the list's
     * range.
     */
    int currentSilhouette = 0;

    private ImageView silhouetteImageView;
    private TextView silhouetteCountTextView;
    private ImageView previewImageView;
    protected OrientationDialog orientationDialog;
    private Button resetButton;
    private TextView noInternetConnectionTextView;

    boolean isView360 = false;
    boolean isSilhouette = false;
    /**
     * Makes the resize debug log go out at most once per activity instance, however many photos
     * are taken.
     */
    boolean sentSizeDebug = false;

    /**
     * Launches video capture and returns through onActivityResult with requestCode. Type 2 sets
     * the camera-facing extra to 1 and every other type sets it to 0. The app's selfie flag is
     * cleared first, and an output URI is attached only when a file is given.
     */
    public static void captureVideo(Activity activity, int requestCode, int type, File output) {
        App app = App.getInstance();

        Intent intent = new Intent(activity, AOVOpenCameraV2.class);

        intent.putExtra("type", type);
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);

        if (type == 2)
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        else {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 0);


        }

        app.setSelfie(false);
        if (output != null)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Launches still capture. requestCode is stored as the "type" extra, so the silhouette overlay
     * is built only when the caller passes 3. This activity sets no result for image requests;
     * saved photos reach the caller through the session, as onPhotoSaved shows.
     */
    public static void captureImage(Activity activity, int requestCode, int silhouetteIndex, boolean isSilhouette, boolean isView360) {
        Intent intent = new Intent(activity, AOVOpenCameraV2.class);

        intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        intent.putExtra("type", requestCode);
        intent.putExtra("silhouetteIndex", silhouetteIndex);
        intent.putExtra("isSilhouette", isSilhouette);
        intent.putExtra("isView360", isView360);

        App.getInstance().showModalActivity(activity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The -1 default holds when the intent has no extras; with extras but no "type", the mode
        // falls back to 1, a video mode.
        type = -1;

        if (getIntent() != null && getIntent().getExtras() != null)
            type = getIntent().getIntExtra("type", 1);
        super.onCreate(savedInstanceState);
        RelativeLayout rootLayout = (RelativeLayout) this.findViewById(R.id.opencamera_root_layout);

        // The silhouette strip is docked to the bottom with 90 dp side margins so it sits between
        // the camera's own side controls. It starts GONE and is shown only in type 3.
        final View silhouetteLayoutView = App.getInstance().getLayoutInflater().inflate(R.layout.opencamera_layout_silhouettes, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.leftMargin = (int)Helpers.dpToPixel(this, 90);
        params.rightMargin = (int)Helpers.dpToPixel(this, 90);
        params.bottomMargin = (int)Helpers.dpToPixel(this, 10);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(silhouetteLayoutView, params);

        resetButton = (Button) silhouetteLayoutView.findViewById(R.id.button_reset);
        resetButton.setOnClickListener(resetButtonClick);
        resetButton.setVisibility(View.INVISIBLE);

        // Offline notice placed at the top with 160 dp side margins. It is created hidden and
        // toggled only by setNoInternetConnectionLabelVisible.
        noInternetConnectionTextView = new TextView(this);
        noInternetConnectionTextView.setText("No Internet Connection. Existing photos will not display. Silhouette overwrite is still operational.");
        noInternetConnectionTextView.setShadowLayer(2f, 1f, 1f, Color.LTGRAY);
        noInternetConnectionTextView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams noInternetTextViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        noInternetTextViewParams.leftMargin = (int) Helpers.dpToPixel(this, 160);
        noInternetTextViewParams.rightMargin = (int) Helpers.dpToPixel(this, 160);
        noInternetTextViewParams.topMargin = (int) Helpers.dpToPixel(this, 10);
        noInternetTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootLayout.addView(noInternetConnectionTextView, noInternetTextViewParams);

        // The back button is added after the silhouette strip and brought to the front so it draws
        // above the other added views.
        View backButton = App.getInstance().getLayoutInflater().inflate(R.layout.opencamera_back_button, null);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = (int)Helpers.dpToPixel(this, 50);
        params.leftMargin = (int)Helpers.dpToPixel(this, 60);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(backButton, params);
        backButton.bringToFront();

        silhouetteLayoutView.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (type) {
                    case 1:
                    case 2:
                        // Video requests (types 1 and 2) report RESULT_CANCELED before
                        // closing. Other types just close.
                        setResult(RESULT_CANCELED, null);
                        finish();
                        break;
                    default:
                        finish();
                        break;
                }
            }
        });

        if (type > -1) {
            switch (type) {
                case 1:
                case 2:
                    break;
                // case 3: {
                case 3: {
                    Intent intent = getIntent();
                    if (intent != null) {
                        currentSilhouette = intent.getIntExtra("silhouetteIndex", 0);
                        isView360 = intent.getBooleanExtra("isView360", false);
                        isSilhouette = intent.getBooleanExtra("isSilhouette", false);
                    }

                    // Plain type 3 with neither flag set leaves the strip hidden, and photos then
                    // go to the additional pictures list.
                    if (isSilhouette || isView360) {
                        silhouetteLayoutView.setVisibility(View.VISIBLE);

                        if (isView360)
                            silhouettes = view360Manager.getAllSilhouettes();
                        else
                            silhouettes = app.getSilhouettables();

                        silhouetteCountTextView = (TextView) findViewById(R.id.text_silhouette_count);
                        silhouetteImageView = (ImageView) findViewById(R.id.image_silhouette);
                        previewImageView = (ImageView) findViewById(R.id.image_preview);
                        // Tapping the preview opens the full photo only when the current
                        // silhouette already has one; for a silhouette without a photo the tap
                        // does nothing.
                        previewImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Silhouettable silhouettable = silhouettes.get(currentSilhouette);
                                if (silhouettable.hasPhoto()) {
                                    Intent intent = new Intent(AOVOpenCameraV2.this, AOVCameraPhotoPreviewActivity.class);

                                    intent.putExtra("path", silhouettable.getPath());
                                    app.showModalActivity(AOVOpenCameraV2.this, intent);

                                }
                            }
                        });

                        // The index is read from the intent again just before the first draw, so
                        // the strip opens on the silhouette the caller asked for.
                        currentSilhouette = intent.getIntExtra("silhouetteIndex", 0);
                        setupSilhouette();

                        // Feed images are fetched only for the silhouette flow; the 360 flow shows
                        // only photos already taken.
                        if (isSilhouette) {
                            setupImagesFromFeed();
                        }

                    }
                }
            }
        }

        // The orientation prompt is shown when the activity starts in portrait;
        // onConfigurationChanged replaces or drops it as the device turns.
        orientationDialog = new OrientationDialog(app, this);
        if (Helpers.isInPortrait(this))
            orientationDialog.show();

        // The arrow listeners are attached in every mode, but the arrows can only be reached when
        // the strip is visible, which needs the silhouettes list to be set.
        silhouetteLayoutView.findViewById(R.id.button_previous_silhouette).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousSilhouetteAction(view);
            }
        });

        silhouetteLayoutView.findViewById(R.id.button_next_silhouette).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextSilhouetteAction(view);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume the video switch is hidden and made transparent, and its touch listener
        // returns true so any touch on it is consumed. The gallery and settings buttons are
        // disabled and made transparent, so the user can only shoot.
        final View switchVideo = findViewById(R.id.switch_video);
        switchVideo.setVisibility(View.GONE);
        switchVideo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        switchVideo.setAlpha(0.0f);

        final View galleryButton = findViewById(R.id.gallery);
        galleryButton.setEnabled(false);
        galleryButton.setAlpha(0.0f);

        final View settingsButton = findViewById(R.id.settings);
        settingsButton.setEnabled(false);
        settingsButton.setAlpha(0.0f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The old dialog is always dismissed first, so at most one orientation prompt is open; a
        // new one appears only when the new orientation is portrait.
        super.onConfigurationChanged(newConfig);
        if (orientationDialog != null) {
            orientationDialog.dismiss();
            orientationDialog = null;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationDialog = new OrientationDialog(app, this);
            orientationDialog.show();
        }
    }

    @Override
    protected void onPhotoSaved(final File file) {
        Log.d(TAG, file.getAbsolutePath());
        if (!isSilhouette && !isView360)
            addAdditionalPhoto(file);
        else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomProgressbar.showProgressBar(AOVOpenCameraV2.this, false, null);

                    app.getJobHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            final File proper = getWithProperSize(file);
                            AOVOpenCameraV2.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.take_photo).setEnabled(true);
                                    CustomProgressbar.hideProgressBar();
                                    if (proper == null || !proper.exists()) {
                                        AlertDialogUtils.showError(AOVOpenCameraV2.this, "Error saving photo [100].");
                                    } else {
                                        // The photo path is stored on the current silhouette and
                                        // recorded in the session by silhouette id. With 4
                                        // silhouettes, a photo taken at index 3 closes the
                                        // activity, while one at index 1 moves to index 2. An
                                        // empty list or an index out of range closes the activity
                                        // without storing anything.
                                        if (silhouettes.size() > 0 && currentSilhouette < silhouettes.size()) {
                                            Silhouettable silhouettable = silhouettes.get(currentSilhouette);
                                            // getWithProperSize returns the same path it was
                                            // given, so file and proper name the same photo here.
                                            silhouettable.setImagePath(file.getAbsolutePath());
                                            if (silhouettable.getSilhouette() != null) {
                                                session.putSilhouettePicture(silhouettable.getSilhouette().getId(), silhouettable.getSilhouette());
                                            }
                                            // Finish only if it is last photo
                                            if (currentSilhouette == silhouettes.size() - 1)
                                                finish();
                                            else
                                                nextSilhouetteAction(null);
                                        } else {
                                            finish();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Adds a loose photo to the session after resizing it. The photo is always added once the
     * resized file exists; canAddImage decides only whether it starts checked. With a limit of 5
     * and 5 pictures already stored, the new one is added unchecked and the limit message is
     * shown.
     */
    private void addAdditionalPhoto(final File file) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressbar.showProgressBar(AOVOpenCameraV2.this, false, null);

                app.getJobHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final File proper = getWithProperSize(file);
                        AOVOpenCameraV2.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.take_photo).setEnabled(true);
                                CustomProgressbar.hideProgressBar();
                                if (proper == null || !proper.exists()) {
                                    AlertDialogUtils.showError(AOVOpenCameraV2.this, "Error saving photo [101].");
                                } else {
                                    PhotoItem photoItem = new PhotoItem(proper.getAbsolutePath());
                                    // By default, check as long as there's availability
                                    if (canAddImage())
                                        photoItem.setCheck(true);
                                    else {
                                        int maximumPhotoAOV = session.getAOVMaxPhotos();
                                        AlertDialogUtils.showError(AOVOpenCameraV2.this, String.format("You can use up to %s photos. This last photo won't be used unless you deselect other photos.", String.valueOf(maximumPhotoAOV)));
                                    }

                                    session.addAdditionalPicture(photoItem);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Counts every stored additional picture, checked or not, against the session's maximum. A
     * null list counts as room available.
     */
    private boolean canAddImage() {
        return (session.getAdditionalPictures() == null ||
                session.getAdditionalPictures().size() < session.getAOVMaxPhotos());
    }

    /**
     * Decodes the saved photo and, when either side exceeds 1024 px, rewrites it in place scaled
     * to fit 1024 px. The returned file is always the input path, so callers test that it exists
     * rather than compare it against the input.
     */
    private File getWithProperSize(File imageFile) {
        // Only the decode is timed; the figure is reported in whole seconds, so 2500 ms shows as
        // 2.
        long startTime = System.currentTimeMillis();
        Bitmap bitmap = ImageUtils.decodeFile(imageFile, true);
        long endTime = System.currentTimeMillis();
        long processingTime = endTime - startTime;
        // On a decode failure the user sees the path, free external storage, whether the file
        // exists, its size and the decode time. The input file is returned unchanged, and the
        // callers' existence check decides whether to report a further error.
        if (bitmap == null) {
            if (imageFile == null) {
                AlertDialogUtils.showError(this, "Error saving photo to a null file path.");
            } else {
                AlertDialogUtils.showError(this, "Error saving photo to \"" +
                        imageFile.getAbsolutePath() +
                        "\".\n" +
                        "Available storage: " + StorageHelper.bytesToHuman(StorageHelper.getFreeExternalMemory()) +
                        "\n" +
                        "File exists: " + String.valueOf(imageFile.exists()) + "\n" +
                        "File size: " + StorageHelper.bytesToHuman(imageFile.length()) + "\n" +
                        "Time processing: " + processingTime / 1000 + " seconds"
                );
            }
            return imageFile;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The debug message text is fixed and names 1024x768 whatever the real size, and it is
        // sent even when no resize follows.
        if (!sentSizeDebug) {
            sentSizeDebug = true;
            RestUtils.sendDebugLog(app,
                    "Resizing photo from " + String.valueOf(width) + "x" + String.valueOf(height)
                            + " to 1024x768");
        }
        if (width > 1024 || height > 1024) {

            // The scaled image goes to a sibling "_res.jpg" file first and is then moved back over
            // the original path, so the path the callers hold stays valid. A failed write leaves
            // the original as it was.
            File file = new File(imageFile.getAbsolutePath().replace(".jpg", "_res.jpg"));

            int nWidth;
            int nHeight;
            // The longer side becomes 1024 and the other keeps the source aspect ratio. 4000x3000
            // becomes 1024x768, 3000x4000 becomes 768x1024, 1920x1080 becomes 1024x576 and
            // 2000x2000 falls to the else branch and becomes 1024x1024. 1024x1024 and smaller are
            // left untouched.
            if (width > height) {
                nWidth = 1024;
                // Integer division rounds down: 1920x1080 gives 1080 * 1024 / 1920 = 576.
                nHeight = height * 1024 / width;
            } else {
                nWidth = width * 1024 / height;
                nHeight = 1024;
            }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, true);
            // The full-size bitmap is recycled as soon as the scaled copy exists, to free memory
            // before the JPEG is encoded.
            bitmap.recycle();
            boolean written = false;
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The JPEG is written at quality 100 so the resize is the only loss added here.
                written = scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                scaledBitmap.recycle();
                out.flush();
                out.close();
                // The original is deleted only once the scaled copy is written in full.
                if (written)
                    Helpers.deleteFile(imageFile.getAbsolutePath());
            } catch (Exception e) {
                // Any write failure clears written, so neither the delete nor the move below
                // happens for it.
                written = false;
                e.printStackTrace();
            }

            // The move runs only after a full write, so when it fails the original has already
            // been deleted and the scaled copy stays under the "_res" name; the user is told with
            // an error dialog.
            if (written && Helpers.moveFile(file.getAbsolutePath(), imageFile.getAbsolutePath()) == false) {
                AlertDialogUtils.showError(this, "Error moving file.");
            }
        }
        return imageFile;
    }

    /**
     * Steps back one silhouette, stopping at index 0, and redraws. At index 0 the arrow is hidden,
     * so the clamp only matters for direct calls.
     */
    public void previousSilhouetteAction(View sender) {
        currentSilhouette--;
        if (currentSilhouette < 0)
            currentSilhouette = 0;

        setupSilhouette();
    }

    /**
     * Steps forward one silhouette and redraws, clamping at the last index: with 3 silhouettes,
     * index 2 goes to 3 and is set back to 2. onPhotoSaved calls this after each photo except the
     * last.
     */
    public void nextSilhouetteAction(View sender) {
        currentSilhouette++;
        if (currentSilhouette >= silhouettes.size())
            currentSilhouette = silhouettes.size() - 1;

        setupSilhouette();
    }

    /**
     * Redraws the strip for currentSilhouette. An empty list or an index past the end leaves the
     * views as they were.
     */
    private void setupSilhouette() {
        if (silhouettes.size() == 0 || currentSilhouette >= silhouettes.size())
            return;
        Silhouettable silhouettable = silhouettes.get(currentSilhouette);
        silhouetteImageView.setImageBitmap(silhouettable.getSilhouetteBitmap());

        // Both arrows are shown and then hidden at the ends, so a single silhouette shows neither
        // arrow.
        findViewById(R.id.button_previous_silhouette).setVisibility(View.VISIBLE);
        findViewById(R.id.button_next_silhouette).setVisibility(View.VISIBLE);

        if (currentSilhouette == 0)
            findViewById(R.id.button_previous_silhouette).setVisibility(View.INVISIBLE);
        if (currentSilhouette == silhouettes.size() - 1)
            findViewById(R.id.button_next_silhouette).setVisibility(View.INVISIBLE);

        if (silhouettable.hasPhoto()) {
            previewImageView.setImageBitmap(silhouettable.getPhotoBitmap());
            previewImageView.setVisibility(View.VISIBLE);
        } else {
            previewImageView.setImageBitmap(null);
            previewImageView.setVisibility(View.GONE);
        }

        // The count is one-based: index 0 of 4 shows "1/4".
        silhouetteCountTextView.setText((currentSilhouette + 1) + "/" + silhouettes.size());

        // In the silhouette flow every redraw also tries to fill the preview from the feed for the
        // new index.
        if (isSilhouette) {
            setupFeedImage();
        }
    }

    /**
     * Runs the feed request on a new thread so the network call stays off the UI thread; every
     * view change is posted back through runOnUiThread.
     */
    private void setupImagesFromFeed() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isOnline(AOVOpenCameraV2.this)) {
                    setNoInternetConnectionLabelVisible(false);
                    JSONObject object = new JSONObject();
                    try {
                        object.put("info", "GET_FEED_IMAGES");
                        // A JSONException while building the body is only logged, and the request
                        // is still sent with whatever fields were set.
                        object.put("stock_id", session.getCurrentStockItem().getStockid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        StringEntity params = new StringEntity(object.toString());
                        String result = RestUtils.doPost(params, "https://appadmin.example/res-tful/pulls", session.getAuthorization(), "application/json; charset=UTF-8");
                        Log.d(TAG, result);
                        JSONObject response = new JSONObject(result);
                        // Only a status of "SUCCESS", in any case, with a non-null "data" array is
                        // used; any other reply, or any exception while posting or parsing, leaves
                        // the session's feed images unchanged.
                        if (!response.isNull("status") && "SUCCESS".equalsIgnoreCase(response.getString("status"))) {
                            if (!response.isNull("data")) {
                                JSONArray imageUrls = response.getJSONArray("data");
                                List<String> imageUrlList = new ArrayList<>();
                                for (int i = 0; i < imageUrls.length(); i++) {
                                    JSONObject urlObject = imageUrls.getJSONObject(i);
                                    // Entries without a "url" are skipped, so later URLs shift
                                    // down one place and pair with the silhouette one index
                                    // earlier.
                                    if (!urlObject.isNull("url")) {
                                        String url = urlObject.getString("url");
                                        imageUrlList.add(url);
                                    }
                                }

                                session.setFeedImages(imageUrlList);

                                // Called again here because the first draw ran before the feed
                                // arrived.
                                setupFeedImage();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else { // No internet connection: show a text message
                    setNoInternetConnectionLabelVisible(true);
                }
            }
        }).start();
    }

    /**
     * Posts the visibility change to the UI thread, since the feed thread calls this.
     */
    private void setNoInternetConnectionLabelVisible(final boolean isVisible) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noInternetConnectionTextView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private void setupFeedImage() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Feed image i is paired with silhouette i by index. Only the first five
                // silhouettes take a feed image, and only when the feed has an entry at that
                // index. Reset shows only where a feed image can take the photo's place.
                resetButton.setVisibility(View.INVISIBLE);
                if (session.getFeedImages() != null && currentSilhouette < session.getFeedImages().size()) {
                    if (currentSilhouette >= 5)
                        return;
                    if (silhouettes.size() == 0 || currentSilhouette >= silhouettes.size())
                        return;
                    Silhouettable silhouettable = silhouettes.get(currentSilhouette);
                    // The cast requires the silhouettes in this flow to be PhotoItem instances; a
                    // different Silhouettable type throws here.
                    PhotoItem photoItem = (PhotoItem) silhouettable;
                    if (!silhouettable.hasPhoto()) {
                        // A silhouette without a photo gets the feed URL both as its URL and as
                        // its image path, and is recorded in the session like a taken photo. The
                        // bitmap loads through a callback, so the preview changes only when the
                        // download completes.
                        photoItem.setUrl(session.getFeedImages().get(currentSilhouette));
                        final String imageUrl = session.getFeedImages().get(currentSilhouette);
                        ImageUtils.bitmapUrl(imageUrl, new ImageUtils.BitmapUrlCallback() {
                            @Override
                            public void onCompleted(Bitmap bitmap) {
                                previewImageView.setImageBitmap(bitmap);
                                previewImageView.setVisibility(View.VISIBLE);
                            }
                        });
                        silhouettable.setImagePath(imageUrl);
                        if (silhouettable.getSilhouette() != null) {
                            session.putSilhouettePicture(silhouettable.getSilhouette().getId(), silhouettable.getSilhouette());
                        }
                        resetButton.setVisibility(View.INVISIBLE);
                    } else {
                        // A taken photo wins over the feed image: the URL is cleared and Reset is
                        // offered to go back to the feed.
                        photoItem.setUrl(null);
                        resetButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Reset is visible only in the silhouette flow, so the list is set when this runs. A photo
     * file that cannot be deleted is only logged; the path is cleared either way, and
     * setupFeedImage then puts the feed image back for this index.
     */
    private View.OnClickListener resetButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Silhouettable silhouettable = silhouettes.get(currentSilhouette);
            if (silhouettable.hasPhoto()) {
                File f = new File(silhouettable.getPath());
                if (!f.delete()) {
                    Log.d(TAG, "Error deleting photo.");
                }
            }
            silhouettable.setImagePath(null);
            setupFeedImage();
        }
    };
}
