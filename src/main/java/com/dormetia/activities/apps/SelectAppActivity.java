package com.dormetia.activities.apps;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.common.VideoSettingsActivity;
import com.dormetia.activities.profile.ProfileActivity;
import com.dormetia.logic.Session;

/**
 * The app menu after login: one button per app the session grants, plus the profile, the video
 * settings, a quick video and logout. Screens unwinding to the menu stop here.
 */
public class SelectAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_app);

        bindApp(R.id.button_aov, session.isHasAOVAccess(), Session.App.AOV);
        bindApp(R.id.button_cma, session.isHasCMAAccess(), Session.App.CMA);
        bindApp(R.id.button_omr, session.isHasOMRAccess(), Session.App.OMR);
        bindApp(R.id.button_cmh, session.isHasCMHAccess(), Session.App.CMH);
        bindApp(R.id.button_v360, session.isHasView360(), Session.App.V360);
        // The quick video is made as an AOV video.
        findViewById(R.id.button_quick_video).setVisibility(session.isHasAOVAccess() ? View.VISIBLE : View.GONE);
    }

    private void bindApp(int buttonId, boolean granted, final Session.App selected) {
        View button = findViewById(buttonId);
        button.setVisibility(granted ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectApp(selected);
            }
        });
    }

    /**
     * Picking the app of a saved, still valid session offers to continue it: the screens from the
     * dealer list on then walk to the saved step through goToNextScreen.
     */
    private void selectApp(Session.App selected) {
        if (session.getSelectedApp() == selected && sessionManager.exists(this)
                && sessionManager.isSessionValid(session, this)) {
            createDialog("Alert", "Continue the work in progress?", "YES", "NO",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            session.setContinueWorkInProgress(true);
                            app.showActivity(SelectAppActivity.this, SelectDealerActivity.class);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sessionManager.delete(getApplicationContext());
                            session.clearWorkItems(SelectAppActivity.this);
                            app.showActivity(SelectAppActivity.this, SelectDealerActivity.class);
                        }
                    }).show();
        } else {
            session.setSelectedApp(selected);
            app.showActivity(this, SelectDealerActivity.class);
        }
    }

    public void quickVideoAction(View view) {
        session.setSelectedApp(Session.App.AOV);
        Intent intent = new Intent(this, SelectDealerActivity.class);
        intent.putExtra("is_quick_video", true);
        startActivity(intent);
    }

    public void profileAction(View view) {
        app.showActivity(this, ProfileActivity.class);
    }

    public void videoSettingsAction(View view) {
        app.showActivity(this, VideoSettingsActivity.class);
    }

    public void logoutAction(View view) {
        session.setIsLogout(true);
        finish();
    }

    @Override
    protected void onResume() {
        // The unwinding to the menu ends here, so the flag is cleared before the base class sees it.
        app.setGoBackToMenu(false);

        super.onResume();
    }
}
