/*
 * Drives the app's background upload of collections, deliveries, notes and signatures against the
 * server object, and checks what stays queued when a call fails. Each test logs in, refreshes,
 * changes local items or the server's prescription records, then starts an upload with TRY_UPLOAD
 * or TRY_UPLOAD_NOTES. The upload finishes asynchronously, so each test waits on a flag, on item
 * state or on queued tasks before asserting; asserting straight after the call would race the
 * upload. Server records are keyed by prescription number, and the tests read their stage, notes
 * and signatures to see what arrived.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;

/** MyApp's upload sequences and their failure paths. */
public class MyAppTest extends AppTestBase {

    @Test
    public void anUnreachableServerLeavesTheRecordsQueuedForTheNextTry() {
        logIn();
        refresh();
        DeliveryItem ward1 = SelectDispensaryActivityTest.collectLocally(item("D1", "Ward 1 (Cardiology)"));
        // Port 1 on the loopback address has nothing listening, so the connection fails and the
        // collection has to stay pending rather than be dropped.
        prefs.edit().putString("WebServiceURL", "http://127.0.0.1:1/PTSWeb/PTSCommsServer.asmx").commit();
        app.TRY_UPLOAD();
        waitFor(() -> !app.IS_UPLOADING);
        assertTrue(app.AnyRecordsNotUploaded());

        // Restoring the configured address lets the same queued record go through on the second
        // try, with no new collection needed.
        prefs.edit().putString("WebServiceURL", url).commit();
        app.TRY_UPLOAD();
        // The second attempt is judged by the item's own flag, which turns true once the server
        // has accepted its collection.
        waitFor(ward1::GetCollectionUploaded);
        assertFalse(app.AnyRecordsNotUploaded());
    }

    @Test
    public void aScanTheServerRefusesMarksAnUploadErrorAndTheRowShowsTheWarning() {
        logIn();
        refresh();
        DeliveryItem ward1 = SelectDispensaryActivityTest.collectLocally(item("D1", "Ward 1 (Cardiology)"));
        // Another porter has collected them already
        server.prescriptions.get(1001).stage = "collected";
        server.prescriptions.get(1002).stage = "collected";
        // and this home delivery has been delivered already
        DeliveryItem station = dispensary("HOME").GetAllDeliveryItemsWaitingForDelivery().get(0);
        // Marking it delivered locally queues a delivery that the server will refuse, because
        // record 2004 already reads delivered.
        station.SetTimeDelivered(Calendar.getInstance().getTime());
        station.SetDeliveredBy("U1");
        server.prescriptions.get(2004).stage = "delivered";
        app.TRY_UPLOAD();
        // Waiting on both flags means the assertions run only after the upload has finished and
        // reported an error.
        waitFor(() -> app.IS_UPLOAD_ERROR && !app.IS_UPLOADING);

        // Neither refused record is marked uploaded, so both stay queued.
        assertFalse(ward1.GetCollectionUploaded());
        assertFalse(station.GetDeliveryUploaded());
        // A one-item adapter renders Ward 1's row on its own, so the icon checked is the one that
        // row shows for an upload error.
        ImageView icon = new DeliveryItemAdapter(app, Collections.singletonList(ward1)).getView(0, null, new FrameLayout(app)).findViewById(R.id.ivIcon);
        assertEquals(R.mipmap.ic_warning_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aNoteCallThatFailsLeavesTheNoteQueued() {
        prefs.edit().putBoolean("DownloadPatientsNames", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        logIn();
        refresh();
        // Notes are added only once the dispensary's prescription loads have finished.
        waitFor(() -> !dispensary("D1").AnyPrescriptionsRefreshing());
        DeliveryItem ward1 = item("D1", "Ward 1 (Cardiology)");
        ward1.GetNotes().add("Ring the bell");
        // The server fails on the second prescription's note
        server.prescriptions.get(1002).notes = null;
        app.TRY_UPLOAD_NOTES();
        // Drains the note upload before anything is checked.
        awaitQueuedTasks();
        // The item's uploaded-note count stays at zero even though the first prescription took the
        // note, so one failing prescription keeps the note queued for the whole item.
        assertEquals(0, ward1.GetUploadedNotesCount().intValue());
        // The new note is appended after the note 1001 already held on the server.
        assertEquals("[Give with food, Ring the bell]", server.prescriptions.get(1001).notes.toString());
    }

    @Test
    public void aSignedBagDeliveryUploadsTheSignatureThenTheBagScans() {
        // Bags mode lists D1's items as bags, so Bag 8 can be looked up by name.
        prefs.edit().putBoolean("UsingBags", true).commit();
        logIn();
        refresh();
        DeliveryItem bag8 = item("D1", "Bag 8");
        bag8.SetTimeDelivered(Calendar.getInstance().getTime());
        bag8.SetDeliveredBy("U1");
        bag8.SetSignedByWardUserID("WU3");
        bag8.SetSignature("M1,1 L2,2");
        app.TRY_UPLOAD();
        waitFor(bag8::GetDeliveryUploaded);
        // The server files the signature under "bag B8" as the ward user id, a colon and a space,
        // then the path string, e.g. "WU3: M1,1 L2,2".
        assertEquals("WU3: M1,1 L2,2", server.signatures.get("bag B8"));
        // Prescription 1007 reaches the delivered stage once the bag's delivery uploads.
        assertEquals("delivered", server.prescriptions.get(1007).stage);
    }
}
