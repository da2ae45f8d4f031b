package com.dormetia.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.*;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.apps.omr.OMRActivity;
import com.dormetia.activities.apps.v360.View360Activity;
import com.dormetia.activities.auth.TermsActivity;
import com.dormetia.activities.camera2.AOVCameraPhotoPreviewActivity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.logic.Dealer;
import com.dormetia.logic.Session;
import com.dormetia.logic.StockItem;
import com.dormetia.network.RestUtils;
import com.dormetia.stubs.server.StubServer;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class H4aScratchTest {
    static void sh(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }
    static void idleJobs(App app) {
        for (int i = 0; i < 3; i++) {
            shadowOf(app.getJobHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void screens() throws Exception {
        App app = App.getInstance();
        Session session = app.getSession();
        // Terms
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        terms.findViewById(R.id.button_accept).performClick();
        assertTrue(terms.isFinishing());
        assertTrue(app.getPreferenceBoolean("HasAcceptedTerms-" + Helpers.getBuildNumber(terms), false));

        // Select app
        session.setHasAOVAccess(true); session.setHasOMRAccess(true);
        app.setGoBackToMenu(true);
        SelectAppActivity menu = Robolectric.buildActivity(SelectAppActivity.class).setup().get();
        assertFalse(app.isGoBackToMenu()); assertFalse(menu.isFinishing());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.button_aov).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.button_cma).getVisibility());
        menu.findViewById(R.id.button_omr).performClick();
        assertEquals(Session.App.OMR, session.getSelectedApp());
        assertEquals(SelectDealerActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.button_quick_video).performClick();
        Intent qi = shadowOf(menu).getNextStartedActivity();
        assertTrue(qi.getBooleanExtra("is_quick_video", false));
        assertEquals(Session.App.AOV, session.getSelectedApp());
        menu.findViewById(R.id.button_logout).performClick();
        assertTrue(session.isLogout() && menu.isFinishing());

        // OMR (CMH)
        session.setSelectedApp(Session.App.CMH);
        OMRActivity omr = Robolectric.buildActivity(OMRActivity.class).setup().get();
        assertEquals("MLS number", ((EditText) omr.findViewById(R.id.edit_ro_number)).getHint().toString());
        ((EditText) omr.findViewById(R.id.edit_ro_number)).setText("RO-1");
        ((EditText) omr.findViewById(R.id.edit_first_name)).setText("Ann");
        omr.findViewById(R.id.button_continue).performClick();
        assertEquals("RO-1", session.getRepairItem().getRo());
        assertEquals(VideoActivity.class.getName(), shadowOf(omr).getNextStartedActivity().getComponent().getClassName());

        // AddStockItem -> StockItem
        session.selectDealer(new Dealer(7, "Dealer", null, null));
        app.setStockNew(true);
        AddStockItemActivity add = Robolectric.buildActivity(AddStockItemActivity.class).setup().get();
        add.findViewById(R.id.button_continue).performClick();
        assertNull(shadowOf(add).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.edit_stock_number)).setText("S1");
        ((EditText) add.findViewById(R.id.edit_make)).setText("Ford");
        ((EditText) add.findViewById(R.id.edit_color)).setText("Red");
        add.findViewById(R.id.button_continue).performClick();
        assertEquals("S1", session.getCurrentStockItem().getStockNumber());
        assertTrue(session.getCurrentStockItem().isNewCar());
        assertEquals("Red", session.getCurrentStockItem().getColor());
        assertTrue(add.isFinishing());
        assertEquals(StockItemActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        StockItemActivity si = Robolectric.buildActivity(StockItemActivity.class).setup().get();
        assertEquals("Make: Ford", ((TextView) si.findViewById(R.id.text_make)).getText().toString());
        si.findViewById(R.id.button_video).performClick();
        assertEquals(VideoActivity.class.getName(), shadowOf(si).getNextStartedActivity().getComponent().getClassName());

        // VLR
        VLRDetailsActivity vlr = Robolectric.buildActivity(VLRDetailsActivity.class).setup().get();
        ((EditText) vlr.findViewById(R.id.edit_stock_number)).setText("Q9");
        vlr.findViewById(R.id.button_continue).performClick();
        assertEquals("Q9", session.getCurrentStockItem().getStockNumber());
        assertEquals(VideoActivity.class.getName(), shadowOf(vlr).getNextStartedActivity().getComponent().getClassName());

        // Texting
        TextingActivity tx = Robolectric.buildActivity(TextingActivity.class, new Intent(app, TextingActivity.class).putExtra("link", "http://x/v")).setup().get();
        assertEquals("http://x/v", ((EditText) tx.findViewById(R.id.text_message)).getText().toString());
        ((EditText) tx.findViewById(R.id.text_number)).setText("5551234");
        tx.findViewById(R.id.button_send).performClick();
        System.out.println("sms intent " + shadowOf(tx).getNextStartedActivity());
        assertTrue(session.isTextingSent() && tx.isFinishing());

        // Preview
        String jpg = app.newFileName("pic", 2);
        sh("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1", jpg);
        AOVCameraPhotoPreviewActivity pv = Robolectric.buildActivity(AOVCameraPhotoPreviewActivity.class, new Intent(app, AOVCameraPhotoPreviewActivity.class).putExtra("path", jpg)).setup().get();
        assertNotNull(((android.widget.ImageView) pv.findViewById(R.id.preview_image)).getDrawable());

        // View 360
        View360Activity v360 = Robolectric.buildActivity(View360Activity.class).setup().get();
        System.out.println("v360: " + ((TextView) v360.findViewById(R.id.view360_photo_count)).getText());

        // CMA
        StockItem item = new StockItem(session.getSelectedDealer(), new JSONObject().put("stock_number", "C1"), null);
        CMAStockItemActivity cma = Robolectric.buildActivity(CMAStockItemActivity.class).setup().get();
        java.lang.reflect.Method m = CMAStockItemActivity.class.getDeclaredMethod("onListItemClicked", StockItem.class);
        m.setAccessible(true);
        m.invoke(cma, item);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.customer_name)).setText("Bob");
        ((EditText) dlg.findViewById(R.id.customer_email)).setText("b@x");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", session.getCurrentStockItem().getCustomerName());
        assertEquals("b@x", session.getCurrentStockItem().getCustomerEmail());
        Intent ci; String last = null;
        while ((ci = shadowOf(cma).getNextStartedActivity()) != null) last = ci.getComponent().getClassName();
        assertEquals(VideoActivity.class.getName(), last);

        // Select music
        String video = app.newFileName("merged", 1);
        sh("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=blue:s=160x120:d=2", "-f", "lavfi", "-i", "sine=d=2", "-c:v", "mpeg4", "-c:a", "aac", "-shortest", video);
        session.getCurrentWorkItems().clear();
        session.addVideoUri(video);
        session.setVideoCombined(video);
        session.setWithAudio(false);
        SelectMusicActivity music = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) music.findViewById(R.id.music_list);
        assertEquals(7, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        idleJobs(app);
        System.out.println("music: " + session.getVideoCombinedUri() + " " + session.getCurrentWorkItems());
        assertTrue(session.isWithAudio());
        assertTrue(session.getVideoCombinedUri().contains("with_audio"));
        assertEquals(session.getVideoCombinedUri(), session.getCurrentWorkItems().get(0));
        assertTrue(music.isFinishing());

        // Upload
        StubServer server = StubServer.start();
        try {
            app.savePreferenceString("server_url", server.baseUrl());
            JSONObject login = new JSONObject(RestUtils.doPost(new StringEntity(new JSONObject().put("UserID", "demo").put("Password", "demo123").toString()),
                    "https://admin.service.example/res-tful/aovoauth", "application/json; charset=UTF-8"));
            session.setToken(login.getJSONObject("data").getString("token"));
            String dir = app.newDirUpload() + "/";
            sh("cp", session.getVideoCombinedUri(), dir + "v.mp4");
            String tar = app.newFileName("zip", 4);
            sh("tar", "-cjf", tar, "-C", dir, "v.mp4");
            String json = app.newFileName("upload", 3);
            JSONObject post = new JSONObject().put("compressedfile", tar).put("videopath", dir + "v.mp4").put("stocknumber", "S1")
                    .put("videosize", "10 KB").put("creationdate", "01 Jan 2024").put("jsonfilename", json)
                    .put("metadata", new JSONObject().put("video-file", "v.mp4").put("Category", 1).put("stockNumber", "S1"));
            FileWriter w = new FileWriter(json); w.write(post.toString()); w.close();
            UploadVideosActivity up = Robolectric.buildActivity(UploadVideosActivity.class).setup().get();
            System.out.println("upload: " + ((TextView) up.findViewById(R.id.upload_message)).getText() + " " + ((android.widget.ListView) up.findViewById(R.id.upload_list)).getAdapter().getItem(0));
            up.findViewById(R.id.button_upload).performClick();
            idleJobs(app);
            System.out.println("uploads " + server.uploads());
            assertEquals(1, server.uploads().size());
            assertTrue(server.uploads().get(0).getString("path").endsWith("cma-video-v2"));
            assertFalse(new File(json).exists()); assertFalse(new File(tar).exists()); assertFalse(new File(dir).exists());
            assertTrue(up.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void more() throws Exception {
        App app = App.getInstance();
        Session session = app.getSession();
        org.json.JSONArray one = new org.json.JSONArray().put(new JSONObject().put("silhouette_id", 3).put("sequence", 1).put("description", "Left tire").put("url", "http://127.0.0.1:1/x.png"));
        org.json.JSONArray none = new org.json.JSONArray();
        JSONObject v = new JSONObject();
        for (String a : new String[]{"outside", "trunk", "engine", "inside", "tire", "dashboard", "transmission", "compartment", "odometer"}) v.put(a, a.equals("tire") || a.equals("outside") ? one : none);
        app.getView360Manager().setupData(v);
        View360Activity v360 = Robolectric.buildActivity(View360Activity.class).setup().get();
        System.out.println("v360: " + ((TextView) v360.findViewById(R.id.view360_photo_count)).getText());
        android.widget.LinearLayout content = (android.widget.LinearLayout) v360.findViewById(R.id.view360_content);
        System.out.println("rows " + content.getChildCount());
        content.getChildAt(content.getChildCount() - 1).performClick();
        Intent cam = shadowOf(v360).getNextStartedActivity();
        System.out.println("cam " + cam + " " + cam.getExtras());
        String jpg = app.newFileName("pic", 2);
        sh("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1", jpg);
        app.getView360Manager().getTire().get(0).setImagePath(jpg);
        Robolectric.buildActivity(View360Activity.class).setup().get();
        org.robolectric.android.controller.ActivityController<View360Activity> c = Robolectric.buildActivity(View360Activity.class).setup();
        System.out.println("v360 after: " + ((TextView) c.get().findViewById(R.id.view360_photo_count)).getText());

        // continue work dialog
        String video = app.newFileName("merged", 1);
        new File(video).createNewFile();
        session.getCurrentWorkItems().clear();
        session.addVideoUri(video);
        session.setSelectedApp(Session.App.OMR);
        session.setHasOMRAccess(true);
        new com.dormetia.logic.SessionManager().save(app, session);
        SelectAppActivity menu = Robolectric.buildActivity(SelectAppActivity.class).setup().get();
        menu.findViewById(R.id.button_omr).performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog shown " + dlg.isShowing());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.isContinueWorkInProgress());
        assertEquals(SelectDealerActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
