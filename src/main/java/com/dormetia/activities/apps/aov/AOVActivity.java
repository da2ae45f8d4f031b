/*
 * Menu screen that sends the user to the stock list for new or pre-owned vehicles and, on each
 * resume, offers to upload pending videos. Both buttons set the app's stock-new flag before
 * opening InventoryActivity. onResume first handles the app-wide go-back-to-menu flag by deleting
 * the saved session and clearing work items. It then counts the videos left to upload; when there
 * are none and no valid saved session exists, it clears the AOV folder.
 */
package com.dormetia.activities.apps.aov;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.UploadVideosActivity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.logic.StockItem;

public class AOVActivity extends BaseActivity {
    /**
     * Recounted on every resume.
     */
    private int uploadCount;
    private LinearLayout videosUploadDialog;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_inventory_menu);

        videosUploadDialog = (LinearLayout) findViewById(R.id.videos_to_upload_dialog);
        // Hidden until onResume finds videos to upload.
        videosUploadDialog.setVisibility(View.INVISIBLE);

        Button btnPreOwned = (Button) findViewById(R.id.btnPreOwned);
        btnPreOwned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.setStockNew(false);
                app.showActivity(AOVActivity.this, InventoryActivity.class);
            }
        });

        Button btnNewVehicle = (Button) findViewById(R.id.btnNewVehicle);
        btnNewVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.setStockNew(true);
                app.showActivity(AOVActivity.this, InventoryActivity.class);
            }
        });

        // Shows the cached white-label logo when one exists; otherwise the layout's own image
        // stays.
        if (App.getInstance().getFileCache().containsKey("white_label_logo")) {
            ((ImageView) findViewById(R.id.imgView)).setImageBitmap(App.getInstance().getFileCache().getBitmap("white_label_logo"));
        }
    }

    /**
     * Resumes work on the session's current stock item and restores its new or used flag; with no
     * item, work-in-progress mode is turned off.
     */
    @Override
    protected void goToNextScreen() {
        StockItem stockItem = session.getCurrentStockItem();

        if (stockItem != null) {
            app.setStockNew(stockItem.isNewCar());
            app.showActivity(this, InventoryActivity.class);
        } else {
            session.setContinueWorkInProgress(false);
        }
    }

    @Override
    protected void onResume() {
        // Handled before super.onResume is called; the flag is cleared so the reset happens once.
        if (app.isGoBackToMenu()) {
            app.setGoBackToMenu(false);

            sessionManager.delete(getApplicationContext());
            session.clearWorkItems(this);
        }

        super.onResume();

        // The upload list is emptied before the count is taken.
        app.getToUpload().clear();
        uploadCount = Helpers.getVideoCountToUpload(app);
        if (uploadCount > 0) {
            TextView videos = (TextView) videosUploadDialog.findViewById(R.id.video_to_upload_message);
            // For example, a count of 3 gives "You have 3 videos to upload.\nUpload now?".
            videos.setText(String.format("You have %d videos to upload.\nUpload now?", uploadCount));
            videosUploadDialog.setVisibility(View.VISIBLE);
        } else {
            videosUploadDialog.setVisibility(View.INVISIBLE);

            if (!sessionManager.exists(getApplicationContext()) || !sessionManager.isSessionValid(session, this)) {
                // The folder is cleared only when nothing waits to upload and there is no valid
                // saved session.
                Helpers.clearAOVFolder();
            }
        }

        // Unless the user is continuing earlier work, the flow restarts at step 0.
        if (!session.isContinueWorkInProgress()) {
            session.setStepNumber(0);
        }
    }

    public void uploadVideosAction(View view) {
        app.showActivity(this, UploadVideosActivity.class);
    }

    public void dismissUploadDialogAction(View view) {
        videosUploadDialog.setVisibility(View.INVISIBLE);
    }
}
