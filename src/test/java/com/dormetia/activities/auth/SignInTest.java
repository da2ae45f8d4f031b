/*
 * End-to-end Robolectric test of a first start. It goes from the launcher intent through the
 * permissions screen, a declined and then an accepted terms screen, and the app menu, then checks
 * what the login stored. That includes session data, the email account row, cached 360 and logo
 * images, silhouettes, tutorials and templates. Each menu button is then followed through the
 * dealer picker to its screen, and a second start is checked for the remembered user name and
 * logo. The single test runs against one StubServer, which the finally block stops. signIn fills
 * and submits the login, and alertMessage reads the latest alert.
 */
package com.dormetia.activities.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.apps.aov.AOVActivity;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.apps.omr.OMRActivity;
import com.dormetia.activities.apps.v360.View360Activity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.init.PermissionsActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.db.AppDatabase;
import com.dormetia.logic.Dealer;
import com.dormetia.logic.Session;
import com.dormetia.logic.Silhouette;
import com.dormetia.logic.SilhouettesManager;
import com.dormetia.stubs.server.StubServer;
import com.dormetia.support.Silhouettable;
import com.dormetia.support.Theme;
import com.dormetia.support.View360Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void aNewUserGoesFromTheLauncherThroughPermissionsLoginAndTermsToEachAppScreen() throws Exception {
        StubServer server = StubServer.start();
        try {
            App app = (App) RuntimeEnvironment.getApplication();
            // Saved before the activity is built, so the login talks to the stub server's address.
            app.savePreferenceString("server_url", server.baseUrl());
            // Kept so the final check can start the login a second time from the same intent.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup runs create, start and resume, so the login is fully shown before the test
            // acts on it.
            ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, launch).setup();
            SignInActivity login = controller.get();

            // Permissions missing: the permissions screen asks for them and closes once granted.
            PermissionsActivity permissions = TestSupport.next(login, PermissionsActivity.class);
            controller.pause();
            // Taps the permission button, reads the request it made and grants every permission it
            // asked for. The result array is all zeros, which equals
            // PackageManager.PERMISSION_GRANTED for each entry.
            permissions.doPermissionAction(null);
            ShadowActivity.PermissionsRequest asked = shadowOf(permissions).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            assertTrue(permissions.isFinishing());
            controller.resume();
            // The login's queue holds exactly one request-permissions intent and nothing after it.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());
            assertNull(shadowOf(login).getNextStartedActivity());

            // Declining the terms stops at the login with a message.
            TermsActivity terms = signIn(login, "demo", "demo123");
            controller.pause();
            terms.findViewById(R.id.button_decline).performClick();
            controller.resume();
            // Polls because the decline message appears only after the login takes the terms
            // result.
            TestSupport.waitFor(() -> "You must accept the terms to continue.".equals(alertMessage()));
            assertNull(shadowOf(login).getNextStartedActivity());

            terms = signIn(login, "demo", "demo123");
            // Keeps the last ProgressDialog among all dialogs shown so far, which belongs to the
            // second sign-in.
            ProgressDialog progress = null;
            for (Object dialog : ShadowDialog.getShownDialogs()) {
                progress = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progress;
            }
            // Its final text is "Caching items 2/2", the second of two items. It must already be
            // dismissed when the terms screen appears.
            assertEquals("Caching items 2/2", shadowOf(progress).getMessage().toString());
            assertFalse(progress.isShowing());
            controller.pause();
            terms.findViewById(R.id.button_accept).performClick();
            controller.resume();
            SelectAppActivity menu = TestSupport.next(login, SelectAppActivity.class);

            // What the login chain left behind.
            Session session = app.getSession();
            assertEquals("dana@demo-motors.example", session.getUser().getEmail());
            // The stub account grants every app, including the 360 view.
            assertTrue(session.isHasAOVAccess() && session.isHasCMAAccess() && session.isHasOMRAccess()
                    && session.isHasCMHAccess() && session.isHasView360());
            // Dealers keep the server's order, and the first one is the user's own dealership.
            assertEquals(Arrays.asList("Demo Motors", "Second Street Autos"), names(session.getAvailableDealers()));
            assertEquals("Demo Motors", session.getUserDealership().getName());
            // try-with-resources closes both the cursor and the database; the first stored email
            // account is checked.
            try (AppDatabase db = new AppDatabase(); Cursor emails = db.getReadableDatabase().rawQuery("SELECT email FROM email_accounts", null)) {
                assertTrue(emails.moveToFirst());
                assertEquals("sales@demo-motors.example", emails.getString(0));
            }
            // Joins the three 360 lists into five items in all, each of whose image key must be in
            // the file cache.
            List<Silhouettable> view360 = new ArrayList<>(app.getView360Manager().getAllSilhouettes());
            view360.addAll(app.getView360Manager().getOutside());
            view360.addAll(app.getView360Manager().getInside());
            assertEquals(5, view360.size());
            for (Silhouettable item : view360) {
                assertTrue(app.getFileCache().containsKey(((View360Item) item).getImageKey()));
            }
            assertTrue(app.getFileCache().containsKey("white_label_logo"));
            // Silhouettes are grouped by integer key: key 1 holds three and key 2 holds two, each
            // with a loaded bitmap.
            Map<Integer, List<Silhouette>> silhouettes = new SilhouettesManager(app).getSilhouettes();
            assertEquals(3, silhouettes.get(1).size());
            assertEquals(2, silhouettes.get(2).size());
            for (List<Silhouette> list : silhouettes.values()) {
                for (Silhouette silhouette : list) {
                    assertNotNull(silhouette.getBitmap());
                }
            }
            assertEquals(2, session.getTutorials().size());
            List<String> themes = new ArrayList<>();
            for (Theme theme : session.getTemplates()) {
                themes.add(theme.getName());
            }
            // Template names come back in the order Bold, Classic.
            assertEquals(Arrays.asList("Bold", "Classic"), themes);

            // Each app, and the quick video, opens its screen for the dealer picked by name.
            int[] buttons = {R.id.button_aov, R.id.button_cma, R.id.button_omr, R.id.button_cmh, R.id.button_v360, R.id.button_quick_video};
            Class<?>[] screens = {AOVActivity.class, CMAStockItemActivity.class, OMRActivity.class, OMRActivity.class,
                    View360Activity.class, VLRDetailsActivity.class};
            for (int i = 0; i < buttons.length; i++) {
                menu.findViewById(buttons[i]).performClick();
                SelectDealerActivity dealers = TestSupport.next(menu, SelectDealerActivity.class);
                ListView list = dealers.findViewById(R.id.listViewDealer);
                assertEquals(2, list.getAdapter().getCount());
                ((EditText) dealers.findViewById(R.id.edit_search)).setText("street");
                assertEquals(1, list.getAdapter().getCount());
                assertEquals("SECOND STREET AUTOS", list.getAdapter().getItem(0));
                // Picking the only remaining row selects dealer id 2 before the app screen opens.
                list.performItemClick(null, 0, 0);
                TestSupport.next(dealers, screens[i].asSubclass(Activity.class));
                assertEquals(2, session.getSelectedDealer().getId());
            }

            // The next start shows the last user and the cached logo.
            SignInActivity again = Robolectric.buildActivity(SignInActivity.class, launch).setup().get();
            assertEquals("demo", ((TextView) again.findViewById(R.id.username)).getText().toString());
            assertNotNull(((ImageView) again.findViewById(R.id.logo)).getDrawable());
        } finally {
            // Runs even when an assertion fails, so the server is always stopped.
            server.stop();
        }
    }

    /**
     * Fills both fields, taps login and returns the TermsActivity that the login starts next.
     */
    private static TermsActivity signIn(SignInActivity login, String user, String password) throws Exception {
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.linkLogin).performClick();
        return TestSupport.next(login, TermsActivity.class);
    }

    /**
     * Null when no alert exists, else the latest alert's message as a String.
     */
    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Keeps the dealers' list order, so the comparison also checks their order.
     */
    private static List<String> names(List<Dealer> dealers) {
        List<String> out = new ArrayList<>();
        for (Dealer dealer : dealers) {
            out.add(dealer.getName());
        }
        return out;
    }
}
