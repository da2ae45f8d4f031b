/*
 * Turns Uris into readable file paths and handles files, the working folder, screen sizes,
 * timestamps, the app's version and outgoing mail or SMS. A content Uri that has no readable file
 * behind it is copied into the app's working folder, and that copy's path is returned. Copying,
 * moving and deleting share one private stream copy and one recursive delete. Cleaning up and
 * finding pending uploads both scan the top level of App's working folder. The mail and SMS
 * intents all start through one method, which shows a toast when no app can handle them.
 */
package com.dormetia.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.dormetia.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Files, paths, screen and mail/SMS helpers.
 */
public class Helpers {
    private static final String TAG = "Helpers";

    /**
     * The file path behind a Uri: a plain path parsed with Uri.parse comes back as it was, a file://
     * Uri gives its path, and a content:// Uri gives the MediaStore file or else a copy of its
     * content in the working folder. Null when there is none.
     */
    public static String getFilePath(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A string without a scheme, such as a bare path given to Uri.parse, is returned
        // unchanged.
        if (scheme == null) {
            return uri.toString();
        }
        if ("file".equals(scheme)) {
            return uri.getPath();
        }
        // Only file and content Uris can name a local file, so any other scheme, such as http,
        // gives null.
        if (!"content".equals(scheme)) {
            return null;
        }
        // The resolver may answer a null cursor; try-with-resources closes the cursor whenever one
        // was opened.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String path = cursor.getString(0);
                // A path that the app can't read falls through to the copy below instead of being
                // returned.
                if (new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            // A failed query, such as one with an unsupported column, is only logged, and the
            // content is then copied instead.
            Log.w(TAG, "No MediaStore path for " + uri, e);
        }
        String type = context.getContentResolver().getType(uri);
        // The copy's name comes from App.newFileName with the "import" prefix; the second argument
        // is 2 for MIME types starting with "image" and 1 otherwise, and a null type counts as not
        // an image.
        String copy = App.getInstance().newFileName("import", type != null && type.startsWith("image") ? 2 : 1);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The output file is only created once the input stream has opened, because of the
            // short-circuit; copy closes both streams.
            if (in != null && copy(in, new FileOutputStream(copy))) {
                return copy;
            }
        } catch (IOException e) {
            Log.e(TAG, null, e);
        }
        return null;
    }

    /**
     * The file name of the Uri's path, e.g. "merged_1.mp4" for "/x/AOV/merged_1.mp4".
     */
    public static String getFileName(Uri uri, Activity activity) {
        String path = getFilePath(uri, activity);
        // When no path can be found, the Uri's last segment is used, so a content Uri still gets a
        // name.
        return path != null ? new File(path).getName() : uri.getLastPathSegment();
    }

    /**
     * An existing dst is overwritten; any open, read or write failure is logged and gives false.
     */
    public static boolean copyFile(String src, String dst) {
        try {
            return copy(new FileInputStream(src), new FileOutputStream(dst));
        } catch (IOException e) {
            Log.e(TAG, "copy " + src + " to " + dst, e);
            return false;
        }
    }

    /**
     * Both streams are closed even when a read or write throws; failures reach the caller as
     * IOException, and the method only returns true once the input is used up.
     */
    private static boolean copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream i = in; OutputStream o = out) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // read answers -1 at the end of the stream, which stops the loop.
            while ((n = i.read(buffer)) > 0) {
                o.write(buffer, 0, n);
            }
        }
        return true;
    }

    /**
     * Renames, or copies and deletes the source when the rename can't be done.
     */
    public static boolean moveFile(String src, String dst) {
        if (src == null || dst == null || !new File(src).exists()) {
            return false;
        }
        // A rename can fail, for example across volumes; the copy then takes its place, and if the
        // source can't be deleted the result is false while both files stay.
        if (new File(src).renameTo(new File(dst))) {
            return true;
        }
        return copyFile(src, dst) && new File(src).delete();
    }

    /**
     * Quietly does nothing for a null or missing path.
     */
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static void deleteDirectory(String dir) {
        deleteRecursively(new File(dir));
    }

    /**
     * Children go first because File.delete removes only empty directories; listFiles is null for
     * a plain file, which is then simply deleted. Failed deletes are ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Deletes the working files made by App.newFileName and the upload folders. The file cache,
     * the profile and the final video folders stay.
     */
    public static void clearAOVFolder() {
        File[] files = new File(App.getInstance().getPathToAOVFolder()).listFiles();
        // listFiles answers null when the folder is missing or can't be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only top-level entries are looked at: every plain file, plus directories whose names
            // start with "upload_dir".
            if (file.isFile() || (file.isDirectory() && file.getName().startsWith("upload_dir"))) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Counts the upload JSON files that wait in the working folder and puts their paths, oldest
     * first, in app.getToUpload().
     */
    public static int getVideoCountToUpload(App app) {
        List<String> toUpload = app.getToUpload();
        // The App's own list is cleared and refilled in place, so repeated calls don't add
        // duplicates.
        toUpload.clear();
        File[] files = new File(app.getPathToAOVFolder()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith("upload_") && file.getName().endsWith(".json")) {
                    toUpload.add(file.getAbsolutePath());
                }
            }
        }
        // The full paths are sorted as strings; since they share one folder, the order follows the
        // file names.
        Collections.sort(toUpload);
        return toUpload.size();
    }

    public static boolean isInPortrait(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static float dpToPixel(Context context, int dp) {
        // For example, 16 dp at a density of 2.0 gives 32.0 pixels.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String getTimeStamp(String pattern) {
        // Locale.US keeps the digits and names independent of the device's language, and a new
        // formatter per call shares no SimpleDateFormat between threads.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * The app's versionCode.
     */
    @SuppressWarnings("deprecation")
    public static int getBuildNumber(Context context) {
        try {
            // versionCode is deprecated, hence the suppression; an unknown package gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, null, e);
            return 0;
        }
    }

    public static void openDefaultMailClient(Activity activity, String to, String cc, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: Uri offers only mail apps, and the recipients travel
        // as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        // A null or empty CC is left out rather than sent as an empty address.
        if (cc != null && cc.length() > 0) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(activity, intent);
    }

    /**
     * The warning goes above the body, both as HTML.
     */
    @SuppressWarnings("deprecation")
    public static void openDefaultMailClientForHtml(Activity activity, String to, String subject, String warning, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // ACTION_SEND with the text/html type cannot be narrowed to mail apps the way mailto can,
        // so a chooser titled "Send email" is shown.
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // EXTRA_TEXT gets the markup turned into styled text, and EXTRA_HTML_TEXT gets the raw
        // markup, so the receiving app can read either.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(warning + body));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, warning + body);
        start(activity, Intent.createChooser(intent, "Send email"));
    }

    public static void openDefaultSmsClient(Activity activity, String to, String body) {
        // The number goes into the smsto: Uri and the text into the "sms_body" extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
        intent.putExtra("sms_body", body);
        start(activity, intent);
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a matching app, startActivity throws, and a long toast is shown instead.
            Toast.makeText(activity, "No app found to send this message.", Toast.LENGTH_LONG).show();
        }
    }
}
