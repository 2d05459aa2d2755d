/*
 * Follows prescriptions of the HOME dispensary through the list screen: collecting an address with
 * a scanned home barcode, then signing for a collected address and uploading. Both tests open
 * SelectDeliveryItemsActivity after a login and refresh. They check the stage and signature that
 * the local PtsServer holds for each prescription, so an address with several prescriptions is
 * seen to be sent one by one.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Home deliveries. */
public class HomeDeliveriesTest extends AppTestBase {

    @Test
    public void homePrescriptionsAreGroupedByAddressCollectedByTheHomeBarcodeAndUploadedOneByOne() {
        SelectDeliveryItemsActivity screen = openHomeDeliveries();
        // Only the two addresses not yet collected wait for collection; the third is already
        // collected in the sample data.
        assertEquals("[1 High Street Leeds LS1 1AA x2, 22 Mill Lane York YO1 2BB x1]",
                SelectDispensaryActivityTest.describe(dispensary("HOME").GetAllDeliveryItemsWaitingForCollection()));
        DeliveryItem highStreet = dispensary("HOME").GetAllDeliveryItems().get(0);

        // Selecting the first row and pressing collect-all asks for a barcode scan and starts the
        // scanner instead of collecting at once.
        shadowOf((ListView) screen.findViewById(R.id.lvDICollection)).performItemClick(0);
        screen.findViewById(R.id.FABCollectAll).performClick();
        assertEquals("Please scan the home delivery collection barcode to collect.", ShadowToast.getTextOfLatestToast());
        assertEquals(CaptureActivityAnyOrientation.class.getName(), nextStarted(screen));
        // The scan result comes back through onActivityResult, after which the selected address is
        // marked as collected by U1 locally.
        scan(screen, "Z$WAR3HOME");
        assertEquals("U1", highStreet.GetCollectedBy());

        // A refresh of the screen uploads the collection: both prescriptions of that address
        // become collected on the server, while the other address stays waiting.
        screen.onRefresh();
        waitFor(highStreet::GetCollectionUploaded);
        assertEquals("collected", server.prescriptions.get(2001).stage);
        assertEquals("collected", server.prescriptions.get(2002).stage);
        assertEquals("waiting", server.prescriptions.get(2003).stage);
    }

    @Test
    public void aCollectedHomeDeliveryIsSignedForAsHomeAndUploadedOneByOne() {
        SelectDeliveryItemsActivity screen = openHomeDeliveries();
        // Switching to the delivery list, whose first item is the already collected third address.
        screen.findViewById(R.id.rbDelivery).performClick();
        DeliveryItem station = dispensary("HOME").GetAllDeliveryItemsWaitingForDelivery().get(0);
        shadowOf((ListView) screen.findViewById(R.id.lvDICollection)).performItemClick(0);

        // The row click started PrescriptionsActivity. It is built from that intent, and its
        // deliver button then starts the signature screen.
        PrescriptionsActivity prescriptions = Robolectric.buildActivity(PrescriptionsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        idle();
        prescriptions.findViewById(R.id.FABDeliver).performClick();
        Intent sign = shadowOf(prescriptions).getNextStartedActivity();
        // Home deliveries are signed for under the ward user id HOME rather than a ward user's id.
        assertEquals("HOME", sign.getStringExtra("SignedByWardUserID"));
        GetSignatureActivity signature = Robolectric.buildActivity(GetSignatureActivity.class, sign).setup().get();
        GetSignatureActivityTest.sign(signature);
        signature.findViewById(R.id.tvConfirm).performClick();
        GetSignatureActivityTest.enterSurname("King");
        assertEquals("HOME", station.GetSignedByWardUserID());

        // As in the ward case, the upload is awaited after building the list screen that the
        // signature screen started.
        Robolectric.buildActivity(SelectDeliveryItemsActivity.class, shadowOf(signature).getNextStartedActivity()).setup();
        waitFor(station::GetDeliveryUploaded);
        assertEquals("delivered", server.prescriptions.get(2004).stage);
        assertEquals("HOME: M10,20 L30,40 L50,60", server.signatures.get("prescription 2004"));
    }

    private SelectDeliveryItemsActivity openHomeDeliveries() {
        logIn();
        refresh();
        app.SET_SELECTED_DISPENSARY(dispensary("HOME"));
        SelectDeliveryItemsActivity screen = Robolectric.buildActivity(SelectDeliveryItemsActivity.class).setup().get();
        idle();
        return screen;
    }
}
