/*
 * Exercises LoginActivity: the product-key check on the scan button and the purchase and unlock
 * dialogs, and logging in by scanned barcode or by LoginUser strings. It also covers the admin
 * password behind a long press on the logo, and the version text, server check on resume and menu.
 * Login and server work finish off the main thread, so results are awaited with waitFor on a
 * toast, a started activity or a showing dialog. Every refused login is checked to leave no user
 * set.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Licence check and purchase prompt, log in by scanning, admin log in, login screen. */
public class LoginActivityTest extends AppTestBase {

    /**
     * Calls to this loopback URL fail to connect; it is used wherever a test needs the web service
     * call to fail.
     */
    private static final String CLOSED = "http://127.0.0.1:1/PTSWeb/PTSCommsServer.asmx";

    @Test
    public void scanButtonRefusesWithoutAValidKeyAndPurchaseWalksTheLicenceDialogs() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View scanButton = login.findViewById(R.id.FABScan);
        // The scan button is shown only after the screen's startup work, so the test waits for it
        // before clicking.
        waitFor(() -> scanButton.getVisibility() == View.VISIBLE);
        // Both an empty key and a sample invalid key get the same toast, and the scanner is not
        // started.
        for (String key : new String[] {"", "KLMNOPQR12345"}) {
            prefs.edit().putString("ProductKey", key).commit();
            scanButton.performClick();
            assertEquals(app.getString(R.string.ProductKeyError), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
        }

        View purchase = login.findViewById(R.id.FABPurchase);
        waitFor(() -> purchase.getVisibility() == View.VISIBLE);
        purchase.performClick();
        // Declining Unlock leads to Purchase License, and accepting that opens the product page
        // with ACTION_VIEW.
        waitForDialog("Unlock").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForDialog("Purchase License").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent shop = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertTrue(shop.getDataString().startsWith("http://vendor.example/products"));

        purchase.performClick();
        AlertDialog unlock = waitForDialog("Unlock");
        // Accepting Unlock leads to a PIN dialog. Confirming it with nothing entered brings a PIN
        // dialog back, now mentioning Get PINs, and the key stays invalid.
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog("PIN").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shadowOf(waitForDialog("PIN")).getMessage().toString().contains("Get PINs"));
        assertFalse(app.GetIsValidProductKey());
    }

    @Test
    public void scanningAUserBarcodeLogsInAndOpensTheDispensaries() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Barcode 1234 matches a user of the sample data. The login finishes asynchronously, so
        // the test waits for the next activity.
        scan(login, "1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(SelectDispensaryActivity.class.getName(), nextStarted(login));
        PTSUser user = app.GET_PTS_USER();
        assertEquals("U1", user.GetUserID());
        assertEquals("Jane Porter", user.GetUserName());
        assertEquals(Integer.valueOf(1), user.GetUserType());
        // The user's dispensaries, shown as id and description in the order the user holds them.
        assertEquals("[D1:Main Pharmacy, D2:Outpatients Pharmacy, HOME:Home Deliveries]", describe(user));
    }

    @Test
    public void refusedLogInsPlayTheErrorAndSayWhy() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Three refusals in turn: invalid characters in the barcode, a user with no dispensaries,
        // and an unreachable server, each with its own toast.
        scan(login, "X$9999");
        assertLoginRefused(login, "Unable to log in. You have invalid characters in your username or code.");
        scan(login, "7777");
        assertLoginRefused(login, "Could not download your dispensaries. Make sure you are assigned to at least one.");
        prefs.edit().putString("WebServiceURL", CLOSED).commit();
        scan(login, "1234");
        assertLoginRefused(login, app.getString(R.string.WebServiceError));

        // LoginUser takes a pipe-separated record directly. Refused here are: a record with one
        // field fewer than the others, two dispensary codes with one name, the *ALL* code with no
        // dispensaries found, and an empty user name.
        login.LoginUser("U1|Jane Porter|1|D1|Main Pharmacy|W1");
        assertEquals("Unable to log in. There are invalid characters in a user, dispensary or ward code or name.", ShadowToast.getTextOfLatestToast());
        login.LoginUser("U1|Jane Porter|1|D1,D2|Main Pharmacy|W1|Ward 1");
        assertEquals("Unable to log in. There are invalid characters in a dispensary name or a dispensary code.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        login.LoginUser("U1|Jane Porter|1|*ALL*|All my Dispensaries|W1|Ward 1");
        assertEquals("Could not download your dispensaries. Make sure you are assigned to at least one.", ShadowToast.getTextOfLatestToast());
        login.LoginUser("U1||1|D1|Main Pharmacy|W1|Ward 1");
        assertEquals("Unable to log in. User account contains invalid details.", ShadowToast.getTextOfLatestToast());
        // None of the direct LoginUser calls set a user or started a screen.
        assertNull(app.GET_PTS_USER());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void longPressOnTheLogoWithTheAdminPasswordLogsInAsAdmin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A wrong password closes the dialog without logging in, and the dialog's field masks its
        // input.
        enterAdminPassword(login, "guess");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getTransformationMethod() instanceof PasswordTransformationMethod);

        // The right password logs in as the ADMIN user, who gets the same three dispensaries.
        enterAdminPassword(login, "ADMIN_PASSWORD_PLACEHOLDER");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(SelectDispensaryActivity.class.getName(), nextStarted(login));
        assertEquals("ADMIN", app.GET_PTS_USER().GetUserID());
        assertEquals("[D1:Main Pharmacy, D2:Outpatients Pharmacy, HOME:Home Deliveries]", describe(app.GET_PTS_USER()));
    }

    @Test
    public void loginScreenShowsTheVersionAndDeviceChecksTheServerOnLaterResumesAndOffersItsMenu() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        String version = ((TextView) login.findViewById(R.id.tvVersion)).getText().toString();
        // The version text ends with the PIN key label and the device's ANDROID_ID, and the
        // landscape view shows the same text.
        assertTrue(version.startsWith("PTS v1.0\n"));
        assertTrue(version.endsWith("Your PIN Key\n" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)));
        assertEquals(version, ((TextView) login.findViewById(R.id.tvVersionLandscape)).getText().toString());

        prefs.edit().putString("WebServiceURL", CLOSED).commit();
        // The server check runs on later resumes, so a pause and resume with an unreachable URL
        // yields the web service error toast.
        controller.pause().resume();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.WebServiceError), ShadowToast.getTextOfLatestToast());

        // The menu offers the settings screen and a store link for the barcode scanner app.
        shadowOf(login).clickMenuItem(R.id.menu_web_service_url);
        assertEquals(PreferencesActivity.class.getName(), nextStarted(login));
        shadowOf(login).clickMenuItem(R.id.menu_barcode_scanner_link);
        assertTrue(shadowOf(login).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/details"));
    }

    private void assertLoginRefused(LoginActivity login, String toast) {
        // After checking the toast and that no user is set, toasts are cleared so the next refusal
        // is judged on its own.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(app.GET_PTS_USER());
        ShadowToast.reset();
    }

    private void enterAdminPassword(LoginActivity login, String password) {
        login.findViewById(R.id.ivLogo).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private AlertDialog waitForDialog(String title) {
        // The title is matched too, since dialogs follow one another and the latest one may still
        // be the previous dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String describe(PTSUser user) {
        // Each dispensary is listed as id:description.
        List<String> dispensaries = new ArrayList<>();
        for (Dispensary d : user.GetDeliveryDispensaries()) {
            dispensaries.add(d.GetDispensaryID() + ":" + d.GetDispensaryDesc());
        }
        return dispensaries.toString();
    }
}
