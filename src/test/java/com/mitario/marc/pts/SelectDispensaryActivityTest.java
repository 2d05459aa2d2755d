/*
 * Robolectric tests of the dispensary screen. A logged-in user opens it, it syncs every
 * dispensary, and tapping a row hands the chosen dispensary to the delivery-items screen. A
 * refresh while locally collected records are queued uploads them to the test server instead of
 * syncing. Pressing back with queued records goes through two dialogs to the login screen.
 * collectLocally queues a record by stamping an item as collected on the device, and describe
 * turns item lists into strings the asserts compare.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Dispensary list and sync. */
public class SelectDispensaryActivityTest extends AppTestBase {

    @Test
    public void opensWithASyncOfEveryDispensaryAndATapOpensItsItems() {
        logIn();
        SelectDispensaryActivity screen = Robolectric.buildActivity(SelectDispensaryActivity.class).setup().get();
        // The sync runs in the background, so the asserts wait until the screen clears
        // IsRefreshing; reading the list earlier could see it empty or only partly filled.
        waitFor(() -> !screen.IsRefreshing);

        assertFalse(screen.MyProgress.isShowing());
        assertEquals("Jane Porter's Dispensaries", screen.getTitle().toString());
        ListView list = screen.findViewById(R.id.lvDispensaries);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The rows are Dispensary objects in the screen's order, so position i maps straight
            // to the dispensary shown there.
            shown.add(((Dispensary) list.getItemAtPosition(i)).GetDispensaryDesc());
        }
        assertEquals("[Main Pharmacy, Outpatients Pharmacy, Home Deliveries]", shown.toString());
        // describe prints each item's own string plus its prescription count, so "Ward 1
        // (Cardiology) x2" is ward 1 with two prescriptions waiting at D1.
        assertEquals("[Ward 1 (Cardiology) x2, Ward 3 (Children) x1, Ward 2 (Surgery) x2]", describe(dispensary("D1").GetAllDeliveryItemsWaitingForCollection()));
        assertEquals("[Ward 3 (Children) x2, Ward 2 (Surgery) x1]", describe(dispensary("D1").GetAllDeliveryItemsWaitingForDelivery()));
        assertEquals("[Ward 4 (Maternity) x1]", describe(dispensary("D2").GetAllDeliveryItems()));
        assertEquals(3, dispensary("HOME").GetAllDeliveryItems().size());

        // Row 0 is Main Pharmacy, so the tap must select D1 as well as start the items screen.
        shadowOf(list).performItemClick(0);
        assertEquals(SelectDeliveryItemsActivity.class.getName(), nextStarted(screen));
        assertEquals("D1", app.GET_SELECTED_DISPENSARY().GetDispensaryID());
    }

    @Test
    public void swipeUploadsQueuedRecordsInsteadOfSyncing() {
        logIn();
        refresh();
        // With AttemptAutoRefresh set, the next assert expects the screen to open without ever
        // creating its progress dialog.
        prefs.edit().putBoolean("AttemptAutoRefresh", true).commit();
        ActivityController<SelectDispensaryActivity> controller = Robolectric.buildActivity(SelectDispensaryActivity.class).setup();
        SelectDispensaryActivity screen = controller.get();
        assertNull(screen.MyProgress);

        DeliveryItem ward1 = collectLocally(item("D1", "Ward 1 (Cardiology)"));
        // Calls the swipe callback directly. Because ward 1 now has a queued collection, it must
        // toast about the upload rather than sync.
        screen.onRefresh();
        assertEquals("Uploading your deliveries to PTS. Please try refreshing again in a moment.", ShadowToast.getTextOfLatestToast());
        waitFor(ward1::GetCollectionUploaded);
        // Prescriptions 1001 and 1002 make up the two counted for ward 1 in the first test, so
        // both move to collected once the upload is done.
        assertEquals("collected", server.prescriptions.get(1001).stage);
        assertEquals("collected", server.prescriptions.get(1002).stage);

        // recreated with a record queued, the screen's sync dialog closes on the upload branch
        DeliveryItem ward3 = collectLocally(item("D1", "Ward 3 (Children)"));
        prefs.edit().putBoolean("AttemptAutoRefresh", false).commit();
        // recreate rebuilds the activity with the auto-refresh setting now off and a record still
        // queued; its dialog must already be closed when the upload branch is taken.
        assertFalse(controller.recreate().get().MyProgress.isShowing());
        waitFor(ward3::GetCollectionUploaded);
    }

    @Test
    public void backWarnsWhileUploadsAreQueuedThenGoesToLogin() {
        logIn();
        refresh();
        prefs.edit().putBoolean("AttemptAutoRefresh", true).commit();
        SelectDispensaryActivity screen = Robolectric.buildActivity(SelectDispensaryActivity.class).setup().get();
        collectLocally(item("D1", "Ward 3 (Children)"));

        screen.onBackPressed();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attention", shadowOf(warning).getTitle().toString());
        // The negative button of the Attention warning leads on to the confirmation, not back to
        // the screen; idle lets the posted dialog appear.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to go back to the login screen and lose your delivery data?", shadowOf(sure).getMessage().toString());
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), nextStarted(screen));
    }

    /**
     * Setting the collection time and collector marks the item as collected on the device but not
     * yet uploaded, which is the queued state the tests then wait to see cleared through
     * GetCollectionUploaded; the same item is returned so calls can chain.
     */
    static DeliveryItem collectLocally(DeliveryItem item) {
        item.SetTimeCollected(Calendar.getInstance().getTime());
        item.SetCollectedBy("U1");
        return item;
    }

    /**
     * For example, two items with counts 2 and 1 give "[Ward 3 (Children) x2, Ward 2 (Surgery)
     * x1]".
     */
    static String describe(List<DeliveryItem> items) {
        List<String> shown = new ArrayList<>();
        for (DeliveryItem item : items) {
            shown.add(item + " x" + item.GetPrescriptionCount());
        }
        return shown.toString();
    }
}
