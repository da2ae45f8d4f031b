/*
 * Holds the mutable state of one signed-in use of the app. It keeps the dealers parsed from JSON
 * and the chosen dealer, the access flags and token, stock items with an optional filtered view,
 * captured pictures, recorded video clips and flow step numbers. Callers read and write this state
 * through accessors, and a few getters fill in values lazily: the combined video path falls back
 * to the only recorded clip, and the flash mode defaults to "auto". The cleanup methods delete the
 * files behind the clip, picture and silhouette collections before emptying them, so a path is
 * only cleaned up if it was registered here. Because the fields continueWorkInProgress,
 * videoFromCameraRoll and stockItemsOnlyWithVideo are transient, they come back false after
 * deserialization.
 */
package com.dormetia.logic;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.VideoSender;
import com.dormetia.support.Theme;
import com.dormetia.support.Tutorial;
import com.dormetia.support.User;
import com.dormetia.support.VideoIntroOutro;
import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Session  implements Serializable {
    private static final String TAG = "Session";
    /**
     * Dealers are appended by addDealer in the order they arrive and removed only by clearDealers;
     * selectedDealer is set separately and is not checked against this list.
     */
    private List<Dealer> availableDealers = new LinkedList<>();
    private Dealer selectedDealer;
    private String token;
    private boolean hasAOVAccess;
    private boolean hasCMAAccess;
    private boolean hasOMRAccess;
    private boolean hasCMHAccess;
    private boolean hasHtmlEmail;
    private boolean hasTextMessage;
    private boolean hasZipWhip;
    private boolean hasCrmFirstContact;
    private boolean isLogout;
    /**
     * File paths of recorded clips in recording order; changeUrisPosition reorders them, and
     * clearWorkItems deletes the files and empties the list.
     */
    private List<String> currentWorkItems = new LinkedList<>();
    private VideoIntroOutro videoIntro;
    private VideoIntroOutro videoOutro;
    private boolean hasView360;
    private List<Theme> templates;
    private VideoSender.VideoSenderCallback videoSenderCallback;
    private String videoCombinedUri;
    private boolean withAudio;
    private boolean audioRecorded;
    private List<StockItem> stockItems = new LinkedList<>();
    private List<StockItem> filteredStockItems = new LinkedList<>();
    private List<String> feedImages;
    private StockItem currentStockItem;
    private RepairItem repairItem;
    private User user;
    private App selectedApp;
    private Dealer userDealership;
    /**
     * Running total raised by addVideoSequencesDuration and set back to zero only by
     * resetVideoSequencesDuration; callers supply the units.
     */
    private int videoSequencesDuration;
    private String flashMode;

    private List<PhotoItem> pictures = new LinkedList<>();

    /**
     * Extra photos kept apart from pictures; both clearWorkItems and clearPictures delete their
     * files.
     */
    private List<PhotoItem> additionalPictures = new LinkedList<>();

    /**
     * Saved on a position of pictures list
     * */
    private HashMap<Integer, Silhouette> silhouettePictures = new HashMap<>();

    /**
     * Stored and returned exactly as given; nothing here keeps its length in step with pictures.
     */
    private boolean picturesChecked[];

    private boolean useFade;
    private boolean voiceOverWithMusic;

    private boolean useLinkFromInventory;

    private List<CRM> crms = new ArrayList<>();
    private transient boolean continueWorkInProgress;
    private boolean appInBackgroud;
    private boolean firstContactAction;
    private boolean unityWorksVideo;
    /**
     * stepNumber and stepNumberBackup are independent values; nothing in this class copies one
     * into the other.
     */
    private int stepNumber;
    private int stepNumberBackup;
    private transient boolean videoFromCameraRoll;
    private transient boolean stockItemsOnlyWithVideo;
    private int videoSenderStockId;
    private List<Tutorial> tutorials = new ArrayList<>();
    private Contact selectedContact;
    private boolean textingSent;

    public List<String> getFeedImages() {
        return feedImages;
    }

    public void setFeedImages(List<String> feedImages) {
        this.feedImages = feedImages;
    }

    public List<CRM> getCrms() {
        return crms;
    }

    public int getVideoSenderStockId() {
        return videoSenderStockId;
    }

    public void setVideoSenderStockId(int videoSenderStockId) {
        this.videoSenderStockId = videoSenderStockId;
    }

    public List<Tutorial> getTutorials() {
        return tutorials;
    }

    /**
     * Does a linear scan so a tutorial whose getId() matches an existing one by == is ignored,
     * which means the first tutorial added with a given id is the one kept.
     */
    public void addTutorial(Tutorial tutorial) {
        boolean canAdd = true;
        for (Tutorial t : tutorials) {
            if (t.getId() == tutorial.getId()) {
                canAdd = false;
                break;
            }
        }
        if (canAdd) {
            tutorials.add(tutorial);
        }
    }

    public Contact getSelectedContact() {
        return selectedContact;
    }

    public void setSelectedContact(Contact selectedContact) {
        this.selectedContact = selectedContact;
    }

    public boolean isTextingSent() {
        return textingSent;
    }

    public void setTextingSent(boolean textingSent) {
        this.textingSent = textingSent;
    }

    public void setContinueWorkInProgress(boolean continueWorkInProgress) {
        this.continueWorkInProgress = continueWorkInProgress;
    }

    public boolean isContinueWorkInProgress() {
        return continueWorkInProgress;
    }

    public void setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public int getStepNumberBackup() {
        return stepNumberBackup;
    }

    public void setStepNumberBackup(int stepNumberBackup) {
        this.stepNumberBackup = stepNumberBackup;
    }

    /**
     * Sorts only the full stockItems list in place by make, case-insensitively, by comparing
     * upper-cased strings; a null make counts as "" and sorts first. For example, makes "ford",
     * null, "Audi" end up as null, "Audi", "ford". Collections.sort is stable, so items with equal
     * makes keep their relative order, and filteredStockItems keeps the order it had when
     * applyStockFilter built it.
     */
    public void sortStockItems() {
        Collections.sort(stockItems, new Comparator<StockItem>() {
            public int compare(StockItem v1, StockItem v2) {
                String s1 = v1.getMake();
                if (s1 == null) { s1 = ""; }
                String s2 = v2.getMake();
                if (s2 == null) { s2 = ""; }
                return s1.toUpperCase().compareTo(s2.toUpperCase());
            }
        });
    }

    public enum App implements Serializable {AOV, CMA, OMR, V360, CMH}

    public void setRepairItem(RepairItem repairItem) {
        this.repairItem = repairItem;
    }

    public RepairItem getRepairItem() {
        return repairItem;
    }

    public void setVideoFromCameraRoll(boolean videoFromCameraRoll) {
        this.videoFromCameraRoll = videoFromCameraRoll;
    }

    public boolean isVideoFromCameraRoll() {
        return videoFromCameraRoll;
    }

    public void setStockItemsOnlyWithVideo(boolean stockItemsOnlyWithVideo) {
        this.stockItemsOnlyWithVideo = stockItemsOnlyWithVideo;
    }

    public boolean isStockItemsOnlyWithVideo() {
        return stockItemsOnlyWithVideo;
    }

    /**
     * Deletes the files of every clip, the intro, the outro, each additional picture and each
     * silhouette image, clears those collections, then resets the combined path and the audio
     * flag; the main pictures list is left alone. There is no try/catch, so an exception from a
     * delete propagates and the later steps are not run.
     */
    public void clearWorkItems(Activity context) {
        for (String videoItem : getCurrentWorkItems()) {
            Helpers.deleteFile(videoItem);
        }
        currentWorkItems.clear();
        if (videoIntro != null) {
            Helpers.deleteFile(videoIntro.getUri());
            videoIntro = null;
        }
        if (videoOutro != null) {
            Helpers.deleteFile(videoOutro.getUri());
            videoOutro = null;
        }
        if (additionalPictures != null) {
            for (PhotoItem photoItem : additionalPictures) {
                Helpers.deleteFile(photoItem.getPath());
            }
            additionalPictures.clear();
        }
        if (silhouettePictures != null) {
            for (Silhouette silhouette : silhouettePictures.values()) {
                Helpers.deleteFile(silhouette.getImagePath());
            }
            silhouettePictures.clear();
        }
        // Cleared after the clips are deleted so getVideoCombinedUri cannot return the path of a
        // file that no longer exists.
        setVideoCombined(null);
        setWithAudio(false);
    }

    /**
     * Resolves the uri to a file path through Helpers and compares it for exact string equality
     * with the stored intro and outro paths; returns false when neither is set.
     */
    public boolean isIntroOrOutro(Uri uri, Context context) {
        String filePath = Helpers.getFilePath(uri, context);
        Log.d(TAG, filePath);
        if (videoIntro != null) {
            Log.d(TAG, videoIntro.getUri());
            if (videoIntro.getUri().equals(filePath)) {
                return true;
            }
        }
        if (videoOutro != null) {
            Log.d(TAG, videoOutro.getUri());
            if (videoOutro.getUri().equals(filePath)) {
                return true;
            }
        }
        return false;
    }

    public boolean isVoiceOverWithMusic() {
        return voiceOverWithMusic;
    }

    public void setVoiceOverWithMusic(boolean voiceOverWithMusic) {
        this.voiceOverWithMusic = voiceOverWithMusic;
    }

    public boolean isUseFade() {
        return useFade;
    }

    public void setUseFade(boolean useFade) {
        this.useFade = useFade;
    }

    public void setUseLinkFromInventory(boolean useLinkFromInventory) {
        this.useLinkFromInventory = useLinkFromInventory;
    }

    public boolean isUseLinkFromInventory() {
        return useLinkFromInventory;
    }

    public void setFirstContactAction(boolean firstContactAction) {
        this.firstContactAction = firstContactAction;
    }

    public boolean isFirstContactAction() {
        return firstContactAction;
    }

    public void setHasView360(boolean hasView360) {
        this.hasView360 = hasView360;
    }

    public boolean isHasView360() {
        return hasView360;
    }

    public void setVideoSenderCallback(VideoSender.VideoSenderCallback videoSenderCallback) {
        this.videoSenderCallback = videoSenderCallback;
    }

    public VideoSender.VideoSenderCallback getVideoSenderCallback() {
        return videoSenderCallback;
    }

    public void setTemplates(List<Theme> templates) {
        this.templates = templates;
    }

    public List<Theme> getTemplates() {
        return templates;
    }

    public void setUnityWorksVideo(boolean unityWorksVideo) {
        this.unityWorksVideo = unityWorksVideo;
    }

    public boolean isUnityWorksVideo() {
        return unityWorksVideo;
    }

    public void setIsAppInBackground(boolean appInBackground) {
        this.appInBackgroud = appInBackground;
    }

    public boolean isAppInBackground() {
        return appInBackgroud;
    }

    /**
     * The id and name are required, and getInt and getString throw JSONException when they are
     * missing. For the optional keys, org.json's isNull is true both for an absent key and for a
     * JSON null, so the signature and subject become null and the photo count and CC are simply
     * not set.
     */
    public void addDealer(JSONObject rawDealer) throws JSONException {
        Dealer dealer = new Dealer(rawDealer.getInt("id"),
                rawDealer.getString("name"),
                rawDealer.isNull("sms_signature") ? null : rawDealer.getString("sms_signature"),
                rawDealer.isNull("email_subject") ? null : rawDealer.getString("email_subject"));
        if (!rawDealer.isNull("static_images_count")) {
            dealer.setStaticPhotosCount(rawDealer.getInt("static_images_count"));
        }
        if (!rawDealer.isNull("crm_email_cc")) {
            dealer.setCrmEmailCC(rawDealer.getString("crm_email_cc"));
        }
        availableDealers.add(dealer);
    }

    /**
     * Needs selectedDealer to be non-null. For example, a dealer with 12 static photos leaves room
     * for 50 - 12 = 38; a count above 50 gives a negative result.
     */
    public int getAOVMaxPhotos() {
        return 50 - selectedDealer.getStaticPhotosCount();
    }

    public List<Dealer> getAvailableDealers() {
        return availableDealers;
    }

    public void clearDealers() {
        availableDealers.clear();
    }

    public void selectDealer(Dealer dealer) {
        selectedDealer = dealer;
    }

    public Dealer getSelectedDealer() {
        return selectedDealer;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Prefixes the token with "Value "; a null token yields the text "Value null".
     */
    public String getAuthorization() {
        return "Value "+ token;
    }

    public boolean isHasAOVAccess() {
        return hasAOVAccess;
    }

    public void setHasAOVAccess(boolean hasAOVAccess) {
        this.hasAOVAccess = hasAOVAccess;
    }

    public boolean isHasCMAAccess() {
        return hasCMAAccess;
    }

    public void setHasCMAAccess(boolean hasCMAAccess) {
        this.hasCMAAccess = hasCMAAccess;
    }

    public boolean isHasOMRAccess() {
        return hasOMRAccess;
    }

    public void setHasOMRAccess(boolean hasOMRAccess) {
        this.hasOMRAccess = hasOMRAccess;
    }

    public boolean isHasCMHAccess() {
        return hasCMHAccess;
    }

    public void setHasCMHAccess(boolean hasCMHAccess) {
        this.hasCMHAccess = hasCMHAccess;
    }

    public boolean isHasHtmlEmail() {
        return hasHtmlEmail;
    }

    public void setHasHtmlEmail(boolean hasHtmlEmail) {
        this.hasHtmlEmail = hasHtmlEmail;
    }

    public boolean isHasTextMessage() {
        return hasTextMessage;
    }

    public void setHasTextMessage(boolean hasTextMessage) {
        this.hasTextMessage = hasTextMessage;
    }

    public void setHasZipWhip(boolean hasZipWhip) {
        this.hasZipWhip = hasZipWhip;
    }

    public boolean isHasZipWhip() {
        return hasZipWhip;
    }

    public boolean isHasCrmFirstContact() {
        return hasCrmFirstContact;
    }

    public void setHasCrmFirstContact(boolean hasCrmFirstContact) {
        this.hasCrmFirstContact = hasCrmFirstContact;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * A null selection reads as AOV. isServiceApp checks the raw field instead, and still answers
     * false for null, since AOV is not a service app.
     */
    public App getSelectedApp() {
        return selectedApp == null ? App.AOV : selectedApp;
    }

    public boolean isServiceApp() {
        return selectedApp == App.OMR || selectedApp == App.CMH;
    }

    public void setSelectedApp(App selectedApp) {
        this.selectedApp = selectedApp;
    }

    public Dealer getUserDealership() {
        return userDealership;
    }

    public void setUserDealership(Dealer userDealership) {
        this.userDealership = userDealership;
    }

    public void setIsLogout(boolean isLogout) {
        this.isLogout = isLogout;
    }

    public boolean isLogout() {
        return isLogout;
    }

    public void addVideoUri(String uri) {
        currentWorkItems.add(uri);
    }

    public List<String> getCurrentWorkItems() {
        return currentWorkItems;
    }

    public void setVideoIntro(VideoIntroOutro videoIntro) {
        this.videoIntro = videoIntro;
    }

    public void setVideoOutro(VideoIntroOutro videoOutro) {
        this.videoOutro = videoOutro;
    }

    public VideoIntroOutro getVideoIntro() {
        return videoIntro;
    }

    public VideoIntroOutro getVideoOutro() {
        return videoOutro;
    }

    public void setVideoCombined(String uri) {
        videoCombinedUri = uri;
    }

    public void setWithAudio(boolean flag) {
        this.withAudio = flag;
    }

    public boolean isWithAudio() {
        return withAudio;
    }

    public boolean hasVideoCombined() {
        return videoCombinedUri != null;
    }

    /**
     * Lazily caches the single clip as the combined video. For example, with clips ["a.mp4"] and
     * nothing set, it stores and returns "a.mp4", after which hasVideoCombined is true. With zero
     * or several clips and nothing set it returns null. The cached value stays even if the clips
     * change later, until setVideoCombined(null) clears it.
     */
    public String getVideoCombinedUri() {
        if (videoCombinedUri == null && currentWorkItems.size() == 1) {
            videoCombinedUri = currentWorkItems.get(0);
        }
        return videoCombinedUri;
    }

    public void setAudioRecorded(boolean flag) {
        audioRecorded = flag;
    }

    public boolean isAudioRecorded() {
        return audioRecorded;
    }

    public void addStockItem(StockItem stockItem) {
        stockItems.add(stockItem);
    }

    /**
     * The filtered list wins only when it is non-empty, so a filter that matched nothing falls
     * back to the full list, the same as having no filter at all.
     */
    public List<StockItem> getStockItems() {
        if (filteredStockItems.size() > 0) {
            return filteredStockItems;
        }
        return stockItems;
    }

    /**
     * filteredStockItems is left as it is, so getStockItems can keep returning earlier filter
     * results until clearStockFilter is called.
     */
    public void clearStockItems() {
        stockItems.clear();
    }

    public void setCurrentStockItem(StockItem stockItem) {
        currentStockItem = stockItem;
    }

    public StockItem getCurrentStockItem() {
        return currentStockItem;
    }

    /**
     * Returns the new total; for example, starting from 0, adding 5 and then 7 returns 5 and then
     * 12.
     */
    public int addVideoSequencesDuration(int sequenceDuration) {
        videoSequencesDuration += sequenceDuration;
        return videoSequencesDuration;
    }

    public void resetVideoSequencesDuration() {
        videoSequencesDuration = 0;
    }

    public void printCurrentWorkItems() {
        if (currentWorkItems != null) {
            for (String i : currentWorkItems) {
                Log.d(TAG, "" + i);
            }
        }
    }

    /**
     * Swaps the two entries instead of moving one of them; indexOf finds the first occurrence of
     * each. For example, [a, b, c] with (a, c) becomes [c, b, a]. If either uri is absent, the
     * list is left unchanged.
     */
    public void changeUrisPosition(String targetUri, String destinationUri) {
        int indexA = currentWorkItems.indexOf(targetUri);
        int indexB = currentWorkItems.indexOf(destinationUri);
        Log.d(TAG, "changeUrisPosition indexA " + indexA + ", indexB " + indexB);
        if (indexA >= 0 && indexB >= 0) {
            Collections.swap(currentWorkItems, indexA, indexB);
        }
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    /**
     * The "auto" default is written back into the field on the first read, so later calls return
     * the stored value.
     */
    public String getFlashMode() {
        if (flashMode == null) {
            flashMode = "auto";
        }
        return flashMode;
    }

    public List<PhotoItem> getPictures() {
        return pictures;
    }

    public void addPicture(PhotoItem photoItem) {
        pictures.add(photoItem);
    }

    /**
     * Both branches insert at the front. Existing pictures move up one index, and
     * silhouettePictures, which is keyed by picture index, is not changed here.
     */
    public void insertPictureFirst(PhotoItem photoItem) {
        if (pictures.size() == 0) {
            pictures.add(photoItem);
        } else {
            pictures.add(0, photoItem);
        }
    }

    /**
     * Each group is cleaned in its own try block, so a failure in one group is logged to
     * Crashlytics and the other groups are still processed. A group whose delete throws keeps its
     * list entries, because clear runs only after its loop finishes.
     */
    public void clearPictures() {
        try {
            for (PhotoItem photoItem : pictures) {
                Helpers.deleteFile(photoItem.getPath());
            }
            pictures.clear();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        try {
            for (PhotoItem photoItem : additionalPictures) {
                Helpers.deleteFile(photoItem.getPath());
            }
            additionalPictures.clear();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        try {
            for (Silhouette silhouette : silhouettePictures.values()) {
                Helpers.deleteFile(silhouette.getImagePath());
            }
            silhouettePictures.clear();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void setPicturesChecked(boolean[] picturesChecked) {
        this.picturesChecked = picturesChecked;
    }

    public boolean[] getPicturesChecked() {
        return picturesChecked;
    }

    /**
     * Rebuilds the filtered view from scratch out of the full list, keeping its order, and adds
     * the items for which StockItem.contains(term) is true.
     */
    public void applyStockFilter(String term) {
        filteredStockItems.clear();
        for (StockItem stockItem : stockItems) {
            if (stockItem.contains(term)) {
                filteredStockItems.add(stockItem);
            }
        }
    }

    public void clearStockFilter() {
        filteredStockItems.clear();
    }

    public void addAdditionalPicture(PhotoItem photoItem) {
        additionalPictures.add(photoItem);
    }

    public List<PhotoItem> getAdditionalPictures() {
        return additionalPictures;
    }

    /**
     * put replaces any silhouette already stored at that picture index.
     */
    public void putSilhouettePicture(int index, Silhouette silhouette) {
        silhouettePictures.put(index, silhouette);
    }

    public Silhouette getSilhouettePicture(int index) {
        return silhouettePictures.get(index);
    }

    public HashMap<Integer, Silhouette> getSilhouettePictures() {
        return silhouettePictures;
    }

    /**
     * Returns "signature: url" when a signature exists and the bare url otherwise; for example,
     * the signature "Sales Team" with url U gives "Sales Team: U".
     */
    public String getFormattedSignatureWithLink(String url) {
        String signature = getSignature();
        if (signature != null) {
            return String.format("%s: %s", signature, url);
        }
        return url;
    }

    /**
     * The user's signature takes precedence over the selected dealer's. user must be non-null
     * because it is dereferenced unchecked, while selectedDealer may be null. Returns null when
     * neither has a signature.
     */
    public String getSignature() {
        if (user.hasSignature()) {
            return user.getSignature();
        }
        if (selectedDealer != null && selectedDealer.hasSignature()) {
            return selectedDealer.getSignature();
        }
        return null;
    }
}
