package com.dormetia.activities.texting;

import android.os.Bundle;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.db.TextMessageDaoImpl;
import com.dormetia.helpers.Helpers;

/**
 * Sends the "link" text to a number through the SMS client and records the message.
 */
public class TextingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_texting);

        setEditTextValue(R.id.text_message, getIntent().getStringExtra("link"));
    }

    /**
     * A CRM form opens this screen as it completes the share, so it stays until Send or Cancel.
     */
    @Override
    protected boolean closesOnWayToMenu() {
        return false;
    }

    public void sendAction(View view) {
        String number = getEditTextValue(R.id.text_number).trim();
        String text = getEditTextValue(R.id.text_message);
        if (number.length() == 0) {
            showAlert("Please, provide the phone number.");
            return;
        }

        Helpers.openDefaultSmsClient(this, number, text);
        new TextMessageDaoImpl().save(number, text);
        session.setTextingSent(true);
        finish();

        if (session.getVideoSenderCallback() != null) {
            session.getVideoSenderCallback().onSent();
            session.setVideoSenderCallback(null);
        }
    }

    public void cancelAction(View view) {
        finish();
    }
}
