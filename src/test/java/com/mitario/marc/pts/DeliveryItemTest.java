/*
 * Checks one DeliveryItem on its own: when its record counts as uploaded, how its selection reads
 * under the check-box preferences, how its ward users are matched and which prescriptions it
 * lists. Each test builds its items with the constructor rather than by a sync. Only the
 * prescription test also logs in and lets the item fill its list from the local PtsServer that
 * AppTestBase starts before each test.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules of one delivery item: upload state, selection, ward users and its prescriptions. */
public class DeliveryItemTest extends AppTestBase {

    @Test
    public void aRecordIsUploadedOnlyWhenEachStepDoneAndEveryNoteIsOnTheServer() {
        // A fresh item reads as uploaded. Each pair of steps below first adds work that is not yet
        // on the server (collected, delivered, a note) and then marks it as sent, so
        // RecordUploaded flips to false and back to true at every pair.
        DeliveryItem item = ward1();
        assertTrue(item.RecordUploaded());
        item.SetCollectedBy("U1");
        assertFalse(item.RecordUploaded());
        item.SetCollectionUploaded(true);
        assertTrue(item.RecordUploaded());
        item.SetDeliveredBy("U1");
        assertFalse(item.RecordUploaded());
        item.SetIsAlreadyDeliveredOnServer(true);
        assertTrue(item.RecordUploaded());
        // Adding a note makes the notes list longer than the uploaded count (1 against 0), so the
        // record stays unfinished until the count is set to 1.
        item.GetNotes().add("Fragile");
        assertFalse(item.RecordUploaded());
        item.SetUploadedNotesCount(1);
        assertTrue(item.RecordUploaded());
    }

    @Test
    public void aSelectionReadsFalseWhileCheckBoxesApplyToTheItemsStage() {
        DeliveryItem item = ward1();
        item.SetSelected(true);
        // Collection check boxes and name download alone leave the selection readable as set.
        prefs.edit().putBoolean("EnableCollectionCheckBoxes", true).putBoolean("DownloadPatientsNames", true).commit();
        assertTrue(item.GetSelected());
        // Once the settings password is stored the preferences apply, and an uncollected item at
        // the collection stage reads false despite SetSelected(true).
        prefs.edit().putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        assertFalse(item.GetSelected());
        // Once collected, the item is at the delivery stage, which collection check boxes do not
        // cover, so it reads true until delivery check boxes are enabled as well.
        item.SetCollectedBy("U1");
        assertTrue(item.GetSelected());
        prefs.edit().putBoolean("EnableDeliveryCheckBoxes", true).commit();
        assertFalse(item.GetSelected());
    }

    @Test
    public void wardUsersAreSplitOnCommasWithOrWithoutASpace() {
        // The ward-user field mixes ", " and "," as separators, and both WU2 and WU5 must match. A
        // query that carries its own leading space must not match.
        DeliveryItem item = new DeliveryItem("", "", "W1", "Ward 1 (Cardiology)", "WU1, WU2,WU5", false, 2, false, false, "D1");
        assertTrue(item.IsValidWardUser("WU2"));
        assertTrue(item.IsValidWardUser("WU5"));
        assertFalse(item.IsValidWardUser(" WU2"));
    }

    @Test
    public void prescriptionsArePlaceholdersUnlessNamesAreDownloadedWithTheirNotes() {
        // Without name download, the item holds one numbered placeholder per prescription of its
        // count (2 here), each with an empty notes list.
        assertEquals("[1 Prescription 1 [], 2 Prescription 2 []]", prescriptions(ward1()));

        logIn();
        prefs.edit().putBoolean("DownloadPatientsNames", true).putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        DeliveryItem item = ward1();
        // No load is called here; the test only waits for the item's RefreshingPrescriptions flag
        // to clear before reading the list.
        waitFor(() -> !item.RefreshingPrescriptions);
        assertEquals("[1001 John SMITH - Amoxicillin 500mg capsules [Give with food], 1002 Mary JONES - (Fridge) Insulin glargine [Keep refrigerated]]", prescriptions(item));
    }

    private static DeliveryItem ward1() {
        return new DeliveryItem("", "", "W1", "Ward 1 (Cardiology)", "WU1,WU2", false, 2, false, false, "D1");
    }

    /**
     * Each prescription is rendered as id, toString text and notes list, so one string comparison
     * covers all three.
     */
    private static String prescriptions(DeliveryItem item) {
        List<String> shown = new ArrayList<>();
        for (Prescription prescription : item.GetPrescriptions()) {
            shown.add(prescription.GetID() + " " + prescription + " " + prescription.Notes);
        }
        return shown.toString();
    }
}
