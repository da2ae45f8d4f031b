/*
 * Drives the video screen of a stock item under Robolectric, reached through the real navigation:
 * menu, AOV, first dealer, new vehicle, first inventory item, video button. Takes come from the
 * app's camera activity run for a chosen span of looper time, and library clips from
 * ffmpeg-generated files returned through pick results. Assertions read the session's work items,
 * the duration labels collected from the sequence views, the alerts and progress dialogs shown,
 * and ffprobe or ffmpeg measurements of duration and sound level. Most helpers idle the main
 * looper after a click so posted work and dialogs settle before the next step.
 */
package com.dormetia.activities.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.apps.SelectMusicActivity;
import com.dormetia.activities.apps.StockItemActivity;
import com.dormetia.activities.apps.VoiceOverActivity;
import com.dormetia.activities.apps.aov.AOVActivity;
import com.dormetia.activities.apps.aov.InventoryActivity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.logic.Session;
import com.dormetia.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The video screen reached from an AOV stock item, with the camera, media and ffmpeg stand-ins: the
 * job, then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private StubServer server;
    private VideoActivity video;
    private Session session;

    @Before
    public void openTheVideoScreenOfAStockItem() throws Exception {
        // Set before any activity is built, so every screen in the test loads its landscape
        // resources.
        RuntimeEnvironment.setQualifiers("+land");
        server = StubServer.start();
        SelectAppActivity menu = TestSupport.signIn(server, "demo", "demo123");
        menu.findViewById(R.id.button_aov).performClick();
        SelectDealerActivity dealers = TestSupport.next(menu, SelectDealerActivity.class);
        pick((ListView) dealers.findViewById(R.id.listViewDealer), 0);
        AOVActivity aov = TestSupport.next(dealers, AOVActivity.class);
        aov.findViewById(R.id.btnNewVehicle).performClick();
        InventoryActivity inventory = TestSupport.next(aov, InventoryActivity.class);
        ListView stock = (ListView) inventory.findViewById(R.id.stockList);
        // The inventory comes from the stub server, so the list stays empty until the answer
        // arrives.
        TestSupport.waitFor(() -> stock.getAdapter().getCount() > 0);
        pick(stock, 0);
        StockItemActivity item = TestSupport.next(inventory, StockItemActivity.class);
        item.findViewById(R.id.button_video).performClick();
        video = TestSupport.next(item, VideoActivity.class);
        session = App.getInstance().getSession();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aTakeAndALibraryClipCombinedWithMusicMakeOneVideoOfBothLengthsWithThatMusic() throws Exception {
        // A 2 s take and a 3 s library clip give the labels 2s and 3s.
        take(2000);
        click("Library");
        library(7, Uri.fromFile(gallery("picked.mp4")));
        assertEquals(Arrays.asList("2s", "3s"), labels());
        // Both lengths are measured with ffprobe; for example 2.0 + 3.0 gives 5.0.
        double parts = seconds(session.getCurrentWorkItems().get(0)) + seconds(session.getCurrentWorkItems().get(1));

        click("COMBINE");
        assertEquals("Combining...", shadowOf(progress()).getMessage().toString());
        TestSupport.waitFor(() -> session.getCurrentWorkItems().size() == 1 && !progress().isShowing());
        // The label shows the whole seconds of the sum, so a sum of 5.03 is expected as 5s.
        assertEquals(Arrays.asList((int) parts + "s"), labels());
        assertEquals(parts, seconds(session.getVideoCombinedUri()), 0.2);

        click("SOUND");
        choose(2);
        // Option 2 of the sound menu opens a dialog with a list of seven tracks; item 1 is chosen.
        ListView tracks = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(7, tracks.getAdapter().getCount());
        assertEquals("Morning Moon", tracks.getAdapter().getItem(1));
        pick(tracks, 1);
        // The audio merge names its output with with_audio, which marks the job as done.
        afterJobDelay(() -> session.getCurrentWorkItems().get(0).contains("with_audio"));
        String merged = session.getCurrentWorkItems().get(0);
        assertEquals(parts, seconds(merged), 0.2);
        // The merged sound must be clearly present near 294 Hz and at least 15 dB louder there
        // than near 440 Hz.
        assertTrue(level(merged, 294) > -40);
        assertTrue(level(merged, 294) > level(merged, 440) + 15);
        // A finished step shows the button in the colour 0xFF388E3C.
        assertTrue(completed(R.id.video_button_sound));
    }

    @Test
    public void aClipUnderOneAndAHalfSecondsIsRefused() throws Exception {
        // A 1 s take is refused: nothing reaches the work items or the labels.
        take(1000);
        assertEquals("Video is too small. Shoot a video with at least 2 seconds.", message());
        assertTrue(session.getCurrentWorkItems().isEmpty());
        assertTrue(labels().isEmpty());
    }

    @Test
    public void fiveMinutesInAllStopFurtherTakes() throws Exception {
        // 298 s counted already plus a 2 s take makes 300 s, exactly five minutes, after which
        // Record is refused.
        session.addVideoSequencesDuration(298);
        take(2000);
        assertEquals(1, session.getCurrentWorkItems().size());
        click("Record");
        assertEquals("The maximum video duration is 5 minutes.", message());
        IntentForResult next = shadowOf(video).getNextStartedActivityForResult();
        // Either nothing was started or it was not a video capture.
        assertTrue(next == null || !MediaStore.ACTION_VIDEO_CAPTURE.equals(next.intent.getAction()));
    }

    @Test
    public void aDraggedSequenceSwapsPlacesAndDeleteRemovesTheClipItsSlotShows() throws Exception {
        take(2000);
        take(3000);
        List<String> clips = new ArrayList<>(session.getCurrentWorkItems());
        ViewGroup row = (ViewGroup) ((ViewGroup) video.findViewById(R.id.videoSequences)).getChildAt(0);
        // Children 1 and 2 of the first row hold the two takes in their current order.
        View first = row.getChildAt(1);
        View second = row.getChildAt(2);
        View dragged = first.findViewById(R.id.videoFrame);
        View screen = video.findViewById(R.id.videoProductionLayout);
        // The touch-down on the frame comes before the drag events, as in a real drag.
        dragged.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        screen.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, dragged));
        // The drag starts and ends on the screen layout and drops on the second slot; the local
        // state carries the dragged frame view.
        second.dispatchDragEvent(drag(DragEvent.ACTION_DROP, dragged));
        screen.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, dragged));
        assertEquals(Arrays.asList(clips.get(1), clips.get(0)), session.getCurrentWorkItems());
        assertEquals(Arrays.asList("3s", "2s"), labels());

        click("Edit");
        // After the swap the first slot shows the 3 s clip, so its delete removes that clip's file
        // and leaves the 2 s one.
        first.findViewById(R.id.button_delete).performClick();
        confirm();
        assertFalse(new File(clips.get(1)).exists());
        assertEquals(Arrays.asList(clips.get(0)), session.getCurrentWorkItems());
        assertEquals(Arrays.asList("2s"), labels());
    }

    @Test
    public void aClipGoneBeforeTheCombineIsReportedAndEndsTheProgress() throws Exception {
        take(2000);
        take(2000);
        String gone = session.getCurrentWorkItems().get(1);
        // The file is removed after the take is listed, so the combine finds a path with nothing
        // behind it.
        new File(gone).delete();
        click("COMBINE");
        TestSupport.waitFor(() -> !progress().isShowing());
        assertEquals("Video file does not exists at path " + gone, message());
        // A failed combine keeps both work items.
        assertEquals(2, session.getCurrentWorkItems().size());
    }

    @Test
    public void aResultWithoutDataAndAnUploadBeforeTheCombineChangeNothing() {
        // A result without data adds nothing.
        video.onActivityResult(0, Activity.RESULT_OK, null);
        assertTrue(session.getCurrentWorkItems().isEmpty());
        // Before a combine the upload is refused with a toast.
        video.prepareUpload();
        assertEquals("Combine video and set audio before upload", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void introAndOutroFromTheLibraryFrameTheSequencesAndDeleteDropsThem() throws Exception {
        take(2000);
        video.findViewById(R.id.btnIntro).performClick();
        // Option 1 starts a library pick; intro and outro picks use request codes 4 and 5.
        choose(1);
        library(4, Uri.fromFile(gallery("intro.mp4")));
        video.findViewById(R.id.btnOutro).performClick();
        choose(1);
        library(5, Uri.fromFile(gallery("outro.mp4")));
        assertEquals(Arrays.asList("Intro 3s", "2s", "Outro 3s"), labels());
        String outro = session.getVideoOutro().getUri();

        click("Edit");
        ViewGroup outroButton = (ViewGroup) video.findViewById(R.id.btnOutro);
        // The outro's delete button sits in the last child of the outro button.
        outroButton.getChildAt(outroButton.getChildCount() - 1).findViewById(R.id.button_delete).performClick();
        confirm();
        assertNull(session.getVideoOutro());
        assertFalse(new File(outro).exists());
        assertTrue(new File(session.getVideoIntro().getUri()).exists());
        assertEquals(Arrays.asList("Intro 3s", "2s"), labels());
    }

    @Test
    public void voiceOverWithMusicAsksForTheMusicFirstThenLaysTheVoiceOverIt() throws Exception {
        take(3000);
        click("SOUND");
        choose(1);
        IntentForResult voiceOver = shadowOf(video).getNextStartedActivityForResult();
        // The voice-over screen is started with request code 1.
        assertEquals(1, voiceOver.requestCode);
        ActivityController<VoiceOverActivity> controller = Robolectric.buildActivity(VoiceOverActivity.class, voiceOver.intent).setup();
        VoiceOverActivity voice = controller.get();
        TestSupport.next(voice, SelectMusicActivity.class).findViewById(R.id.button_cancel).performClick();
        // Cancelling the music picker and resuming makes the voice-over screen ask for music again
        // with this message.
        controller.pause().resume();
        assertTrue(message().contains("you must to select music first"));
        confirm();
        // Confirming the message opens the music picker once more.
        SelectMusicActivity music = TestSupport.next(voice, SelectMusicActivity.class);
        pick((ListView) music.findViewById(R.id.music_list), 1);
        TestSupport.waitFor(music::isFinishing);
        controller.pause().resume();
        // The remaining time equals the length of the 3 s take.
        assertEquals("3s", ((TextView) voice.findViewById(R.id.remainingSeconds)).getText().toString());
        shadowOf(voice).clearNextStartedActivities();
        controller.pause().resume();
        // Once music is chosen, resuming starts nothing new.
        assertNull(shadowOf(voice).getNextStartedActivity());

        voice.findViewById(R.id.btnRecordAudio).performClick();
        // Two seconds of looper time pass between starting and stopping the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        voice.findViewById(R.id.btnRecordAudio).performClick();
        voice.findViewById(R.id.btnUseAudio).performClick();
        // The voice-over result is handed back to the video screen with the request intent it
        // answers.
        shadowOf(video).receiveResult(voiceOver.intent, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
        String withMusic = session.getCurrentWorkItems().get(0);
        afterJobDelay(() -> !session.getCurrentWorkItems().get(0).equals(withMusic));
        String mixed = session.getCurrentWorkItems().get(0);
        // Both tones are present after the mix, so the voice is laid over the music rather than
        // replacing it.
        assertTrue(level(mixed, 294) > -40);
        assertTrue(level(mixed, 440) > -40);
        assertTrue(completed(R.id.video_button_sound));
    }

    @Test
    public void aVoiceOverTakeThatCannotBeWrittenEnablesNoUse() throws Exception {
        // A combined video is set directly, so the voice-over screen can open without any take.
        session.setVideoCombined(gallery("combined.mp4").getPath());
        VoiceOverActivity voice = Robolectric.buildActivity(VoiceOverActivity.class).setup().get();
        // Storage where the working folder cannot hold the recording.
        File work = new File(App.getInstance().getPathToAOVFolder());
        // The working folder is renamed away and a plain file takes its path, so nothing can be
        // written inside it.
        assertTrue(work.renameTo(new File(work.getPath() + "_old")) && work.createNewFile());
        voice.findViewById(R.id.btnRecordAudio).performClick();
        Thread.sleep(4000); // the countdown runs on a real timer
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(voice.findViewById(R.id.btnUseAudio).isEnabled());
        assertEquals("The recording could not start.", message());
    }

    private void take(int millis) throws Exception {
        click("Record");
        // Record starts a capture request; the camera activity is built from that intent, and two
        // taps with the given looper time between them make the clip.
        Intent capture = shadowOf(video).getNextStartedActivityForResult().intent;
        AOVOpenCameraV2 camera = Robolectric.buildActivity(AOVOpenCameraV2.class, capture).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        camera.findViewById(R.id.take_photo).performClick();
        // The camera's result is handed back to the video screen as the answer to the capture
        // request.
        shadowOf(video).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void library(int requestCode, Uri clip) {
        IntentForResult pick = shadowOf(video).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(requestCode, pick.requestCode);
        shadowOf(video).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(clip));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 3 s gallery clip without sound. */
    private File gallery(String name) throws Exception {
        // Unlike the other ffmpeg runs, the exit status is not checked here; a failed run leaves
        // no file.
        File file = new File(video.getExternalFilesDir(null), name);
        new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=160x90:r=15", "-t", "3",
                "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start().waitFor();
        return file;
    }

    /** combineAudio starts its job 2 s after posting it. */
    private void afterJobDelay(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The first idle runs what is posted now; the 2100 ms that follow pass the 2 s job delay.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        TestSupport.waitFor(() -> done.call() && !progress().isShowing());
    }

    private void click(String text) {
        // The first TextView in depth-first order whose text equals the given one; none found
        // throws.
        find(video.getWindow().getDecorView(), TextView.class, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(int option) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static ProgressDialog progress() {
        // Returns the last progress dialog ever shown, which may already be dismissed, so callers
        // check isShowing.
        ProgressDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                last = (ProgressDialog) dialog;
            }
        }
        return last;
    }

    private static void pick(ListView list, int position) {
        // Builds the row view for the position and clicks it, with the item id equal to the
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static DragEvent drag(int action, View dragged) {
        return DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged)
                .setClipDescription(new ClipDescription("", new String[]{"text/plain"})).build();
    }

    private boolean completed(int buttonId) {
        // The background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) video.findViewById(buttonId).getBackground()).getColor() == 0xFF388E3C;
    }

    /** The clip lengths the rows show, intro first and outro last. */
    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        // Depth-first order follows the view order, so the intro comes first and the outro last.
        collect(video.findViewById(R.id.videoSequences), labels);
        return labels;
    }

    private static void collect(View view, List<String> labels) {
        // A duration view is recorded and not searched further; other groups are searched child by
        // child.
        if (view.getId() == R.id.videoDuration) {
            labels.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type, String... text) {
        // The text filter is optional; when one is given the matched view is read as a TextView.
        if (type.isInstance(view) && (text.length == 0 || text[0].contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        // Children are searched in order and the first match is returned, or null when none
        // matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static double seconds(String file) throws Exception {
        // ffprobe prints the duration in seconds on one line; trim removes the line end.
        return Double.parseDouble(ffmpeg("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file).trim());
    }

    /** Mean level in dB of the sound around one frequency; -999 without sound. */
    private static double level(String file, int hertz) throws Exception {
        // A band-pass 20 Hz wide around the frequency feeds volumedetect, whose mean_volume line
        // appears in the output merged from stderr.
        Matcher mean = Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(ffmpeg("ffmpeg", "-i", file, "-af",
                "bandpass=f=" + hertz + ":width_type=h:w=20,volumedetect", "-f", "null", "-"));
        // Without a match, for example when the file has no sound, the result is -999.
        return mean.find() ? Double.parseDouble(mean.group(1)) : -999;
    }

    private static String ffmpeg(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads all output until the process closes it; the exit status is not checked.
        return new String(process.getInputStream().readAllBytes());
    }
}
