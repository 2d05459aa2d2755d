/*
 * Checks how GetDescription turns a raw description of the form "drug for patient" into display
 * text under the naming settings changed through prefs. The patient is moved to the front only
 * with the ad hoc names flag and the settings password together, and odd shapes of the raw text
 * are left mostly whole.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Prescription.GetDescription's naming rule. */
public class PrescriptionTest extends AppTestBase {

    @Test
    public void thePatientIsShownFirstOnlyWithNamesDownloadedAndTheSettingsPassword() {
        // With no names setting the text after " for " is dropped.
        Prescription prescription = new Prescription(1001, "Amoxicillin 500mg for John SMITH");
        assertEquals("Amoxicillin 500mg", prescription.GetDescription());
        prefs.edit().putBoolean("DownloadPatientsNamesAdHoc", true).commit();
        // The ad hoc flag alone changes nothing.
        assertEquals("Amoxicillin 500mg", prescription.GetDescription());
        prefs.edit().putString("SettingsPassword", SETTINGS_PASSWORD).commit();
        // With the settings password as well, the patient goes first, joined by " - ".
        assertEquals("John SMITH - Amoxicillin 500mg", prescription.GetDescription());
    }

    @Test
    public void aBracketFirstGetsTheIdAndOnlyASingleForIsSplit() {
        // A description that starts with a bracket gets the prescription id in front with no
        // space, e.g. 1002 + "(Fridge) Insulin".
        assertEquals("1002(Fridge) Insulin", new Prescription(1002, "(Fridge) Insulin for Mary JONES").GetDescription());
        // Two occurrences of " for " leave the text whole.
        assertEquals("Tablets for pain for Tom", new Prescription(3, "Tablets for pain for Tom").GetDescription());
        assertEquals("Paracetamol", new Prescription(4, "Paracetamol").GetDescription());
    }
}
