/*
 * Shows one checkbox for the "save_to_camera_roll" preference, checked by default, and writes its
 * state back when the screen finishes.
 */
package com.dormetia.activities.common;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.dormetia.R;

public class VideoSettingsActivity extends BaseActivity {

    private CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_settings);

        checkBox = (CheckBox) findViewById(R.id.checkbox);

        checkBox.setChecked(app.getPreferenceBoolean("save_to_camera_roll", true));
    }

    @Override
    public void finish() {
        // Storing the value here saves it once, whenever the screen closes through finish, rather
        // than on each checkbox change.
        app.savePreferenceBoolean("save_to_camera_roll", checkBox.isChecked());
        super.finish();
    }

    public void chooseCompressionAction(View view) {}
}
