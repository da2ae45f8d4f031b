/*
 * Robolectric tests for the AOV camera screen in landscape, signed in on a StubServer with the
 * first dealer and stock item 101 selected. The first test writes JPEGs of set sizes and passes
 * each to onPhotoSaved. It then polls until the session lists the photo and checks the size of the
 * file on disk. The second test fills the camera's silhouette list with PhotoItems for silhouette
 * group 1 and runs in silhouette mode. It follows how feed images from the server fill slots, how
 * a taken photo replaces one, and how reset brings the feed image back. Every screen comes from
 * camera(), and tearDown stops the server.
 */
package com.dormetia.activities.opencamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.camera2.AOVCameraPhotoPreviewActivity;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.Session;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AOVOpenCameraV2Test {

    private StubServer server;
    private final App app = App.getInstance();

    @Before
    public void setUp() throws Exception {
        // Adds the landscape qualifier to the resource configuration before any screen in these
        // tests is built.
        RuntimeEnvironment.setQualifiers("+land");
        server = StubServer.start();
        TestSupport.signIn(server, "demo", "demo123");
        Session session = app.getSession();
        session.setSelectedApp(Session.App.AOV);
        session.selectDealer(session.getAvailableDealers().get(0));
        // The current stock item is built from a JSON object with stock_id 101 only.
        session.setCurrentStockItem(new StockItem(session.getSelectedDealer(), new JSONObject().put("stock_id", 101), null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void photosOverTenTwentyFourPixelsAreResizedInPlaceByOrientation() throws Exception {
        AOVOpenCameraV2 camera = camera(false);
        // The sides keep their ratio. The last photo's scaled copy can't be written (a folder has
        // its name), so that photo stays as taken.
        int[][] sizes = {{2000, 1200, 1024, 614}, {900, 1600, 576, 1024}, {1024, 1024, 1024, 1024}, {1600, 1600, 1600, 1600}};
        new File(app.getPathToAOVFolder(), "photo3_res.jpg").mkdir();
        for (int i = 0; i < sizes.length; i++) {
            File photo = new File(app.getPathToAOVFolder(), "photo" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(sizes[i][0], sizes[i][1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Handling runs in the background, so the test polls until the session lists this
            // photo.
            camera.onPhotoSaved(photo);
            final int taken = i + 1;
            TestSupport.waitFor(() -> app.getSession().getAdditionalPictures().size() == taken);
            // The listed path is the original file, so the resized image replaces it in place.
            assertEquals(photo.getAbsolutePath(), app.getSession().getAdditionalPictures().get(i).getPath());
            Bitmap resized = BitmapFactory.decodeFile(photo.getPath());
            assertEquals(sizes[i][2], resized.getWidth());
            assertEquals(sizes[i][3], resized.getHeight());
        }
    }

    @Test
    public void feedImagesFillTheFirstEmptySlotsAndResetBringsThemBack() throws Exception {
        List<PhotoItem> items = new ArrayList<>();
        // Each silhouette of group 1 becomes a PhotoItem with a null second argument, so the
        // screen starts with those slots.
        for (Silhouette s : new SilhouettesManager(app).getSilhouettes().get(1)) {
            items.add(new PhotoItem(s, null));
        }
        app.setSilhouettes(items);
        AOVOpenCameraV2 camera = camera(true);
        ImageView preview = (ImageView) camera.findViewById(R.id.image_preview);
        View reset = camera.findViewById(R.id.button_reset);
        String feed = server.baseUrl() + "/files/feed_1.png";
        // Polls until the preview has a bitmap, that is until the first feed image has loaded.
        TestSupport.waitFor(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap() != null);
        // Slot 0 takes feed_1 from the server, and reset stays hidden while the slot holds its
        // feed image.
        assertEquals(feed, items.get(0).getPath());
        assertEquals(feed, app.getSession().getSilhouettePicture(1).getImagePath());
        assertEquals(View.INVISIBLE, reset.getVisibility());

        View shutter = camera.findViewById(R.id.take_photo);
        // The shutter is disabled while the photo is saved. The photo then replaces slot 0's feed
        // image, and slot 1 holds feed_2.
        shutter.performClick();
        TestSupport.waitFor(shutter::isEnabled);
        assertEquals(server.baseUrl() + "/files/feed_2.png", items.get(1).getPath());
        String photo = items.get(0).getPath();
        assertTrue(new File(photo).exists());

        // Back on slot 0, which now holds a photo, reset is shown and tapping the preview opens
        // the preview screen with that file's path.
        camera.findViewById(R.id.button_previous_silhouette).performClick();
        assertEquals(View.VISIBLE, reset.getVisibility());
        preview.performClick();
        Intent shown = shadowOf(camera).getNextStartedActivity();
        assertEquals(AOVCameraPhotoPreviewActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(photo, shown.getStringExtra("path"));

        // Reset deletes the photo file, puts feed_1 back into slot 0 and hides reset again.
        reset.performClick();
        TestSupport.waitFor(() -> true);
        assertFalse(new File(photo).exists());
        assertEquals(feed, items.get(0).getPath());
        assertEquals(View.INVISIBLE, reset.getVisibility());

        // The third slot has no feed image to go back to, so it offers no reset.
        camera.findViewById(R.id.button_next_silhouette).performClick();
        shutter.performClick();
        TestSupport.waitFor(shutter::isEnabled);
        camera.findViewById(R.id.button_previous_silhouette).performClick();
        assertEquals(View.VISIBLE, reset.getVisibility());
        camera.findViewById(R.id.button_next_silhouette).performClick();
        assertEquals(View.INVISIBLE, reset.getVisibility());
    }

    /**
     * Builds the camera with type 3 and silhouette index 0; the flag switches silhouette mode on
     * or off.
     */
    private AOVOpenCameraV2 camera(boolean silhouettes) {
        Intent intent = new Intent(app, AOVOpenCameraV2.class).putExtra("type", 3)
                .putExtra("silhouetteIndex", 0).putExtra("isSilhouette", silhouettes);
        return Robolectric.buildActivity(AOVOpenCameraV2.class, intent).setup().get();
    }
}
