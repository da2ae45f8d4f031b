/*
 * Runs the sign-in screen. A looping intro video plays behind a login form, and each tap first
 * obtains a push registration id within a 20-second limit, then posts the credentials and device
 * details on the app's job handler. A successful answer fills the shared session and starts a
 * chain of calls: logo download, View360 caching, profile fetch, template list, per-dealer
 * silhouette sync, tutorials, and finally a switch to app selection or the terms screen. The
 * goAhead flag lets each tap start at most one login. onResume picks up the results of the terms
 * and permissions screens opened from here.
 */
package com.dormetia.activities.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.init.PermissionsActivity;
import com.dormetia.db.EmailAccountDaoImpl;
import com.dormetia.db.TextMessageDaoImpl;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.Utils;
import com.dormetia.logic.Dealer;
import com.dormetia.logic.Silhouette;
import com.dormetia.network.RestUtils;
import com.dormetia.push.DeviceNotSupportedException;
import com.dormetia.push.GCM;
import com.dormetia.push.GooglePlayServicesNotFound;
import com.dormetia.support.Theme;
import com.dormetia.support.Tutorial;
import com.dormetia.support.User;
import com.dormetia.support.View360Manager;
import com.bergmannsoft.cache.FileCache;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the intro video starts only once the SurfaceView has a
 * drawable surface.
 */
public class SignInActivity extends BaseActivity implements SurfaceHolder.Callback {
	
	/**
	 * Built in onCreate from the sender id resource; it both looks up and stores the registration
	 * id sent with the login request.
	 */
	private GCM gcm;
	
	private TextView username;
	private TextView password;
	private TextView linkLogin;
	private int loginTries;

	/**
	 * Set by continueFlow when the terms screen is opened, and consumed by the next onResume,
	 * which re-checks the stored acceptance flag.
	 */
	private boolean waitingTerms;
	private boolean waitingPermissions;
	private boolean waitingTermsNotAccepted;
	private SharedPreferences preferences;
	/**
	 * Copied from the login response and read by continueFlow; a false value sends the user to the
	 * terms screen even if the terms were already accepted.
	 */
	private boolean isDeviceRegistered;
	/**
	 * Set once a registration id has been handled; it is sent as "regid" with the login and makes
	 * handleMessage ignore later ids.
	 */
	private String regId;
	
	/**
	 * A new player is built on every onResume and released in onPause, so surfaceCreated always
	 * prepares a fresh instance.
	 */
	private MediaPlayer mp = null;
	
	SurfaceView mSurfaceView = null;
	/**
	 * A new timer is made on each tap; it is cancelled either by its own task or when a
	 * registration id arrives first.
	 */
	private Timer gcmTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int currentapiVersion = Build.VERSION.SDK_INT;
        
        Log.i(TAG,"OS Version: " + currentapiVersion);
        Crashlytics.log(Log.INFO, TAG, "OS Version: " + currentapiVersion);
        loginTries = 0;
        
        // Drops any user left in the shared session, so nothing after this screen sees a previous
        // login until doLogin stores a new user.
        session.setUser(null);
        
        setContentView(R.layout.activity_login);

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Restores the username saved on the last tap, or an empty field on first use.
        String strUserFromPref = preferences.getString("username", "");
        username = (TextView)findViewById(R.id.username);
        username.setText(strUserFromPref);

