/*
 * Exercises the screen listing one delivery item's prescriptions, with its collect, deliver and
 * directions buttons, its scan menu and its note box. The open helper sets the item on the app,
 * builds the activity and idles the main looper so posted work runs. Without check boxes the
 * buttons act on the whole item at once and toast; with them, only ticked prescriptions are sent,
 * live, to the server. Scanned barcodes are checked against the item: a ward or bag collection
 * barcode, a ward user for delivery, or a note. fabs and shown read back the visible buttons and
 * list rows as strings.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** One item and its prescriptions, the note box. */
public class PrescriptionsActivityTest extends AppTestBase {

    @Test
    public void showsTheItemsPrescriptionsAndCollectsThenDeliversTheWholeItem() {
        DeliveryItem ward1 = loadedItem("D1", 0, true);
        PrescriptionsActivity screen = open(ward1);
        assertEquals("Ward 1 (Cardiology)", screen.getTitle().toString());
        // Without names each row reads "Prescription N" by its place in the item.
        assertEquals("[Prescription 1, Prescription 2]", shown(screen).toString());
        assertEquals("collect", fabs(screen));

        // Collecting the whole item records the logged-in user, U1, toasts and closes the screen.
        screen.findViewById(R.id.FABCollect).performClick();
        assertEquals("Prescriptions for Ward 1 (Cardiology) collected by Jane Porter.", ShadowToast.getTextOfLatestToast());
        assertEquals("U1", ward1.GetCollectedBy());
        assertTrue(screen.isFinishing());

        // Reopened, the collected item offers only deliver.
        screen = open(ward1);
        assertEquals("deliver", fabs(screen));
        screen.findViewById(R.id.FABDeliver).performClick();
        assertEquals(CaptureActivityAnyOrientation.class.getName(), nextStarted(screen));
        // Scanning WU2 delivers the whole item and records U1 as the one who delivered it.
        scan(screen, "O$WU2");
        assertEquals("Thank you! Prescriptions for Ward 1 (Cardiology) delivered by Jane Porter.", ShadowToast.getTextOfLatestToast());
        assertEquals("U1", ward1.GetDeliveredBy());

        // Pressing deliver again on a delivered item undoes the delivery and clears who delivered
        // it.
        open(ward1).findViewById(R.id.FABDeliver).performClick();
        assertEquals("Prescriptions for Ward 1 (Cardiology) undelivered.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ward1.GetDeliveredBy());
    }

    @Test
    public void withNamesAndCheckBoxesTheSelectedPrescriptionsAreCollectedLive() {
        prefs.edit().putBoolean("DownloadPatientsNames", true).putBoolean("EnableCollectionCheckBoxes", true)
                .putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        PrescriptionsActivity screen = open(loadedItem("D1", 0, true));
        assertEquals("[John SMITH - Amoxicillin 500mg capsules, Mary JONES - (Fridge) Insulin glargine]", shown(screen).toString());
        // With collection check boxes on, no button shows until a prescription is ticked.
        assertEquals("", fabs(screen));

        shadowOf((ListView) screen.findViewById(R.id.lvPrescriptions)).performItemClick(0);
        assertEquals("collect", fabs(screen));
        screen.findViewById(R.id.FABCollect).performClick();
        // The collection is sent live, so the test waits for the screen to finish rather than
        // checking at once.
        waitFor(screen::isFinishing);
        assertEquals("collected", server.prescriptions.get(1001).stage);
        // Only the ticked prescription, 1001, moves to collected.
        assertEquals("waiting", server.prescriptions.get(1002).stage);
    }

    @Test
    public void aCollectionWhoseScreenIsRecreatedMeanwhileEndsWithAMessage() {
        prefs.edit().putBoolean("DownloadPatientsNames", true).putBoolean("EnableCollectionCheckBoxes", true)
                .putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        app.SET_SELECTED_DELIVERY_ITEM(loadedItem("D1", 0, true));
        // The controller is kept so the activity can be recreated while the call is in flight.
        ActivityController<PrescriptionsActivity> controller = Robolectric.buildActivity(PrescriptionsActivity.class).setup();
        idle();
        shadowOf((ListView) controller.get().findViewById(R.id.lvPrescriptions)).performItemClick(0);
        controller.get().findViewById(R.id.FABCollect).performClick();
        // The device turns: the fragment that started the collection is detached
        controller.recreate();
        // Waiting for the fragment's workers lets the in-flight call complete after recreation;
        // idle then runs its result on the main looper.
        waitForWorkers(CollectOrDeliverFragment.class);
        idle();
        // The result finds the fragment that started it detached and reports the expired session
        // instead of updating the screen.
        assertEquals("Session expired. Please go back and try again.", ShadowToast.getTextOfLatestToast());
        // The server call itself still went through.
        assertEquals("collected", server.prescriptions.get(1001).stage);
    }

    @Test
    public void adHocNamesAreDownloadedWhenTheItemOpens() {
        prefs.edit().putBoolean("DownloadPatientsNamesAdHoc", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        DeliveryItem ward3 = loadedItem("D1", 1, true);
        // Before the screen opens the prescription has no name, only "Prescription 1".
        assertEquals("Prescription 1", ward3.GetPrescriptions().get(0).toString());
        PrescriptionsActivity screen = open(ward3);
        // The name arrives after opening, so the test waits for the row text to change.
        waitFor(() -> shown(screen).toString().equals("[Tom BROWN - Paracetamol oral suspension]"));
    }

    @Test
    public void selectedPrescriptionsOfACollectedItemGoToTheSignatureToBeDeliveredLive() {
        prefs.edit().putBoolean("DownloadPatientsNames", true).putBoolean("EnableDeliveryCheckBoxes", true)
                .putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        PrescriptionsActivity screen = open(loadedItem("D1", 3, false));
        // With delivery check boxes on, ticking the second prescription marks a partial delivery.
        shadowOf((ListView) screen.findViewById(R.id.lvPrescriptions)).performItemClick(1);
        screen.findViewById(R.id.FABDeliver).performClick();

        // The signature screen starts with WU4 as signer and both BasicMode and SuperBasicMode
        // set.
        Intent sign = shadowOf(screen).getNextStartedActivity();
        assertEquals(GetSignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals("WU4", sign.getStringExtra("SignedByWardUserID"));
        assertTrue(sign.getBooleanExtra("BasicMode", false) && sign.getBooleanExtra("SuperBasicMode", false));
    }

    @Test
    public void directionsOpenAMapToTheHomeDeliveryAddress() {
        PrescriptionsActivity screen = open(loadedItem("HOME", 2, false));
        // For a home delivery the title is the street address, and directions shows beside
        // deliver.
        assertEquals("3 Station Road Hull HU1 3CC", screen.getTitle().toString());
        assertEquals("directions deliver", fabs(screen));
        screen.findViewById(R.id.FABDirections).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        // The map link takes the address as daddr with spaces turned into plus signs, e.g. "3
        // Station Road" becomes "3+Station+Road".
        assertEquals("http://maps.google.com/maps?&daddr=3+Station+Road+Hull+HU1+3CC", map.getDataString());
    }

    @Test
    public void theScanMenuScansTheItemsCollectionBarcodeOrAWardUser() {
        DeliveryItem ward3 = loadedItem("D1", 1, true);
        PrescriptionsActivity screen = open(ward3);
        // A PopupMenu supplies an empty Menu to inflate the options into, so the scan item can be
        // found before it is clicked.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.lvPrescriptions)).getMenu();
        screen.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_scan));
        shadowOf(screen).clickMenuItem(R.id.menu_scan);
        assertEquals(CaptureActivityAnyOrientation.class.getName(), nextStarted(screen));
        // An empty code and another ward's code, W1, are both refused; Ward 3's own code, W3,
        // collects the item and closes the screen.
        scan(screen, "Z$");
        assertEquals("Incorrect ward collection barcode.", ShadowToast.getTextOfLatestToast());
        scan(screen, "Z$WAR3W1");
        assertEquals("Incorrect ward collection barcode.", ShadowToast.getTextOfLatestToast());
        scan(screen, "Z$WAR3W3");
        assertEquals("U1", ward3.GetCollectedBy());
        assertTrue(screen.isFinishing());

        // For an item awaiting delivery, a scan with no button pressed is read as a ward user
        // code.
        screen = open(loadedItem("D1", 4, false));
        scan(screen, "O$WU1");
        // WU1 is refused with this screen's own wording; WU3 is accepted and sent to the signature
        // screen.
        assertEquals("User not able to authorise this delivery.", ShadowToast.getTextOfLatestToast());
        scan(screen, "O$WU3");
        Intent sign = shadowOf(screen).getNextStartedActivity();
        assertEquals(GetSignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals("WU3", sign.getStringExtra("SignedByWardUserID"));
    }

    @Test
    public void notesFromTheBoxAndFromANoteBarcodeAreUploadedForTheBag() {
        prefs.edit().putBoolean("UsingBags", true).commit();
        DeliveryItem bag7 = loadedItem("D1", 2, true);
        PrescriptionsActivity screen = open(bag7);
        // Bags mode: only the open bag's own barcode is accepted, so B8 is refused for Bag 7.
        scan(screen, "Z$BAGB8");
        assertEquals("Incorrect bag barcode.", ShadowToast.getTextOfLatestToast());

        EditText note = screen.findViewById(R.id.etFreeTextNote);
        note.setText("Fragile");
        // The keyboard's done action adds the typed note, and the counter shows "x1".
        note.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("x1", ((TextView) screen.findViewById(R.id.tvNoteCount)).getText().toString());
        // "Z$NOT" followed by text is a note barcode; the text after the prefix becomes the note.
        scan(screen, "Z$NOTTop shelf");
        assertEquals("Note recorded.", ShadowToast.getTextOfLatestToast());
        assertEquals("[Fragile, Top shelf]", bag7.GetNotes().toString());

        // Notes upload on their own; the count reaching 2 means both were taken, and the server
        // holds them on each of the bag's prescriptions, 1005 and 1006.
        waitFor(() -> bag7.GetUploadedNotesCount() == 2);
        assertEquals("[Fragile, Top shelf]", server.prescriptions.get(1005).notes.toString());
        assertEquals("[Fragile, Top shelf]", server.prescriptions.get(1006).notes.toString());
    }

    private PrescriptionsActivity open(DeliveryItem item) {
        app.SET_SELECTED_DELIVERY_ITEM(item);
        PrescriptionsActivity screen = Robolectric.buildActivity(PrescriptionsActivity.class).setup().get();
        idle();
        return screen;
    }

    private static List<String> shown(PrescriptionsActivity screen) {
        // Reads the adapter's items by toString, in list order.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < screen.MyPrescriptionsAdapter.getCount(); i++) {
            shown.add(screen.MyPrescriptionsAdapter.getItem(i).toString());
        }
        return shown;
    }

    /** The fragment's buttons that show. */
    private static String fabs(PrescriptionsActivity screen) {
        // names and ids are parallel arrays in the order directions, collect, deliver; a button is
        // listed only when VISIBLE, and none showing gives "".
        List<String> shown = new ArrayList<>();
        String[] names = {"directions", "collect", "deliver"};
        int[] ids = {R.id.FABDirections, R.id.FABCollect, R.id.FABDeliver};
        for (int i = 0; i < ids.length; i++) {
            if (screen.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                shown.add(names[i]);
            }
        }
        return String.join(" ", shown);
    }
}
