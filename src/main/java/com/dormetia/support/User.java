/*
 * Holds a Serializable account profile with identity, dealer and contact fields, a template id and
 * a default video. Some state lives outside the object: App preferences keep the first-login flag
 * and the last-seen default-video and profile-photo URLs, and App's FileCache keeps the images
 * under keys built from the id. The image getters return at once with a cached image, a
 * placeholder or null, and load the real one in the background, reporting through a
 * FileCacheCallback. update copies editable fields from another User, and getPayload serializes
 * them for sending.
 */
package com.dormetia.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.dormetia.App;
import com.dormetia.R;
import com.bergmannsoft.cache.FileCache;
import com.bergmannsoft.util.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    /**
     * True only when all six fields pass Utils.isValidNotEmpty; the other fields are not checked.
     */
    public boolean isProfileFilled() {
        return Utils.isValidNotEmpty(dealerName) &&
                Utils.isValidNotEmpty(phoneNumber) &&
                Utils.isValidNotEmpty(email) &&
                Utils.isValidNotEmpty(contactName) && Utils.isValidNotEmpty(contactEmail) &&
                Utils.isValidNotEmpty(contactPhone);
    }
    /**
     * Read from app preferences, not from this object, so every User instance shares it; it is
     * true until set.
     */
    public boolean isFirstLogin(){
        return App.getInstance().getPreferenceBoolean("first_login", true);
    }
    public void setFirstLogin(boolean isFirst){
        App.getInstance().savePreferenceBoolean("first_login", isFirst);
    }
    private int id;
    private String username;
    private String password;
    private String dealerName;
    private String phoneNumber;
    private String signature;
    private String mailSubject;
    private String jobTitle;
    private String videoScrollingText;


    private String defaultVideoUrl;
    private String defaultVideoLocalPath;
    private String email;
    private String contactName;

    private String contactEmail;
    private String contactPhone;
    private String urlSite;
    private String contactText;
    private String contactPhotoUrl;

    private int templateId;
    private String twilioNumber;

    public User() {

    }

    public User(int id, String username, String password, String signature) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.signature = signature;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDealerName() {
        return dealerName;
    }

    public void setDealerName(String dealerName) {
        this.dealerName = dealerName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean hasSignature() {
        return signature != null && signature.length() > 0;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getVideoScrollingText() {
        return videoScrollingText;
    }

    public void setVideoScrollingText(String videoScrollingText) {
        this.videoScrollingText = videoScrollingText;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getUrlSite() {
        return urlSite;
    }

    public void setUrlSite(String urlSite) {
        this.urlSite = urlSite;
    }

    public String getContactText() {
        return contactText;
    }

    public void setContactText(String contactText) {
        this.contactText = contactText;
    }

    public String getContactPhotoUrl() {
        return contactPhotoUrl;
    }

    public void setContactPhotoUrl(String contactPhotoUrl) {
        this.contactPhotoUrl = contactPhotoUrl;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    /**
     * Falls back to the local path when the remote URL is null or empty, and returns null when
     * both are unset.
     */
    public String getDefaultVideoUrl() {
        if (!Utils.isValidNotEmpty(defaultVideoUrl))
            return defaultVideoLocalPath;
        return defaultVideoUrl;
    }

    public void setDefaultVideoUrl(String defaultVideoUrl) {
        this.defaultVideoUrl = defaultVideoUrl;
    }

    public String getDefaultVideoLocalPath() {
        return defaultVideoLocalPath;
    }

    public void setDefaultVideoLocalPath(String defaultVideoLocalPath) {
        this.defaultVideoLocalPath = defaultVideoLocalPath;
    }

    /**
     * Checks only the remote URL, so a user with just a local path gets false.
     */
    public boolean hasDefaultVideo() {
        return Utils.isValidNotEmpty(defaultVideoUrl);
    }

    /**
     * Suffixed with the id, so user 42 uses "profile_image42" and users on one device keep
     * separate cache entries.
     */
    public String getProfileImageKey() {
        return "profile_image" + id;
    }

    public String getDefaultVideoImageKey() {
        return "default_video_image" + id;
    }

    public Bitmap getDefaultVideoFrame(final FileCache.FileCacheCallback callback) {
        String url = App.getInstance().getPreferenceString("default_video_url", "");
        // Preferences remember the URL whose frame is cached. When the current URL differs or
        // either is null, the stale frame is dropped and the new URL stored, so the lookup below
        // misses and a fresh frame is taken.
        if ((defaultVideoUrl == null) || (url == null) || !url.equals(defaultVideoUrl)) {
            App.getInstance().getFileCache().remove(getDefaultVideoImageKey());
            App.getInstance().savePreferenceString("default_video_url", defaultVideoUrl);
        }
        Bitmap bitmap = App.getInstance().getFileCache().getBitmap(getDefaultVideoImageKey());
        // Returns the cached frame, or null, at once. On a miss, a background thread takes the
        // frame at 1000 µs (1 ms), caches it, and passes it to the callback on the UI thread (null
        // when the video cannot be read). The callback is not called on a cache hit or when there
        // is no URL.
        if (bitmap == null && defaultVideoUrl != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    Bitmap frame = null;
                    try {
                        // Uses the overload that takes a headers map, here empty, which lets the
                        // retriever open a remote URL.
                        retriever.setDataSource(defaultVideoUrl, new HashMap());
                        frame = retriever.getFrameAtTime(1000);
                    } catch (RuntimeException e) {
                        // An unreachable or undecodable video gives no frame, as a failed download
                        // gives no image.
                        e.printStackTrace();
                    }
                    try {
                        // Released in its own try after extraction, so it runs even when
                        // extraction threw.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    final Bitmap bmFrame = frame;
                    // Cached before the callback is posted, so a lookup made from the callback
                    // finds the frame.
                    App.getInstance().getFileCache().put(getDefaultVideoImageKey(), bmFrame);
                    App.getInstance().getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadDone(getDefaultVideoImageKey(), bmFrame);
                        }
                    });
                }
            }).start();
        }
        return bitmap;
    }

    /**
     * Returns the cached photo, or a bundled placeholder on a miss. The real photo is then fetched
     * only when contactPhotoUrl is set, and FileCache reports it through the callback.
     */
    public Bitmap getProfileImage(Context context, FileCache.FileCacheCallback callback) {
        String url = App.getInstance().getPreferenceString("profile_photo_url", "");
        // Same cache invalidation as the default video frame, tracked under "profile_photo_url".
        if ((contactPhotoUrl == null) || (url == null) || !url.equals(contactPhotoUrl)) {
            App.getInstance().getFileCache().remove(getProfileImageKey());
            App.getInstance().savePreferenceString("profile_photo_url", contactPhotoUrl);
        }
        Bitmap bitmap = App.getInstance().getFileCache().getBitmap(getProfileImageKey());
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_profile_picture);
            if (contactPhotoUrl != null)
                App.getInstance().getFileCache().downloadAsync(getProfileImageKey(), contactPhotoUrl, callback);
        }
        return bitmap;
    }

    /**
     * Copies twelve profile and contact fields. Id, username, password, template id, photo and
     * video fields and the twilio number stay as they were.
     */
    public void update(User user) {
        this.dealerName = user.dealerName;
        this.email = user.email;
        this.jobTitle = user.jobTitle;
        this.phoneNumber = user.phoneNumber;
        this.videoScrollingText = user.videoScrollingText;
        this.mailSubject = user.mailSubject;
        this.signature = user.signature;
        this.contactName = user.contactName;
        this.contactEmail = user.contactEmail;
        this.contactPhone = user.contactPhone;
        this.urlSite = user.urlSite;
        this.contactText = user.contactText;
    }

    /**
     * Builds {"user": {...}, "template": {...}} with the template id under "id". JSONObject.put
     * with a null value stores no key, so unset fields are left out. Returns null if building
     * throws.
     */
    public String getPayload() {
        JSONObject payload;
        JSONObject payloadUser;
        JSONObject payloadTemplate;
        try {
            payloadUser = new JSONObject();
            payloadTemplate = new JSONObject();
            payloadUser.put("dealer_name", dealerName);
            payloadUser.put("email", email);
            payloadUser.put("job_title", jobTitle);
            payloadUser.put("phone_number", phoneNumber);
            // Left out when null or empty, so the payload carries no password key then.
            if (password != null && password.length() > 0)
                payloadUser.put("password", password);
            payloadUser.put("email_subject", mailSubject);


            payloadTemplate.put("id", templateId);
            payloadTemplate.put("contact_text", contactText);
            payloadTemplate.put("contact_name", contactName);
            payloadTemplate.put("contact_mail", contactEmail);
            payloadTemplate.put("contact_phone", contactPhone);
            payloadTemplate.put("url_site", urlSite);

            payload = new JSONObject();
            payload.put("user", payloadUser);
            payload.put("template", payloadTemplate);
            return payload.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return null;
    }

    public void setTwilioNumber(String twilioNumber) {
        this.twilioNumber = twilioNumber;
    }

    public String getTwilioNumber() {
        return twilioNumber;
    }
}
