package com.dormetia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;

/**
 * Asks for landscape while the screen is in portrait. The screen dismisses it when the
 * orientation changes; it cannot be cancelled.
 */
public class OrientationDialog extends Dialog {

    public OrientationDialog(App app, Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView text = new TextView(activity);
        int padding = (int) (24 * app.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(18);
        text.setText(R.string.ui_rotate_to_landscape);
        setContentView(text);
        setCancelable(false);
    }
}
