/*
 * Covers two paths through the AOV menu under Robolectric. One browses the new-car stock through
 * the list filter, search, clip playback and a stock item down to the video screen. The other
 * writes a pending upload package to disk before opening the menu, and sends it through the upload
 * screen to the stub server. menu and rows are shared with InventoryActivityTest: menu signs in
 * and opens the AOV menu for the first dealer, and rows reads the stock numbers in the list's
 * adapter.
 */
package com.dormetia.activities.apps.aov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.apps.StockItemActivity;
import com.dormetia.activities.apps.UploadVideosActivity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.StockItem;
import com.dormetia.stubs.server.StubServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The AOV menu as a signed-in user with dealer 1 (Demo Motors) meets it: the stock of one kind
 * down to a video for an item, and the packages left waiting for upload.
 */
@RunWith(RobolectricTestRunner.class)
public class AOVActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, already running
     * before the test starts.
     */
    private final StubServer server = StubServer.start();

    @After
    public void stop() {
        server.stop();
    }

    /** Signs in, picks the AOV app and the first dealer: the AOV menu. */
    static AOVActivity menu(StubServer server) throws Exception {
        SelectAppActivity apps = TestSupport.signIn(server, "demo", "demo123");
        apps.findViewById(R.id.button_aov).performClick();
        SelectDealerActivity dealers = TestSupport.next(apps, SelectDealerActivity.class);
        // The list's shadow clicks dealer row 0 by position, with no row view needed.
        shadowOf((ListView) dealers.findViewById(R.id.listViewDealer)).performItemClick(0);
        return TestSupport.next(dealers, AOVActivity.class);
    }

    /** The stock numbers of the rows the list shows. */
    static List<String> rows(InventoryActivity inventory) {
        ListView list = inventory.findViewById(R.id.stockList);
        List<String> out = new ArrayList<>();
        // Reads the adapter rather than the child views, so rows not laid out still count; each
        // item must be a StockItem.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((StockItem) list.getAdapter().getItem(i)).getStockNumber());
        }
        return out;
    }

    @Test
    public void newCarsFilteredDownToAVideoForOne() throws Exception {
        AOVActivity aov = menu(server);
        // The menu's image view holds a drawable once the menu is up.
        assertTrue(((android.widget.ImageView) aov.findViewById(R.id.imgView)).getDrawable() != null);
        aov.findViewById(R.id.btnNewVehicle).performClick();
        InventoryActivity inventory = TestSupport.next(aov, InventoryActivity.class);
        boolean loading = false;
        // Every dialog shown so far is searched, so the check holds even if the loader is already
        // gone by now.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            loading |= d instanceof ProgressDialog && "Loading...".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()));
        }
        assertTrue(loading);
        TestSupport.waitFor(() -> rows(inventory).size() > 0);
        // Only the new car of the three; the session keeps them all, sorted by make.
        assertEquals(List.of("N1001"), rows(inventory));
        List<String> makes = new ArrayList<>();
        for (StockItem item : App.getInstance().getSession().getStockItems()) {
            makes.add(item.getMake());
        }
        assertEquals(List.of("Ford", "Honda", "Toyota"), makes);

        EditText search = inventory.findViewById(R.id.search);
        // Search filters the shown rows: F150 matches none of them, and clearing the text restores
        // N1001.
        search.setText("F150");
        assertEquals(List.of(), rows(inventory));
        search.setText("");
        assertEquals(List.of("N1001"), rows(inventory));
        search.setText("civic");
        ListView list = inventory.findViewById(R.id.stockList);
        // The play button of row 0's view starts a viewer intent for the item's clip on the stub
        // server.
        list.getAdapter().getView(0, null, list).findViewById(R.id.stock_play).performClick();
        Intent play = shadowOf(inventory).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(server.baseUrl() + "/files/clip.mp4", play.getDataString());

        shadowOf(list).performItemClick(0);
        StockItemActivity item = TestSupport.next(inventory, StockItemActivity.class);
        assertEquals("Stock number: N1001", ((TextView) item.findViewById(R.id.text_stock_number)).getText().toString());
        item.findViewById(R.id.button_video).performClick();
        Intent video = shadowOf(item).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The item opened, N1001, is held by the session as the current stock item with stock id
        // 101.
        assertEquals(101, App.getInstance().getSession().getCurrentStockItem().getStockid());
    }

    @Test
    public void pendingPackageGoesOutThroughUploadVideos() throws Exception {
        // The running application, cast to App for its folder and file-name helpers.
        App app = (App) org.robolectric.RuntimeEnvironment.getApplication();
        // What StepBaseActivity.checkVideoUpload leaves behind once past its archive step, which
        // the Chilkat licence check stops here: the upload folder, its tar.bz2 and the upload JSON.
        File dir = new File(app.newDirUpload());
        File video = new File(dir, "merged_1.mp4");
        try (InputStream in = StubServer.class.getResourceAsStream("/server/files/clip.mp4")) {
            Files.copy(in, video.toPath());
        }
        String archive = app.newFileName("zip", 4);
        // A bzip2-compressed tar holding the clip under the upload folder's name.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(new FileOutputStream(archive)))) {
            tar.putArchiveEntry(new TarArchiveEntry(video, dir.getName() + "/" + video.getName()));
            Files.copy(video.toPath(), tar);
            tar.closeArchiveEntry();
        }
        File json = new File(app.newFileName("upload", 3));
        // The metadata is what the upload carries; its stockNumber is checked in what the server
        // received.
        JSONObject metadata = new JSONObject().put("Category", 1).put("videoID", 101).put("stockID", 101)
                .put("stockNumber", "N1001").put("make", "Honda").put("isNew", true).put("dealerID", 1).put("userID", 1)
                .put("video-file", video.getName()).put("imageRecords", new JSONArray());
        // The upload JSON ties the archive, the video and the metadata together and records its
        // own path as jsonfilename.
        Files.write(json.toPath(), new JSONObject().put("compressedfile", archive).put("videopath", video.getPath())
                .put("stocknumber", "N1001").put("videosize", video.length() / 1000 + " KB").put("creationdate", "01 Jan 2025")
                .put("metadata", metadata).put("jsonfilename", json.getPath()).toString().getBytes(StandardCharsets.UTF_8));

        AOVActivity aov = menu(server);
        View banner = aov.findViewById(R.id.videos_to_upload_dialog);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("You have 1 videos to upload.\nUpload now?",
                ((TextView) aov.findViewById(R.id.video_to_upload_message)).getText().toString());
        ((ViewGroup) ((ViewGroup) banner).getChildAt(1)).getChildAt(0).performClick();
        UploadVideosActivity upload = TestSupport.next(aov, UploadVideosActivity.class);
        assertEquals("1 videos to upload.", ((TextView) upload.findViewById(R.id.upload_message)).getText().toString());
        upload.findViewById(R.id.button_upload).performClick();
        // The upload screen finishes once the upload is done.
        TestSupport.waitFor(() -> upload.isFinishing());

        // Exactly one upload reached the stub server, with the package's metadata and the clip's
        // file name.
        assertEquals(1, server.uploads().size());
        JSONObject sent = server.uploads().get(0);
        assertEquals("N1001", sent.getJSONObject("metadata").getString("stockNumber"));
        assertEquals(video.getName(), sent.getJSONArray("files").getString(0));
        // After the upload, the JSON, the archive and the upload folder are all gone.
        assertFalse(json.exists() || new File(archive).exists() || dir.exists());
    }
}
