package com.dormetia.activities.auth;

import android.os.Bundle;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;

/**
 * Shows the terms of use. Accepting stores the acceptance for this build, which SignInActivity
 * checks when this screen closes; declining closes it without storing anything.
 */
public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);
    }

    public void acceptAction(View view) {
        app.savePreferenceBoolean("HasAcceptedTerms-" + Helpers.getBuildNumber(this), true);
        finish();
    }

    public void declineAction(View view) {
        finish();
    }
}
