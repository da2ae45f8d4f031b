/*
 * Exercises the photos screen of a work under Robolectric in landscape, with a stub server per
 * test. Tests sign in and set up the session by hand (selected app, first dealer, stock item 101),
 * then drive the camera screen, the extract button and the list rows, reading the selected count
 * and the latest alert. A three-second clip made by ffmpeg, one second each of red, lime and blue,
 * supplies the frames for extraction, so ffmpeg must be on the PATH. The cap on chosen photos
 * differs by app: fifty less the dealer's static images for AOV, ten for the others.
 */
package com.dormetia.activities.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.AppStart;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.common.ChatHeadService;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.Session;
import com.dormetia.logic.SessionManager;
import com.dormetia.logic.Silhouette;
import com.dormetia.logic.SilhouettesManager;
import com.dormetia.logic.StockItem;
import com.dormetia.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest {

    private StubServer server;
    private PhotosActivity photos;
    /**
     * The app singleton, shared with the code under test; its session is what the tests set up and
     * read.
     */
    private final App app = App.getInstance();

    @Before
    public void setUp() {
        // Switches the resource qualifiers to landscape before any screen is built.
        RuntimeEnvironment.setQualifiers("+land");
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void silhouetteExtraPhotoAndVideoFramesAreCountedOnThePhotosButton() throws Exception {
        start(Session.App.AOV);
        ActivityController<VideoActivity> videoScreen = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity video = videoScreen.get();
        // libraryAction(null) asks for a video to be picked; the test answers that request with
        // the generated clip, as a picker would return it.
        video.libraryAction(null);
        shadowOf(video).receiveResult(shadowOf(video).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(clip())));
        // Adding the clip finishes asynchronously; one work item in the session marks it done.
        TestSupport.waitFor(() -> app.getSession().getCurrentWorkItems().size() == 1);

        video.findViewById(R.id.video_button_photos).performClick();
        // The video screen is paused while the photos screen is in front and resumed at the end to
        // read its photos count.
        videoScreen.pause();
        ActivityController<PhotosActivity> photosScreen = Robolectric.buildActivity(PhotosActivity.class,
                shadowOf(video).getNextStartedActivity()).setup();
        photos = photosScreen.get();
        // The camera opens by itself for the first silhouette, with its overlay floating above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent silhouetteCamera = shadowOf(photos).getNextStartedActivity();
        assertTrue(silhouetteCamera.getBooleanExtra("isSilhouette", false));
        // The overlay service is started through the application, so it is read from the
        // application's shadow.
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        photosScreen.pause();
        AOVOpenCameraV2 camera = Robolectric.buildActivity(AOVOpenCameraV2.class, silhouetteCamera).setup().get();
        snap(camera);
        // After the first photo the counter moves on to the second of three silhouettes.
        assertEquals("2/3", ((TextView) camera.findViewById(R.id.text_silhouette_count)).getText().toString());
        assertEquals("1024x768", size(app.getSession().getSilhouettePicture(1).getImagePath()));
        snap(camera);
        snap(camera);
        // The third photo ends the silhouette run and finishes the camera screen.
        assertTrue(camera.isFinishing());
        photosScreen.resume();
        // Back on the photos screen the overlay service has been stopped and the count shows the
        // three silhouette photos.
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("3", count());
        ListView rows = (ListView) photos.findViewById(R.id.listViewPictures);
        // getView builds row 0 directly; both its silhouette overlay and its preview must hold a
        // bitmap.
        View row = rows.getAdapter().getView(0, null, rows);
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.silhouetteItem)).getDrawable()).getBitmap());
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imagePreview)).getDrawable()).getBitmap());

        // Camera then plus takes one extra photo, which comes back checked and at the same
        // 1024x768 size.
        photos.findViewById(R.id.btnCamera).performClick();
        photos.findViewById(R.id.btnPlus).performClick();
        photosScreen.pause();
        snap(Robolectric.buildActivity(AOVOpenCameraV2.class, shadowOf(photos).getNextStartedActivity()).setup().get());
        PhotoItem extra = app.getSession().getAdditionalPictures().get(0);
        assertTrue(extra.isChecked());
        assertEquals("1024x768", size(extra.getPath()));
        photosScreen.resume();
        assertEquals("4", count());

        // Frames at 1 s and 2 s of the 3 s clip: green and blue, not the red of its start.
        photos.findViewById(R.id.btnExtract).performClick();
        // Extract lists two frames from the clip.
        assertEquals(2, rows.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            Bitmap frame = BitmapFactory.decodeFile(((PhotoItem) rows.getAdapter().getItem(i)).getPath());
            assertEquals(1024, frame.getWidth());
            assertEquals(768, frame.getHeight());
            int pixel = frame.getPixel(512, 384);
            // For i = 0 the shift is 8 and picks the green byte, for i = 1 it is 0 and picks blue;
            // red, bits 16 to 23, must stay below 50 in both.
            assertTrue(Integer.toHexString(pixel), (pixel >> (8 - 8 * i) & 0xFF) > 200 && (pixel >> 16 & 0xFF) < 50);
        }
        // Tapping the second frame's row checks it, bringing 3 silhouettes plus 1 extra plus 1
        // frame to 5.
        rows.getAdapter().getView(1, null, rows).performClick();
        assertEquals("5", count());

        // A picture holding its bitmap is saved all the same.
        extra.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Leaving through the left button finishes the screen; the additional pictures saved by
        // then are reloaded from storage, and the one extra must be among them.
        photos.findViewById(R.id.left_button).performClick();
        assertTrue(photos.isFinishing());
        assertEquals(1, new SessionManager().load(app).getAdditionalPictures().size());
        photosScreen.pause().stop().destroy();
        videoScreen.resume();
        // With a condition already true, waitFor only idles the main looper once, running what the
        // resume posted.
        TestSupport.waitFor(() -> true);
        assertTrue(AppStart.texts(video).contains("PHOTOS (5)"));
    }

    @Test
    public void theCapIsFiftyLessTheDealersStaticImagesForAOV() throws Exception {
        // Demo Motors has 8 static images: 42 photos at most, 41 already chosen.
        ListView rows = openExtracted(Session.App.AOV, 41);
        assertEquals("41", count());
        rows.getAdapter().getView(0, null, rows).performClick();
        assertEquals("42", count());
        // A 43rd pick is refused: the alert names the cap and the row stays unchecked.
        rows.getAdapter().getView(1, null, rows).performClick();
        assertEquals("You can use up to 42 photos.", message());
        assertFalse(((PhotoItem) rows.getAdapter().getItem(1)).isChecked());
        assertEquals("42", count());
        // Unchecking row 0 frees a slot again.
        rows.getAdapter().getView(0, null, rows).performClick();
        assertEquals("41", count());

        // A camera photo past the cap is kept, unchecked.
        app.getSession().addAdditionalPicture(new PhotoItem(app.getPathToAOVFolder() + "x"));
        photos.findViewById(R.id.btnCamera).performClick();
        photos.findViewById(R.id.btnPlus).performClick();
        snap(Robolectric.buildActivity(AOVOpenCameraV2.class, shadowOf(photos).getNextStartedActivity()).setup().get());
        assertFalse(app.getSession().getAdditionalPictures().get(42).isChecked());
        assertEquals("You can use up to 42 photos. This last photo won't be used unless you deselect other photos.",
                message());
    }

    @Test
    public void otherAppsHaveNoSilhouettesAndTenPhotosAtMost() throws Exception {
        ListView rows = openExtracted(Session.App.CMA, 9);
        // With 9 chosen, the first frame makes 10 and the second is refused.
        rows.getAdapter().getView(0, null, rows).performClick();
        rows.getAdapter().getView(1, null, rows).performClick();
        assertEquals("You can use up to 10 photos.", message());
        assertEquals("10", count());
        // The silhouette button only shows an alert outside AOV.
        photos.findViewById(R.id.btnSilhouette).performClick();
        assertEquals("Silhouettes are only available for AOV.", message());
    }

    /**
     * Signs in and starts a work for the app on Demo Motors' stock item 101.
     */
    private Session start(Session.App selected) throws Exception {
        TestSupport.signIn(server, "demo", "demo123");
        Session session = app.getSession();
        session.setSelectedApp(selected);
        // The first available dealer; the stock item is built from a JSON holding only stock_id
        // 101.
        session.selectDealer(session.getAvailableDealers().get(0));
        session.setCurrentStockItem(new StockItem(session.getSelectedDealer(), new JSONObject().put("stock_id", 101), null));
        return session;
    }

    /**
     * Opens the photos of a work with the 3 s clip and the given number of chosen extra photos,
     * and shows the frames taken from the clip.
     */
    private ListView openExtracted(Session.App selected, int chosen) throws Exception {
        Session session = start(selected);
        // The clip's path becomes the work's video, the source of the frames extraction takes.
        session.addVideoUri(clip().getPath());
        for (int i = 0; i < chosen; i++) {
            // The paths under the AOV folder have no file written by the test; only their checked
            // state counts toward the cap.
            PhotoItem photo = new PhotoItem(app.getPathToAOVFolder() + "extra" + i);
            photo.setCheck(true);
            session.addAdditionalPicture(photo);
        }
        // One of the dealer's silhouettes has an overlay the server no longer has. AOV lists the
        // silhouettes first: the last row asks for it.
        SilhouettesManager silhouettes = new SilhouettesManager(app);
        // Silhouette group 1 gets an entry whose url names a file on the stub server; saving it
        // lets the new photos screen load it.
        silhouettes.getSilhouettes().get(1).add(new Silhouette(new JSONObject().put("id", 9).put("url", server.baseUrl() + "/files/gone.png")));
        silhouettes.save(app);
        photos = Robolectric.buildActivity(PhotosActivity.class).setup().get();
        ListView rows = (ListView) photos.findViewById(R.id.listViewPictures);
        // Building the last row's view makes the screen request that overlay; nothing here waits
        // on the result.
        rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
        // Extract is tapped while the frames are still being taken from the clip.
        while (session.getPictures().isEmpty()) {
            Thread.sleep(5);
        }
        photos.findViewById(R.id.btnExtract).performClick();
        // The 3 s clip yields two frames.
        TestSupport.waitFor(() -> session.getPictures().size() == 2);
        assertEquals(2, rows.getAdapter().getCount());
        return rows;
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String count() {
        return ((TextView) photos.findViewById(R.id.selectedCount)).getText().toString();
    }

    private static void snap(AOVOpenCameraV2 camera) throws Exception {
        View shutter = camera.findViewById(R.id.take_photo);
        shutter.performClick();
        // snap returns only once the shutter is enabled again after the click.
        TestSupport.waitFor(shutter::isEnabled);
    }

    private File clip() throws Exception {
        File clip = new File(app.getExternalFilesDir(null), "pick.mp4");
        // The ffmpeg exit code must be 0; three 320x240 one-second segments are joined into one
        // clip written to the app's external files folder.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "color=red:s=320x240:d=1[a];color=lime:s=320x240:d=1[b];color=blue:s=320x240:d=1[c];[a][b][c]concat=n=3",
                "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
        return clip;
    }

    private static String size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, giving width x height without loading the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth + "x" + options.outHeight;
    }
}
