package com.dormetia.activities.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.AppStart;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.apps.StockItemActivity;
import com.dormetia.activities.apps.aov.AOVActivity;
import com.dormetia.activities.apps.aov.InventoryActivity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScratchWalkTest {

    static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void click(Activity a, String text) {
        byText(a.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(ListView lv, int i) {
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    static View byClass(View v, Class<?> c) {
        if (c.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byClass(((ViewGroup) v).getChildAt(i), c);
                if (f != null) return f;
            }
        }
        return null;
    }

    static String probe(String f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type,codec_name,duration", "-of", "compact", f).redirectErrorStream(true).start();
        return new String(p.getInputStream().readAllBytes());
    }

    VideoActivity open(StubServer server) throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        SelectAppActivity menu = TestSupport.signIn(server, "demo", "demo123");
        menu.findViewById(R.id.button_aov).performClick();
        SelectDealerActivity dealers = TestSupport.next(menu, SelectDealerActivity.class);
        pick((ListView) dealers.findViewById(R.id.listViewDealer), 0);
        AOVActivity aov = TestSupport.next(dealers, AOVActivity.class);
        aov.findViewById(R.id.btnNewVehicle).performClick();
        InventoryActivity inv = TestSupport.next(aov, InventoryActivity.class);
        final ListView stock = (ListView) inv.findViewById(R.id.stockList);
        TestSupport.waitFor(() -> stock.getAdapter().getCount() > 0);
        pick(stock, 0);
        StockItemActivity item = TestSupport.next(inv, StockItemActivity.class);
        item.findViewById(R.id.button_video).performClick();
        return TestSupport.next(item, VideoActivity.class);
    }

    void take(VideoActivity video, int ms) throws Exception {
        click(video, "Record");
        Intent cam = shadowOf(video).getNextStartedActivityForResult().intent;
        AOVOpenCameraV2 camera = Robolectric.buildActivity(AOVOpenCameraV2.class, cam).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        camera.findViewById(R.id.take_photo).performClick();
        shadowOf(video).receiveResult(cam, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        TestSupport.waitFor(() -> true);
    }

    static String dialogs() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog) b.append("[" + shadowOf((android.app.AlertDialog) d).getTitle() + "|" + shadowOf((android.app.AlertDialog) d).getMessage() + "|" + d.isShowing() + "] ");
            else b.append(d + " ");
        }
        return b.toString();
    }

    @Test
    public void walk2() throws Exception {
        StubServer server = StubServer.start();
        try {
            VideoActivity video = open(server);
            final com.dormetia.logic.Session s = App.getInstance().getSession();
            click(video, "Edit");
            System.out.println("after edit: " + dialogs());
            click(video, "PREVIEW");
            System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            take(video, 1000);
            System.out.println("short: " + dialogs() + " items " + s.getCurrentWorkItems());
            take(video, 2000);
            take(video, 2000);
            take(video, 2000);
            System.out.print(AppStart.texts(video));
            ViewGroup rows = (ViewGroup) video.findViewById(R.id.videoSequences);
            for (int r = 0; r < rows.getChildCount(); r++) System.out.println("row " + r + ": " + ((ViewGroup) rows.getChildAt(r)).getChildCount());
            // library pick, file uri
            java.io.File gal = new java.io.File(video.getExternalFilesDir(null), "gallery.mp4");
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=160x90:r=15", "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", gal.getPath()).inheritIO().start();
            p.waitFor();
            click(video, "Library");
            Intent lib = shadowOf(video).getNextStartedActivityForResult().intent;
            System.out.println("lib " + lib);
            android.content.ContentResolver cr = video.getContentResolver();
            android.net.Uri cu = android.net.Uri.parse("content://gallery/video/77");
            shadowOf(cr).registerInputStreamSupplier(cu, () -> { try { return new java.io.FileInputStream(gal); } catch (Exception e) { throw new RuntimeException(e); } });
            shadowOf(video).receiveResult(lib, android.app.Activity.RESULT_OK, new Intent().setData(cu));
            TestSupport.waitFor(() -> true);
            System.out.print(AppStart.texts(video));
            System.out.println("items " + s.getCurrentWorkItems());
            for (int r = 0; r < rows.getChildCount(); r++) System.out.println("row " + r + ": " + ((ViewGroup) rows.getChildAt(r)).getChildCount());
            // intro from library
            video.findViewById(R.id.btnIntro).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            android.app.AlertDialog opts = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("intro opts " + java.util.Arrays.toString(shadowOf(opts).getItems()));
            shadowOf(opts).clickOnItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            Intent il = shadowOf(video).getNextStartedActivityForResult().intent;
            System.out.println("intro lib " + il);
            shadowOf(video).receiveResult(il, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(gal)));
            TestSupport.waitFor(() -> true);
            System.out.println("intro " + (s.getVideoIntro() == null ? null : s.getVideoIntro().getUri()));
            // outro selfie
            video.findViewById(R.id.btnOutro).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            Intent cam = shadowOf(video).getNextStartedActivityForResult().intent;
            System.out.println("selfie " + cam + " facing " + cam.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
            AOVOpenCameraV2 camera = Robolectric.buildActivity(AOVOpenCameraV2.class, cam).setup().get();
            camera.findViewById(R.id.take_photo).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            camera.findViewById(R.id.take_photo).performClick();
            shadowOf(video).receiveResult(cam, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
            TestSupport.waitFor(() -> true);
            System.out.println("outro " + (s.getVideoOutro() == null ? null : s.getVideoOutro().getUri()));
            System.out.print(AppStart.texts(video));
            for (int r = 0; r < rows.getChildCount(); r++) System.out.println("row " + r + ": " + ((ViewGroup) rows.getChildAt(r)).getChildCount());
            // default video as intro
            video.findViewById(R.id.btnIntro).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            opts = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("intro opts " + java.util.Arrays.toString(shadowOf(opts).getItems()));
            if (shadowOf(opts).getItems().length > 2) {
                shadowOf(opts).clickOnItem(2);
                TestSupport.waitFor(() -> s.getVideoIntro() != null && s.getVideoIntro().getUri().endsWith("default_intro.mp4"));
                System.out.println("intro " + s.getVideoIntro().getUri() + " " + dialogs());
                System.out.println(probe(s.getVideoIntro().getUri()));
            }
            System.out.print(AppStart.texts(video));
            System.out.println("intro children " + ((ViewGroup) video.findViewById(R.id.btnIntro)).getChildCount());
        } finally {
            server.stop();
        }
    }

    static java.util.List<View> thumbs(VideoActivity v) {
        java.util.List<View> out = new java.util.ArrayList<>();
        ViewGroup rows = (ViewGroup) v.findViewById(R.id.videoSequences);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View f = row.getChildAt(c);
                if (f.findViewById(R.id.videoFrame) != null && f.getId() != R.id.btnIntro && f.getId() != R.id.btnOutro) out.add(f);
            }
        }
        return out;
    }

    static String rowsText(VideoActivity v) {
        StringBuilder b = new StringBuilder();
        ViewGroup rows = (ViewGroup) v.findViewById(R.id.videoSequences);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            b.append("[");
            for (int c = 0; c < row.getChildCount(); c++) {
                View f = row.getChildAt(c);
                if (f.getId() == R.id.btnIntro) b.append("INTRO");
                else if (f.getId() == R.id.btnOutro) b.append("OUTRO");
                else b.append(((TextView) f.findViewById(R.id.videoDuration)).getText() + ":" + new java.io.File(String.valueOf(f.getTag())).getName());
                b.append(" ");
            }
            b.append("] ");
        }
        return b.toString();
    }

    @Test
    public void walk3() throws Exception {
        StubServer server = StubServer.start();
        try {
            VideoActivity video = open(server);
            final com.dormetia.logic.Session s = App.getInstance().getSession();
            click(video, "DEALERSHIP: Demo Motors");
            System.out.println("expanded " + video.findViewById(R.id.frameDealerInfoExpanded).getVisibility() + " collapsed " + video.findViewById(R.id.frameDealerInfoCollapsed).getVisibility());
            video.findViewById(R.id.frameDealerInfoCollapsed).performClick();
            System.out.println("expanded " + video.findViewById(R.id.frameDealerInfoExpanded).getVisibility() + " collapsed " + video.findViewById(R.id.frameDealerInfoCollapsed).getVisibility());
            take(video, 2000);
            take(video, 3000);
            System.out.println(rowsText(video) + " items " + s.getCurrentWorkItems());
            java.util.List<View> th = thumbs(video);
            View innerA = th.get(0).findViewById(R.id.videoFrame);
            innerA.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            System.out.println("innerA vis " + innerA.getVisibility());
            android.view.DragEvent drop = org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(android.view.DragEvent.ACTION_DROP).setLocalState(innerA).build();
            System.out.println("dispatch " + th.get(1).dispatchDragEvent(drop));
            System.out.println(rowsText(video) + " items " + s.getCurrentWorkItems() + " innerA vis " + innerA.getVisibility() + " parentIsB " + (innerA.getParent() == th.get(1)));
            click(video, "PREVIEW");
            android.widget.VideoView vv = (android.widget.VideoView) video.findViewById(R.id.videoView);
            System.out.println("preview vis " + vv.getVisibility() + " uri " + shadowOf(vv).getVideoPath() + " state " + shadowOf(vv).getCurrentVideoState());
            vv.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            System.out.println("after touch vis " + vv.getVisibility());
            click(video, "Edit");
            for (View t : thumbs(video)) System.out.println("del vis " + t.findViewById(R.id.button_delete).getVisibility());
            String victim = s.getCurrentWorkItems().get(0);
            View t0 = null;
            for (View t : thumbs(video)) if (String.valueOf(t.getTag()).endsWith(new java.io.File(victim).getName())) t0 = t;
            t0.findViewById(R.id.button_delete).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            android.app.AlertDialog conf = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("confirm " + shadowOf(conf).getMessage());
            conf.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(rowsText(video) + " items " + s.getCurrentWorkItems() + " victim exists " + new java.io.File(victim).exists());
            for (View t : thumbs(video)) System.out.println("del vis " + t.findViewById(R.id.button_delete).getVisibility());
            take(video, 2000);
            System.out.println(rowsText(video) + " items " + s.getCurrentWorkItems());
            // reopen
            java.util.List<String> saved = new java.util.ArrayList<>(s.getCurrentWorkItems());
            com.dormetia.logic.Session loaded = new com.dormetia.logic.SessionManager().load(video);
            System.out.println("saved items " + loaded.getCurrentWorkItems());
            VideoActivity again = Robolectric.buildActivity(VideoActivity.class, new Intent(video, VideoActivity.class)).setup().get();
            TestSupport.waitFor(() -> true);
            System.out.println("reopened " + rowsText(again));
            // combine then edit
            click(again, "COMBINE");
            TestSupport.waitFor(() -> s.getCurrentWorkItems().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
            click(again, "Edit");
            System.out.println("after combine edit: " + shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // silence
            click(again, "SOUND");
            shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            TestSupport.waitFor(() -> s.isWithAudio() && s.getCurrentWorkItems().size() == 1 && s.getCurrentWorkItems().get(0).contains("with_audio") && !ShadowDialog.getLatestDialog().isShowing());
            System.out.println("silence " + rowsText(again) + probe(s.getCurrentWorkItems().get(0)) + level(s.getCurrentWorkItems().get(0)));
            // keep original
            click(again, "SOUND");
            shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("keep " + rowsText(again) + s.getCurrentWorkItems() + " withAudio " + s.isWithAudio());
            // cancel
            click(again, "Cancel");
            android.app.AlertDialog cd = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("cancel dlg " + shadowOf(cd).getTitle() + " " + shadowOf(cd).getMessage());
            String last = s.getCurrentWorkItems().get(0);
            cd.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> again.isFinishing());
            System.out.println("cancelled items " + s.getCurrentWorkItems() + " file " + new java.io.File(last).exists() + " saved " + new com.dormetia.logic.SessionManager().exists(video));
        } finally {
            server.stop();
        }
    }

    static String level(String f) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-i", f, "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        String o = new String(p.getInputStream().readAllBytes());
        int k = o.indexOf("max_volume");
        return k < 0 ? "no level" : o.substring(k, o.indexOf('\n', k));
    }

    @Test
    public void walk() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        StubServer server = StubServer.start();
        try {
            SelectAppActivity menu = TestSupport.signIn(server, "demo", "demo123");
            menu.findViewById(R.id.button_aov).performClick();
            SelectDealerActivity dealers = TestSupport.next(menu, SelectDealerActivity.class);
            pick((ListView) dealers.findViewById(R.id.listViewDealer), 0);
            AOVActivity aov = TestSupport.next(dealers, AOVActivity.class);
            aov.findViewById(R.id.btnNewVehicle).performClick();
            InventoryActivity inv = TestSupport.next(aov, InventoryActivity.class);
            final ListView stock = (ListView) inv.findViewById(R.id.stockList);
            TestSupport.waitFor(() -> stock.getAdapter().getCount() > 0);
            pick(stock, 0);
            StockItemActivity item = TestSupport.next(inv, StockItemActivity.class);
            item.findViewById(R.id.button_video).performClick();
            VideoActivity video = TestSupport.next(item, VideoActivity.class);
            System.out.print(AppStart.texts(video));
            System.out.println("dialog: " + ShadowDialog.getLatestDialog());
            for (int n = 0; n < 2; n++) {
                click(video, "Record");
                Intent cam = shadowOf(video).getNextStartedActivityForResult().intent;
                System.out.println("cam: " + cam);
                AOVOpenCameraV2 camera = Robolectric.buildActivity(AOVOpenCameraV2.class, cam).setup().get();
                camera.findViewById(R.id.take_photo).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
                camera.findViewById(R.id.take_photo).performClick();
                System.out.println("camera result " + shadowOf(camera).getResultCode() + " " + shadowOf(camera).getResultIntent());
                shadowOf(video).receiveResult(cam, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
                TestSupport.waitFor(() -> true);
                System.out.print(AppStart.texts(video));
                System.out.println("items " + App.getInstance().getSession().getCurrentWorkItems());
            }
            Dialog d = ShadowDialog.getLatestDialog();
            System.out.println("dialog: " + d + " " + (d != null && d.isShowing()));
            final com.dormetia.logic.Session s = App.getInstance().getSession();
            click(video, "COMBINE");
            System.out.println("progress: " + ShadowDialog.getLatestDialog() + " " + shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
            TestSupport.waitFor(() -> s.getCurrentWorkItems().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
            System.out.print(AppStart.texts(video));
            System.out.println("items " + s.getCurrentWorkItems() + " combined " + s.getVideoCombinedUri());
            System.out.println(probe(s.getCurrentWorkItems().get(0)));
            click(video, "SOUND");
            android.app.AlertDialog opts = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("opts " + java.util.Arrays.toString(shadowOf(opts).getItems()));
            shadowOf(opts).clickOnItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            android.app.AlertDialog music = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            ListView ml = (ListView) byClass(music.getWindow().getDecorView(), ListView.class);
            for (int i = 0; i < ml.getAdapter().getCount(); i++) System.out.println("track " + ml.getAdapter().getItem(i));
            pick(ml, 1);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            TestSupport.waitFor(() -> s.isWithAudio() && !ShadowDialog.getLatestDialog().isShowing());
            System.out.print(AppStart.texts(video));
            System.out.println("items " + s.getCurrentWorkItems() + " combined " + s.getVideoCombinedUri());
            System.out.println(probe(s.getCurrentWorkItems().get(0)));
            com.dormetia.ui.VideoButton sb = (com.dormetia.ui.VideoButton) video.findViewById(R.id.video_button_sound);
            System.out.println("sound active " + sb.isActive());
            System.out.println("T " + System.currentTimeMillis());
            // voice over
            click(video, "SOUND");
            shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            Intent vi = shadowOf(video).getNextStartedActivityForResult().intent;
            System.out.println("voice " + vi);
            org.robolectric.android.controller.ActivityController<com.dormetia.activities.apps.VoiceOverActivity> vc = Robolectric.buildActivity(com.dormetia.activities.apps.VoiceOverActivity.class, vi).setup();
            com.dormetia.activities.apps.VoiceOverActivity vo = vc.get();
            System.out.print(AppStart.texts(vo));
            vo.findViewById(R.id.btnRecordAudio).performClick();
            for (int i = 0; i < 6; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); Thread.sleep(1100); shadowOf(Looper.getMainLooper()).idle(); System.out.println("remaining " + ((TextView) vo.findViewById(R.id.remainingSeconds)).getText() + " use " + vo.findViewById(R.id.btnUseAudio).isEnabled()); }
            vo.findViewById(R.id.btnUseAudio).performClick();
            System.out.println("vo result " + shadowOf(vo).getResultCode() + " audio " + App.getInstance().getAudioFileName() + " exists " + new java.io.File(App.getInstance().getAudioFileName()).exists());
            shadowOf(video).receiveResult(vi, shadowOf(vo).getResultCode(), shadowOf(vo).getResultIntent());
            vc.pause().stop().destroy();
            final String before = s.getCurrentWorkItems().get(0);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            TestSupport.waitFor(() -> !s.getCurrentWorkItems().isEmpty() && !s.getCurrentWorkItems().get(0).equals(before) && !ShadowDialog.getLatestDialog().isShowing());
            System.out.println("items " + s.getCurrentWorkItems() + " combined " + s.getVideoCombinedUri());
            System.out.println(probe(s.getCurrentWorkItems().get(0)));
            System.out.println("T " + System.currentTimeMillis());
        } finally {
            server.stop();
        }
    }
}
