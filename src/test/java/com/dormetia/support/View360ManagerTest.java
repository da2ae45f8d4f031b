package com.dormetia.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.Dealer;
import com.dormetia.logic.Session;
import com.dormetia.logic.StockItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The outside frames of the AOV clips recorded on the video screen, by quarter: each of two clips
 * gives two quarters, each of four clips one.
 */
@RunWith(RobolectricTestRunner.class)
public class View360ManagerTest {

    private final View360Manager manager = App.getInstance().getView360Manager();

    private VideoActivity videoScreen() throws Exception {
        Session session = App.getInstance().getSession();
        session.setSelectedApp(Session.App.AOV);
        Dealer dealer = new Dealer(1, "Demo Motors", null, null);
        session.selectDealer(dealer);
        session.setCurrentStockItem(new StockItem(dealer, new JSONObject().put("stock_number", "U2002"), null));
        return Robolectric.buildActivity(VideoActivity.class).setup().get();
    }

    /** Records a clip of the given length with the camera and waits for its frames. */
    private void record(VideoActivity video, int seconds) throws Exception {
        video.takeVideoAction(null);
        Intent request = shadowOf(video).getNextStartedActivityForResult().intent;
        AOVOpenCameraV2 camera = Robolectric.buildActivity(AOVOpenCameraV2.class, request).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        camera.findViewById(R.id.take_photo).performClick();
        shadowOf(video).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        TestSupport.waitFor(() -> !manager.extracting && manager.extractQueue.isEmpty());
    }

    private String quarters() {
        return manager.getFirstQuarterOutside().size() + " " + manager.getSecondQuarterOutside().size() + " "
                + manager.getThirdQuarterOutside().size() + " " + manager.getFourthQuarterOutside().size();
    }

    @Test
    public void twoClipsAreSplitInHalvesAndFourGiveAQuarterEach() throws Exception {
        // Frames are taken every 300 ms from 300 ms on: 6 of a 2 s clip, 9 of a 3 s one.
        VideoActivity video = videoScreen();
        record(video, 2);
        record(video, 3);
        assertEquals("3 3 4 5", quarters());
        record(video, 2);
        record(video, 3);
        assertEquals("6 9 6 9", quarters());
    }
}
