/*
 * Holds the app-wide state that every screen reaches through getInstance, which returns null until
 * onCreate has run. onCreate starts a single background "jobs" thread, restores the saved session
 * or makes an empty one, and builds the file cache in the working folder. Long work is posted to
 * the job handler. Results come back through dispatchMessage, which runs on the UI thread and goes
 * to whichever screen last called setForegroundActivity. The path helpers build every working file
 * name from newFileName, so names stay unique within the process. They create their folders as a
 * side effect of being asked for.
 */
package com.dormetia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

import com.dormetia.activities.common.ChatHeadService;
import com.dormetia.logic.Session;
import com.dormetia.logic.SessionManager;
import com.dormetia.support.Silhouettable;
import com.dormetia.support.View360Manager;
import com.bergmannsoft.cache.FileCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application: one job thread, the UI handler, the file cache, the session and the folders
 * and preferences every screen shares.
 */
public class App extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null to any code that runs earlier.
     */
    private static App instance;

    /**
     * Lives only as long as the process and is appended to each generated name, so two names made
     * in the same second still differ; the first name gets 1.
     */
    private final AtomicInteger fileCounter = new AtomicInteger();
    private Handler jobHandler;
    private Handler uiHandler;
    private FileCache fileCache;
    private Session session;
    private View360Manager view360Manager;
    /**
     * Only the last registered screen is kept; registering another replaces it.
     */
    private Handler.Callback foregroundActivity;

    /**
     * Flags passed between screens; they live only in memory and are not written to preferences,
     * so a restart resets them.
     */
    private boolean stockNew;
    private boolean goBackToMenu;
    private boolean selfie;
    private boolean takeShot;
    private boolean cancel;
    private String audioFileName;
    private Bitmap nextSilhouette;
    private List<Silhouettable> silhouettables;
    /**
     * The same list instance is handed out by getToUpload, so callers clear and fill it in place.
     */
    private final List<String> toUpload = new ArrayList<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of onCreate, so getInstance already returns this app while the
        // session and cache are built.
        instance = this;

        // One thread, so posted jobs such as music mixing and uploads run one at a time in the
        // order they were posted.
        HandlerThread jobThread = new HandlerThread("jobs");
        jobThread.start();
        jobHandler = new Handler(jobThread.getLooper());
        uiHandler = new Handler(Looper.getMainLooper());

        // Work in progress survives a restart: the last saved session comes back when there is one.
        session = new SessionManager().load(this);
        // Null when no session was saved.
        if (session == null) {
            session = new Session();
        }
        view360Manager = new View360Manager();
        // Runs last; getPathToAOVFolder also creates the working folder the first time.
        rebuildFileCache();
    }

    public Handler getJobHandler() {
        return jobHandler;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public FileCache getFileCache() {
        return fileCache;
    }

    /**
     * The cache lives in the working folder on external storage, so it is made again once the
     * storage permissions are granted.
     */
    public void rebuildFileCache() {
        fileCache = new FileCache(new File(getPathToAOVFolder(), "cache"));
    }

    public Session getSession() {
        return session;
    }

    public View360Manager getView360Manager() {
        return view360Manager;
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(this);
    }

    public void showActivity(Activity from, Class<?> cls) {
        from.startActivity(new Intent(from, cls));
    }

    public void showModalActivity(Context from, Class<?> cls) {
        showModalActivity(from, new Intent(from, cls));
    }

    public void showModalActivity(Context from, Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, such as this Application.
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
        // The fade transition can only be applied by an Activity, so it is skipped for other
        // contexts.
        if (from instanceof Activity) {
            ((Activity) from).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * The screen in front registers itself here on resume, so app messages reach it.
     */
    public void setForegroundActivity(Handler.Callback activity) {
        foregroundActivity = activity;
    }

    public Handler.Callback getForegroundActivity() {
        return foregroundActivity;
    }

    public void dispatchMessage(int what) {
        dispatchMessage(what, null);
    }

    /**
     * Safe from any thread: the message is handed to the screen in front on the UI thread.
     */
    public void dispatchMessage(final int what, final Object obj) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read when the post runs, not when it is queued, so the message goes to the
                // screen in front at that moment; with no screen registered it is dropped.
                Handler.Callback target = foregroundActivity;
                if (target != null) {
                    // The Message has no target handler; the callback's handleMessage is called
                    // directly with what and obj.
                    target.handleMessage(Message.obtain(null, what, obj));
                }
            }
        });
    }

    /**
     * A new unique path in the working folder: kind 1 video, 2 JPEG image, 3 JSON text, 4 tar.bz2
     * archive. The file itself is not created.
     */
    public String newFileName(String prefix, int kind) {
        String extension;
        switch (kind) {
            case 1: extension = ".mp4"; break;
            case 2: extension = ".jpg"; break;
            case 3: extension = ".json"; break;
            case 4: extension = ".tar.bz2"; break;
            // Unknown kinds, such as the 0 used for upload folders and audio names, get no
            // extension.
            default: extension = ""; break;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // With prefix "with_audio", kind 1 and a counter that was 2, the result is the working
        // folder plus "with_audio_<yyyyMMdd>_<HHmmss>_3.mp4".
        return getPathToAOVFolder() + prefix + "_" + stamp + "_" + fileCounter.incrementAndGet() + extension;
    }

    /**
     * The app's working folder on external storage, ending in "/".
     */
    public String getPathToAOVFolder() {
        File dir = new File(getExternalFilesDir(null), "AOV");
        // The mkdirs result is ignored, so the path is returned even if the folder could not be
        // made.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    public String getProfileDir() {
        // makeDir returns the path without a trailing slash, so the slash is added afterwards.
        return makeDir(getPathToAOVFolder() + "profile") + "/";
    }

    public String newDirUpload() {
        // Kind 0 adds no extension, so the unique name becomes a created folder, returned without
        // a trailing slash.
        return makeDir(newFileName("upload_dir", 0));
    }

    public String finalVideoStore() {
        // The path is the same on every call, so each final video is written over the previous
        // one.
        return makeDir(getPathToAOVFolder() + "final") + "/final_video.mp4";
    }

    public String getCameraRollDir() {
        // This folder is in the public DCIM storage, outside the app's own external files folder.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return makeDir(new File(dcim, "AOV").getAbsolutePath()) + "/";
    }

    private String makeDir(String path) {
        new File(path).mkdirs();
        return path;
    }

    /**
     * Makes a new audio path and makes it the current one.
     */
    public String getNewAudioFileName() {
        // Kind 0 gives no extension, so ".m4a" is appended, for example "audio_<stamp>_5.m4a";
        // getAudioFileName then returns this newest path.
        audioFileName = newFileName("audio", 0) + ".m4a";
        return audioFileName;
    }

    public String getAudioFileName() {
        return audioFileName;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean getPreferenceBoolean(String key, boolean def) {
        return getPreferences().getBoolean(key, def);
    }

    public void savePreferenceBoolean(String key, boolean value) {
        // apply writes to disk in the background, but later reads through the same preferences
        // already see the new value.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public String getPreferenceString(String key, String def) {
        return getPreferences().getString(key, def);
    }

    public void savePreferenceString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public String getDeviceUuid() {
        // The first call makes a random UUID and stores it; later calls return the stored one
        // until the preference is cleared.
        String uuid = getPreferenceString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            savePreferenceString("device_uuid", uuid);
        }
        return uuid;
    }

    public String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public void setStockNew(boolean stockNew) {
        this.stockNew = stockNew;
    }

    public boolean isStockNew() {
        return stockNew;
    }

    public boolean isGoBackToMenu() {
        return goBackToMenu;
    }

    public void setGoBackToMenu(boolean goBackToMenu) {
        this.goBackToMenu = goBackToMenu;
    }

    public boolean isSelfie() {
        return selfie;
    }

    public void setSelfie(boolean selfie) {
        this.selfie = selfie;
    }

    public void setTakeShot(boolean takeShot) {
        this.takeShot = takeShot;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * The upload JSON files still waiting, filled by Helpers.getVideoCountToUpload.
     */
    public List<String> getToUpload() {
        return toUpload;
    }

    public List<Silhouettable> getSilhouettables() {
        return silhouettables;
    }

    public void setSilhouettes(List<? extends Silhouettable> items) {
        // The items are copied into a new list, so later changes to the caller's list do not reach
        // this one; null stays null.
        silhouettables = items == null ? null : new ArrayList<Silhouettable>(items);
    }

    /**
     * Shows the next silhouette over the camera through ChatHeadService.
     */
    public void setNextSilhouette(Bitmap bitmap) {
        nextSilhouette = bitmap;
        // The bitmap is stored before the service is started. The start happens on every call, so
        // a service that is already running gets another start command.
        startService(new Intent(this, ChatHeadService.class));
    }

    public Bitmap getNextSilhouette() {
        return nextSilhouette;
    }
}
