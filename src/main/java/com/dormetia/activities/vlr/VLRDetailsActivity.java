package com.dormetia.activities.vlr;

import android.os.Bundle;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.StockItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The quick video: the vehicle details are typed in, the item becomes the current one and the
 * video screen opens for it.
 */
public class VLRDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_form);
        findViewById(R.id.edit_color).setVisibility(View.GONE);
    }

    public void continueAction(View view) {
        if (getEditTextValue(R.id.edit_stock_number).trim().length() == 0) {
            showAlert("Please, provide the stock number.");
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("stock_number", getEditTextValue(R.id.edit_stock_number).trim());
            json.put("make", getEditTextValue(R.id.edit_make).trim());
            json.put("model", getEditTextValue(R.id.edit_model).trim());
            json.put("year", getEditTextValue(R.id.edit_year).trim());
            json.put("vin", getEditTextValue(R.id.edit_vin).trim());

            session.setCurrentStockItem(new StockItem(session.getSelectedDealer(), json, null));
        } catch (JSONException e) {
            logError(e);
            showError(e.toString());
            return;
        }

        app.showActivity(this, VideoActivity.class);
    }
}
