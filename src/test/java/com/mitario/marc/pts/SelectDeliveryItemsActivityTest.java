/*
 * Exercises a dispensary's item list with its three filters (waiting for collection, waiting for
 * delivery, delivered) and the bulk actions on selected items. The open helper logs in, refreshes,
 * picks the dispensary and builds the screen. A tap selects a row, a long press opens its
 * prescriptions, and scans collect, deliver or add notes to the selection. Local changes show at
 * once, while uploads to the server are awaited through item flags; rows, text, row and icon read
 * back what each row and counter shows.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Delivery items list, collect items, deliver items, notes by scan. */
public class SelectDeliveryItemsActivityTest extends AppTestBase {

    @Test
    public void listsTheItemsOfEachFilterWithCountsWhereATapSelectsAndALongPressOpens() {
        SelectDeliveryItemsActivity screen = open("D1");
        assertEquals("Items Waiting For Collection", screen.getTitle().toString());
        // Counters show each filter's count in brackets: 3 waiting for collection, 2 for delivery,
        // none delivered.
        assertEquals("(3) (2) (0)", text(screen, R.id.tvWFCCount) + " " + text(screen, R.id.tvWFDCount) + " " + text(screen, R.id.tvDeliveredCount));
        // Subtitles give each item's prescription count; rows keep list order, so row 0 is Ward 1.
        assertEquals("[Ward 1 (Cardiology) | 2 Prescriptions, Ward 3 (Children) | 1 Prescriptions, Ward 2 (Surgery) | 2 Prescriptions]", rows(screen).toString());

        tap(screen, 0);
        assertTrue(item("D1", "Ward 1 (Cardiology)").GetSelected());
        // The checked box replaces the empty one once selected, and Collect All appears.
        assertEquals(R.mipmap.ic_check_box_black_24dp, icon(row(screen, 0), R.id.ivCheck));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.FABCollectAll).getVisibility());

        // Switching to delivery clears the selection made under collection.
        screen.findViewById(R.id.rbDelivery).performClick();
        assertEquals("Items Waiting For Delivery", screen.getTitle().toString());
        assertEquals("[Ward 3 (Children) | 2 Prescriptions, Ward 2 (Surgery) | 1 Prescriptions]", rows(screen).toString());
        assertFalse(item("D1", "Ward 1 (Cardiology)").GetSelected());

        ListView list = screen.findViewById(R.id.lvDICollection);
        // The long-press listener is called directly with a null view for position 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        assertEquals(PrescriptionsActivity.class.getName(), nextStarted(screen));
        assertEquals("Ward 2 (Surgery)", app.GET_SELECTED_DELIVERY_ITEM().toString());
        // Ward 2, opened from the delivery filter, is flagged as already collected on the server.
        assertTrue(app.GET_SELECTED_DELIVERY_ITEM().GetIsAlreadyCollectedOnServer());
    }

    @Test
    public void selectAllSelectsEveryItemAndASwipeRefreshesFromTheServer() {
        SelectDeliveryItemsActivity screen = open("D1");
        shadowOf(screen).clickMenuItem(R.id.menu_select_all);
        // The count reaches 5, the total of both waiting lists (3 + 2); a second press deselects
        // all.
        assertEquals(Integer.valueOf(5), app.GetSelectedDeliveryItemsCount());
        shadowOf(screen).clickMenuItem(R.id.menu_select_all);
        assertEquals(Integer.valueOf(0), app.GetSelectedDeliveryItemsCount());

        // Another porter collects Ward 3's prescription
        server.prescriptions.get(1003).stage = "collected";
        // onRefresh is called directly, as a swipe would; IsRefreshing goes false once the reload
        // ends.
        screen.onRefresh();
        waitFor(() -> !screen.IsRefreshing);
        // Ward 3's only waiting prescription was collected elsewhere, so it leaves the collection
        // list and that count falls to 2.
        assertEquals("[Ward 1 (Cardiology) | 2 Prescriptions, Ward 2 (Surgery) | 2 Prescriptions]", rows(screen).toString());
        assertEquals("(2) (2) (0)", text(screen, R.id.tvWFCCount) + " " + text(screen, R.id.tvWFDCount) + " " + text(screen, R.id.tvDeliveredCount));
    }

    @Test
    public void collectAllCollectsTheSelectedItemsAndUploadsThem() {
        SelectDeliveryItemsActivity screen = open("D1");
        DeliveryItem ward1 = item("D1", "Ward 1 (Cardiology)");
        tap(screen, 0);
        // Collect All records the collection locally at once; the upload follows.
        screen.findViewById(R.id.FABCollectAll).performClick();

        assertEquals("All selected items collected by Jane Porter.", ShadowToast.getTextOfLatestToast());
        assertEquals("U1", ward1.GetCollectedBy());
        // Ward 1 leaves the collection list straight away, before any upload.
        assertEquals("[Ward 3 (Children) | 1 Prescriptions, Ward 2 (Surgery) | 2 Prescriptions]", rows(screen).toString());
        waitFor(ward1::GetCollectionUploaded);
        // stage joins stage and collector, so both of Ward 1's prescriptions read "collected U1".
        assertEquals("collected U1", stage(1001));
        assertEquals("collected U1", stage(1002));

        screen.findViewById(R.id.rbDelivery).performClick();
        assertEquals("Ward 1 (Cardiology) | 2 Prescriptions", rows(screen).get(0));
        // The cloud-done icon marks an item whose collection has uploaded.
        assertEquals(R.mipmap.ic_cloud_done_black_24dp, icon(row(screen, 0), R.id.ivIcon));
    }

    @Test
    public void scanningAWardBarcodeCollectsItsSelectedItemsAndTheTimerUploadsThem() {
        SelectDeliveryItemsActivity screen = open("D1");
        // Index 1 of the waiting list is Ward 3, the same item as row 1.
        DeliveryItem ward3 = dispensary("D1").GetAllDeliveryItemsWaitingForCollection().get(1);
        tap(screen, 1);
        // A ward barcode collects only selected items of that ward, and W1 matches none of them.
        scan(screen, "Z$WAR3W1");
        assertEquals("No items to collect.", ShadowToast.getTextOfLatestToast());
        scan(screen, "Z$WAR3W3");
        assertEquals("All selected items collected by Jane Porter.", ShadowToast.getTextOfLatestToast());
        // Until its upload the collected row shows the cloud-queue icon.
        assertEquals(R.mipmap.ic_cloud_queue_black_24dp, icon(row(screen, 1), R.id.ivIcon));

        waitFor(ward3::GetCollectionUploaded);
        assertEquals("collected U1", stage(1003));
    }

    @Test
    public void withBagsABagBarcodeCollectsTheSelectedBagForUpload() {
        prefs.edit().putBoolean("UsingBags", true).commit();
        SelectDeliveryItemsActivity screen = open("D1");
        assertEquals("Bag 7 | Ward 2 | Surgery", rows(screen).get(2));
        DeliveryItem bag7 = dispensary("D1").GetAllDeliveryItemsWaitingForCollection().get(2);
        tap(screen, 2);
        // Bag 7's own bag barcode collects the selected bag.
        scan(screen, "Z$BAGB7");
        assertEquals("U1", bag7.GetCollectedBy());

        // The refresh is followed by a wait for the bag's upload, which covers both its
        // prescriptions.
        screen.onRefresh();
        waitFor(bag7::GetCollectionUploaded);
        assertEquals("collected U1", stage(1005));
        assertEquals("collected U1", stage(1006));
    }

    @Test
    public void deliverAllAsksForAWardUserWhoseScanDeliversTheSelectedItemsForUpload() {
        SelectDeliveryItemsActivity screen = open("D1");
        screen.findViewById(R.id.rbDelivery).performClick();
        DeliveryItem ward3 = dispensary("D1").GetAllDeliveryItemsWaitingForDelivery().get(0);
        tap(screen, 0);
        screen.findViewById(R.id.FABDeliverAll).performClick();
        assertEquals("Please scan a user code that can authorise this delivery.", ShadowToast.getTextOfLatestToast());
        assertEquals(CaptureActivityAnyOrientation.class.getName(), nextStarted(screen));

        scan(screen, "O$WU1");
        // WU1 cannot authorise Ward 3's delivery, so nothing is delivered.
        assertEquals("User cannot authorise all selected deliveries.", ShadowToast.getTextOfLatestToast());
        scan(screen, "O$WU4");
        // WU4 can, and the delivery is recorded locally under U1.
        assertEquals("Thank you! Items successfully delivered by Jane Porter.", ShadowToast.getTextOfLatestToast());
        assertEquals("U1", ward3.GetDeliveredBy());

        screen.onRefresh();
        waitFor(ward3::GetDeliveryUploaded);
        // Both of Ward 3's prescriptions, 1004 and 1009, reach the server as delivered by U1.
        for (int prescription : new int[] {1004, 1009}) {
            assertEquals("delivered U1", server.prescriptions.get(prescription).stage + " " + server.prescriptions.get(prescription).deliveredBy);
        }
    }

    @Test
    public void deliveriesThatNeedASignatureOrNoWardUserGoToTheSignatureScreen() {
        SelectDeliveryItemsActivity screen = open("D1");
        screen.findViewById(R.id.rbDelivery).performClick();
        // With row 1 selected, a scan with no button pressed reads WU3 as the ward user, sends it
        // to the signature screen and closes the list.
        tap(screen, 1);
        scan(screen, "O$WU3");
        Intent sign = shadowOf(screen).getNextStartedActivity();
        assertEquals(GetSignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals("WU3", sign.getStringExtra("SignedByWardUserID"));
        assertTrue(screen.isFinishing());

        // With no ward user code required, Deliver All goes to the signature screen without a
        // scan.
        prefs.edit().putBoolean("DontRequireWardUserCode", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        screen.findViewById(R.id.FABDeliverAll).performClick();
        sign = shadowOf(screen).getNextStartedActivity();
        assertEquals(GetSignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals("WU3", sign.getStringExtra("SignedByWardUserID"));
    }

    @Test
    public void noteBarcodeAddsTheNoteToTheSelectedItemsAndUploadsIt() {
        prefs.edit().putBoolean("DownloadPatientsNames", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        SelectDeliveryItemsActivity screen = open("D1");
        scan(screen, "Z$NOTCall the ward first");
        // With nothing selected the note is refused.
        assertEquals("No prescriptions selected to add note to.", ShadowToast.getTextOfLatestToast());

        DeliveryItem ward1 = item("D1", "Ward 1 (Cardiology)");
        tap(screen, 0);
        scan(screen, "Z$NOTCall the ward first");
        assertEquals("Note added to selected prescriptions.", ShadowToast.getTextOfLatestToast());
        assertEquals("[Call the ward first]", ward1.GetNotes().toString());

        // The wait is on the second prescription's note; 1001 then holds its server note followed
        // by the new one.
        waitFor(() -> server.prescriptions.get(1002).notes.contains("Call the ward first"));
        assertEquals("[Give with food, Call the ward first]", server.prescriptions.get(1001).notes.toString());
    }

    /**
     * Login and refresh come before the dispensary is picked, so its items are loaded when the
     * screen starts.
     */
    private SelectDeliveryItemsActivity open(String dispensaryId) {
        logIn();
        refresh();
        app.SET_SELECTED_DISPENSARY(dispensary(dispensaryId));
        SelectDeliveryItemsActivity screen = Robolectric.buildActivity(SelectDeliveryItemsActivity.class).setup().get();
        idle();
        return screen;
    }

    private String stage(int prescription) {
        return server.prescriptions.get(prescription).stage + " " + server.prescriptions.get(prescription).collectedBy;
    }

    private static String text(SelectDeliveryItemsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tap(SelectDeliveryItemsActivity screen, int position) {
        shadowOf((ListView) screen.findViewById(R.id.lvDICollection)).performItemClick(position);
    }

    /**
     * getView with no recycled view builds a fresh row each call, so its icons reflect the item's
     * current state.
     */
    private static View row(SelectDeliveryItemsActivity screen, int position) {
        ListView list = screen.findViewById(R.id.lvDICollection);
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row as shown: the description and its subtitle. */
    private static List<String> rows(SelectDeliveryItemsActivity screen) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ListView) screen.findViewById(R.id.lvDICollection)).getCount(); i++) {
            View row = row(screen, i);
            rows.add(((TextView) row.findViewById(R.id.tvDescription)).getText() + " | " + ((TextView) row.findViewById(R.id.tvSubtitle)).getText());
        }
        return rows;
    }

    /**
     * The resource id the row's drawable was created from tells which icon shows.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
