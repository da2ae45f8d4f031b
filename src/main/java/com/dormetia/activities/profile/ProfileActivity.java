/*
 * Shows the signed-in user's profile in an edit form and, on save, sends the edited fields as a
 * JSON PUT. A successful PUT starts a chain of optional uploads: a picked profile image is packed
 * into a tar.bz2 and posted first, and on its success a pending default video from
 * ProfileDefaultVideoController is packed and posted next; without an image, the video goes
 * straight after the PUT. The job-handler runnables and DoUpload share uploadingImage and
 * profileImageFile, so DoUpload's result handler can tell which upload just finished.
 * onActivityResult sends accepted video picks to the controller and every other result to
 * ImagePicker.
 */
package com.dormetia.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.ProgressHttpEntityWrapper;
import com.dormetia.network.RestUtils;
import com.dormetia.support.User;
import com.bergmannsoft.cache.FileCache;
import com.bergmannsoft.util.ImagePicker;
import com.bergmannsoft.util.Utils;
import com.chilkatsoft.CkTar;
import com.crashlytics.android.Crashlytics;

import java.io.File;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

	/**
	 * Loads the native library when the class is initialized, before either upload method creates
	 * a CkTar.
	 */
	static 
	{
	    System.loadLibrary("chilkat");
	}	

	
	private ImageView profilePicture;
	private File profileImageFile;
	/**
	 * Set true on the job thread by uploadImage and cleared by DoUpload.onPostExecute after a
	 * successful image upload; false there means the finished upload was the video.
	 */
	private boolean uploadingImage = false;
	private ProfileDefaultVideoController defaultVideoController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		// With no signed-in user there is nothing to fill the form from, and saveAction reads
		// session.getUser(), so the activity closes before binding any views.
		if(session == null || session.getUser() == null) {
			finish();
			return;
		}
		
		profileImageFile = null;
		
		final User u = session.getUser();
		u.setFirstLogin(false);
		
		setEditTextValue(R.id.name, u.getDealerName());
		setEditTextValue(R.id.email, u.getEmail());
		setEditTextValue(R.id.job_title, u.getJobTitle());
		setEditTextValue(R.id.phone_number, u.getPhoneNumber());
		
		setEditTextValue(R.id.video_scrolling_text, u.getVideoScrollingText());
		setEditTextValue(R.id.email_subject, u.getMailSubject());
		setEditTextValue(R.id.text_signature, u.getSignature());
		
		/* Contact */
		setEditTextValue(R.id.contact_name, u.getContactName());
		setEditTextValue(R.id.contact_email, u.getContactEmail());
		setEditTextValue(R.id.contact_phone, u.getContactPhone());
		setEditTextValue(R.id.url_site, u.getUrlSite());
		setEditTextValue(R.id.contact_text, u.getContactText());
		
		profilePicture = (ImageView) findViewById(R.id.profile_image);

		// The returned bitmap is shown at once; the callback swaps in the downloaded image later,
		// so the picture can change after onCreate has returned.
		Bitmap bm = u.getProfileImage(this, new FileCache.FileCacheCallback() {
			@Override
			public void onDownloadDone(String url, Bitmap b) {
				ProfileActivity.this.profilePicture.setImageBitmap(b);
			}
		});
		
		profilePicture.setImageBitmap(bm);
		
		// The controller binds its own views and listeners here; saveAction, DoUpload and
		// onActivityResult all call into it afterwards.
		defaultVideoController = new ProfileDefaultVideoController(this, u);
		defaultVideoController.init();
	}
	
	public void choosePhotoAction(View v) {
		// The ImageView is only touched through runOnUiThread; a null file still clears
		// profileImageFile, so a later save skips the image upload.
		ImagePicker.getInstance(this).pickUpSquared(new ImagePicker.ImagePickerListener() {
			@Override
			public void onImage(final File imageFile) {
				profileImageFile = imageFile;
				if(imageFile != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							profilePicture.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
						}
					});
				}
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "ImagePicker.onCancel");
			}
		}, 600);
	}
	
	public void saveAction(View v) {
		// A fresh User is built from the form so the session user changes only after the server
		// reports success (update at the success branch below); the template id has no form field
		// and is copied from the session user.
		final User u = new User();
		u.setDealerName(getEditTextValue(R.id.name));
		u.setEmail(getEditTextValue(R.id.email));
		u.setJobTitle(getEditTextValue(R.id.job_title));
		u.setPhoneNumber(getEditTextValue(R.id.phone_number));
		
		u.setVideoScrollingText(getEditTextValue(R.id.video_scrolling_text));
		u.setMailSubject(getEditTextValue(R.id.email_subject));
		u.setSignature(getEditTextValue(R.id.text_signature));

		/* Contact */
		u.setTemplateId(session.getUser().getTemplateId());
		u.setContactName(getEditTextValue(R.id.contact_name));
		u.setContactEmail(getEditTextValue(R.id.contact_email));
		u.setContactPhone(getEditTextValue(R.id.contact_phone));
		u.setUrlSite(getEditTextValue(R.id.url_site));
		u.setContactText(getEditTextValue(R.id.contact_text));
		
		showProgressDialog("Saving");
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Any exception, network errors included, is logged and turned into null,
					// which onPostExecute reports as the generic error.
					StringEntity se = new StringEntity(u.getPayload(), "UTF-8");

					return RestUtils.doPut(
							se, 
							"https://api.service.example/res-tful/dealer", 
							ProfileActivity.this.session.getAuthorization(), 
							"application/json; charset=UTF-8");
				} catch (Exception e) {
					logError(e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if(result == null) {
					showError("Error updating profile.");
				} else {
					try {
						JSONObject jObj = new JSONObject(result);
						// Success needs a non-null "status" equal to "success" in any case;
						// otherwise the server's "message" or a fallback text is shown.
						if(!jObj.isNull("status") && jObj.getString("status").equalsIgnoreCase("success")) {
							session.getUser().update(u);
							// The image goes first; a pending video is then started from DoUpload
							// once the image result arrives.
							if(profileImageFile != null) {
								uploadImage();
							} else {
								/* Check if video has to be uploaded */
								if(defaultVideoController.hasVideoToUpload()) {
									uploadVideo();
								} else {									
									dismissProgressDialog();
									
									toastText("Profile updated");	
								}
							}
						} else {
							String errorMsg = null;
							if(!jObj.isNull("message")) {
								errorMsg = jObj.getString("message");
							} else {
								errorMsg = "Error updating profile. [2]";
							}
							showError(errorMsg);
						}
					} catch (Exception e) {
						showError(e.toString());
						logError(e);
					}					
				}
			}
		}.execute();		
	}
	
	private void uploadVideo() {
		// Archiving runs on the app's job handler, off the UI thread, and DoUpload is started from
		// there.
		app.getJobHandler().post(new Runnable() {
			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				try {
					// The metadata carries only the video's file name, while the archive holds the
					// whole profile directory where saveProfileVideo placed the file.
					obj.put("video-file", Utils.getFileName(defaultVideoController.getVideoFile().getAbsolutePath()));
					obj.put("is_default_video", true);
					
					CkTar tar = new CkTar();
			        
					boolean success;
			        
			        //  Unlock the component.
			        success = tar.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
			        
			        //  Set the root path from which all files are added.
			        success = tar.AddDirRoot(App.getInstance().getProfileDir());
			        
			        // The archive goes to a new temporary path that DoUpload deletes once the post
			        // returns without an exception.
			        String tmpPath = app.newFileName("zip", 4);
			        success = tar.WriteTarBz2(tmpPath);
			        if (!success) {
			        	// Only the WriteTarBz2 result is checked; on failure the message is
			        	// dispatched under code 1001 and no DoUpload runs.
			        	app.dispatchMessage(1001, "Error compressing files: " + tar.lastErrorText());
			        	return;
			        }
			        
					DoUpload du = new DoUpload();
					du.execute(tmpPath, obj.toString());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void uploadImage() {
		app.getJobHandler().post(new Runnable() {
			@Override
			public void run() {
				// Set before the archive is built so DoUpload.onPostExecute sees it when the
				// result arrives.
				uploadingImage = true;
				JSONObject obj = new JSONObject();
				try {
					obj.put("picture-file", Utils.getFileName(profileImageFile.getAbsolutePath()));
					obj.put("id", session.getUser().getTemplateId());
					
					CkTar tar = new CkTar();
					boolean success;
			        
			        //  Unlock the component.
			        success = tar.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
			        
			        //  Set the root path from which all files are added.
			        success = tar.AddDirRoot(Utils.photoDir());
			        
			        String tmpPath = app.newFileName("zip", 4);
			        success = tar.WriteTarBz2(tmpPath);
			        if (!success) {
			        	app.dispatchMessage(1001, "Error compressing files: " + tar.lastErrorText());
			        	return;
			        }
			        
					DoUpload du = new DoUpload();
					du.execute(tmpPath, obj.toString());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * params[0] is the archive path and params[1] the JSON metadata; both go into one multipart
	 * post as a "PayloadMetaData" text part and a "payload-data" file part.
	 */
	protected class DoUpload extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Crashlytics.log(Log.INFO, TAG, "DoUpload.doInBackground");
			
			String file = params[0];
			String payload = params[1];
			try {
				File inFile = new File(file);
				FileBody fb = new FileBody(inFile);

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addTextBody("PayloadMetaData", payload);
				builder.addPart("payload-data", fb);
	
				String result = RestUtils.doPostFile(
						builder.build(), 
						"https://api.service.example/res-tful/dealer", 
						session.getAuthorization(),
						new ProgressHttpEntityWrapper.ProgressCallback() {
							@Override
							public void progress(float perc) {
								// The percentage is truncated, so 99.7 shows as "Processing 99%";
								// at exactly 100 the number is dropped while the server finishes.
								int iPerc = (int) perc;
								setProgressDialogMessage("Processing " + iPerc + "%");
								if(iPerc == 100) {
									setProgressDialogMessage("Processing");
								}
							}
						});
				new File(file).delete();
				return result;
			} catch (Exception e) {
				Log.e(TAG, null, e);
				// The exception message is dispatched under code 1001 and null returned, which
				// onPostExecute reports as error [3].
				app.dispatchMessage(1001, e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				showError("Error updating profile. [3]");
				return;
			} else {
				try {
					JSONObject jObj = new JSONObject(result);
					if(!jObj.isNull("status") && jObj.getString("status").equalsIgnoreCase("success")) {
						// A video upload that follows the image keeps the dialog up.
						if(!uploadingImage || !defaultVideoController.hasVideoToUpload())
							dismissProgressDialog();
						
						// After an image upload the picked file and everything in photoDir are
						// deleted, so the next image archive holds only the new photo; the contact
						// photo URL comes from "url" or becomes null, then any pending video
						// upload starts. The else branch handles the video result.
						if(uploadingImage) {
							uploadingImage = false;							
							profileImageFile.delete();
							profileImageFile = null;
							File d = new File(Utils.photoDir());
							if(d.exists()) {
								for(File f : d.listFiles()) {
									f.delete();
								}
							}
							session.getUser().setContactPhotoUrl(!jObj.isNull("url") ? jObj.getString("url") : null);
							
							if(defaultVideoController.hasVideoToUpload()) {
								uploadVideo();
							} else {
								toastText("Profile updated");
							}
						} else {
							if(!jObj.isNull("url")) {
								session.getUser().setDefaultVideoUrl(jObj.getString("url"));
							}
							toastText("Profile updated");
						}
					} else {
						String errorMsg = null;
						if(!jObj.isNull("message")) {
							errorMsg = jObj.getString("message");
						} else {
							errorMsg = "Error updating profile. [4]";
						}
						showError(errorMsg);
					}
				} catch (Exception e) {
					showError(e.toString());
					logError(e);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* Request codes 0 (camera) and 7 (gallery) carry the default video */
		if (!(requestCode == 0 && resultCode == Activity.RESULT_OK) && !(requestCode == 7 && resultCode == Activity.RESULT_OK)){
			// Only RESULT_OK with request code 0 or 7 reaches the controller; for example, code 7
			// with RESULT_CANCELED falls through to ImagePicker.
			ImagePicker.getInstance(this).onActivityResult(requestCode, resultCode, data);
		} else{
			defaultVideoController.saveProfileVideo(data);
		}
	}
}
