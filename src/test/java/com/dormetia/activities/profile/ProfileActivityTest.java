/*
 * Drives the profile screen under Robolectric against a stub server that each test instance starts
 * and the @After method stops. open() signs in, taps the profile button and waits until both the
 * video frame load and the contact photo download have finished. pickPhoto and pickVideo answer
 * the screen's gallery requests with generated files through shadow activity results. archive
 * builds a tar.bz2 of a folder, so DoUpload can be run directly past the archive step that refuses
 * on save. Assertions compare displayed bitmaps, the session user and the profile the stub server
 * stores, so open() must come before any pick helper or save.
 */
package com.dormetia.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bergmannsoft.util.Utils;
import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.common.VideoSettingsActivity;
import com.dormetia.stubs.server.StubServer;
import com.dormetia.support.User;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own server from
     * this initializer, and stopServer shuts it down afterwards.
     */
    private final StubServer server = StubServer.start();

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in and opens the profile from the app menu; waits for the contact photo and the video frame. */
    private ProfileActivity open() throws Exception {
        // Later assertions read this same account's stored profile through server.profile("demo").
        Activity menu = TestSupport.signIn(server, "demo", "demo123");
        menu.findViewById(R.id.button_profile).performClick();
        final ProfileActivity p = TestSupport.next(menu, ProfileActivity.class);
        // Both conditions are needed: the hidden spinner means the video frame load is over, and
        // the cache key means the contact photo has arrived. Without the second, a test could
        // compare the profile image before it is set.
        TestSupport.waitFor(() -> p.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && App.getInstance().getFileCache().containsKey(user().getProfileImageKey()));
        return p;
    }

    private static User user() {
        return App.getInstance().getSession().getUser();
    }

    /**
     * Casts without checks, so the view's drawable must be a BitmapDrawable; the result is
     * whatever bitmap that drawable holds.
     */
    private static Bitmap shown(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    /** The alert shown last (not a progress dialog), or null. */
    private static Dialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it has to be excluded explicitly; isShowing
        // keeps a dismissed alert from being returned.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
    }

    private static String waitForAlert(final Dialog before) throws Exception {
        // Compares by identity: passing the alert shown now makes this wait for a newer one, while
        // null accepts any showing alert.
        TestSupport.waitFor(() -> alert() != null && alert() != before);
        // String.valueOf turns a null message into the text "null" instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) alert()).getMessage());
    }

    /** Picks a 1200x600 picture from the gallery: red sides, a green square in the middle. */
    private static void pickPhoto(ProfileActivity p) throws Exception {
        p.choosePhotoAction(null);
        // Reading the next started intent consumes it, so the following call returns the one
        // after.
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // 1200x600 with green from x=300 to x=900 leaves a 600x600 green square in the centre. A
        // centred square crop therefore gives an all-green 600x600 image, while any crop or scale
        // that keeps the left edge would show red at (0, 0).
        Bitmap b = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        new Canvas(b).drawRect(300, 0, 900, 600, green);
        File file = new File(p.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so later checks use colour thresholds rather than exact pixel values.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Picks a red one-second clip from the gallery through the default video options. */
    private static File pickVideo(ProfileActivity p) throws Exception {
        File clip = new File(p.getCacheDir(), "gallery.mp4");
        // Needs ffmpeg on the PATH. The lavfi colour source renders one second of solid red at
        // 320x240, and a non-zero exit status fails the test here instead of later.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=320x240:d=1",
                "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
        p.findViewById(R.id.button_default_video).performClick();
        // Item 1 of the options dialog is the choice that starts a gallery pick, which the
        // ACTION_PICK assertion below checks.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        return clip;
    }

    /** The tar.bz2 of a folder's files, as the licensed CkTar would write it. */
    private static String archive(String dir) throws Exception {
        String path = App.getInstance().newFileName("zip", 4);
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(new FileOutputStream(path)))) {
            // Entries are flat, named only by file name with no folder prefix. listFiles returns
            // null for a missing folder, which would throw here.
            for (File f : new File(dir).listFiles()) {
                tar.putArchiveEntry(new TarArchiveEntry(f, f.getName()));
                // The file body is streamed into the current entry; closing the entry before the
                // next one pads it to the tar block size.
                Files.copy(f.toPath(), tar);
                tar.closeArchiveEntry();
            }
        }
        return path;
    }

    @Test
    public void editAndSaveUpdatesTheSessionUserAndTheServer() throws Exception {
        ProfileActivity p = open();
        assertEquals("Demo Motors", p.getEditTextValue(R.id.name));
        assertEquals("Dana Demo", p.getEditTextValue(R.id.contact_name));
        // The expected photo is read from the same resource file the stub server serves, so a
        // pixel-for-pixel match means the downloaded photo is displayed unchanged.
        Bitmap photo = BitmapFactory.decodeStream(getClass().getResourceAsStream("/server/files/contact.png"));
        assertTrue(photo.sameAs(shown(p, R.id.profile_image)));
        assertEquals(View.VISIBLE, p.findViewById(R.id.layoutVideoFrame).getVisibility());
        // A blue component above 150 at (160, 90) shows that a decoded frame of the account's
        // existing video is displayed, not an empty image.
        assertTrue(Color.blue(shown(p, R.id.imageVideoFrame).getPixel(160, 90)) > 150);

        ((TextView) p.findViewById(R.id.job_title)).setText("General manager");
        ((TextView) p.findViewById(R.id.contact_phone)).setText("555-0199");
        p.saveAction(null);
        TestSupport.waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));

        // The stored profile keeps user fields and template fields apart: the job title is
        // expected under user, the phone under template.
        JSONObject stored = server.profile("demo");
        assertEquals("General manager", user().getJobTitle());
        assertEquals("General manager", stored.getJSONObject("user").getString("job_title"));
        assertEquals("555-0199", user().getContactPhone());
        assertEquals("555-0199", stored.getJSONObject("template").getString("contact_phone"));
        // The save also carries fields that were not edited: the dealer name the server stores
        // equals the session user's.
        assertEquals(user().getDealerName(), stored.getJSONObject("user").getString("dealer_name"));
    }

    @Test
    public void anUnreadableDefaultVideoStopsTheSpinnerWithAnEmptyFrame() throws Exception {
        Activity menu = TestSupport.signIn(server, "demo", "demo123");
        // Set before the profile opens, so the screen loads a URL the stub server has no file for.
        user().setDefaultVideoUrl(server.baseUrl() + "/files/missing.mp4");
        menu.findViewById(R.id.button_profile).performClick();
        final ProfileActivity p = TestSupport.next(menu, ProfileActivity.class);
        // Only the spinner is awaited here; the photo cache check of open() is left out.
        TestSupport.waitFor(() -> p.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNull(shown(p, R.id.imageVideoFrame));
    }

    @Test
    public void anErrorAnswerShowsTheServersMessageAndKeepsTheUser() throws Exception {
        ProfileActivity p = open();
        // With an unknown token the server refuses the save, and its error text is expected
        // verbatim in an alert.
        App.getInstance().getSession().setToken("expired-token");
        ((TextView) p.findViewById(R.id.job_title)).setText("General manager");
        p.saveAction(null);

        assertEquals("Not authorized: please sign in again", waitForAlert(null));
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        // The fixture value is unchanged in both places: a refused save changes neither the
        // session user nor the server.
        assertEquals("Sales manager", user().getJobTitle());
        assertEquals("Sales manager", server.profile("demo").getJSONObject("user").getString("job_title"));
    }

    @Test
    public void aPickedPhotoIsCroppedShownAtOnceAndGoesToTheArchiveStep() throws Exception {
        ProfileActivity p = open();
        pickPhoto(p);
        // The photo folder must hold exactly one file, the cropped image, and it decodes to the
        // same pixels as the displayed bitmap.
        File[] written = new File(Utils.photoDir()).listFiles();
        assertEquals(1, written.length);
        Bitmap shownPhoto = shown(p, R.id.profile_image);
        assertTrue(BitmapFactory.decodeFile(written[0].getPath()).sameAs(shownPhoto));
        assertEquals(600, shownPhoto.getWidth());
        assertEquals(600, shownPhoto.getHeight());
        // A green top-left pixel proves the centred square was kept; see pickPhoto.
        assertTrue(Color.green(shownPhoto.getPixel(0, 0)) > 200 && Color.red(shownPhoto.getPixel(0, 0)) < 60);

        p.saveAction(null);
        // A save with a new photo reaches the archive step, which refuses with this prefix, so
        // nothing reaches the server's upload list.
        assertTrue(waitForAlert(null).startsWith("Error compressing files: "));
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void aGalleryVideoBecomesTheDefaultIntroAndShowsItsFrame() throws Exception {
        ProfileActivity p = open();
        File clip = pickVideo(p);
        File intro = new File(App.getInstance().getProfileDir(), "default_intro.mp4");
        assertTrue(intro.exists());
        // The picked file is gone from its gallery path and exists under the profile folder as the
        // intro, so it was moved rather than copied.
        assertFalse(clip.exists());
        assertEquals(intro.getPath(), user().getDefaultVideoLocalPath());
        Bitmap frame = shown(p, R.id.imageVideoFrame);
        // A red centre pixel shows the frame now comes from the new red clip.
        assertTrue(Color.red(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2)) > 200);

        p.findViewById(R.id.layoutVideoFrame).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.videoViewFrame).getVisibility());
        // The player is given the default video URL, not the local intro path.
        assertEquals(user().getDefaultVideoUrl(), shadowOf((VideoView) p.findViewById(R.id.videoView)).getVideoURIString());

        p.saveAction(null);
        assertTrue(waitForAlert(null).startsWith("Error compressing files: "));
    }

    @Test
    public void theUploadBehindTheLicenceCheckTakesTheUrlsFromTheServer() throws Exception {
        ProfileActivity p = open();
        pickPhoto(p);
        pickVideo(p);
        p.saveAction(null);
        assertTrue(waitForAlert(null).startsWith("Error compressing files: "));

        // Past the check: the archive of the photo folder, sent the way uploadImage sends it.
        String picture = new File(Utils.photoDir()).list()[0];
        // Metadata names the one photo in the folder and the user's template id. DoUpload is an
        // inner class, so it is created on this activity instance.
        p.new DoUpload().execute(archive(Utils.photoDir()),
                new JSONObject().put("picture-file", picture).put("id", user().getTemplateId()).toString());
        // The image is in; the video upload comes next and meets the check again.
        assertTrue(waitForAlert(alert()).startsWith("Error compressing files: "));
        // After the image upload the server stores a contact photo URL under template, the session
        // takes the same URL, and the photo folder is emptied.
        JSONObject stored = server.profile("demo");
        assertEquals(stored.getJSONObject("template").getString("contact_photo"), user().getContactPhotoUrl());
        assertTrue(user().getContactPhotoUrl().endsWith(picture));
        assertEquals(0, new File(Utils.photoDir()).list().length);

        // The second upload archives the whole profile folder and flags the clip as the default
        // video; success shows the toast and copies the server's default intro URL into the
        // session.
        p.new DoUpload().execute(archive(App.getInstance().getProfileDir()),
                new JSONObject().put("video-file", "default_intro.mp4").put("is_default_video", true).toString());
        TestSupport.waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(server.profile("demo").getString("default_intro_url"), user().getDefaultVideoUrl());
        assertTrue(user().getDefaultVideoUrl().endsWith("default_intro.mp4"));
    }

    @Test
    public void theCameraRollSettingStartsCheckedAndIsKept() throws Exception {
        Activity menu = TestSupport.signIn(server, "demo", "demo123");
        menu.findViewById(R.id.button_video_settings).performClick();
        VideoSettingsActivity settings = TestSupport.next(menu, VideoSettingsActivity.class);
        CheckBox box = settings.findViewById(R.id.checkbox);
        // The setting starts checked the first time the screen opens.
        assertTrue(box.isChecked());
        box.performClick();
        // Back on a screen over the menu finishes it (the sandbox takes every screen for a task root).
        settings.finish();

        // Reopening reads the stored setting, so a single click earlier leaves it unchecked.
        menu.findViewById(R.id.button_video_settings).performClick();
        settings = TestSupport.next(menu, VideoSettingsActivity.class);
        assertFalse(((CheckBox) settings.findViewById(R.id.checkbox)).isChecked());
    }
}
