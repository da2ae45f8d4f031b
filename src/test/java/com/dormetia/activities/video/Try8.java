package com.dormetia.activities.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.dormetia.App;
import com.dormetia.AppStart;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Try8 {

    static String clip(String name, String color) throws Exception {
        File f = new File(App.getInstance().getPathToAOVFolder(), name);
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=" + color + ":s=320x240:d=3",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", f.getPath()).inheritIO().start();
        p.waitFor();
        return f.getPath();
    }

    static void dump(String what) {
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("== " + what + ": dialog " + (d == null ? null : d.getClass().getSimpleName() + " showing=" + d.isShowing()));
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        if (a != null) {
            System.out.println("   alert title=" + shadowOf(a).getTitle() + " msg=" + shadowOf(a).getMessage() + " items=" + (a.getListView()==null?null:Arrays.toString(shadowOf(a).getItems())) + " showing=" + a.isShowing());
        }
    }

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        try {
            SelectAppActivity menu = TestSupport.signIn(server, "demo", "demo123");
            menu.findViewById(R.id.button_cma).performClick();
            SelectDealerActivity dealers = TestSupport.next(menu, SelectDealerActivity.class);
            ListView lv = dealers.findViewById(R.id.listViewDealer);
            lv.performItemClick(null, 0, 0);
            CMAStockItemActivity stock = TestSupport.next(dealers, CMAStockItemActivity.class);
            ListView sl = stock.findViewById(R.id.stockList);
            TestSupport.waitFor(() -> sl.getAdapter() != null && sl.getAdapter().getCount() > 0);
            sl.performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            VideoActivity video = TestSupport.next(stock, VideoActivity.class);
            System.out.print(AppStart.texts(video));
            for (String c : new String[]{"red", "blue"}) {
                video.libraryAction(null);
                Intent pick = shadowOf(video).getNextStartedActivityForResult().intent;
                shadowOf(video).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(clip(c + ".mp4", c)))));
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("work items " + App.getInstance().getSession().getCurrentWorkItems());
            String jpg = new File(App.getInstance().getPathToAOVFolder(), "pic_1.jpg").getPath();
            new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=green:s=64x48", "-frames:v", "1", jpg).start().waitFor();
            com.dormetia.logic.PhotoItem pi = new com.dormetia.logic.PhotoItem(jpg); pi.setCheck(true);
            App.getInstance().getSession().addPicture(pi);
            String sj = new File(App.getInstance().getPathToAOVFolder(), "sil_1.jpg").getPath();
            new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=yellow:s=64x48", "-frames:v", "1", sj).start().waitFor();
            com.dormetia.logic.Silhouette sil = new com.dormetia.logic.Silhouette(new org.json.JSONObject("{\"id\":1,\"silhouette_id\":11,\"position\":1,\"url\":\"x\"}"));
            sil.setImagePath(sj);
            App.getInstance().getSession().putSilhouettePicture(1, sil);
            video.exportAction(null);
            shadowOf(Looper.getMainLooper()).idle();
            dump("after export");
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 40; i++) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }
            dump("after combine");
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(a).clickOnItem(0);
            for (int i = 0; i < 80; i++) { Thread.sleep(250); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }
            dump("after export with");
            System.out.println("combined " + App.getInstance().getSession().getVideoCombinedUri());
            for (File f : new File(App.getInstance().getPathToAOVFolder()).listFiles()) {
                System.out.println("  aov " + f + " " + f.length());
                if (f.isDirectory()) for (File g : f.listFiles()) System.out.println("     " + g + " " + g.length());
            }
            for (File f : new File(App.getInstance().getCameraRollDir()).listFiles()) System.out.println("  roll " + f + " " + f.length());
            System.out.println("mUploadJson " + video.mUploadJson);
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) System.out.println("shown: " + shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage());
        } finally {
            server.stop();
        }
    }
}
