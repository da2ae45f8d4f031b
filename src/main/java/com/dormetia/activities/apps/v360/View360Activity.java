/*
 * On each resume, rebuilds the list from the shared View360Manager. There is a row for each
 * outside quarter, with its first extracted frame and its frame count. Then each area that has
 * items gets a bold header and one row per item. Last comes the count of 360 photos taken. Item
 * rows carry the item's position in the manager's full silhouette list, and tapping one opens the
 * camera in its 360 mode at that position. Because everything is rebuilt in onResume, photos taken
 * in the camera show up when it returns here.
 */
package com.dormetia.activities.apps.v360;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.helpers.Helpers;
import com.dormetia.logic.PhotoItem;
import com.dormetia.support.Silhouettable;
import com.dormetia.support.View360Item;

import java.util.Arrays;
import java.util.List;

/**
 * The 360 view: the outside frames extracted from the recorded videos, by quarter, and the 360
 * items of each area with their reference images. The 360 photos are taken with the camera in
 * its 360 mode, starting at the item tapped.
 */
public class View360Activity extends BaseActivity {

    /**
     * Header names, indexed by the position of each list built in onResume. They must keep the
     * same order and count (nine) as that list, or headers are misnamed or indexing runs past the
     * end.
     */
    private static final String[] AREAS = {"Outside", "Inside", "Tire", "Trunk", "Engine", "Dashboard",
            "Transmission", "Compartment", "Odometer"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view360);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LinearLayout content = (LinearLayout) findViewById(R.id.view360_content);
        // onResume runs every time the screen comes back, so without clearing, every return would
        // append a second copy of all rows.
        content.removeAllViews();

        List<List<PhotoItem>> quarters = Arrays.asList(view360Manager.getFirstQuarterOutside(),
                view360Manager.getSecondQuarterOutside(), view360Manager.getThirdQuarterOutside(),
                view360Manager.getFourthQuarterOutside());
        for (int q = 0; q < quarters.size(); q++) {
            List<PhotoItem> frames = quarters.get(q);
            // An empty quarter still gets a row, with a null bitmap and a frame count of 0. Index
            // -1 makes quarter rows not clickable.
            addRow(content, frames.isEmpty() ? null : decode(frames.get(0).getPath()),
                    "Outside quarter " + (q + 1) + ": " + frames.size() + " frames", -1);
        }

        // One list covering all areas; an item's position in it is the index the camera starts
        // from.
        List<Silhouettable> photos = view360Manager.getAllSilhouettes();
        List<List<View360Item>> areas = Arrays.asList(view360Manager.getOutside(), view360Manager.getInside(),
                view360Manager.getTire(), view360Manager.getTrunk(), view360Manager.getEngine(),
                view360Manager.getDashboard(), view360Manager.getTransmission(),
                view360Manager.getCompartment(), view360Manager.getOdometer());
        // Areas with no items get neither a header nor rows.
        for (int a = 0; a < areas.size(); a++) {
            if (areas.get(a).isEmpty()) {
                continue;
            }
            TextView header = new TextView(this);
            header.setText(AREAS[a]);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            content.addView(header);
            for (View360Item item : areas.get(a)) {
                // indexOf gives -1 for an item not found in the silhouette list, and such a row is
                // not clickable.
                addRow(content, item.getImage(), item.getDescription() + (item.hasPhoto() ? " (photo taken)" : ""),
                        photos.indexOf(item));
            }
        }

        // Counted over the full silhouette list, so the total includes items of every area.
        int taken = 0;
        for (Silhouettable photo : photos) {
            if (photo.hasPhoto()) {
                taken++;
            }
        }
        setTextViewValue(R.id.view360_photo_count, taken + " of " + photos.size() + " 360 photos taken");
    }

    /**
     * A row with an image and a text. Rows of items the camera takes (index >= 0) open it there.
     */
    private void addRow(LinearLayout content, Bitmap bitmap, String text, final int index) {
        LinearLayout row = new LinearLayout(this);
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        // A fixed 120 x 68 dp thumbnail, converted to pixels for this device.
        row.addView(image, new LinearLayout.LayoutParams((int) Helpers.dpToPixel(this, 120), (int) Helpers.dpToPixel(this, 68)));
        TextView label = new TextView(this);
        label.setText(text);
        row.addView(label);
        if (index >= 0) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    takePhotos(index);
                }
            });
        }
        content.addView(row);
    }

    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a quarter of each side, so a 1920 x 1080 frame becomes 480 x 270, one
        // sixteenth of the pixels. decodeFile returns null when the file can't be decoded, which
        // leaves the image empty.
        options.inSampleSize = 4;
        return BitmapFactory.decodeFile(path, options);
    }

    public void takePhotosAction(View view) {
        // The button starts the camera at the first 360 item.
        takePhotos(0);
    }

    private void takePhotos(int index) {
        // Checked before the camera opens, since with no items it would have nothing to show at
        // any index.
        if (view360Manager.getAllSilhouettes().isEmpty()) {
            showAlert("There are no 360 photos to take.");
            return;
        }
        // Request code 3 is the camera's silhouette mode; isView360 makes it use the 360 items.
        AOVOpenCameraV2.captureImage(this, 3, index, false, true);
    }
}
