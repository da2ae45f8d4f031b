package com.dormetia.activities.apps.omr;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.RepairItem;
import com.dormetia.logic.Session;

/**
 * The OMR and CMH entry: the repair order (RO number for OMR, MLS number for CMH) and the
 * customer's name and company become the session's repair item, then the video screen opens.
 */
public class OMRActivity extends BaseActivity {

    private String numberLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_omr);

        numberLabel = session.getSelectedApp() == Session.App.CMH ? "MLS number" : "RO number";
        ((EditText) findViewById(R.id.edit_ro_number)).setHint(numberLabel);
    }

    public void continueAction(View view) {
        String ro = getEditTextValue(R.id.edit_ro_number).trim();
        if (ro.length() == 0) {
            showAlert("Please, provide the " + numberLabel + ".");
            return;
        }

        session.setRepairItem(new RepairItem(ro,
                getEditTextValue(R.id.edit_first_name).trim(),
                getEditTextValue(R.id.edit_last_name).trim(),
                getEditTextValue(R.id.edit_company).trim()));
        app.showActivity(this, VideoActivity.class);
    }

    @Override
    protected void goToNextScreen() {
        if (session.getRepairItem() != null) {
            app.showActivity(this, VideoActivity.class);
        } else {
            session.setContinueWorkInProgress(false);
        }
    }
}
