package com.dormetia.activities.apps;

import android.os.Bundle;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.logic.StockItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form for a vehicle that is not in the dealer's stock list. The new item becomes the current
 * one and StockItemActivity takes over; the list itself is reloaded from the server on return.
 */
public class AddStockItemActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_form);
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
            json.put("color", getEditTextValue(R.id.edit_color).trim());
            // New or pre-owned, as chosen on the AOV menu.
            json.put("is_new", app.isStockNew());

            session.setCurrentStockItem(new StockItem(session.getSelectedDealer(), json, null));
        } catch (JSONException e) {
            logError(e);
            showError(e.toString());
            return;
        }

        showNextScreen();
    }

    /**
     * Closed so that going back from the item returns to the list.
     */
    protected void showNextScreen() {
        app.showModalActivity(this, StockItemActivity.class);
        finish();
    }
}
