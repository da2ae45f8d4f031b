/*
 * Reuses the inventory list and replaces only what a tap on an item does. The tap opens a dialog
 * asking for the customer's name, email, phone and CRM number. Continue writes the answers onto
 * the tapped item, makes it the session's current item and opens the video screen. Cancel changes
 * nothing.
 */
package com.dormetia.activities.apps.cma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.aov.InventoryActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.StockItem;

/**
 * The CMA entry: the dealer's stock list of InventoryActivity, where picking an item asks for the
 * customer's details (sent with the CMA upload) and opens the video screen for it.
 */
public class CMAStockItemActivity extends InventoryActivity {

    @Override
    protected void onListItemClicked(final StockItem stockItem) {
        // Inflated anew on each tap, so the fields start empty every time.
        final View form = getLayoutInflater().inflate(R.layout.activity_cma_customer, null);

        new AlertDialog.Builder(this)
                .setTitle("Customer")
                .setView(form)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Written onto the tapped item object itself, before it becomes current.
                        stockItem.setCustomerName(text(form, R.id.customer_name));
                        stockItem.setCustomerEmail(text(form, R.id.customer_email));
                        stockItem.setCustomerPhone(text(form, R.id.customer_phone));
                        stockItem.setCustomerCrmNumber(text(form, R.id.customer_crm_number));
                        session.setCurrentStockItem(stockItem);
                        app.showActivity(CMAStockItemActivity.this, VideoActivity.class);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Trimmed text; an empty field gives an empty string.
     */
    private static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString().trim();
    }
}
