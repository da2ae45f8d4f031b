/*
 * Loads the silhouette items of nine categories from JSON and downloads their images into the file
 * cache. Downloads run on a job handler, and progress goes back to the UI handler. Separately,
 * extract samples frames from up to four recorded videos on a worker thread. Those frames are
 * saved as files and added to four outside lists. A flag and a queue let only one extraction run
 * at a time. setupData must run before cacheWithNotifier, since it sets the app and cache
 * references that caching uses.
 */
package com.dormetia.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.dormetia.App;
import com.dormetia.logic.PhotoItem;
import com.bergmannsoft.cache.FileCache;
import com.bergmannsoft.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class View360Manager {
    private static final String TAG = View360Manager.class.getSimpleName();

    private App app;
    private FileCache fileCache;
    private String image360FilePath;
    /**
     * Only the value 4 makes the quarter getters return the four recorded lists as they are. Any
     * other value, including the default 0, splits the first two lists instead.
     */
    private int numberOfSequences;
    /**
     * current is the 1-based number of the next progress update, and total is the item count of
     * all nine lists. Both are set by cacheWithNotifier.
     */
    private int current;
    private int total;
    /**
     * True while an extraction thread runs, so that extract queues new requests instead of
     * starting a second thread.
     */
    boolean extracting;

    private List<View360Item> outside = new ArrayList<>();
    private List<View360Item> trunk = new ArrayList<>();
    private List<View360Item> engine = new ArrayList<>();
    private List<View360Item> inside = new ArrayList<>();
    private List<View360Item> tire = new ArrayList<>();
    private List<View360Item> dashboard = new ArrayList<>();
    private List<View360Item> transmission = new ArrayList<>();
    private List<View360Item> compartment = new ArrayList<>();
    private List<View360Item> odometer = new ArrayList<>();
    /**
     * Frames from up to four videos, chosen in extract by videoCount 0 to 3.
     */
    private List<PhotoItem> firstQuarterOutside = new ArrayList<>();
    private List<PhotoItem> secondQuarterOutside = new ArrayList<>();
    private List<PhotoItem> thirdQuarterOutside = new ArrayList<>();
    private List<PhotoItem> fourthQuarterOutside = new ArrayList<>();
    /**
     * Pending extract requests, started one at a time in arrival order as each running one ends.
     */
    List<ExtractItem> extractQueue = new ArrayList<>();

    public View360Manager() {
        extracting = false;
    }

    public void setupData(JSONObject json) throws JSONException {
        app = App.getInstance();
        fileCache = app.getFileCache();
        // All nine keys are required. A missing one throws after the earlier lists have already
        // been replaced.
        populateArray(outside, json.getJSONArray("outside"));
        populateArray(trunk, json.getJSONArray("trunk"));
        populateArray(engine, json.getJSONArray("engine"));
        populateArray(inside, json.getJSONArray("inside"));
        populateArray(tire, json.getJSONArray("tire"));
        populateArray(dashboard, json.getJSONArray("dashboard"));
        populateArray(transmission, json.getJSONArray("transmission"));
        populateArray(compartment, json.getJSONArray("compartment"));
        populateArray(odometer, json.getJSONArray("odometer"));
    }

    private void populateArray(List<View360Item> array, JSONArray jsonArray) throws JSONException {
        // Clearing first makes repeated setupData calls replace the items rather than append to
        // them.
        array.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            View360Item item  = new View360Item(jsonArray.getJSONObject(i));
            array.add(item);
        }
    }

    /**
     * Joins the seven lists whose items act as silhouettes, leaving out outside and inside. The
     * order of this list literal sets the order of the result.
     */
    public List<Silhouettable> getAllSilhouettes() {
        List<Silhouettable> all = new ArrayList<>();
        List<List<View360Item>> arrays = Arrays.asList(
                tire, trunk, engine, dashboard, transmission, compartment, odometer
        );

        for (List<View360Item> list : arrays) {
            for (View360Item silhouetteItem : list) {
                all.add(silhouetteItem);
            }
        }

        return all;
    }

    public void cacheWithNotifier(final View360Notifier notifier) {
        // Starting at 1 makes the first update report 1 of total. With only 3 outside and 2 trunk
        // items, the updates run from 1/5 to 5/5.
        current = 1;
        total = outside.size() + trunk.size() + engine.size() + inside.size() + tire.size() + dashboard.size() + transmission.size() + compartment.size() + odometer.size();

        // All downloads run as one job. Progress and completion are posted to the UI handler, so
        // the notifier is called there.
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                cacheArray(outside, notifier);
                cacheArray(trunk, notifier);
                cacheArray(engine, notifier);
                cacheArray(inside, notifier);
                cacheArray(dashboard, notifier);
                cacheArray(transmission, notifier);
                cacheArray(compartment, notifier);
                cacheArray(odometer, notifier);
                // Tire is cached last here, though it comes first in getAllSilhouettes. Completion
                // is posted only after every list has been processed.
                cacheArray(tire, notifier);

                app.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifier.completion();
                    }
                });
            }
        });
    }

    private void cacheArray(List<View360Item> array, final View360Notifier notifier) {
        for (View360Item item : array) {
            // The update is posted before the item's download. current is incremented inside the
            // posted runnable, so the count advances only where that handler runs.
            app.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    notifier.notifier(current++, total);
                }
            });

            // Items already cached are skipped but still counted. The callback is empty, and the
            // image is read later through getImage under the same key.
            if (!fileCache.containsKey(item.getImageKey())) {
                fileCache.downloadSync(item.getImageKey(), item.getUrl(), new FileCache.FileCacheCallback() {
                    @Override
                    public void onDownloadDone(String fileId, Bitmap bitmap) {

                    }
                });
            }
        }
    }

    public List<View360Item> getOutside() {
        return outside;
    }

    public List<View360Item> getTrunk() { return trunk; }
    public List<View360Item> getEngine() { return engine; }
    public List<View360Item> getInside() { return inside; }
    public List<View360Item> getTire() {return tire; }
    public List<View360Item> getDashboard() {return dashboard; }
    public List<View360Item> getTransmission() { return transmission; }
    public List<View360Item> getCompartment() {return compartment; }
    public List<View360Item> getOdometer() {return odometer; }
    public String getImage360FilePath() {
        return image360FilePath;
    }

    public void setImage360FilePath(String image360FilePath) {
        this.image360FilePath = image360FilePath;
    }

    /**
     * synchronized on the manager, like the reset blocks in the worker thread. Checking and
     * setting the flag, or queuing, cannot interleave with a reset.
     */
    public synchronized void extract(Uri uri, Activity activity, int videoCount) {
        if (extracting) {
            extractQueue.add(new ExtractItem(uri, activity, videoCount));
            return;
        }

        extracting = true;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Extracting images");

                // videoCount selects the target list. Frames are appended, so extracting the same
                // index twice without clear adds to the earlier frames.
                List<PhotoItem> extractedImageArray = Arrays.asList(
                        firstQuarterOutside,
                        secondQuarterOutside,
                        thirdQuarterOutside,
                        fourthQuarterOutside
                ).get(videoCount);

                MediaMetadata metadata = MediaMetadata.instanceFor(uri, activity);
                if (metadata != null) {
                    long duration = metadata.getDuration();
                    Log.d(TAG, "Duration: " + duration);
                    // A zero duration ends the request early. It releases the flag and starts the
                    // next queued request, just as the normal end does.
                    if (duration == 0) {
                        synchronized (View360Manager.this) {
                            extracting = false;
                            if (extractQueue.size() > 0) {
                                ExtractItem item = extractQueue.remove(0);
                                extract(item.uri, item.activity, item.videoCount);
                            }
                        }
                        return;
                    }
                    // For any positive duration this integer quotient is 0, so the step starts at
                    // 300.
                    long increase = (duration / (10l * duration));
                    if (increase <= 0) {
                        increase = 300;
                    }

                    // Widen the sampling step until no more than 60 frames are taken
                    long numberOfImages = duration / increase;
                    // For duration 30000, a step of 300 gives 100 images. The step then grows to
                    // 500, where 30000/500 = 60 ends the loop.
                    while (numberOfImages > 60) {
                        increase++;
                        numberOfImages = duration / increase;
                    }

                    Log.d(TAG, "numberOfImages: " + numberOfImages);

                    // Sampling starts at 300. With duration 30000 and step 500, frames are taken
                    // at 300, 800 and so on up to 29800, 60 in all.
                    for (long i = 300; i < duration; i += increase) {
                        Bitmap bitmap = metadata.getFrameAtTime(i);
                        if (bitmap != null) {
                            Log.d(TAG, "Extracted size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                            // Each frame is center-cropped and scaled to 1024x576, then the
                            // full-size frame is recycled to free its memory early.
                            Bitmap scaledBitmap = ThumbnailUtils.extractThumbnail(bitmap, 1024, 576);
                            bitmap.recycle();
                            String filename = App.getInstance().newFileName("v360", 2);
                            // A frame that fails to save is logged and skipped, so the list can
                            // end up with fewer entries than numberOfImages.
                            if (ImageUtils.saveBitmap(scaledBitmap, filename)) {
                                extractedImageArray.add(new PhotoItem(filename));
                                Log.d(TAG, "Extracted image saved to " + filename);
                            } else {
                                Log.d(TAG, "Error saving extracted image.");
                            }
                        } else {
                            Log.e(TAG, "Failed extracting bitmap");
                        }
                    }
                } else {
                    // Without metadata no frames are added, but control still reaches the block
                    // below that releases the flag.
                    Log.e(TAG, "Error creating MediaMetadata");
                }

                Log.d(TAG, "Extract images done.");
                // The flag is reset before dequeuing so the queued request starts its own thread
                // instead of being queued again. Holding the manager's lock, as extract does, keeps
                // a request from being queued between the two.
                synchronized (View360Manager.this) {
                    extracting = false;
                    if (extractQueue.size() > 0) {
                        ExtractItem item = extractQueue.remove(0);
                        extract(item.uri, item.activity, item.videoCount);
                    }
                }
            }
        });

        thread.setName("View360 Extract Photos");
        thread.start();
    }

    /**
     * With four sequences, all four lists are joined in order. Otherwise only the first two
     * recorded lists are joined, since their halves make up all four quarters.
     */
    public List<PhotoItem> getAllOutside() {
        List<PhotoItem> all = new ArrayList<>();
        all.addAll(firstQuarterOutside);
        all.addAll(secondQuarterOutside);
        if (numberOfSequences == 4) {
            all.addAll(thirdQuarterOutside);
            all.addAll(fourthQuarterOutside);
        }

        return all;
    }

    // With fewer than four sequences, each recorded video is split in halves to form the quarters
    public List<PhotoItem> getFirstQuarterOutside() {
        if (numberOfSequences == 4) {
            return firstQuarterOutside;
        } else {
            List<PhotoItem> partial = new ArrayList<>();
            for (int i = 0; i < firstQuarterOutside.size()/2; i++) {
                partial.add(firstQuarterOutside.get(i));
            }

            return partial;
        }
    }

    public List<PhotoItem> getSecondQuarterOutside() {
        if (numberOfSequences == 4) {
            return secondQuarterOutside;
        } else {
            List<PhotoItem> partial = new ArrayList<>();
            // The second half starts at size/2, so an odd count gives it the extra frame: 7 frames
            // give 3 to the first quarter and 4 to the second.
            for (int i = firstQuarterOutside.size()/2; i < firstQuarterOutside.size(); i++) {
                partial.add(firstQuarterOutside.get(i));
            }

            return partial;
        }
    }

    public List<PhotoItem> getThirdQuarterOutside() {
        if (numberOfSequences == 4) {
            return thirdQuarterOutside;
        } else {
            List<PhotoItem> partial = new ArrayList<>();
            // The third and fourth quarters split the second recorded list in the same way as the
            // first two quarters split the first.
            for (int i = 0; i < secondQuarterOutside.size()/2; i++) {
                partial.add(secondQuarterOutside.get(i));
            }

            return partial;
        }

    }

    public List<PhotoItem> getFourthQuarterOutside() {
        if (numberOfSequences == 4) {
            return fourthQuarterOutside;
        } else {
            List<PhotoItem> partial = new ArrayList<>();
            for (int i = secondQuarterOutside.size()/2; i < secondQuarterOutside.size(); i++) {
                partial.add(secondQuarterOutside.get(i));
            }

            return partial;
        }
    }

    public void setNumberOfSequences(int numberOfSequences) {
        this.numberOfSequences = numberOfSequences;
    }

    /**
     * Removes all extracted frame entries and detaches photos from the seven silhouette lists.
     * Items in outside and inside keep their photos, and every category list keeps its items.
     */
    public void clear() {
        firstQuarterOutside.clear();
        secondQuarterOutside.clear();
        thirdQuarterOutside.clear();
        fourthQuarterOutside.clear();

        List<List<View360Item>> arrayArray = Arrays.asList(
                tire, trunk, engine, dashboard, transmission, compartment, odometer
        );

        for (List<View360Item> array : arrayArray) {
            for (View360Item item : array) {
                item.setPhoto(null);
            }
        }
    }

    /**
     * Holds the arguments of a deferred extract call until it is dequeued and passed back to
     * extract.
     */
    class ExtractItem {
        Uri uri;
        Activity activity;
        int videoCount;
        public ExtractItem(Uri uri, Activity activity, int videoCount) {
            this.uri = uri;
            this.activity = activity;
            this.videoCount = videoCount;
        }
    }

    /**
     * notifier receives the 1-based progress count and the total. completion is called once, after
     * all lists have been processed.
     */
    public interface View360Notifier {
        void notifier(int current, int total);
        void completion();
    }
}
