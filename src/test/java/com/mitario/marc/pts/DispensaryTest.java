/*
 * Checks how a Dispensary turns the rows the local PtsServer returns into DeliveryItems after a
 * full refresh. It covers ward items with their users, signature need and stage, and home items
 * grouped by address with notes per prescription. It also covers what the list keeps when a call
 * fails. Each test logs in as the sample user and refreshes before reading dispensaries through
 * the AppTestBase helpers.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The parsing of the item lists a dispensary loads from the server. */
public class DispensaryTest extends AppTestBase {

    @Test
    public void rowsBecomeItemsWithTheirWardUsersSignatureNeedAndStage() {
        logIn();
        refresh();
        List<DeliveryItem> items = dispensary("D1").GetAllDeliveryItems();
        assertEquals("[Ward 1 (Cardiology) x2, Ward 3 (Children) x1, Ward 2 (Surgery) x2, Ward 3 (Children) x2, Ward 2 (Surgery) x1]",
                SelectDispensaryActivityTest.describe(items));
        // No row of the home dispensary ends up among D1's ward items.
        for (DeliveryItem item : items) {
            assertNotEquals("HOME", item.GetWardID());
        }
        DeliveryItem ward1 = items.get(0);
        assertFalse(ward1.GetRequiresSig());
        assertTrue(items.get(2).GetRequiresSig());
        assertTrue(ward1.IsValidWardUser("WU2"));
        assertFalse(ward1.IsValidWardUser("WU3"));
        assertNull(ward1.GetCollectedBy());
        assertFalse(ward1.GetIsAlreadyCollectedOnServer());
        // Item 3 comes back already collected on the server, with the string "0" as its collector
        // rather than a user id, while item 0 has no collector at all.
        assertEquals("0", items.get(3).GetCollectedBy());
        assertTrue(items.get(3).GetIsAlreadyCollectedOnServer());
    }

    @Test
    public void homeDeliveriesAreGroupedByAddressWithTheirNotes() {
        logIn();
        refresh();
        List<String> groups = new ArrayList<>();
        for (DeliveryItem item : dispensary("HOME").GetAllDeliveryItems()) {
            List<Integer> ids = new ArrayList<>();
            for (Prescription prescription : item.GetPrescriptions()) {
                ids.add(prescription.GetID());
            }
            // " collected" is added only for groups with a collector, which the sample data gives
            // to the third address alone.
            groups.add(item.GetDeliveryAddress() + " " + ids + (item.GetCollectedBy() == null ? "" : " collected"));
        }
        assertEquals("[1 High Street Leeds LS1 1AA [2001, 2002], 22 Mill Lane York YO1 2BB [2003], 3 Station Road Hull HU1 3CC [2004] collected]",
                groups.toString());
        assertEquals("[Leave with neighbour at number 3]", dispensary("HOME").GetAllDeliveryItems().get(0).GetPrescriptions().get(0).Notes.toString());
        assertEquals("[]", dispensary("HOME").GetAllDeliveryItems().get(0).GetPrescriptions().get(1).Notes.toString());
    }

    @Test
    public void aFailedCallKeepsTheItemsButAServerErrorEmptiesTheList() {
        logIn();
        refresh();
        Dispensary main = dispensary("D1");
        // Calls to this URL fail to connect. The refresh must then leave the five items from the
        // previous sync in place.
        prefs.edit().putString("WebServiceURL", "http://127.0.0.1:1/PTSWeb/PTSCommsServer.asmx").commit();
        refresh();
        assertEquals(5, main.GetAllDeliveryItems().size());

        prefs.edit().putString("WebServiceURL", url).commit();
        // The server fails on the collection list only (a prescription of an unknown ward)
        server.prescriptions.get(1001).ward = "W9";
        refresh();
        // A server failure on the collection list alone also keeps all five items.
        assertEquals(5, main.GetAllDeliveryItems().size());

        // A dispensary id the server does not know yields a server error, which, unlike a failed
        // call, clears the list to zero items.
        main.SetDispensaryID("D9");
        refresh();
        assertEquals(0, main.GetAllDeliveryItems().size());
    }
}
