/*
 * Runs the camera screen's controls and, in silhouette mode, a pager over a list of silhouettes
 * that shows each one's outline, its captured photo and a position counter. onCreate reads the
 * launch type and flags from the Intent, takes the silhouette list from either the 360-view
 * manager or the app, wires the preview tap and back button, and draws the starting page through
 * setupSilhouette. The previous and next handlers move currentSilhouette within bounds and redraw.
 * An orientation dialog is kept up while the screen is in portrait, and getWithProperSize shrinks
 * a saved JPEG in place.
 */
package com.dormetia.activities.opencamera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.camera2.AOVCameraPhotoPreviewActivity;
import com.dormetia.dialog.OrientationDialog;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.StorageHelper;
import com.dormetia.logic.Session;
import com.dormetia.network.RestUtils;
import com.dormetia.support.Silhouettable;
import com.dormetia.support.View360Manager;
import com.bergmannsoft.dialog.AlertDialogUtils;
import com.bergmannsoft.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class AOVOpenCamera extends Activity {
    View360Manager view360Manager = App.getInstance().getView360Manager();
	App             app             = App.getInstance();
	Session         session         = App.getInstance().getSession();
	
	private TextView  silhouetteCountTextView;
	private ImageView silhouetteImageView;
	private ImageView previewImageView;
	
	/**
	 * Launch mode from the "type" extra: -1 when the Intent has no extras, else the extra's value,
	 * with 1 as the default; 3 is silhouette capture, and the back button handles 1, 2 and 3.
	 */
	private int type;
	protected OrientationDialog orientationDialog;
	
	List<Silhouettable> silhouettes;
	/**
	 * Index into silhouettes of the page on screen; the previous and next handlers keep it between
	 * 0 and size-1.
	 */
	int                 currentSilhouette = 0;
	
    boolean isView360      = false;
    boolean isSilhouette   = false;
    /**
     * Set by the first resize so the debug log is sent once per activity instance.
     */
    boolean sentSizeDebug  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	type = -1;
    	if (getIntent() != null && getIntent().getExtras() != null) {
    		type = getIntent().getIntExtra("type", 1);
    	}
        super.onCreate(savedInstanceState);
        
        orientationDialog = new OrientationDialog(app, this);
        if (Helpers.isInPortrait(this))
            orientationDialog.show();
        
        findViewById(R.id.layout_silhouettes).setVisibility(View.GONE);
        
    	if (type > -1) {
    		switch (type) {
    			// silhouette capture mode
    			case 3:
    				Intent intent = getIntent();
    				if (intent != null) {
    					currentSilhouette = intent.getIntExtra("silhouetteIndex", 0);
                        isView360         = intent.getBooleanExtra("isView360", false);
                        isSilhouette      = intent.getBooleanExtra("isSilhouette", false);
    				}
    				
    				// Without either flag the panel stays hidden and silhouettes is left null.
    				if (isSilhouette || isView360) {
    	    			findViewById(R.id.layout_silhouettes).setVisibility(View.VISIBLE);

    	    			if (isView360)
    	    			    silhouettes = view360Manager.getAllSilhouettes();
    	    			else
                            silhouettes = app.getSilhouettables();
    	    			
    	    			silhouetteCountTextView        = (TextView)findViewById(R.id.text_silhouette_count);
    	    			silhouetteImageView            = (ImageView)findViewById(R.id.image_silhouette);
    	    			previewImageView               = (ImageView)findViewById(R.id.image_preview);
    	    			
    	    			previewImageView.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {
								// A tap on a page without a photo does nothing.
								Silhouettable currentSilhouettable = silhouettes.get(currentSilhouette);
				            	if (currentSilhouettable.hasPhoto()) {
				            		Intent intent = new Intent(AOVOpenCamera.this, AOVCameraPhotoPreviewActivity.class);
				            		intent.putExtra("path", currentSilhouettable.getPath());
				            		app.showModalActivity(AOVOpenCamera.this, intent);
				            	}
				            }
	    	    		});
    	        		currentSilhouette = intent.getIntExtra("silhouetteIndex", 0);
    	        		// Draws the page for the requested start index; an index at or past the
    	        		// list's end leaves the panel undrawn.
    	        		setupSilhouette();
    				}
    				break;
    				
    			default:
    				break;
    		}
    	}

    	findViewById(R.id.button_back_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Types 1 and 2 report a cancelled result to the caller before closing, type 3
                // closes with no result set, and any other type, including -1, leaves the button
                // doing nothing.
                switch (type) {
                    case 1:
                    case 2:
                        setResult(Activity.RESULT_CANCELED, null);
                        finish();
                        break;
                        
                    case 3:
                        finish();
                        break;
                }
            }
        });

    	findViewById(R.id.switch_video).setVisibility(View.GONE);
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Dropping the old dialog first means at most one is held, and a new one appears only in
        // portrait.
        if (orientationDialog != null) {
            orientationDialog.dismiss();
            orientationDialog = null;
        }

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationDialog = new OrientationDialog(app, this);
            orientationDialog.show();
        }
    }
		
	// Scales the photo down to fit 1024x1024, keeping its aspect ratio, when larger, replacing the
	// file in place; a failed write keeps the photo as it was
	private File getWithProperSize(File file) {
	    long    sTime         = System.currentTimeMillis();
	    Bitmap  photoBitmap   = ImageUtils.decodeFile(file, true);
		long    elapsedTime   = System.currentTimeMillis() - sTime;
	    
	    if (photoBitmap == null) {
	    	if (file == null)
		    	AlertDialogUtils.showError(this, "Error saving photo to a null file path.");
	    	else
		    	AlertDialogUtils.showError(this, "Error saving photo to \"" + file.getAbsolutePath() + "\".\nAvailable storage: " + StorageHelper.bytesToHuman(StorageHelper.getFreeExternalMemory()) + "\nFile exists: " + file.exists() + "\nFile size: " + StorageHelper.bytesToHuman(file.length()) + "\nTime processing: " + (elapsedTime / 1000) + " seconds");
	        // On a decode failure the error is shown and the file is handed back untouched; the
	        // elapsed time is in whole seconds because of integer division.
	        return file;
	    }
	    
	    int actualWidth = photoBitmap.getWidth();
	    int actualHeight = photoBitmap.getHeight();
	    if (! sentSizeDebug) {
	        sentSizeDebug = true;
            RestUtils.sendDebugLog(app, "Resizing photo from " + actualWidth + "x" + actualHeight + " to 1024x768");
	    }
	    int desiredWidth = 1024;
	    int desiredHeight = 1024;

        // do not upscale
        boolean shouldResizePhoto = ((actualWidth > desiredWidth) || (actualHeight > desiredHeight));
        if (! shouldResizePhoto)
            return file;
        
        String smalledFilePath = file.getAbsolutePath().replace(".jpg", "_res.jpg");
        File smallImageFile = new File(smalledFilePath);
        
        // The longer side becomes 1024 and the other side is scaled by integer division: 4000x3000
        // gives 1024x768, 3000x4000 gives 768x1024, and a square 2000x2000 takes the second branch
        // and gives 1024x1024.
        Bitmap finalBitmap = Bitmap.createScaledBitmap(photoBitmap,  actualWidth > actualHeight ? 1024 : actualWidth * 1024 / actualHeight , actualWidth > actualHeight ? actualHeight * 1024 / actualWidth : 1024, true);
        // The full-size bitmap is freed as soon as the scaled copy exists, so both are not held
        // while the file is written.
        photoBitmap.recycle();
        boolean written = false;
        try (FileOutputStream out = new FileOutputStream(smallImageFile)) {
            written = finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            finalBitmap.recycle();
            out.flush();
            out.close();
            // the original is deleted only once the scaled copy is written in full
            if (written)
                Helpers.deleteFile(file.getAbsolutePath());
        } catch (Exception e) {
            // Any failure while writing leaves written false, so the original is not replaced.
            written = false;
            e.printStackTrace();
        }
        
        // The scaled copy is moved onto the original's path, so the returned File is the same
        // object the caller passed in; a failed move shows an error.
        if (written && ! Helpers.moveFile(smallImageFile.getAbsolutePath(), file.getAbsolutePath())) {
	    	AlertDialogUtils.showError(this, "Error moving file.");
        }
        
        return file;
	}

	public void    previousSilhouetteAction        (View view) {
		currentSilhouette--;
		if (currentSilhouette < 0) {
			currentSilhouette = 0;
		}
		setupSilhouette();
	}
	
	public void    nextSilhouetteAction        (View view) {
		currentSilhouette++;
		// With 5 silhouettes, next from index 4 goes to 5 and is clamped back to 4.
		if (currentSilhouette >= silhouettes.size()) {
			currentSilhouette = silhouettes.size() - 1;
		}
		setupSilhouette();
	}
		
	private void setupSilhouette() {
		// An empty list returns here, which also covers next leaving the index at -1 on an empty
		// list.
		if (silhouettes.size() == 0 || currentSilhouette >= silhouettes.size()) {
			return;
		}
		
		Silhouettable currentSilhouettable = silhouettes.get(currentSilhouette);
		silhouetteImageView.setImageBitmap(currentSilhouettable.getSilhouetteBitmap());
		
		// Both arrows are shown first and then hidden at the ends, so a single silhouette shows
		// neither.
		findViewById(R.id.button_previous_silhouette).setVisibility(View.VISIBLE);
		findViewById(R.id.button_next_silhouette).setVisibility(View.VISIBLE);
		
		if (currentSilhouette == 0) {
			findViewById(R.id.button_previous_silhouette).setVisibility(View.INVISIBLE);
		}
		if (currentSilhouette == silhouettes.size()-1) {
			findViewById(R.id.button_next_silhouette).setVisibility(View.INVISIBLE);
		}
		
		if (currentSilhouettable.hasPhoto()) {
			previewImageView.setImageBitmap(currentSilhouettable.getPhotoBitmap());
            previewImageView.setVisibility(View.VISIBLE);
		} else {
			previewImageView.setImageBitmap(null);
            previewImageView.setVisibility(View.GONE);
		}
		
		// The counter is 1-based: index 2 of 5 reads 3/5.
		silhouetteCountTextView.setText((currentSilhouette+1) + "/" + silhouettes.size());
	}
	
}
