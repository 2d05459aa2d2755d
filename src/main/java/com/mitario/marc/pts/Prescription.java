/*
 * Holds a prescription's ID, raw description, selection flag and notes, and formats the
 * description for display. The formatted text depends on app settings that decide whether patient
 * names are shown.
 */
package com.mitario.marc.pts;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Prescription {

    private Integer mID;
    private String mDescription;
    private ArrayList<String> mNotes = new ArrayList<String>();
    private Boolean mSelected = false;
    public Boolean HasFullDetails = true;
    /**
     * Notes points to the same list object as mNotes, so additions through either field appear in
     * both.
     */
    public ArrayList<String> Notes = mNotes;

    public Prescription(Integer id, String description)
    {
        SetID(id);
        SetDescription(description);
    }

    public Integer GetID() {
        return mID;
    }

    public void SetID(Integer mID) {
        this.mID = mID;
    }

    public String GetDescription() {
        String strDesc = mDescription;
        // The loop moves past each match, so it counts non-overlapping occurrences of " for ".
        // With zero matches, or with two or more, the raw description is returned unchanged.
        if(strDesc.contains(" for "))
        {
            int iFrom = 0;
            int iXs = 0;
            while(iFrom != -1)
            {
                iFrom = strDesc.indexOf(" for ", iFrom);
                if(iFrom != -1) {
                    iXs++;
                    iFrom += 5;
                }
            }

            if(iXs == 1)
            {
                // Split the description around its single " for "
                String[] strValues = strDesc.replace(" for ", "§").split("§", -1);
                // Get the value of Display Patients names or not
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

                Boolean blnShowPatientsNames = false;

                // Names are shown only when the settings password check passes and either
                // name-download preference is on. In that case "A for B" becomes "B - A";
                // otherwise it becomes just "A".
                if(((MyApp)MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect())
                {
                    if (sharedPref.getBoolean("DownloadPatientsNames", false) || sharedPref.getBoolean("DownloadPatientsNamesAdHoc", false)) {
                        blnShowPatientsNames = true;
                    }
                }

                if(blnShowPatientsNames == true)
                {
                    // Show the Fornames Surnames
                    strDesc = strValues[1] + " - " + strValues[0];
                }
                else
                {
                    // Keep the Surname Fornames as provided by the web service
                    strDesc =  strValues[0];
                }

                // A result that starts with an opening bracket, after at most two spaces, gets the
                // ID put directly in front of it. ID 42 with "(x)" gives "42(x)".
                if(strDesc.startsWith("(") || strDesc.startsWith(" (") || strDesc.startsWith("  ("))
                {
                    // Prepend the prescription ID
                    strDesc = GetID().toString() + strDesc;
                }
            }
        }
        return strDesc;
    }

    public void SetDescription(String description) {
        this.mDescription = description;
    }

    @Override
    public String toString()
    {
        // Printing or listing the object shows the formatted description, not the raw one.
        return GetDescription();
    }

    public Boolean GetSelected()
    {
        return mSelected;
    }

    public void SetSelected(Boolean blnSelected)
    {
        mSelected = blnSelected;
    }

}
