/*
 * Asks the user for the app's runtime permissions and closes once they are all held. A button
 * handler calls doPermissionAction, which on Android 6.0 and later requests INITIAL_PERMS under
 * INITIAL_REQUEST and on older versions just finishes. The result callback then either finishes,
 * restarting the app when Utils calls for it, or shows an alert so the user can try again.
 */
package com.dormetia.activities.init;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Utils;

public class PermissionsActivity extends BaseActivity {
	/**
	 * Request code matched in onActivityResult; a result returned under it closes this screen the
	 * same way a full grant does.
	 */
	public static final int REQUEST_CODE = 1100;
    private static final int INITIAL_REQUEST = 1337;
    public static final String[] INITIAL_PERMS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
    	Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.CALL_PHONE
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permissions);
	}
	
	public void doPermissionAction(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
            requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
        } else {
        	finish();
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	if (requestCode == INITIAL_REQUEST) {
            // The grantResults array is not read; success is judged by asking Utils about the
            // permissions held now.
            if (Utils.hasAllNecessaryPermissions(this)) {
            	// finish only schedules the close, so the restart check below still runs.
            	finish();
            	if (Utils.requiresRestartForWritePermission()) {
            		Utils.doRestart(this);
            	}
            } else {
            	showAlert("You denied one or more permission required for AOV to work. Please, press OK and accept required permissions.");
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == REQUEST_CODE) {
        	finish();
        	if (Utils.requiresRestartForWritePermission()) {
        		Utils.doRestart(this);
        	}
        }
    }
}
