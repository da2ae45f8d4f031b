/*
 * Tests the AOV stock list reached through AOVActivityTest.menu. One test adds a pre-owned item
 * through the + form and follows it to the video screen; the other shows the alerts for a server
 * that does not answer and for one that has lost the sign-in. alert reads the front alert and
 * skips progress dialogs, so a loading message is never taken for it.
 */
package com.dormetia.activities.apps.aov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.apps.AddStockItemActivity;
import com.dormetia.activities.apps.StockItemActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.StockItem;
import com.dormetia.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The stock list's + form, and what the list shows when the stock cannot be had.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryActivityTest {
    /**
     * Not final: the error test swaps in a restarted server, and stop shuts down whichever one is
     * current.
     */
    private StubServer server = StubServer.start();

    @After
    public void stop() {
        server.stop();
    }

    /** The message of the alert in front, or "". */
    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog is an AlertDialog subclass, so it is excluded; a dismissed alert counts
        // as none.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
    }

    @Test
    public void addedPreOwnedItemLeadsToAVideo() throws Exception {
        AOVActivity aov = AOVActivityTest.menu(server);
        aov.findViewById(R.id.btnPreOwned).performClick();
        InventoryActivity inventory = TestSupport.next(aov, InventoryActivity.class);
        TestSupport.waitFor(() -> AOVActivityTest.rows(inventory).size() > 0);
        // The pre-owned list shows the two used items.
        assertEquals(List.of("U2002", "U2003"), AOVActivityTest.rows(inventory));

        // The right button is the + that opens the add form.
        inventory.findViewById(R.id.right_button).performClick();
        AddStockItemActivity add = TestSupport.next(inventory, AddStockItemActivity.class);
        // Continuing with no stock number shows an alert and starts nothing.
        add.findViewById(R.id.button_continue).performClick();
        assertEquals("Please, provide the stock number.", alert());
        ((EditText) add.findViewById(R.id.edit_stock_number)).setText(" X9 ");
        ((EditText) add.findViewById(R.id.edit_make)).setText("Kia");
        // The stock number was typed with spaces around it; it is stored trimmed as X9.
        add.findViewById(R.id.button_continue).performClick();
        StockItemActivity item = TestSupport.next(add, StockItemActivity.class);
        assertTrue(add.isFinishing());
        StockItem current = App.getInstance().getSession().getCurrentStockItem();
        assertEquals("X9", current.getStockNumber());
        // Added from the pre-owned list, the item is not a new car.
        assertFalse(current.isNewCar());
        assertEquals("Make: Kia", ((TextView) item.findViewById(R.id.text_make)).getText().toString());
        item.findViewById(R.id.button_video).performClick();
        assertEquals(VideoActivity.class.getName(), shadowOf(item).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noAnswerAndErrorResultAreShown() throws Exception {
        AOVActivity aov = AOVActivityTest.menu(server);
        // With the server stopped before the list loads, the stock request gets no answer.
        server.stop();
        aov.findViewById(R.id.btnNewVehicle).performClick();
        TestSupport.next(aov, InventoryActivity.class);
        TestSupport.waitFor(() -> alert().equals("No response from server"));

        // A restarted server has forgotten the sign-in and answers get_stock with an ERROR result.
        server = StubServer.start();
        // The new server's base URL is saved as the app's server_url preference before the next
        // request is made.
        App.getInstance().savePreferenceString("server_url", server.baseUrl());
        aov.findViewById(R.id.btnPreOwned).performClick();
        TestSupport.next(aov, InventoryActivity.class);
        TestSupport.waitFor(() -> alert().startsWith("Error result: {\"result\":\"ERROR\",\"message\":\"Not authorized"));
    }
}