        password = (TextView)findViewById(R.id.password);
        //Agregado para que funcione el enter desde password
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // This action id runs the same path as tapping the login link; returning false
                // leaves the event to the default handling as well.
                if (actionId == 2)
                {
                    linkLogin.performClick();
                }
                return false;
            }
        });

        linkLogin = (TextView)findViewById(R.id.linkLogin);
        linkLogin.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {
        		
        		Crashlytics.log(Log.INFO, TAG, "linkLogin clicked");
        		// Disabled so repeated taps cannot start parallel attempts; it is re-enabled by
        		// the timeout task or after the login request ends.
        		linkLogin.setEnabled(false);
        		showProgressDialog("Signing In");

        		SharedPreferences.Editor editor = preferences.edit();
        		editor.putString("username", username.getText().toString());
        		// commit writes synchronously, so the name is stored before the registration work
        		// begins.
        		editor.commit();
        		
        		// Emptied here because the login response adds each dealer again through
        		// addDealer.
        		session.clearDealers();

        		/* Don't wait forever */
        		gcmTimeout = new Timer();
        		// The delay is in milliseconds, so the task runs 20 seconds after the tap unless a
        		// registration id cancels the timer first.
        		gcmTimeout.schedule(new TimerTask() {
					@Override
					public void run() {
						/* Timed out */
						// A registration id arriving after this no longer starts a login, and the
						// timer's thread ends with this task.
						goAhead = false;
						gcmTimeout.cancel();
						showError("Error connecting to the server.");
						// The timer task runs on the Timer's own thread, so the view change is
						// posted to the UI handler.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								linkLogin.setEnabled(true);
							}
						});
					}
        		}, 20000);
        		
        		// Arms onGoogleCloudRegistrationFound. This must be set before the id is
        		// requested, because the callback may fire before getGoogleCloudMessagingId
        		// returns.
        		goAhead = true;
	        	try {
	        		// Failures raised while requesting the id, such as missing Play services or an
	        		// unsupported device, are reported with the exception's text.
	        		getGoogleCloudMessagingId();
				} 
	        	catch (Exception e) {
                    Log.e(TAG, null, e);
					showError(e.toString());
				}
        	}
        });

    	gcm = new GCM(getString(R.string.google_api_sender_id));

    	// Shows the logo kept from an earlier successful login; doLogin refreshes or removes this
    	// cache entry.
    	if(App.getInstance().getFileCache().containsKey("white_label_logo")){
            ((ImageView)findViewById(R.id.logo)).setImageBitmap(App.getInstance().getFileCache().getBitmap("white_label_logo"));
		}
	}
    
    /**
     * Both a stored id and a newly registered id lead to onGoogleCloudRegistrationFound, so the
     * login starts the same way either way. Exceptions given to the callback are only logged,
     * which leaves the timeout to report the problem.
     */
    private void getGoogleCloudMessagingId() throws GooglePlayServicesNotFound, DeviceNotSupportedException{
        gcm.getRegistrationId(this, app.getPreferences(), new GCM.GCMCallback() {
            @Override
            public void onRegistrationFound(String registrationId) {
                Log.d(TAG, "Registration ID: " + registrationId);
                onGoogleCloudRegistrationFound(registrationId);
            }

            @Override
            public void onRegisterDone(String registrationId) {
                Log.d(TAG, "GCM Registration Done! Registration ID: " + registrationId);
                onGoogleCloudRegistrationFound(registrationId);
            }

            @Override
            public void onException(Exception cause) {
                Log.d(TAG, null, cause);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
    	// Handles registration ids that arrive as messages; any other message code goes to the
    	// base class.
    	switch(msg.what) {
    	case 5000:
    		/* Registration id delivered through the message handler */
			if (regId != null) {
				/* We got a regid back already */
				
			}
			else {
				// Forwarded only while no id has been handled yet; the goAhead check inside the
				// handler still decides whether a login starts.
				onGoogleCloudRegistrationFound((String) msg.obj);
			}
						
    		return true;
    	}
    	
    	return super.handleMessage(msg);
    }
    
    boolean goAhead = false;
    /**
     * Turns a registration id into exactly one login attempt per arming. Clearing goAhead first
     * means that when both the found and register-done callbacks fire, or the same id arrives
     * again through a message, only the first one stores the id and posts authenticate.
     */
    private void onGoogleCloudRegistrationFound(String registrationAuthId) {
		if (goAhead == false) {
			/* don't do anything */
			return;
		}
		
		goAhead = false;
		
		// The id is saved to the app preferences so a later lookup can find it without registering
		// again.
		gcm.storeRegistrationId(this, app.getPreferences(), registrationAuthId);
		
		this.regId = registrationAuthId;
		
		Log.d(TAG, registrationAuthId);
		
		try {
			// Cancelled before posting so the timeout cannot report an error while the login
			// request is already running.
			gcmTimeout.cancel();
			// Posted to the job handler because doLogin makes a blocking network call.
			app.getJobHandler().post(authenticate);
		}
		catch (Exception e) {
			showError(e.toString());
		}
	}
        
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Disarms any registration callback still pending from an earlier tap, so coming back to
    	// this screen never starts a login by itself.
    	goAhead = false;
    	loginTries = 0;

        if (waitingTerms) {
        	waitingTerms = false;
        	// The key includes the build number, so each new build asks for acceptance again;
        	// build 57, for example, reads "HasAcceptedTerms-57".
        	String termsKey = "HasAcceptedTerms-"+Helpers.getBuildNumber(this);

        	if (app.getPreferenceBoolean(termsKey, false)) {
        		/* All done */
        		app.showActivity(this, SelectAppActivity.class);
        	}
        	else {
        		showAlert("You must accept the terms to continue.");
        	}
        }
        
        // After a logout the password field is cleared, while the remembered username stays.
        if (session.isLogout()) {
        	
        	session.setIsLogout(false);
        	
        	password.setText("");
        }
        
		mp = new MediaPlayer();
        mSurfaceView = (SurfaceView) findViewById(R.id.surface);
        // The callback is removed in onPause and added again here, so surfaceCreated restarts the
        // video after each resume.
        mSurfaceView.getHolder().addCallback(this);

		/* Watch for permissions here*/
        if (!Utils.hasAllNecessaryPermissions(SignInActivity.this)) {
        	
        	waitingPermissions = true;
        	// The flag records that the permissions screen was opened; a later resume with every
        	// permission granted rebuilds the file cache once.
        	app.showModalActivity(this, PermissionsActivity.class);
        	
        	
        }
        else if (waitingPermissions) {
        	
        	waitingPermissions = false;
        	app.rebuildFileCache();
        }

		// The path is built by plain concatenation with the profile directory string, and any
		// intro video found there is deleted on each resume.
		String path_default_intro = App.getInstance().getProfileDir()+"default_intro.mp4";
		File file = new File(path_default_intro);

		// Checking whether file exists or not
		if (file.exists()){
			// Deleting the file
			file.delete();
		}

		TextMessageDaoImpl msgs = new TextMessageDaoImpl();
		// Stored text messages are cleared each time this screen resumes.
		msgs.clear();//Borra mensajes cuando se reabre la app
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent){
		// The returned data is turned into a file path only for logging; a null intent passes a
		// null Uri to the helper.
		String path = Helpers.getFilePath(returnedIntent == null ? null : returnedIntent.getData(), this);
		try {
			Log.d(TAG, path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    protected void onPause(){
    	// Stopping and releasing here pairs with the new player made in onResume.
    	if(mp != null){
    		mp.stop();
    		mp.release();
    	}
    	
    	if(mSurfaceView != null){
    		mSurfaceView.getHolder().removeCallback(this);
    	}
        super.onPause();
    }
	
	/**
	 * Job-handler entry point for the login; it is posted only from
	 * onGoogleCloudRegistrationFound.
	 */
	private Runnable authenticate = new Runnable() {
		
		@Override
		public void run() {

    		doLogin();
		}
	};
	       
    /**
     * Runs on the job handler thread. It posts the credentials and device details, fills the
     * session from a success answer and starts the caching chain. Errors reach the app through
     * message 1001, and the login button is re-enabled on the UI thread in every case.
     */
    private void doLogin() {
        
        loginTries++;
        
        String strUser = username.getText().toString();
        String strPass = password.getText().toString();
                
        String SDK_INT = String.valueOf(android.os.Build.VERSION.SDK_INT);
        
        String MODEL = android.os.Build.MODEL;
        
        String MANUFACTURER = android.os.Build.MANUFACTURER;
        
        String VERSIONCODE ;
        String VERSIONNAMECODE;
        
        // If the package info lookup fails, both version fields are sent as empty strings instead
        // of stopping the login.
        try {
			String packageName = app.getPackageName();
			
			PackageInfo pinfo = app.getPackageManager().getPackageInfo(packageName, 0);
			VERSIONCODE = String.valueOf(pinfo.versionCode);
			VERSIONNAMECODE = pinfo.versionName;
		} 
        
        catch (Exception e) {
        	VERSIONCODE = "";
        	VERSIONNAMECODE = "";
			e.printStackTrace();
			Log.e(TAG, "Problems getting version Code Jordan fault");
		}
    
        JSONObject postData = new JSONObject();

        try {
            
        	postData.put("UserID", strUser);
            postData.put("Password", strPass);
            postData.put("role", "customer");
            postData.put("DeviceID", app.getDeviceUuid());
            postData.put("Device", app.getDeviceModel());
            postData.put("App", "aov_all");
            // This is the id stored by onGoogleCloudRegistrationFound just before authenticate was
            // posted.
            postData.put("regid", this.regId);
            postData.put("service", "GOOGLE");
            postData.put("dealership_data_new_format", true);
            
            postData.put("os", "Android" );
            postData.put("app_os_version", SDK_INT );
            postData.put("app_manufacture", MANUFACTURER);
            postData.put("app_model", MODEL);
            postData.put("app_version_name", VERSIONNAMECODE);
            postData.put("app_version_code", VERSIONCODE);

            
        } catch (JSONException e1) {

            e1.printStackTrace();
        }
        
        // Declared outside the try so the catch can include the raw server text in its message.
        String response = "";
    	try {
    		StringEntity requestParams = new StringEntity(postData.toString(), "UTF-8");
    		
    		response = RestUtils.doPost(requestParams, "https://admin.service.example/res-tful/aovoauth", "application/json; charset=UTF-8");
    		
    		// A body that is not JSON throws here and ends in the catch, which shows "Received
    		// from server: " followed by that body.
    		JSONObject json = new JSONObject(response);
            //Si existe respuesta de login
    		if(!json.isNull("response")) {
    			// The check ignores case, so "success" and "Success" both count.
    			if ( "SUCCESS".equalsIgnoreCase( json.getString("response") ) ) {

                    Crashlytics.log(Log.INFO, TAG, "goAhead response success");
                    app.savePreferenceString("last_logged_user", strUser);
                    
                	Crashlytics.setUserIdentifier(strUser);
                	Crashlytics.setUserName(strUser);
                	
                	JSONObject userObject = json.getJSONObject("data");
                	session.setToken(userObject.getString("token"));
                	
                    User user;
                    // A missing or null dealer_signature gives the user a null signature instead
                    // of an exception.
                    boolean isNull = json.isNull("dealer_signature");
                    user = new User(json.getInt("userID"),
                            strUser,
                            strPass,
                            isNull ? null : json.getString("dealer_signature"));

                    // getString and getInt throw when a key is missing, so a success answer
                    // without one of these fields lands in the catch with no user stored.
                    user.setDealerName(json.getString("dealer_name"));
        			user.setPhoneNumber(json.getString("phone_number"));
        			user.setTwilioNumber(json.getString("twilio_number"));
        			user.setMailSubject(json.isNull("dealer_mail_subject")? null: json.getString("dealer_mail_subject"));
                    user.setDefaultVideoUrl(json.isNull("default_intro_url")? null: json.getString("default_intro_url"));

                    /* Store to the session */
                    session.setUser(user);
                    
                    // The user list is saved to storage right away, before the later steps of the
                    // chain can fail.
                    signedUsers.addUser(session.getUser());
                    signedUsers.save(getApplicationContext());
                    
					JSONObject object = json.getJSONObject("apps_access");
					
					session.setHasAOVAccess( object.getBoolean("aov") );
					session.setHasCMAAccess( object.getBoolean("cma_pro") );
					session.setHasOMRAccess( object.getBoolean("omr_pro") );
					session.setHasCMHAccess( object.getBoolean("cmh_pro") );
					
                    // The access and feature flags are read before the has_app_access check, so
                    // they are stored in the session even when access is refused.
                    boolean hasAppAccess = json.getBoolean("has_app_access");
                    isDeviceRegistered = json.getBoolean("device_is_registered");
                    session.setHasHtmlEmail(json.getBoolean("has_html_email"));
                    session.setHasTextMessage(json.getBoolean("has_text_message"));
                    session.setHasZipWhip(json.getBoolean("has_zipwhip"));
                    session.setHasView360(json.getBoolean("has_view_360"));
                    session.setHasCrmFirstContact(json.getBoolean("has_crm_first_contact"));

                    // Email accounts are saved only when the field is present and not null.
                    if(!json.isNull("email_accounts")){
                    	JSONArray emails = json.getJSONArray("email_accounts");
                    	EmailAccountDaoImpl emailAddresses = new EmailAccountDaoImpl();
						emailAddresses.saveFromJson(emails);
                    }
		              
                    // Without app access the server's message is shown and the chain stops, with
                    // no dealers, caching or screen change.
                    if(hasAppAccess == false) {
                    	
        				showError( json.getString("message") );
                    }
                    else {
                        
                        JSONArray dealers = json.getJSONArray("dealers");		              
                        for( int i = 0; i < dealers.length(); i++ ) {

                            JSONObject dealerObject = dealers.getJSONObject(i);
                        	session.addDealer(dealerObject);
                        }
                        
                        // The user's own dealership comes from the nested data object, not from
                        // the dealers list.
                        JSONObject dealership = userObject.getJSONObject("dealership");
                        session.setUserDealership(
                            new Dealer(dealership.getInt("id"), 
                            		dealership.getString("name"), 
                            		dealership.isNull("sms_signature")? null: dealership.getString("sms_signature"), 
                            		dealership.isNull("email_subject")? null: dealership.getString("email_subject"))
                        );
                        
                        view360Manager.setupData( userObject.getJSONObject("view360") );

                        String logoUrl = null;
                        if(!userObject.isNull("logo"))
                            logoUrl = userObject.getString("logo");
                        // With a logo URL, the next step waits for the asynchronous download;
                        // without one, the cached logo is removed so onCreate stops showing an old
                        // one.
                        if(logoUrl != null){
							App.getInstance().getFileCache().downloadAsync("white_label_logo", logoUrl, new FileCache.FileCacheCallback() {
								@Override
								public void onDownloadDone(String key, final Bitmap bmp) {
									// The download callback may run off the UI thread, so the
									// image view is updated through runOnUiThread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ImageView logo = (ImageView) findViewById(R.id.logo);
											logo.setImageBitmap(bmp);
										}
									});
									continueCachingItems();
								}
							});
						}
						else {
							App.getInstance().getFileCache().remove("white_label_logo");
                            continueCachingItems();
						}
                    }
                } 
                else {
                	
                	if("ERROR".equalsIgnoreCase(json.getString("status"))){

                        Crashlytics.log(Log.INFO, TAG, "goAhead response error: " + json.toString());
                        
                        if(!json.isNull("message"))
                            app.dispatchMessage(1001, json.getString("message"));
                        else
                            app.dispatchMessage(1001, "Login failed");
                    }
                    else {
                        Crashlytics.log(Log.INFO, TAG, "goAhead response error: " + json.toString());
                        // Passes the raw message value; a missing message key throws into the
                        // catch.
                        app.dispatchMessage(1001, json.get("message"));
                    }
                }
            }
            else {

                Crashlytics.log(Log.INFO, TAG, "goAhead response error: " + response);
                app.dispatchMessage(1001, "Login error");
            }
    	}
    	catch (Exception e) {
            // Only this path dismisses the progress dialog inside doLogin; the error branches
            // above leave that to the message handling for 1001.
            dismissProgressDialog();
			logError(e);
            app.dispatchMessage(1001, "Received from server: " + response);
		}
        finally {
        	
        	// Runs after both success and failure, so the button is re-enabled once the login
        	// request ends even while caching goes on.
        	uiHandler.post(new Runnable() {
				@Override
				public void run() {
					linkLogin.setEnabled(true);
				}
        	});
        }
	}

    private void continueCachingItems() {
        // Reports progress as "Caching View360 items done/total", for example "Caching View360
        // items 3/10", and goes on to the profile only from completion.
        view360Manager.cacheWithNotifier(new View360Manager.View360Notifier() {

            @Override
            public void notifier(final int done, final int total) {
                setProgressDialogMessage("Caching View360 items " + done + "/" + total);
            }

            @Override
            public void completion() {
                getUserProfile();
            }
        });
    }

    /**
     * Fetches the profile on the job handler, copies it into the session user, then starts
     * GetTemplates. A non-success status shows a message and ends the chain there. An exception
     * skips the templates and goes straight to the silhouettes.
     */
    private void getUserProfile() {

        app.getJobHandler().post(new Runnable() {

            @Override
            public void run() {

                try {
                    String finalUrl = "https://admin.service.example/res-tful/dealer";
                    // Uses the token stored by doLogin through the session's authorization header.
                    String response = RestUtils.doGet(finalUrl, session.getAuthorization());

                    Log.d(TAG, response);
                    JSONObject json = new JSONObject(response);

                    if (json.getString("status").equalsIgnoreCase("success")) {
                        JSONObject user = json.getJSONObject("user");
                        JSONObject template = json.getJSONObject("template");

                        // Each null or missing field becomes an empty string, or 0 for the
                        // template id, so later screens never see null here.
                        User currentUser = session.getUser();
                        currentUser.setEmail(user.isNull("email")? "" : user.getString("email"));
                        currentUser.setDealerName(user.isNull("dealer_name")? "" : user.getString("dealer_name"));
                        currentUser.setPhoneNumber(user.isNull("phone_number")? "" : user.getString("phone_number"));
                        currentUser.setJobTitle(user.isNull("job_title")? "" : user.getString("job_title"));
                        currentUser.setVideoScrollingText(user.isNull("video_scrolling_text") ? "" : user.getString("video_scrolling_text"));
                        currentUser.setMailSubject(user.isNull("email_subject")? "" : user.getString("email_subject"));
                        currentUser.setSignature(user.isNull("signature")? "" : user.getString("signature"));
                        currentUser.setTemplateId(template.isNull("id")? 0 : template.getInt("id"));
                        currentUser.setContactText(template.isNull("contact_text")? "" : template.getString("contact_text"));
                        currentUser.setContactEmail(template.isNull("contact_mail")? "" : template.getString("contact_mail"));
                        currentUser.setContactPhone(template.isNull("contact_phone")? "" : template.getString("contact_phone"));
                        currentUser.setContactPhotoUrl(template.isNull("contact_photo")? "" : template.getString("contact_photo"));
                        currentUser.setContactName(template.isNull("contact_name")? "" : template.getString("contact_name"));
                        currentUser.setUrlSite(template.isNull("url_site")? "" : template.getString("url_site"));

                        (new GetTemplates()).execute();
                    }
                    else {
                        app.dispatchMessage(1001, json.isNull("message") ? "Error getting profile" : json.getString("message"));
                    }

                } catch (Exception e) {
                    getSilhouettes(0);
                    logError(e);
                }
            }
        });
    }

    /**
     * Loads the theme list, sorts it by name and stores it in the session. Every outcome then
     * calls getSilhouettes(0), so the chain keeps going even when this request fails.
     */
    private class GetTemplates extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String finalUrl = "https://dashboard.service.example/res-tful/user-system-preferences?skip_disabled=1";
            try {
                return RestUtils.doGet(finalUrl, session.getAuthorization());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            if(response != null) {
                Log.d(TAG, response);
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A missing status, or any status other than success, falls through to the
                    // empty-list path below.
                    if (!jsonResponse.isNull("status")) {
                        if ("success".equalsIgnoreCase(jsonResponse.getString("status"))) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            JSONArray themesArray = data.getJSONArray("themes_list");
                            List<Theme> themes = new ArrayList<Theme>();
                            for (int i = 0; i < themesArray.length(); i++) {
                                JSONObject themeJson = themesArray.getJSONObject(i);
                                Theme theme = new Theme(themeJson);
                                themes.add(theme);
                            }

                            // String.compareTo is case-sensitive, so "Blue" sorts before "alpha"
                            // because capital letters come first.
                            Collections.sort(themes, new Comparator<Theme>() {

                                @Override
                                public int compare(Theme lhs, Theme rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });

                            session.setTemplates(themes);
                            getSilhouettes(0);
                            // The return skips the empty-list fallback below, which runs for every
                            // other outcome.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Crashlytics.log("GetTemplates error");
            }
            // A failed request, an error status or an unreadable answer still continues the chain,
            // with an empty template list. If the server fails just continue
            session.setTemplates(new ArrayList<Theme>());
            getSilhouettes(0);
        }
    }

    /**
     * Syncs silhouettes for one dealer at a time and then posts the call for the next index, so
     * requests run one after another on the job handler. When the index passes the dealer count,
     * or the user has no AOV access, it starts TutorialRequest.
     */
    private void getSilhouettes(final int dealerIndex) {

        app.getJobHandler().post(new Runnable() {

            @Override
            public void run() {

                boolean vehicleError = false;

                // With 3 dealers, indices 0, 1 and 2 each fetch, and index 3 falls through to the
                // tutorials; with no AOV access it goes there at once.
                if(dealerIndex < session.getAvailableDealers().size()
                        && session.isHasAOVAccess()) {

                    final int dealerid = session.getAvailableDealers().get(dealerIndex).getId();

                    // The count is shown from 1, so index 0 of 3 reads "Caching items 1/3".
                    setProgressDialogMessage("Caching items "+(dealerIndex+1)+"/"+session.getAvailableDealers().size());

                    JSONObject postData = new JSONObject();
                    try {
                        postData.put("info", "SILHOUETTES");
                        postData.put("dealership_id", dealerid);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    String response = "";
                    try {
                        StringEntity requestParams = new StringEntity(postData.toString(), "UTF-8");
                        String finalUrl = "https://admin.service.example/res-tful/pulls";

                        response = RestUtils.doPost(requestParams, finalUrl, session.getAuthorization(), "application/json; charset=UTF-8");

                        JSONObject json = new JSONObject(response);
                        if (!json.isNull("status")) {
                            List<Silhouette> tmpSilhouettes = new ArrayList<Silhouette>();
                            if ("SUCCESS".equalsIgnoreCase(json.getString("status"))) {

                                JSONArray silhouettesArray = json.getJSONArray("silhouettes");
                                for (int i = 0; i < silhouettesArray.length(); i++) {
                                    JSONObject silhouetteObject = silhouettesArray.getJSONObject(i);
                                    tmpSilhouettes.add(new Silhouette(silhouetteObject));
                                }

                                // Compares the dealer's previous list by URL, ignoring case, and
                                // deletes cached images whose URL the server no longer returns.
                                List<Silhouette> prevSilhouettes = silhouettesManager.getSilhouettes().get(dealerid);
                                if(prevSilhouettes != null) {
                                    // Remove silhouettes from caching that are no longer in the server
                                    for (Silhouette silhouette : prevSilhouettes) {
                                        boolean found = false;
                                        for (Silhouette tmpSilhouette : tmpSilhouettes) {
                                            if (silhouette.getUrl().equalsIgnoreCase(tmpSilhouette.getUrl())) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            // Remove file from cache
                                            app.getFileCache().remove(silhouette.getImageKey());
                                        }
                                    }
                                }

                                // The new list replaces the old one for this dealer and is saved
                                // before any download begins.
                                silhouettesManager.getSilhouettes().put(dealerid, tmpSilhouettes);
                                silhouettesManager.save(SignInActivity.this);

                                // Download the missing silhouettes synchronously
                                List<Silhouette> silhouettes = silhouettesManager.getSilhouettes().get(dealerid);
                                for (Silhouette silhouette : silhouettes) {

                                    // Only images missing from the file cache are downloaded;
                                    // downloadSync blocks this job thread until each one finishes.
                                    Bitmap b = app.getFileCache().getBitmap(silhouette.getImageKey());
                                    if(b == null) {
                                        app.getFileCache().downloadSync(silhouette.getImageKey(), silhouette.getUrl(), new FileCache.FileCacheCallback() {

                                            @Override
                                            public void onDownloadDone(String key, Bitmap image) {
                                                Log.d(TAG, key);
                                            }
                                        });
                                    }
                                }
                            }
                            else if ("ERROR".equalsIgnoreCase(json.getString("status"))) {

                                if(!json.isNull("message"))
                                    app.dispatchMessage(1001, json.getString("message"));
                                else
                                    app.dispatchMessage(1001, "Error getting silhouettes");
                            }
                            else {
                                // Any other status passes the raw message value; a missing message
                                // throws into the catch, which stops the chain.
                                app.dispatchMessage(1001, json.get("message"));
                            }
                        }
                        else {
                            app.dispatchMessage(1001, "Error getting silhouettes[2]");
                        }
                    } catch (Exception e) {
                        // An exception ends the chain here: no next dealer, no tutorials and no
                        // continueFlow. An ERROR status, by contrast, still moves on to the next
                        // dealer.
                        vehicleError = true;
                        logError(e);
                        app.dispatchMessage(1001, "Received from server: " + response);
                    }
                    finally{
                        if(!vehicleError) {
                            getSilhouettes(dealerIndex + 1);
                        }
                    }
                }
                else {
                    (new TutorialRequest()).execute();
                }
            }
        });
    }

    /**
     * Requests the tutorial list and adds each tutorial to the session. continueFlow is called
     * whether the request fails, returns null or sends bad JSON.
     */
    private class TutorialRequest extends AsyncTask<Void, Void, String>{

        @Override
        protected String doInBackground(Void... params) {

            JSONObject postData = new JSONObject();
            try {
                postData.put("info", "GET_TUTORIALS");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            try {
                StringEntity requestParams = new StringEntity(postData.toString(), "UTF-8");
                String finalUrl = "https://admin.service.example/res-tful/pulls";
                // The extra final argument is passed to RestUtils; any exception from the request
                // makes this method return null.
                return RestUtils.doPost(requestParams, finalUrl, session.getAuthorization(), "application/json; charset=UTF-8", 15000);
            }
            catch (Exception e) {
                logError(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            if(response != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    if ("SUCCESS".equalsIgnoreCase(json.getString("status"))) {
                        JSONArray tutorialsArray = json.getJSONArray("tutorials");
                        for (int i = 0; i < tutorialsArray.length(); i++) {
                            JSONObject tutorialObject = tutorialsArray.getJSONObject(i);
                            Tutorial tutorial = new Tutorial(tutorialObject);
                            session.addTutorial(tutorial);
                        }
                    }
                } catch (JSONException e) {
                    logError(e);
                }
                finally {
                    // In finally, so a parse error still moves the user on.
                    continueFlow();
                }
            }
            else{
                continueFlow();
            }
        }
    }

    /**
     * Last step of the login chain; it dismisses the progress dialog and opens the next screen.
     */
    private void continueFlow(){

        dismissProgressDialog();

        String termsKey = "HasAcceptedTerms-" + Helpers.getBuildNumber(SignInActivity.this);
        // Both the stored terms acceptance for this build and the server's device-registered flag
        // are needed to go straight to app selection.
        if (app.getPreferenceBoolean(termsKey, false) && isDeviceRegistered) {

            /* All done */
            app.showActivity(SignInActivity.this, SelectAppActivity.class);
        }
        else {
            /* User has to accept the terms before continuing. */
            waitingTerms = true;
            // After the terms screen closes, onResume re-checks only the stored acceptance flag,
            // not the device-registered flag.
            app.showModalActivity(SignInActivity.this, TermsActivity.class);
        }
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Plays the bundled login video through the player made in onResume; failures while
		// preparing are logged and the sizing code below still runs.
		AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.login_iphone);
		try {
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
			afd.close();
			mp.prepare();
		} catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, e.getMessage());
			Log.e(TAG, null, e);
		}
		int vWidth = mp.getVideoWidth();
		int vHeight = mp.getVideoHeight();
		int defaultDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
		params.width = defaultDisplayWidth;
		// Height keeps the video's aspect ratio at full display width; a 1280x720 video on a
		// 1080-pixel-wide display gives 0.5625 × 1080 = 607.5, truncated to 607.
		params.height = ((int) (((float) vHeight / (float) vWidth) * defaultDisplayWidth));
		mSurfaceView.setLayoutParams(params);
		mp.setDisplay(mSurfaceView.getHolder());
		// Looping keeps the video running behind the form until onPause stops and releases the
		// player.
		mp.setLooping(true);
		mp.start();
	}

	/**
	 * Size changes need no handling, because the layout was sized once in surfaceCreated.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Nothing is needed here; the player is released in onPause and the callback is removed there.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
