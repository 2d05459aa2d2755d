/*
 * Checks that the settings screen exposes each key the app reads and that editing a setting writes
 * straight to the shared preferences held as prefs. Text settings are set through their
 * EditTextPreference and read back as strings. Check boxes must start unchecked and read back true
 * once ticked, and the two password fields must mask their input.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.text.InputType;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Settings. */
public class PreferencesActivityTest extends AppTestBase {

    @Test
    public void everySettingTheAppReadsIsEditedThereAndKeptForTheApp() {
        // setup runs the activity through create, start and resume, so its preferences exist
        // before findPreference is called.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        // Each value is tagged with its own key, so a preference saved under the wrong key fails
        // the read-back.
        for (String key : new String[] {"WebServiceURL", "DomainUsername", "DomainPassword", "DomainName", "ProductKey", "SettingsPassword"}) {
            ((EditTextPreference) settings.findPreference(key)).setText(key + " entered");
            assertEquals(key + " entered", prefs.getString(key, ""));
        }
        for (String key : new String[] {"UsingBags", "DownloadPatientsNames", "DownloadPatientsNamesAdHoc", "EnableCollectionCheckBoxes",
                "EnableDeliveryCheckBoxes", "HideCollectionCheckBoxes", "HideDeliveryCheckBoxes", "DontRequireWardUserCode",
                "UseFastRefresh", "AttemptAutoRefresh"}) {
            CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
            // Every box must start unchecked; the key is passed as the failure message to show
            // which one broke.
            assertFalse(key, box.isChecked());
            box.setChecked(true);
            assertTrue(key, prefs.getBoolean(key, false));
        }
        // The text class combined with the password variation is the input type an EditText uses
        // for masked text.
        int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(password, ((EditTextPreference) settings.findPreference("DomainPassword")).getEditText().getInputType());
        assertEquals(password, ((EditTextPreference) settings.findPreference("SettingsPassword")).getEditText().getInputType());
    }
}
