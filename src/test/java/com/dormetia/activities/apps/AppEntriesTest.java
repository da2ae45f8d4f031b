/*
 * Drives five entries of the app menu end to end under Robolectric, against a stub server started
 * before each test and stopped after it. Each test signs in through TestSupport, taps an entry,
 * picks a dealer row through pickDealer, fills the entry's form and follows the screens it opens.
 * Results are checked in two places: the title on the video screen, and the stock or repair item
 * the app's session then holds. The View 360 test instead builds its screens from the started
 * intents itself, and pauses and resumes the 360 screen before reading the new photo count.
 */
package com.dormetia.activities.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.AppStart;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.apps.omr.OMRActivity;
import com.dormetia.activities.apps.v360.View360Activity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.logic.RepairItem;
import com.dormetia.logic.StockItem;
import com.dormetia.stubs.server.StubServer;
import com.dormetia.support.View360Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The CMA, OMR, CMH, quick video and View 360 entries, each as a user opens it from the app menu
 * and picks a dealer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppEntriesTest {

    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in, taps the entry's button in the app menu and picks the dealer of the given row. */
    private SelectDealerActivity pickDealer(int button, int row) throws Exception {
        // signIn also accepts the terms, so what comes back is the app menu, ready for the entry's
        // button.
        SelectAppActivity menu = TestSupport.signIn(server, "demo", "demo123");
        menu.findViewById(button).performClick();
        SelectDealerActivity dealers = TestSupport.next(menu, SelectDealerActivity.class);
        ListView list = dealers.findViewById(R.id.listViewDealer);
        // The row number is passed both as the position and as the id of the clicked item.
        list.performItemClick(list.getChildAt(row), row, row);
        return dealers;
    }

    private static void type(Object screen, int id, String text) {
        // Anything that is not an Activity is cast to AlertDialog, so any other kind of screen
        // fails with a ClassCastException.
        TextView field = screen instanceof Activity ? ((Activity) screen).findViewById(id)
                : ((AlertDialog) screen).findViewById(id);
        field.setText(text);
    }

    /** The title of the video screen the form opens with its continue button. */
    private static String videoTitle(Activity form) throws Exception {
        // Tapping continue makes the form start the video screen; next fails the test if some
        // other screen opens.
        form.findViewById(R.id.button_continue).performClick();
        VideoActivity video = TestSupport.next(form, VideoActivity.class);
        return ((TextView) video.findViewById(R.id.textStockNumber)).getText().toString();
    }

    private String repairEntry(int button, String number) throws Exception {
        // OMR and CMH share the OMRActivity form and dealer row 0; only the button differs, and
        // the typed number ends up in the video title.
        OMRActivity form = TestSupport.next(pickDealer(button, 0), OMRActivity.class);
        type(form, R.id.edit_ro_number, number);
        type(form, R.id.edit_first_name, "Ann");
        type(form, R.id.edit_last_name, "Lee");
        type(form, R.id.edit_company, "Lee Fleet");
        return videoTitle(form);
    }

    @Test
    public void cmaSendsTheCustomerWithTheChosenStockItem() throws Exception {
        CMAStockItemActivity stock = TestSupport.next(pickDealer(R.id.button_cma, 0), CMAStockItemActivity.class);
        ListView list = stock.findViewById(R.id.stockList);
        // The stock arrives from the stub server asynchronously, so the count is checked only once
        // the adapter has rows.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        // CMA has no new or pre-owned choice, so it lists the whole stock.
        assertEquals(3, list.getAdapter().getCount());
        // Clicking the first item opens the customer dialog, which is then taken as the latest
        // AlertDialog shown.
        list.performItemClick(null, 0, 0);
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        type(form, R.id.customer_name, "Ann Lee");
        type(form, R.id.customer_email, "ann@example.com");
        type(form, R.id.customer_phone, "555-0100");
        type(form, R.id.customer_crm_number, "CRM-9");
        // The positive button submits the dialog and makes the stock list start the video screen.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VideoActivity video = TestSupport.next(stock, VideoActivity.class);
        assertEquals("STOCK NUMBER: U2002", ((TextView) video.findViewById(R.id.textStockNumber)).getText().toString());
        // The four dialog fields land on the session's current stock item; joining them with |
        // checks all four in one assertion.
        StockItem item = App.getInstance().getSession().getCurrentStockItem();
        assertEquals("Ann Lee|ann@example.com|555-0100|CRM-9", item.getCustomerName() + "|" + item.getCustomerEmail()
                + "|" + item.getCustomerPhone() + "|" + item.getCustomerCrmNumber());
    }

    @Test
    public void omrMakesTheRepairItemOfTheRoNumber() throws Exception {
        assertEquals("RO NUMBER: RO-481", repairEntry(R.id.button_omr, "RO-481"));
        // The four form fields are copied onto the session's repair item, with the typed number as
        // its RO.
        RepairItem item = App.getInstance().getSession().getRepairItem();
        assertEquals("RO-481|Ann|Lee|Lee Fleet",
                item.getRo() + "|" + item.getFirstName() + "|" + item.getLastName() + "|" + item.getCompany());
    }

    @Test
    public void cmhShowsTheMlsNumber() throws Exception {
        // Only the title is checked for CMH; its label reads MLS NUMBER where OMR's reads RO
        // NUMBER.
        assertEquals("MLS NUMBER: MLS-77", repairEntry(R.id.button_cmh, "MLS-77"));
    }

    @Test
    public void quickVideoMakesTheStockItemOfItsForm() throws Exception {
        // Quick video uses dealer row 1, whose name is checked further down through the stock
        // item's dealer.
        VLRDetailsActivity form = TestSupport.next(pickDealer(R.id.button_quick_video, 1), VLRDetailsActivity.class);
        type(form, R.id.edit_stock_number, "Q-1");
        type(form, R.id.edit_make, "Kia");
        assertEquals("STOCK NUMBER: Q-1", videoTitle(form));
        // The stock item is built from the form when continue is tapped, with the make typed and
        // the dealer picked.
        StockItem item = App.getInstance().getSession().getCurrentStockItem();
        assertEquals("Kia Second Street Autos", item.getMake() + " " + item.getDealer().getName());
    }

    @Test
    public void view360TakesA360PhotoAndCountsIt() throws Exception {
        SelectDealerActivity dealers = pickDealer(R.id.button_v360, 0);
        // The dealer pick starts View360Activity; the test builds it from that intent and keeps
        // the controller to pause and resume it later.
        ActivityController<View360Activity> controller = Robolectric.buildActivity(View360Activity.class,
                shadowOf(dealers).getNextStartedActivity()).setup();
        View360Activity view = controller.get();
        String texts = AppStart.texts(view);
        // Passing the texts as the message shows what the screen held if the check fails.
        assertTrue(texts, texts.contains("0 of 3 360 photos taken") && texts.contains("Front left tire"));
        View360Item tire = App.getInstance().getView360Manager().getTire().get(0);
        // The first tire item already has an image before any photo is taken; hasPhoto is what the
        // photo changes.
        assertNotNull(tire.getImage());

        view.findViewById(R.id.button_take_360).performClick();
        Intent started = shadowOf(view).getNextStartedActivity();
        AOVOpenCameraV2 camera = Robolectric.buildActivity(AOVOpenCameraV2.class, started).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        // The shutter is disabled once clicked; the photo is done when it is enabled again.
        TestSupport.waitFor(() -> camera.findViewById(R.id.take_photo).isEnabled());
        camera.findViewById(R.id.button_back_action).performClick();
        assertTrue(camera.isFinishing());
        // Pause and resume mimic leaving for the camera and coming back; the count is checked only
        // after them.
        controller.pause().resume();

        assertTrue(tire.hasPhoto());
        assertTrue(AppStart.texts(view).contains("1 of 3 360 photos taken"));
    }
}
