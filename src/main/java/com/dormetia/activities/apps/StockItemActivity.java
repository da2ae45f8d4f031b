/*
 * Shows the session's current stock item and opens the video screen for it, either from the button
 * or through goToNextScreen.
 */
package com.dormetia.activities.apps;

import android.os.Bundle;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.StockItem;

/**
 * Shows the session's current stock item and leads on to the video for it.
 */
public class StockItemActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_item);

        StockItem item = session.getCurrentStockItem();
        // With no current item, the views keep the text from the layout.
        if (item != null) {
            setTextViewValue(R.id.text_stock_number, "Stock number: " + item.getStockNumber());
            setTextViewValue(R.id.text_make, "Make: " + item.getMake());
            setTextViewValue(R.id.text_model, "Model: " + item.getModel());
            setTextViewValue(R.id.text_year, "Year: " + item.getYear());
            setTextViewValue(R.id.text_vin, "VIN: " + item.getVin());
            setTextViewValue(R.id.text_color, "Color: " + item.getColor());
        }
    }

    public void videoAction(View view) {
        app.showActivity(this, VideoActivity.class);
    }

    @Override
    protected void goToNextScreen() {
        app.showActivity(this, VideoActivity.class);
    }
}
