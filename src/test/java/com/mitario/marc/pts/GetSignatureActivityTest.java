/*
 * Drives GetSignatureActivity end to end. A stroke is dispatched to the pad inside llSig, the
 * confirm text opens a surname dialog, and the test then checks the item, the next screen and what
 * the local PtsServer recorded. In the default mode this screen only updates the item, and the
 * upload is awaited after SelectDeliveryItemsActivity is built. With BasicMode (and
 * SuperBasicMode) set, signature and stages reach the server from this screen's own worker
 * threads. sign and enterSurname are package-visible so HomeDeliveriesTest can reuse them.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Signature. */
public class GetSignatureActivityTest extends AppTestBase {

    /**
     * This is the SVG path DrawView builds from the three touch points that sign dispatches: one M
     * for the down event and one L each for the move and the up.
     */
    private static final String SIGNATURE = "M10,20 L30,40 L50,60";

    @Test
    public void aDrawnSignatureAndSurnameDeliverTheItemWhichIsThenUploaded() {
        // Item 4 of D1 is a ward 2 item with one prescription, hence "1 prescriptions" in the
        // instructions.
        DeliveryItem ward2 = loadedItem("D1", 4, false);
        app.SET_SELECTED_DELIVERY_ITEM(ward2);
        GetSignatureActivity screen = open(new Intent().putExtra("SignedByWardUserID", "WU3"));
        assertEquals("Please sign on the line for 1 prescriptions.", ((TextView) screen.findViewById(R.id.tvInstructions)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tvConfirm).getVisibility());

        // Lifting the finger stores the signature in MyApp and swaps the instructions for the
        // confirm text.
        sign(screen);
        assertEquals(SIGNATURE, app.GET_LAST_SIGNATURE());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvConfirm).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tvInstructions).getVisibility());

        screen.findViewById(R.id.tvConfirm).performClick();
        // An empty surname is not accepted: a different dialog is showing afterwards, which the
        // next line checks by identity.
        AlertDialog first = enterSurname("");
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        enterSurname("Smith");

        // The deliverer comes from the logged-in user U1 and the signer from the
        // SignedByWardUserID extra.
        assertEquals("U1 WU3 " + SIGNATURE, ward2.GetDeliveredBy() + " " + ward2.GetSignedByWardUserID() + " " + ward2.GetSignature());
        assertEquals("[Signatories surname: \"Smith\"]", ward2.GetNotes().toString());
        assertTrue(screen.isFinishing());
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectDeliveryItemsActivity.class.getName(), list.getComponent().getClassName());

        // The upload is awaited only after the list screen is built from the intent this screen
        // started.
        Robolectric.buildActivity(SelectDeliveryItemsActivity.class, list).setup();
        waitFor(ward2::GetDeliveryUploaded);
        // Ward-level signatures are keyed on the server as "ward" plus the ward id and stored as
        // signer, colon and path.
        assertEquals("WU3: " + SIGNATURE, server.signatures.get("ward W2"));
        assertEquals("delivered", server.prescriptions.get(1007).stage);
    }

    @Test
    public void inBasicModeTheSignatureAndScansOfThePrescriptionAreSentLive() {
        // Downloading names with the settings password stored gives the item real prescriptions,
        // such as 1007, instead of numbered placeholders.
        prefs.edit().putBoolean("DownloadPatientsNames", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        DeliveryItem ward2 = loadedItem("D1", 4, false);
        app.SET_SELECTED_DELIVERY_ITEM(ward2);
        app.SET_SELECTED_PRESCRIPTION(ward2.GetPrescriptions().get(0));
        GetSignatureActivity screen = open(new Intent().putExtra("SignedByWardUserID", "WU3").putExtra("BasicMode", true));
        signAndConfirm(screen, "Jones");

        // Polls until the screen starts the list, then reads what the live calls left on the
        // server.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SelectDeliveryItemsActivity.class.getName(), nextStarted(screen));
        // In basic mode the signature is keyed by prescription, not by ward, and the surname note
        // reaches the prescription itself.
        assertEquals("WU3: " + SIGNATURE, server.signatures.get("prescription 1007"));
        assertEquals("delivered", server.prescriptions.get(1007).stage);
        assertEquals("[Signatories surname: \"Jones\"]", server.prescriptions.get(1007).notes.toString());
    }

    @Test
    public void aSignatureTheServerRefusesStopsTheDeliveryOnThisScreenAndSaysWhy() {
        prefs.edit().putBoolean("DownloadPatientsNames", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        DeliveryItem ward2 = loadedItem("D1", 4, false);
        app.SET_SELECTED_DELIVERY_ITEM(ward2);
        app.SET_SELECTED_PRESCRIPTION(ward2.GetPrescriptions().get(0));
        // Removed from the server meanwhile
        server.prescriptions.remove(1007);
        GetSignatureActivity screen = open(new Intent().putExtra("SignedByWardUserID", "WU3").putExtra("BasicMode", true));
        signAndConfirm(screen, "Jones");

        // The refusal arrives on a worker thread. The test waits until no thread whose class is
        // nested in the activity is left, then runs the main looper so the toast is shown.
        waitForWorkers(GetSignatureActivity.class);
        idle();
        assertEquals("Unknown prescription 1007", ShadowToast.getTextOfLatestToast());
        // No screen is started and the activity stays open after the refusal.
        assertEquals(null, nextStarted(screen));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void inSuperBasicModeEachSelectedPrescriptionIsSignedForAndDeliveredLive() {
        prefs.edit().putBoolean("DownloadPatientsNames", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        // Item 3 of D1 is a ward 3 item already collected on the server with two prescriptions.
        // Only the second is selected, so the instructions count 1.
        DeliveryItem ward3 = loadedItem("D1", 3, false);
        app.SET_SELECTED_DELIVERY_ITEM(ward3);
        ward3.GetPrescriptions().get(1).SetSelected(true);
        GetSignatureActivity screen = open(new Intent().putExtra("SignedByWardUserID", "WU4")
                .putExtra("BasicMode", true).putExtra("SuperBasicMode", true));
        assertEquals("Please sign on the line for 1 prescriptions.", ((TextView) screen.findViewById(R.id.tvInstructions)).getText().toString());
        signAndConfirm(screen, "Green");

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The unselected prescription stays collected, while the selected one is delivered and
        // signed for under its own id.
        assertEquals("collected", server.prescriptions.get(1004).stage);
        assertEquals("delivered", server.prescriptions.get(1009).stage);
        assertEquals("WU4: " + SIGNATURE, server.signatures.get("prescription 1009"));
    }

    @Test
    public void startAgainClearsTheSignature() {
        app.SET_SELECTED_DELIVERY_ITEM(loadedItem("D1", 4, false));
        GetSignatureActivity screen = open(new Intent().putExtra("SignedByWardUserID", "WU3"));
        LinearLayout pad = screen.findViewById(R.id.llSig);
        // The first pad is kept so the test can show that it is replaced, not just cleared.
        View drawn = pad.getChildAt(0);
        sign(screen);
        screen.findViewById(R.id.tvConfirm).performClick();
        // Declining the dialog that the confirm text opens brings up another, whose positive
        // button is pressed to start again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // llSig still holds exactly one child, a new pad, and the stored signature is reset to the
        // empty string.
        assertEquals(1, pad.getChildCount());
        assertNotSame(drawn, pad.getChildAt(0));
        assertEquals("", app.GET_LAST_SIGNATURE());
        assertEquals(View.GONE, screen.findViewById(R.id.tvConfirm).getVisibility());
    }

    private GetSignatureActivity open(Intent extras) {
        // setClass aims the caller's intent at the activity, so each test passes only its extras.
        return Robolectric.buildActivity(GetSignatureActivity.class, extras.setClass(app, GetSignatureActivity.class)).setup().get();
    }

    /** A finger draws one stroke on the pad. */
    static void sign(GetSignatureActivity screen) {
        // The pad is the first child of llSig. Events go through dispatchTouchEvent, as the
        // framework would deliver them.
        View pad = ((LinearLayout) screen.findViewById(R.id.llSig)).getChildAt(0);
        // The coordinates are whole numbers, so DrawView's rounding leaves them unchanged and the
        // stored path equals SIGNATURE.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 60, 0));
    }

    private static void signAndConfirm(GetSignatureActivity screen, String surname) {
        sign(screen);
        screen.findViewById(R.id.tvConfirm).performClick();
        enterSurname(surname);
    }

    /**
     * Types into the dialog's EditText, presses the positive button and runs the looper so the
     * click's work is done. The dialog is returned so callers can compare it by identity.
     */
    static AlertDialog enterSurname(String surname) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(surname);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }
}
