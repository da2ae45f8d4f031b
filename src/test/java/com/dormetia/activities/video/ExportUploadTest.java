/*
 * Follows the video screen from a finished clip through export, upload and sharing, against a stub
 * server started before each test. open() signs in, picks the app, the first dealer and a stock
 * item, then builds the video activity. pack writes the upload folder, its tar.bz2 and the upload
 * JSON and injects them into the activity, so exportAction goes straight to the upload. export
 * picks a generated clip and walks the export dialogs, and run() advances both real time and the
 * main looper's clock until a condition holds or 120 s pass. open() must run before pack and the
 * assertions, because it sets the app field they read.
 */
package com.dormetia.activities.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.crm.CRMActivity;
import com.dormetia.activities.crm.CRMManager;
import com.dormetia.logic.Session;
import com.dormetia.logic.StockItem;
import com.dormetia.share.ShareController;
import com.dormetia.share.ShareDialog;
import com.dormetia.stubs.server.StubServer;
import com.dormetia.support.VideoIntroOutro;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Export, upload and share. The unlicensed archive step refuses, so upload tests start behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportUploadTest {

    /**
     * Created fresh in setUp and stopped in tearDown, so no recorded uploads or CRM messages carry
     * over between tests.
     */
    private StubServer server;
    /**
     * Assigned by open(); pack and most assertions read it, so a test must call open before using
     * it.
     */
    private App app;

    @Before
    public void setUp() throws Exception {
        // Process-wide singletons: each test is a new process for them.
        ReflectionHelpers.setStaticField(ShareController.class, "instance", null);
        // Static fields outlive a single test, so these two are cleared before each one.
        ReflectionHelpers.setStaticField(CRMManager.class, "instance", null);
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cmaPackageIsUploadedAndSharedByMailThroughTheDealersCrm() throws Exception {
        VideoActivity video = open(Session.App.CMA);
        // pack puts the activity past the refused archive step, so exportAction goes on to the
        // upload.
        JSONObject upload = pack(video);
        video.exportAction(null);
        // The share dialog appears once the upload answer is in; the first recorded upload then
        // holds the data the later mail text is checked against.
        run(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
        JSONObject data = server.uploads().get(0).getJSONObject("data");
        assertEquals("/res-tful/android-cma-video-v2", server.uploads().get(0).getString("path"));
        // On success the upload JSON file is deleted; uploadErrorShowsTheServersMessage checks
        // that it stays after a failure.
        assertFalse(new File(upload.getString("jsonfilename")).exists());

        ((ShareDialog) ShadowDialog.getLatestDialog()).getButtonPlainTextEmail().performClick();
        // Demo Motors has one CRM: its form opens directly.
        CRMActivity form = TestSupport.next(video, CRMActivity.class);
        ((TextView) form.findViewById(R.id.to)).setText("pat@customer.example");
        form.sendAction(null);
        Intent[] mail = new Intent[1];
        // The one-cell array lets the lambda store the intent it reads, because
        // getNextStartedActivity consumes it and it must still be checked afterwards.
        TestSupport.waitFor(() -> (mail[0] = shadowOf(form).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SENDTO, mail[0].getAction());
        // The CC list comes from the dealer's CRM settings on the stub server.
        assertArrayEquals(new String[]{"crm-cc@demo-motors.example"}, mail[0].getStringArrayExtra(Intent.EXTRA_CC));
        String text = mail[0].getStringExtra(Intent.EXTRA_TEXT);
        // Passing the text as the assertion message prints the whole mail body on failure; both
        // the video URL and the first image URL from the upload answer must appear in it.
        assertTrue(text, text.contains(data.getJSONObject("video").getString("url")));
        assertTrue(text, text.contains(data.getJSONArray("images").getJSONObject(0).getString("url")));
        // The stub server records the CRM message against CRM id 1.
        assertEquals(1, server.crmMessages().get(0).getInt("crm_id"));
        // The sent message completes the share: back to the menu.
        assertTrue(video.isFinishing());
        assertTrue(app.isGoBackToMenu());
    }

    @Test
    public void archiveRefusalWritesNoPackageAndAovSummaryContinuesToTheMenu() throws Exception {
        VideoActivity video = exportAov();
        // Searches every dialog shown, because the refusal alert is no longer the latest once the
        // summary appears.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Error compressing files: ")));
        // No upload JSON is built when the archive step refuses.
        assertNull(video.mUploadJson);
        // Everything before the archive step happened: the final video in the camera roll and
        // the upload folder with the video and its placeholder.
        String finalVideo = new File(app.getSession().getVideoCombinedUri()).getName();
        assertTrue(new File(app.getCameraRollDir(), finalVideo).exists());
        File uploadDir = null;
        for (File f : new File(app.getPathToAOVFolder()).listFiles()) {
            // The AOV folder must hold no archive and no JSON file. The same loop remembers the
            // folder whose name starts with upload_dir, the last one found if several match.
            assertFalse(f.getName(), f.getName().matches(".*\\.(tar\\.bz2|json)"));
            uploadDir = f.getName().startsWith("upload_dir") ? f : uploadDir;
        }
        assertTrue(new File(uploadDir, finalVideo).exists());
        assertEquals(2, uploadDir.list().length);

        // The negative button of the summary continues; idling runs what the click posts before
        // finishing is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isFinishing());
        assertTrue(app.isGoBackToMenu());
    }

    @Test
    public void cameraRollSettingOffCopiesNothingThereAndTheExportGoesOn() throws Exception {
        // Written before export so the export reads the setting off.
        App.getInstance().savePreferenceBoolean("save_to_camera_roll", false);
        exportAov();
        assertEquals(0, new File(app.getCameraRollDir()).list().length);
        // The summary names no camera roll when nothing was copied there.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("camera roll"));
        File[] uploadDirs = new File(app.getPathToAOVFolder()).listFiles((dir, name) -> name.startsWith("upload_dir"));
        // The upload folder still holds its two files, so the export went on without the copy.
        assertEquals(2, uploadDirs[0].list().length);
    }

    @Test
    public void uploadErrorShowsTheServersMessage() throws Exception {
        VideoActivity video = open(Session.App.CMA);
        JSONObject upload = pack(video);
        // The metadata now names a video the archive lacks; the server answers with an error
        // naming it, shown under the title Error, and the upload JSON file is kept.
        upload.getJSONObject("metadata").put("video-file", "missing.mp4");
        video.exportAction(null);
        run(() -> "Error".equals(title()));
        assertEquals("The archive holds no video missing.mp4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(new File(upload.getString("jsonfilename")).exists());
    }

    @Test
    public void aFailedFinalMergeStopsTheExportAndKeepsTheIntro() throws Exception {
        VideoActivity video = open(Session.App.AOV);
        File intro = new File(app.getPathToAOVFolder(), "intro.mp4");
        // Text bytes in place of a video make the final merge fail.
        Files.write(intro.toPath(), "not a video".getBytes());
        app.getSession().setVideoIntro(new VideoIntroOutro(intro.getPath(), 4));
        export(video);
        run(() -> "Error".equals(title()));
        // Two and a half more seconds of looper time pass and the error is still the showing
        // alert, so nothing delayed replaces it or goes on with the export.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Error", title());
        assertTrue(intro.exists());
    }

    @Test
    public void aCmaExportWithoutItsPackageStopsAtTheArchiveError() throws Exception {
        // Without pack the export reaches the archive step and is refused; the single work item
        // stays and the screen is not finished.
        VideoActivity video = export(open(Session.App.CMA));
        run(() -> "Error".equals(title()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(1, app.getSession().getCurrentWorkItems().size());
        assertFalse(video.isFinishing());
    }

    /** Exports a picked clip in AOV with the first choice, up to the summary; the archive is refused. */
    private VideoActivity exportAov() throws Exception {
        VideoActivity video = export(open(Session.App.AOV));
        run(() -> app.getString(R.string.ui_export_summary_title).equals(title()));
        return video;
    }

    /** Picks a clip and exports it with the first choice, "MUSIC ONLY". */
    private VideoActivity export(VideoActivity video) throws Exception {
        video.libraryAction(null);
        // Runs ffmpeg with the fixed lavfi input set to a 2 s red 640x360 picture, plus a second
        // lavfi input with a 2 s sine tone, so the clip has both picture and sound. The output
        // path is a plain string join, so the folder path must end with a separator.
        String clip = ffmpeg(app.getPathToAOVFolder() + "clip.mp4", "color=c=red:s=640x360:d=2",
                "-f", "lavfi", "-i", "sine=d=2", "-pix_fmt", "yuv420p");
        // Answers the pick that libraryAction started with the generated clip.
        shadowOf(video).receiveResult(shadowOf(video).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(clip))));
        // The clip is loaded on another thread; the export may start only once it is the one work
        // item.
        run(() -> app.getSession().getCurrentWorkItems().size() == 1);
        video.exportAction(null);
        // Idling shows the confirmation alert; its positive button leads to the EXPORT WITH list,
        // whose item 0 is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(() -> "EXPORT WITH".equals(title()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return video;
    }

    /** Signs in and opens the video screen for Demo Motors' stock item N1001 in the given app. */
    private VideoActivity open(Session.App selected) throws Exception {
        TestSupport.signIn(server, "demo", "demo123");
        app = App.getInstance();
        Session session = app.getSession();
        session.setSelectedApp(selected);
        session.selectDealer(session.getAvailableDealers().get(0));
        // The stock item is built from JSON with stock id 101 and number N1001; the pack metadata
        // reads the same values back from it.
        session.setCurrentStockItem(new StockItem(session.getSelectedDealer(), new JSONObject()
                .put("stock_id", 101).put("stock_number", "N1001").put("make", "Honda").put("is_new", true), null));
        // setup() runs the activity through create, start and resume, so its views exist when the
        // test begins.
        return Robolectric.buildActivity(VideoActivity.class).setup().get();
    }

    /** The upload folder, its tar.bz2 and the upload JSON, as checkVideoUpload leaves them past its archive step. */
    private JSONObject pack(VideoActivity video) throws Exception {
        Session session = app.getSession();
        StockItem si = session.getCurrentStockItem();
        // A trailing slash is appended so plain string joins below form file paths.
        String dir = app.newDirUpload() + "/";
        ffmpeg(dir + "N1001_1.mp4", "color=c=blue:s=320x240:d=2", "-pix_fmt", "yuv420p");
        ffmpeg(dir + "picture_1.jpg", "color=c=green:s=64x48", "-frames:v", "1");
        ffmpeg(dir + "placeholder1.jpg", "color=c=gray:s=640x360", "-frames:v", "1");
        String tar = app.newFileName("zip", 4);
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new BZip2CompressorOutputStream(new FileOutputStream(tar)))) {
            for (File f : new File(dir).listFiles()) {
                // Each entry is named folder/file, unlike the flat entries ProfileActivityTest
                // writes.
                out.putArchiveEntry(out.createArchiveEntry(f, new File(dir).getName() + "/" + f.getName()));
                Files.copy(f.toPath(), out);
                out.closeArchiveEntry();
            }
        }
        // The video id and stock id are both the stock item's id. The metadata names the three
        // files written above, with one image record at sequence 0.
        JSONObject metadata = new JSONObject().put("Category", 1).put("videoID", si.getStockid()).put("stockID", si.getStockid())
                .put("stockNumber", si.getStockNumber()).put("dealerID", session.getSelectedDealer().getId())
                .put("userID", session.getUser().getId()).put("video-file", "N1001_1.mp4").put("placeholder", "placeholder1.jpg")
                .put("imageRecords", new JSONArray().put(new JSONObject().put("pathToImage", "picture_1.jpg").put("sequenceNumber", 0)));
        // The JSON is written to disk as well, so the upload's success path has a file to delete
        // and the error path one to keep.
        video.jsonFile = app.newFileName("upload", 3);
        JSONObject upload = new JSONObject().put("compressedfile", tar).put("videopath", dir + "N1001_1.mp4")
                .put("stocknumber", si.getStockNumber()).put("metadata", metadata).put("jsonfilename", video.jsonFile);
        Files.write(new File(video.jsonFile).toPath(), upload.toString().getBytes());
        // uploadDir is set by reflection, since the test has no other way to set it.
        ReflectionHelpers.setField(video, "uploadDir", dir);
        video.mUploadJson = upload;
        return upload;
    }

    private static String ffmpeg(String out, String... input) throws Exception {
        // The first argument given becomes the value of -i after -f lavfi; later arguments follow
        // it in order, and the output path comes last.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i"));
        command.addAll(Arrays.asList(input));
        command.add(out);
        // A non-zero ffmpeg exit status fails the test at once.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return out;
    }

    /** Lets the app's threads, the main looper and its clock run until the condition holds. */
    private static void run(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round. Each round advances the main looper's clock
        // by 100 ms so delayed posts fire, then sleeps 20 ms so background threads progress; the
        // deadline is 120 s of wall-clock time.
        for (long end = System.currentTimeMillis() + 120000; !condition.call(); Thread.sleep(20)) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when there is no alert or it is dismissed; String.valueOf gives the text "null" for
        // a missing title.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }
}
