package com.mitario.marc.pts;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Each preference in res/xml/preferences.xml is kept under its key in the
 * default shared preferences, where the rest of the app reads it.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
