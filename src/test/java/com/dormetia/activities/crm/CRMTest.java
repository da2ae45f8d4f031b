/*
 * Robolectric tests for picking a dealer's CRM, sending through the CRM form, and texting a video
 * link. setUp clears two singletons and the callback counter before each test, since state from
 * earlier tests would otherwise remain. The first two tests sign in on a StubServer and select a
 * dealer, then call check(), which runs CRMManager.checkCRM and polls until its listener answers.
 * Dealer 0 has a single CRM whose form opens directly, and dealer 1 offers three to choose from.
 * The texting test builds TextingActivity alone, without the server. It checks the SMS intent, the
 * stored row and that the sender callback runs once.
 */
package com.dormetia.activities.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.db.AppDatabase;
import com.dormetia.logic.Session;
import com.dormetia.share.ShareController;
import com.dormetia.share.ShareDialog;
import com.dormetia.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * The dealer's CRMs, the CRM form and the texting screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CRMTest {

    /**
     * Static so the callback lambda in textingSendsTheLinkAndRecordsIt can increment it; reset to
     * zero before each test.
     */
    private static int sent;

    @Before
    public void setUp() {
        // Process-wide singletons: each test is a new process for them.
        ReflectionHelpers.setStaticField(ShareController.class, "instance", null);
        // CRMManager's static instance is cleared the same way as ShareController's.
        ReflectionHelpers.setStaticField(CRMManager.class, "instance", null);
        sent = 0;
    }

    @Test
    public void oneCrmOpensItsFormWhichNeedsToAndSeveralOfferAChoice() throws Exception {
        StubServer server = StubServer.start();
        try {
            SelectAppActivity menu = TestSupport.signIn(server, "demo", "demo123");
            Session session = App.getInstance().getSession();
            // The first dealer has one CRM, so showCRMOptions returns true and opens the form with
            // crm_id 1 without a choice.
            session.selectDealer(session.getAvailableDealers().get(0));
            check();
            assertTrue(CRMManager.getInstance().showCRMOptions(menu, "email", "Subject", "", "Body"));
            CRMActivity form = TestSupport.next(menu, CRMActivity.class);
            assertEquals(1, form.getIntent().getIntExtra("crm_id", 0));
            // Sending with an empty To field shows an alert, starts nothing and posts no message
            // to the server.
            form.sendAction(null);
            // Runs pending main-thread work so the alert is shown before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Please, provide TO field.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertNull(shadowOf(form).getNextStartedActivity());
            assertTrue(server.crmMessages().isEmpty());

            session.selectDealer(session.getAvailableDealers().get(1));
            check();
            // The note and body are passed as HTML so the mail intent can be checked for how they
            // are joined.
            assertTrue(CRMManager.getInstance().showCRMOptions(menu, "email", "Subject", "<p>Note</p>", "<p>Body</p>"));
            AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("CRM OPTIONS", shadowOf(options).getTitle());
            assertArrayEquals(new String[]{"Sales CRM", "Service CRM", "Internet leads"}, shadowOf(options).getItems());
            // Item 1 is "Service CRM". The message later recorded by the server carries crm_id 3,
            // so the list position is not the id.
            shadowOf(options).clickOnItem(1);
            CRMActivity chosen = TestSupport.next(menu, CRMActivity.class);
            ((TextView) chosen.findViewById(R.id.to)).setText("pat@customer.example");
            chosen.sendAction(null);
            // A one-slot array lets the lambda store the intent it found while polling.
            Intent[] chooser = new Intent[1];
            TestSupport.waitFor(() -> (chooser[0] = shadowOf(chosen).getNextStartedActivity()) != null);
            // The HTML mail client gets the warning above the body.
            Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("text/html", mail.getType());
            // The note comes straight before the body with nothing between them.
            assertEquals("<p>Note</p><p>Body</p>", mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
            assertEquals(3, server.crmMessages().get(0).getInt("crm_id"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void crmTextWithZipWhipKeepsTheTextingScreenWhileTheShareGoesBackToTheMenu() throws Exception {
        StubServer server = StubServer.start();
        try {
            SelectAppActivity menu = TestSupport.signIn(server, "demo", "demo123");
            App app = App.getInstance();
            Session session = app.getSession();
            session.selectDealer(session.getAvailableDealers().get(0));
            // Set after sign-in, so the CRM path for texting is taken for this dealer.
            session.setHasZipWhip(true);
            check();
            ShareController share = ShareController.getInstance();
            share.setVideoUrl("http://video.example/v.mp4");
            // Shares stock item 101 with no images after setting the video URL; this opens the
            // share dialog read below.
            share.shareCmaOmrVideoImages(101, Collections.emptyList(), menu);
            // As the video screen's listener does, completing the share unwinds to the menu.
            share.setOnShareControllerListener(new ShareController.OnShareControllerListener() {
                @Override
                public void onCompleted() {
                    app.setGoBackToMenu(true);
                }

                @Override
                public void onCancel(ShareController.OnCancelResponseListener listener) {
                }
            });
            ((ShareDialog) ShadowDialog.getLatestDialog()).getButtonTextMessage().performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            CRMActivity form = TestSupport.next(menu, CRMActivity.class);
            ((TextView) form.findViewById(R.id.to)).setText("5551234");
            form.sendAction(null);
            // Sending a number from the form opens the texting screen.
            TextingActivity texting = TestSupport.next(form, TextingActivity.class);
            // Although the share listener has asked to go back to the menu, the texting screen
            // stays open.
            assertTrue(app.isGoBackToMenu());
            assertFalse(texting.isFinishing());
            assertTrue(((TextView) texting.findViewById(R.id.text_message)).getText().toString().contains("http://video.example/v.mp4"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void textingSendsTheLinkAndRecordsIt() {
        // The callback counts calls to the shared counter so the test can check it runs once.
        App.getInstance().getSession().setVideoSenderCallback(() -> sent++);
        TextingActivity texting = Robolectric.buildActivity(TextingActivity.class,
                new Intent().putExtra("link", "Watch: http://video.example/v.mp4")).setup().get();
        ((TextView) texting.findViewById(R.id.text_number)).setText("5551234");
        texting.sendAction(null);
        // The SMS intent targets smsto: plus the typed number and carries the link text as
        // sms_body.
        Intent sms = shadowOf(texting).getNextStartedActivity();
        assertEquals("smsto:5551234", sms.getDataString());
        assertEquals("Watch: http://video.example/v.mp4", sms.getStringExtra("sms_body"));
        // Exactly one row is stored, with the recipient and body that were sent.
        try (Cursor rows = new AppDatabase().getReadableDatabase().rawQuery("SELECT recipient, body FROM text_messages", null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("5551234", rows.getString(0));
            assertEquals("Watch: http://video.example/v.mp4", rows.getString(1));
            assertFalse(rows.moveToNext());
        }
        assertEquals(1, sent);
        // The callback is cleared after use, and the screen finishes after sending.
        assertNull(App.getInstance().getSession().getVideoSenderCallback());
        assertTrue(texting.isFinishing());
    }

    /** Loads the selected dealer's CRMs into the session. */
    private static void check() throws Exception {
        // One-slot holder: null while pending, "done" on success, otherwise the error text, so a
        // failed assertion shows the error.
        String[] result = new String[1];
        CRMManager.getInstance().checkCRM(new CRMManager.CRMManagerCheckListener() {
            @Override
            public void onDone() {
                result[0] = "done";
            }

            @Override
            public void onError(String error) {
                result[0] = error;
            }
        });
        TestSupport.waitFor(() -> result[0] != null);
        assertEquals("done", result[0]);
    }
}
