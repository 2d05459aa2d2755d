/*
 * Exercises the screen for one prescription of one delivery item: what it shows and how its
 * collect and deliver buttons reach the server. The open helper puts the chosen item and
 * prescription on the app before building the activity. Collect and deliver either act at once or
 * start the scanner, and scan then passes a barcode string to the screen. Outcomes are read from
 * toasts, the next started activity and the server's records. Live server calls finish
 * asynchronously, so tests wait for the next activity or for the worker threads before asserting.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Prescription details. */
public class PrescriptionDetailsActivityTest extends AppTestBase {

    @Test
    public void showsThePrescriptionAndCollectsItLive() {
        // Patient names show only with both the names flag and the settings password.
        prefs.edit().putBoolean("DownloadPatientsNames", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        PrescriptionDetailsActivity screen = open(loadedItem("D1", 0, true), 0);
        assertEquals("Prescription 1001", text(screen, R.id.tvPrescriptionID));
        assertEquals("John SMITH - Amoxicillin 500mg capsules", text(screen, R.id.tvPrescriptionDesc));
        // The notes view ends each note with a blank line, so one note reads "Give with food\n\n".
        assertEquals("Give with food\n\n", text(screen, R.id.tvNotes));
        assertEquals(app.getString(R.string.NoNotesAdded), text(screen, R.id.tvYourNotes));
        // The item has not been collected yet, so only collect is offered.
        assertEquals(View.GONE, screen.findViewById(R.id.FABDeliver).getVisibility());

        // Collection is sent to the server for this one prescription, and the screen moves on to
        // the item list once the call returns.
        screen.findViewById(R.id.FABCollect).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SelectDeliveryItemsActivity.class.getName(), nextStarted(screen));
        assertEquals("collected", server.prescriptions.get(1001).stage);
        // 1002 shares the item but was not the prescription opened, so it stays waiting.
        assertEquals("waiting", server.prescriptions.get(1002).stage);
    }

    @Test
    public void deliverAsksForAWardUserWhoseScanDeliversItLive() {
        prefs.edit().putBoolean("DownloadPatientsNames", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        // This item is offered for delivery, so collect is hidden.
        PrescriptionDetailsActivity screen = open(loadedItem("D1", 3, false), 0);
        assertEquals(View.GONE, screen.findViewById(R.id.FABCollect).getVisibility());
        screen.findViewById(R.id.FABDeliver).performClick();
        // A delivery needs a ward user's code before anything is sent.
        assertEquals("Please scan a user code that can authorise this delivery.", ShadowToast.getTextOfLatestToast());
        assertEquals(CaptureActivityAnyOrientation.class.getName(), nextStarted(screen));

        // Three scans in turn: a barcode not in the PTS format, a user who lacks authority for
        // this delivery, then one who has it; only the last goes further.
        scan(screen, "1234");
        assertEquals("Not a PTS barcode...", ShadowToast.getTextOfLatestToast());
        scan(screen, "O$WU1");
        assertEquals("User cannot authorise this delivery.", ShadowToast.getTextOfLatestToast());
        scan(screen, "O$WU4");
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SelectDeliveryItemsActivity.class.getName(), nextStarted(screen));
        // Delivering 1004 leaves the item's other prescription, 1009, collected, and the server
        // logs the signer as "WU4: " with nothing after the colon, since no signature was drawn.
        assertEquals("delivered", server.prescriptions.get(1004).stage);
        assertEquals("collected", server.prescriptions.get(1009).stage);
        assertEquals("WU4: ", server.signatures.get("prescription 1004"));
    }

    @Test
    public void aSignatureTheServerRefusesStopsTheDeliveryAndSaysWhy() {
        prefs.edit().putBoolean("DownloadPatientsNames", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        PrescriptionDetailsActivity screen = open(loadedItem("D1", 3, false), 0);
        // Removed from the server meanwhile
        server.prescriptions.remove(1004);
        // The delivery is started and the scanner launch consumed before the user code is scanned.
        screen.findViewById(R.id.FABDeliver).performClick();
        nextStarted(screen);
        scan(screen, "O$WU4");

        // The delivery runs on a worker; waiting for the screen's workers and then idling the main
        // looper lets its result post the toast.
        waitForWorkers(PrescriptionDetailsActivity.class);
        idle();
        assertEquals("Unknown prescription 1004", ShadowToast.getTextOfLatestToast());
        // No next activity is started, so the screen stays on the failed prescription.
        assertEquals(null, nextStarted(screen));
    }

    @Test
    public void aWardThatNeedsASignatureSendsTheWardUserToSign() {
        prefs.edit().putBoolean("DownloadPatientsNames", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        // An authorised scan for this item leads to the signature screen instead of delivering at
        // once.
        PrescriptionDetailsActivity screen = open(loadedItem("D1", 4, false), 0);
        screen.findViewById(R.id.FABDeliver).performClick();
        nextStarted(screen);
        scan(screen, "O$WU3");
        Intent sign = shadowOf(screen).getNextStartedActivity();
        assertEquals(GetSignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals("WU3", sign.getStringExtra("SignedByWardUserID"));
        assertTrue(sign.getBooleanExtra("BasicMode", false));
    }

    @Test
    public void aHomeDeliveryIsCollectedByTheHomeBarcodeAndDeliveredWithTheHomeSignature() {
        // HOME items are collected with a home barcode rather than a ward's.
        DeliveryItem home = loadedItem("HOME", 1, true);
        PrescriptionDetailsActivity screen = open(home, 0);
        screen.findViewById(R.id.FABCollect).performClick();
        assertEquals("Please scan the home delivery collection barcode to collect.", ShadowToast.getTextOfLatestToast());
        assertEquals(CaptureActivityAnyOrientation.class.getName(), nextStarted(screen));
        scan(screen, "Z$WAR3HOME");
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SelectDeliveryItemsActivity.class.getName(), nextStarted(screen));
        assertEquals("collected", server.prescriptions.get(2003).stage);

        // After collection the item is taken again from HOME's waiting-for-delivery list and
        // reopened.
        PrescriptionDetailsActivity delivered = open(dispensary("HOME").GetAllDeliveryItemsWaitingForDelivery().get(0), 0);
        delivered.findViewById(R.id.FABDeliver).performClick();
        // No ward user is scanned for a home delivery; the signature screen starts at once with
        // "HOME" as the signer.
        Intent sign = shadowOf(delivered).getNextStartedActivity();
        assertEquals(GetSignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals("HOME", sign.getStringExtra("SignedByWardUserID"));
    }

    /**
     * Both selections are set before setup, because the activity is created, started and resumed
     * inside that call.
     */
    private PrescriptionDetailsActivity open(DeliveryItem item, int prescription) {
        app.SET_SELECTED_DELIVERY_ITEM(item);
        app.SET_SELECTED_PRESCRIPTION(item.GetPrescriptions().get(prescription));
        return Robolectric.buildActivity(PrescriptionDetailsActivity.class).setup().get();
    }

    private static String text(PrescriptionDetailsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
