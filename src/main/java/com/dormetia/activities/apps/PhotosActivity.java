/*
 * Collects photos for the selected dealer in three lists: one photo per dealer silhouette shot
 * over an overlay, extra camera photos, and frames pulled from the session's combined video. A
 * single PhotosAdapter is reused, and each mode button points it at the matching list and sets
 * state. takeShot stores newPicturePath before the camera opens, and onActivityResult reads it
 * together with state and currentSilhouettePosition to file the new photo into the session.
 * imagesCount tracks the selected photos against a cap: the session's AOV maximum for AOV,
 * otherwise 10. The session is saved on back and after most capture results.
 */
package com.dormetia.activities.apps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.PixelFormat;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.common.ChatHeadService;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.Session.App;
import com.dormetia.logic.Silhouette;
import com.dormetia.network.RestUtils;
import com.dormetia.support.MediaMetadata;
import com.bergmannsoft.cache.FileCache;
import com.bergmannsoft.util.ImageUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosActivity extends BaseActivity {

    private enum State {
        Silhouette, Camera, Extracted
    }
    /**
     * onActivityResult handles only results that carry this request code; every other result is
     * ignored.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1000;
    /**
     * Cap on counted photos whenever the selected app is not AOV; for AOV, canAddImage uses
     * session.getAOVMaxPhotos() instead.
     */
    private static final int MAX_SELECTION_CMA_OMR = 10;
    private MediaMetadata metadata;
    /**
     * Backs the extracted mode and also serves as the lock shared by the extraction job and the
     * UI-thread code that copies session pictures into it.
     */
    private List<PhotoItem> extracted = new LinkedList<PhotoItem>();
    /**
     * Null until onCreate builds it from the dealer's silhouettes or handleButtonSilhouettes
     * starts a fetch; getSilhouettes later replaces it with the fetched list.
     * currentSilhouettePosition indexes into it.
     */
    private List<PhotoItem> silhouettes;
    /**
     * Built lazily from session.getAdditionalPictures() by handleButtonCamera; onResume nulls it
     * so that it is rebuilt.
     */
    private List<PhotoItem> camera;
    private PhotosAdapter mPhotosAdapter;
    private Button btnExtract;
    private Button btnSilhouette;
    private ImageButton btnPlus;
    private Button btnCamera;
    private TextView headerTitle;
    private ListView listView;
    private Button btnBack;
    /**
     * Written by takeShot just before the camera opens and read back in onActivityResult as the
     * file the camera filled.
     */
    private String newPicturePath;
    /**
     * Number shown in selectedCount, compared with the cap by canAddImage. updateImagesCount
     * recomputes it from scratch, while increment/decrement adjust it by one.
     */
    private int imagesCount;
    private TextView selectedCount;
    /**
     * Chooses which list the adapter shows and which branch of onActivityResult stores a new
     * photo.
     */
    private State state = State.Silhouette;
    /**
     * In onCreate it first counts the silhouettes that already have a photo file, and is then
     * reused as the index of the silhouette being shot.
     */
    private int currentSilhouettePosition;
    private WindowManager windowManager;
    private ImageView silhouetteOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);
        // Back saves the session before finishing, so check marks and new photos are kept.
        btnBack = (Button) findViewById(R.id.left_button);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                savePictures();
                finish();
            }
        });
        btnSilhouette = (Button) findViewById(R.id.btnSilhouette);
        btnSilhouette.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonSilhouettes();
            }
        });
        btnPlus = (ImageButton) findViewById(R.id.btnPlus);
        btnPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonPlus();
            }
        });
        // The plus button (extra shot without overlay) is only shown in camera mode;
        // handleButtonCamera makes it visible.
        btnPlus.setVisibility(View.INVISIBLE);
        headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText("1. Silhouettes: Take photos for the silhouettes chosen in the dashboard.");
        listView = (ListView) findViewById(R.id.listViewPictures);
        selectedCount = (TextView) findViewById(R.id.selectedCount);
        btnCamera = (Button) findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonCamera();
            }
        });
        btnExtract = (Button) findViewById(R.id.btnExtract);
        btnExtract.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handleButtonExtract();
            }
        });
        {
            // Builds one row per dealer silhouette and attaches a photo path only when the session
            // holds a picture for that silhouette id and the file still exists. With no
            // silhouettes for the dealer, the list stays null and handleButtonSilhouettes fetches
            // from the server.
            Map<Integer, List<Silhouette>> silhouettesMap = silhouettesManager.getSilhouettes();
            List<Silhouette> dealershipSilhouettes = silhouettesMap.get(session.getSelectedDealer().getId());
            if (dealershipSilhouettes != null) {
                silhouettes = new ArrayList<PhotoItem>();
                for (Silhouette s : dealershipSilhouettes) {
                    File file = null;
                    String picturePath = null;
                    // For each match with an existing file the counter goes up, so it ends as the
                    // number of silhouettes already photographed; for example, 5 silhouettes with
                    // 2 files on disk leave it at 2.
                    for (int silhouetteID : session.getSilhouettePictures().keySet()) {
                        if (silhouetteID == s.getId()) {
                            Silhouette silhouette = session.getSilhouettePictures().get(silhouetteID);
                            if (silhouette != null) {
                                file = new File(silhouette.getImagePath());
                                if (file.exists()) {
                                    picturePath = silhouette.getImagePath();
                                    currentSilhouettePosition++;
                                }
                            }
                        }
                    }
                    silhouettes.add(new PhotoItem(s, picturePath));
                }
            }
            app.setSilhouettes(silhouettes);
        }
        // AOV opens in silhouette mode; every other app goes straight to camera mode.
        if (session.getSelectedApp() == App.AOV) {
            handleButtonSilhouettes();
        } else {
            handleButtonCamera();
        }
        updateImagesCount();
        // Extraction from video runs only while the session has no extracted pictures, so
        // reopening the screen does not extract the same frames again.
        if (session.getPictures().size() == 0) {
            app.getJobHandler().post(new Runnable() {
                @Override
                public void run() {
                    extractPictures();
                }
            });
        }
        // For AOV, with room under the cap and at least one silhouette still without a photo, the
        // camera opens by itself after 600 ms.
        if (session.getSelectedApp() == App.AOV && canAddImage() && currentSilhouettePosition < silhouettes.size()) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pos = 0;
                    // pos advances past rows with no cached overlay bitmap and rows whose photo
                    // file exists, and the first remaining row is shot; if every row is skipped,
                    // no camera opens.
                    for (PhotoItem item : silhouettes) {
                        Bitmap bitmap = app.getFileCache().getBitmap(item.getSilhouette().getImageKey());
                        if (bitmap == null || (item.getPath() != null && item.getPath().length() != 0 && new File(item.getPath()).exists())) {
                            pos++;
                            continue;
                        }
                        currentSilhouettePosition = pos;
                        if (silhouettes != null && silhouettes.size() > 0)
                            takePhotoForSilhouette(pos);
                        break;
                    }
                }
            }, 600);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the camera (it opens without a result): the silhouette overlay goes and the
        // photos it took are counted.
        stopService(new Intent(app, ChatHeadService.class));
        updateImagesCount();
        // Nulling camera forces handleButtonCamera to rebuild the list from the session's
        // additional pictures, so the rows match what the camera added, and the count is then
        // refreshed.
        if (state == State.Camera) {
            camera = null;
            handleButtonCamera();
            updateImagesCount();
        }
        if (mPhotosAdapter != null) {
            mPhotosAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts each dealer silhouette whose session picture file exists, whether or not it is
     * checked, then adds the checked additional and extracted pictures. For example, 2 silhouette
     * files, 3 checked camera photos and 1 checked frame give 6.
     */
    private void updateImagesCount() {
        imagesCount = 0;
        Map<Integer, List<Silhouette>> silhouettesMap = silhouettesManager.getSilhouettes();
        List<Silhouette> dealershipSilhouettes = silhouettesMap.get(session.getSelectedDealer().getId());
        if (dealershipSilhouettes != null) {
            for (Silhouette s : dealershipSilhouettes) {
                File file = null;
                for (int silhouetteID : session.getSilhouettePictures().keySet()) {
                    if (silhouetteID == s.getId()) {
                        Silhouette silhouette = session.getSilhouettePictures().get(silhouetteID);
                        if (silhouette != null) {
                            file = new File(silhouette.getImagePath());
                            if (file.exists()) {
                                imagesCount++;
                            }
                        }
                    }
                }
            }
        }
        imagesCount += getCheckedImagesCount();
        selectedCount.setText(String.valueOf(imagesCount));
    }

    /**
     * Only checked items count here, across both the camera photos and the frames extracted from
     * video.
     */
    private int getCheckedImagesCount() {
        int count = 0;
        for (PhotoItem pi : session.getAdditionalPictures()) {
            if (pi.isChecked()) {
                count++;
            }
        }
        for (PhotoItem pi : session.getPictures()) {
            if (pi.isChecked()) {
                count++;
            }
        }
        return count;
    }

    private void savePictures() {
        sessionManager.save(getApplicationContext(), session);
    }

    /**
     * Adjusts the shown count by one without a recount; callers use it for a single check, an
     * uncheck or a newly taken photo.
     */
    private void incrementImagesCount() {
        ++imagesCount;
        selectedCount.setText(String.valueOf(imagesCount));
    }

    private void decrementImagesCount() {
        --imagesCount;
        selectedCount.setText(String.valueOf(imagesCount));
    }

    /**
     * True while the count is below the cap; for example, with a cap of 10, a count of 9 allows
     * one more and a count of 10 refuses.
     */
    private boolean canAddImage() {
        final int MAX = session.getSelectedApp() == App.AOV ? session.getAOVMaxPhotos() : MAX_SELECTION_CMA_OMR;
        return imagesCount < MAX;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String picturePath = newPicturePath;
                // Full-size RGB_565 decode; the bitmap is needed for its width and height, and
                // later as the source for scaling.
                Options option = new Options();
                option.inJustDecodeBounds = false;
                option.inPreferredConfig = Bitmap.Config.RGB_565;
                option.inDither = true;
                Bitmap myImage = BitmapFactory.decodeFile(picturePath, option);
                if (myImage == null) {
                    Log.d(TAG, "Image is null");
                    // the camera may still be writing the file, so retry a few times
                    for (int i = 0; ; i++) {
                        myImage = BitmapFactory.decodeFile(picturePath, option);
                        if (myImage != null || i > 8)
                            break;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Giving up returns before the session save at the end, and only the overlay
                    // service is stopped.
                    if (myImage == null) {
                        Log.d(TAG, "Image is null again");
                        stopService(new Intent(app, ChatHeadService.class));
                        return;
                    }
                }
                int width = myImage.getWidth();
                int height = myImage.getHeight();
                // The photo is moved to a fresh name; if the move fails, an error is shown and the
                // method returns without storing or saving anything.
                String newPath = app.newFileName("pic_v", 2);
                if (!Helpers.moveFile(picturePath, newPath)) {
                    showError("Image error");
                    return;
                }
                picturePath = newPath;
                // Only width is tested. The longer side goes to 1024 and the other keeps the
                // original ratio. For example, 4000x3000 becomes 1024x768, 1920x1080 becomes
                // 1024x576, and 800x1200 is left unscaled.
                if (width > 1024) {

                    Bitmap newBitmap = Bitmap.createScaledBitmap(myImage, width > height ? 1024 : width * 1024 / height, width > height ? height * 1024 / width : 1024, true);
                    try {
                        // The scaled JPEG, at quality 90, is written under a fresh name that
                        // becomes picturePath. The moved file is deleted only once the JPEG is
                        // written, so a failed write keeps it as the photo.
                        String scaledPath = app.newFileName("pic_v", 2);
                        FileOutputStream fout = new FileOutputStream(new File(scaledPath));
                        boolean written = newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                        fout.flush();
                        fout.close();
                        if (written) {
                            Helpers.deleteFile(newPath);
                            picturePath = scaledPath;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // state picks where the photo goes: camera mode always keeps it as an extra
                // picture, while silhouette mode attaches it to the current silhouette.
                switch (state) {
                    case Camera: {
                        // Over the cap, the photo is still added to the session and the list, but
                        // unchecked, so it is not counted until the user frees a slot.
                        PhotoItem newItem = new PhotoItem(picturePath);
                        if (canAddImage()) {
                            newItem.setCheck(true);
                            incrementImagesCount();
                        } else {
                            final int MAX = session.getSelectedApp() == App.AOV ? session.getAOVMaxPhotos() : MAX_SELECTION_CMA_OMR;
                            showMessage(String.format("You can use up to %s photos. This last photo won't be used unless you deselect other photos.", String.valueOf(MAX)), "Photos");
                        }
                        session.addAdditionalPicture(newItem);
                        camera.add(newItem);
                        break;
                    }
                    case Silhouette: {
                        // Over the cap, the photo is attached to no silhouette, and the moved file
                        // is left unreferenced.
                        if (canAddImage()) {
                            PhotoItem silhouetteItem = silhouettes.get(currentSilhouettePosition);
                            silhouetteItem.setPath(picturePath);
                            silhouetteItem.setCheck(true);
                            silhouetteItem.getSilhouette().setImagePath(picturePath);
                            session.putSilhouettePicture(silhouetteItem.getSilhouette().getId(), silhouetteItem.getSilhouette());
                            // A full recount rather than an increment, so retaking a silhouette
                            // that already had a photo still counts it once.
                            updateImagesCount();
                        } else {
                            final int MAX = session.getSelectedApp() == App.AOV ? session.getAOVMaxPhotos() : MAX_SELECTION_CMA_OMR;
                            showMessage(String.format("You can use up to %s photos.", String.valueOf(MAX)), "Photos");
                        }
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopService(new Intent(app, ChatHeadService.class));
                            }
                        });
                        // Chains to the next silhouette after 600 ms while there is room and the
                        // current one is not the last; for example, with 4 silhouettes, position 2
                        // moves to 3, and position 3 stops. The chain also stops if the next
                        // overlay bitmap is not cached.
                        if (canAddImage() && currentSilhouettePosition < silhouettes.size() - 1) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int next = currentSilhouettePosition + 1;
                                    PhotoItem silhouetteItem = silhouettes.get(next);
                                    Bitmap bitmap = app.getFileCache().getBitmap(silhouetteItem.getSilhouette().getImageKey());
                                    if (bitmap != null)
                                        takePhotoForSilhouette(next);
                                }
                            }, 600);
                        }
                        break;
                    }
                }
                // The lists hold PhotoItem references, so the changes above only need a refresh to
                // show.
                mPhotosAdapter.notifyDataSetChanged();
            } else {
                stopService(new Intent(app, ChatHeadService.class));
            }
            // Saves after both an OK and a cancelled capture; the early returns above skip it.
            sessionManager.save(getApplicationContext(), session);
        }

    }

    /**
     * Shows whatever list setItems last received, using two row layouts: silhouette rows with an
     * overlay, and picture rows with a checkbox. Each row keeps its holder in the view tag.
     */
    class PhotosAdapter extends BaseAdapter {
        private List<PhotoItem> items;
        private LayoutInflater inflater;

        public PhotosAdapter() {
            inflater = app.getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Before any list is set, the adapter reports zero rows, so ListView can be attached
            // early.
            return items == null ? 0 : items.size();
        }

        @Override
        public PhotoItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row is reused only when its holder kind matches the item kind; otherwise a
         * new row is inflated, because the other layout lacks the views the holder looks up.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Holder holder;
            PhotoItem item = getItem(position);
            if (convertView == null) {
                List<Object> newView = createViewForItem(item);
                view = (View) newView.get(0);
                holder = (Holder) newView.get(1);
            } else {
                holder = (Holder) convertView.getTag();
                if (item.isSilhouette() && holder instanceof PictureHolder) {
                    List<Object> newView = createViewForItem(item);
                    view = (View) newView.get(0);
                    holder = (Holder) newView.get(1);
                } else if (!item.isSilhouette() && holder instanceof SilhouetteHolder) {
                    List<Object> newView = createViewForItem(item);
                    view = (View) newView.get(0);
                    holder = (Holder) newView.get(1);
                } else {
                    view = convertView;
                }
            }
            holder.update(view, item, position);
            return view;
        }

        /**
         * Returns the view at index 0 and its holder at index 1; the holder is also set as the
         * view's tag so getView can find it on reuse.
         */
        public List<Object> createViewForItem(PhotoItem item) {
            View view;
            Holder holder;
            if (item.isSilhouette()) {
                view = inflater.inflate(R.layout.silhouette_list_item, null);
                holder = new SilhouetteHolder();
            } else {
                view = inflater.inflate(R.layout.picture_list_item, null);
                holder = new PictureHolder();
            }
            view.setTag(holder);
            List<Object> newView = new LinkedList<Object>();
            newView.add(view);
            newView.add(holder);
            return newView;
        }

        /**
         * Keeps the caller's list itself, so later adds to camera, extracted or silhouettes appear
         * after notifyDataSetChanged.
         */
        public void setItems(List<PhotoItem> items) {
            this.items = items;
        }

        abstract class Holder {
            public abstract void update(View view, PhotoItem item, int position);

            /**
             * A null path clears the image, and http or https paths load through ImageUtils with a
             * callback. A local file is decoded, center-cropped to 100x75, and the full bitmap
             * recycled. If decoding fails, the image is cleared; if an exception occurs, it is
             * logged and whatever thumb holds is shown.
             */
            public void setImage(ImageView img, String picturePath) {
                if (picturePath == null) {
                    img.setImageBitmap(null);
                } else {
                    if (picturePath.startsWith("http://") || picturePath.startsWith("https://")) {
                        ImageUtils.bitmapUrl(picturePath, new ImageUtils.BitmapUrlCallback() {
                            @Override
                            public void onCompleted(Bitmap bitmap) {
                                img.setImageBitmap(bitmap);
                            }
                        });
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                        Bitmap thumb = null;
                        if (bitmap != null) {
                            try {
                                thumb = ThumbnailUtils.extractThumbnail(bitmap, 100, 75);
                                bitmap.recycle();
                            } catch (Exception e) {
                                Crashlytics.log(Log.ERROR, TAG, e.getMessage());
                                Log.e(TAG, null, e);
                            }
                        }
                        img.setImageBitmap(thumb);
                    }
                }
            }
        }

        class PictureHolder extends Holder {
            ImageView img;
            CheckBox check;
            /**
             * Lets the listener swallow exactly one unchecked event: the one the code itself
             * causes when it reverts a check that would pass the cap.
             */
            private boolean handleUnCheck;

            @Override
            public void update(View view, PhotoItem item, final int position) {
                img = (ImageView) view.findViewById(R.id.imagePreview);
                check = (CheckBox) view.findViewById(R.id.imageSelection);
                // The old listener and tag are cleared before setChecked, so binding a recycled
                // row does not fire the listener for the item it showed before.
                check.setOnCheckedChangeListener(null);
                check.setTag(null);
                view.setOnClickListener(null);
                Crashlytics.log(Log.INFO, TAG, String.format("position: %d checked: %b instance: %s", position, item.isChecked(), item.toString()));
                check.setChecked(item.isChecked());
                check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Rows bound but not yet tagged return here; the tag is set on check only
                        // after setChecked has run.
                        PhotoItem pi = (PhotoItem) buttonView.getTag();
                        if (pi == null) {
                            return;
                        }
                        if (buttonView.isChecked()) {
                            if (canAddImage()) {
                                pi.setCheck(true);
                                incrementImagesCount();
                            } else {
                                // handleUnCheck is set to false before setChecked(false), whose
                                // listener call goes to the else branch, resets the flag and
                                // returns. This way the count is not lowered for a check that was
                                // never counted.
                                handleUnCheck = false;
                                buttonView.setChecked(false);
                                pi.setCheck(false);
                                final int MAX = session.getSelectedApp() == App.AOV ? session.getAOVMaxPhotos() : MAX_SELECTION_CMA_OMR;
                                showMessage(String.format("You can use up to %s photos.", String.valueOf(MAX)), "Photos");
                            }
                        } else {
                            if (!handleUnCheck) {
                                handleUnCheck = true;
                                return;
                            }
                            pi.setCheck(false);
                            decrementImagesCount();
                        }
                    }
                });
                check.setTag(item);
                // Armed after binding, so the next real uncheck by the user lowers the count.
                handleUnCheck = true;
                setImage(img, item.getPath());
                // Tapping anywhere on the row toggles the checkbox, which runs the same listener
                // and cap check.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox check = (CheckBox) v.findViewById(R.id.imageSelection);
                        if (check != null) {
                            check.setChecked(!check.isChecked());
                        }
                    }
                });
            }
        }

        class SilhouetteHolder extends Holder {
            ImageView picture;
            ImageView silhouette;
            ProgressBar progressBar;

            @Override
            public void update(View view, final PhotoItem item, final int position) {
                picture = (ImageView) view.findViewById(R.id.imagePreview);
                silhouette = (ImageView) view.findViewById(R.id.silhouetteItem);
                progressBar = (ProgressBar) view.findViewById(R.id.progressDownload);
                // The row shows the photo thumbnail from the item's path and the silhouette image
                // from the file cache.
                setImage(picture, item.getPath());
                progressBar.setVisibility(View.INVISIBLE);
                Bitmap bitmap = app.getFileCache().getBitmap(item.getSilhouette().getImageKey());
                // On a cache miss, a spinner shows and a download starts; meanwhile the silhouette
                // image is set to null, and a later refresh rebinds the row from the cache.
                if (bitmap == null) {
                    progressBar.setVisibility(View.VISIBLE);

                    app.getFileCache().downloadAsync(item.getSilhouette().getImageKey(),
                            item.getSilhouette().getUrl(),
                            new FileCache.FileCacheCallback() {
                                @Override
                                public void onDownloadDone(String key, Bitmap bmp) {
                                    // Downloads larger than 100x75 are replaced in the cache by a
                                    // 100x75 copy. The list is refreshed after 1 s so the row
                                    // rebinds with the cached bitmap, or, after a failed (null)
                                    // download, tries again.
                                    if (bmp != null && (bmp.getWidth() > 100 || bmp.getHeight() > 75)) {
                                        Bitmap thumb = Bitmap.createScaledBitmap(bmp, 100, 75, true);
                                        app.getFileCache().remove(key);
                                        app.getFileCache().put(key, thumb);
                                    }
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mPhotosAdapter.notifyDataSetChanged();
                                        }
                                    }, 1000);
                                }
                            });
                }
                silhouette.setImageBitmap(bitmap);
                // Tapping a silhouette row shoots (or reshoots) the photo for that position.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhotoForSilhouette(position);
                    }
                });
            }
        }
    }

    /**
     * Creates an empty file under a fresh name, removing any leftover with that name, and records
     * the path for onActivityResult. It then opens the camera with the current silhouette
     * position, and with or without the overlay. A failed createNewFile is only printed, and the
     * camera opens anyway.
     */
    private void takeShot(boolean goesOverlay) {
        newPicturePath = app.newFileName("pic", 2);
        File file = new File(newPicturePath);
        if (file.exists())
            file.delete();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AOVOpenCameraV2.captureImage(this, 3, currentSilhouettePosition, goesOverlay, false);
    }
    private void handleButtonPlus() {
        takeShot(false);
    }
    /**
     * Non-AOV apps are refused. When no silhouette list exists yet, an empty one is shown at once
     * and a background thread fetches the real one, which getSilhouettes swaps in on the UI
     * thread.
     */
    private void handleButtonSilhouettes() {
        if (session.getSelectedApp() != App.AOV) {
            showAlert("Silhouettes are only available for AOV.");
            return;
        }
        boolean initSilhouettes = false;
        btnPlus.setVisibility(View.INVISIBLE);
        if (silhouettes == null) {
            initSilhouettes = true;
            silhouettes = new LinkedList<PhotoItem>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getSilhouettes();
                }
            }).start();
        }
        state = State.Silhouette;
        if (mPhotosAdapter != null) {
            mPhotosAdapter.setItems(silhouettes);
            mPhotosAdapter.notifyDataSetChanged();
        }
        // A new adapter is attached to the list through a post. The rows are set here as well, so
        // the adapter has them whether it was just created or the list was just initialised.
        if (initSilhouettes || mPhotosAdapter == null) {
            if (mPhotosAdapter == null) {
                mPhotosAdapter = new PhotosAdapter();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(mPhotosAdapter);
                    }
                });
            }
            mPhotosAdapter.setItems(silhouettes);
            mPhotosAdapter.notifyDataSetChanged();
        }
        headerTitle.setText("1. Silhouettes: Take photos for the silhouettes chosen in the dashboard.");
    }

    private void getSilhouettes() {
        // Filled here off the UI thread and handed to the screen only in the post below.
        final List<PhotoItem> fetched = new LinkedList<PhotoItem>();
        // The request names the SILHOUETTES info type and the selected dealer id and is posted as
        // UTF-8 JSON with the session's authorization.
        JSONObject reqJson = new JSONObject();

        try {
            reqJson.put("info", "SILHOUETTES");
            reqJson.put("dealership_id", session.getSelectedDealer().getId());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String response = "";
        try {
            String serverAddress = "https://api.example/res-tful/pulls";
            response =
                    RestUtils.doPost(new StringEntity(reqJson.toString(), "UTF-8"), serverAddress, session.getAuthorization(), "application/json; charset=UTF-8");
            JSONObject responseJson = new JSONObject(response);
            JSONArray silhouettesArray;
            dismissProgressDialog();
            // A missing status, an ERROR status or any other status leaves fetched empty and
            // dispatches a message. An unknown status without a message field throws into the
            // catch below.
            if (responseJson.isNull("status")) {
                app.dispatchMessage(1001, "Error getting silhouettes[2]");
            } else if ("SUCCESS".equalsIgnoreCase(responseJson.getString("status"))) {
                silhouettesArray = responseJson.getJSONArray("silhouettes");
                // On SUCCESS, each array entry becomes a Silhouette row with no photo path yet,
                // and the whole list is also handed to the app.
                for (int i = 0; i < silhouettesArray.length(); i++) {
                    Silhouette silhouette = new Silhouette(silhouettesArray.getJSONObject(i));
                    fetched.add(new PhotoItem(silhouette, null));
                }
                app.setSilhouettes(fetched);
            } else if ("ERROR".equalsIgnoreCase(responseJson.getString("status"))) {
                if (responseJson.isNull("message")) {
                    app.dispatchMessage(1001, "Error getting silhouettes");
                } else {
                    app.dispatchMessage(1001, responseJson.getString("message"));
                }
            } else {
                app.dispatchMessage(1001, responseJson.get("message"));
            }
        } catch (Exception e) {
            dismissProgressDialog();
            logError(e);
            app.dispatchMessage(1001, "Received from server: " + response);
        } finally {
            // Always runs, so the screen switches to fetched even after an error, which leaves it
            // empty. The swap happens on the UI thread, where the adapter and list live.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    silhouettes = fetched;
                    if (mPhotosAdapter == null) {
                        mPhotosAdapter = new PhotosAdapter();
                        listView.setAdapter(mPhotosAdapter);
                    }
                    mPhotosAdapter.setItems(silhouettes);
                    mPhotosAdapter.notifyDataSetChanged();
                }
            });

        }
    }
    /**
     * The list is copied from the session's additional pictures only when missing, so returning to
     * camera mode keeps the photos added since.
     */
    private void handleButtonCamera() {
        btnPlus.setVisibility(View.VISIBLE);
        if (camera == null) {
            camera = new LinkedList<PhotoItem>();
            for (PhotoItem pi : session.getAdditionalPictures()) {
                camera.add(pi);
            }
        }
        state = State.Camera;
        if (mPhotosAdapter == null) {
            mPhotosAdapter = new PhotosAdapter();
            listView.setAdapter(mPhotosAdapter);
        }
        mPhotosAdapter.setItems(camera);
        mPhotosAdapter.notifyDataSetChanged();
        headerTitle.setText("2. Camera: You can take more photos by pressing the plus sign.");
    }

    private void handleButtonExtract() {
        btnPlus.setVisibility(View.INVISIBLE);
        // Copies the session pictures extracted so far; when extraction ends, the UI thread adds
        // the ones this copy missed. Both hold the list's lock while the job thread adds pictures.
        synchronized (extracted) {
            // The copy runs only while the list is empty, so pressing the button again does not
            // duplicate rows.
            if (extracted.size() == 0) {
                for (PhotoItem pi : session.getPictures()) {
                    extracted.add(pi);
                }
            }
        }
        if (mPhotosAdapter == null) {
            mPhotosAdapter = new PhotosAdapter();
            listView.setAdapter(mPhotosAdapter);
        }
        mPhotosAdapter.setItems(extracted);
        state = State.Extracted;
        mPhotosAdapter.notifyDataSetChanged();
        headerTitle.setText("3. Vid Extract: Photos extracted from video.");
    }
    /**
     * Without a combined video, this returns at once. Otherwise it saves one JPEG per frame index
     * from 1 up to duration/1000 minus one and adds each to the session. For example, a duration
     * of 5500 gives frames 1 to 4. When done, the UI thread copies the new pictures into
     * extracted.
     */
    private void extractPictures() {
        try {
            if (session.getVideoCombinedUri() == null)
                return;
            metadata = MediaHelpers.getMediaMetadata(Uri.parse(session.getVideoCombinedUri()), this);
            long seconds = (metadata.getDuration() / 1000);
            for (int i = 1; i < seconds; i++) {
                Bitmap b = getBitmap(i);
                // Zero-pads the index to three digits in the name: 7 gives pic007, 42 gives
                // pic042, and 123 stays pic123.
                String number = i < 100 ? "0" : "";
                number = i < 10 ? "00" : number;
                String picturePath = app.newFileName("pic" + number + i, 2);
                // A failed write is only printed; the path is still added to the session below.
                try (FileOutputStream fos = new FileOutputStream(picturePath)) {
                    b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Holding the extracted lock here means handleButtonExtract never copies session
                // pictures while one is being added.
                synchronized (extracted) {
                    session.addPicture(new PhotoItem(picturePath));
                }
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (extracted) {
                        // contains skips pictures that handleButtonExtract already copied while
                        // extraction was running.
                        for (PhotoItem pi : session.getPictures()) {
                            if (!extracted.contains(pi))
                                extracted.add(pi);
                        }
                    }
                    mPhotosAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            // Any failure closes the progress dialog and shows an error whose OK button finishes
            // the activity; if even that fails, it is only logged.
            try {
                dismissProgressDialog();
                Dialog d = createDialog("Error", "Error extracting pics! " + e.toString(), "OK", null, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, null);
                d.show();
            } catch (Exception e2) {
                Log.e(TAG, null, e2);
            }
        }
    }
    /**
     * Fetches the frame at position times 1000 (position 3 asks for 3000) and center-crops it to
     * 1024x768.
     */
    private Bitmap getBitmap(int position) {
        Bitmap bitmap = metadata.getFrameAtTime(position * 1000L);
        return ThumbnailUtils.extractThumbnail(bitmap, 1024, 768);
    }

    /**
     * Records the position that onActivityResult will fill, and hands the cached overlay bitmap,
     * if there is one, to the app before opening the camera with the overlay on.
     */
    private void takePhotoForSilhouette(int position) {
        if (silhouettes == null || silhouettes.size() == 0) {
            showAlert("There's no silhouettes available to shoot. Please, check if silhouettes are setup correctly in the dashboard or contact the administrator.");
            return;
        }
        currentSilhouettePosition = position;
        PhotoItem item = silhouettes.get(position);
        Bitmap bitmap = app.getFileCache().getBitmap(item.getSilhouette().getImageKey());
        if (bitmap != null) {
            app.setNextSilhouette(bitmap);
        }
        takeShot(true);
    }

    /**
     * Adds an ImageView with the bitmap as a non-focusable, translucent window at the top-left
     * corner, 100 px down. The window manager and view are kept in fields.
     */
    public void addView(Bitmap bitmap) {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        silhouetteOverlay = new ImageView(this);
        silhouetteOverlay.setImageBitmap(bitmap);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 100;

        windowManager.addView(silhouetteOverlay, params);
    }

}
