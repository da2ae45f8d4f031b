package com.dormetia.activities.vlr;

import com.dormetia.activities.apps.AddStockItemActivity;
import com.dormetia.activities.video.VideoActivity;

/**
 * The quick video: the vehicle details are typed in, the item becomes the current one and the
 * video screen opens for it.
 */
public class VLRDetailsActivity extends AddStockItemActivity {

    @Override
    protected void showNextScreen() {
        app.showActivity(this, VideoActivity.class);
    }
}
