/*
 * Models one bag or ward delivery item with its ward users, signature, collection and delivery
 * details, prescriptions, notes and upload flags. The constructor splits the comma-separated ward
 * user IDs. If the settings password is correct and "DownloadPatientsNames" is on, and the ward is
 * not "HOME", it starts a background SOAP call for prescription details. If either of those two
 * settings conditions fails, it fills in numbered placeholder prescriptions instead. The task
 * raises RefreshingPrescriptions while it runs, then parses the reply into Prescription objects
 * and their notes. GetSelected and RecordUploaded combine preferences and stored state to decide
 * selection and upload completeness.
 */
package com.mitario.marc.pts;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.NtlmTransport;

public class DeliveryItem {
    private String mBagID;
    private String mBagDesc;
    private String mWardID;
    private String mWardDesc;
    private String mDispensaryID;
    private String mSignature;
    private String mSignedByWardUserID;
    private String mCollectedBy;
    private String mDeliveredBy;
    private Integer mPrescriptionCount;
    private Boolean mIsAlreadyCollectedOnServer;
    private Boolean mIsAlreadyDeliveredOnServer;
    /**
     * Starts false, and SetRequiresSig only assigns while it is false, so once true it stays true.
     */
    private Boolean mRequiresSig = false;
    private Date mTimeCollected, mTimeDelivered;
    /**
     * Filled by constructor placeholders or by the background task; GetPrescriptions returns this
     * list itself, so callers see later additions.
     */
    private List<Prescription> mPrescriptions = new LinkedList<>();
    private List<String> mNotes = new LinkedList<>();
    /**
     * Compared against the size of mNotes in RecordUploaded.
     */
    private Integer mUploadedNotesCount = 0;

    private Boolean mSelected, mCollectionUploaded, mDeliveryUploaded;

    public String GetBagID() { return mBagID; }

    public void SetBagID(String value) { mBagID = value; }

    public String GetBagDesc() {
        //Keep only the text after the last " - " in the description
        if (mBagDesc.contains(" - ")) {
            // Adding 3 skips the separator itself; for example, "Ward 2 - Bag 7 - AM" gives "AM".
            // mBagDesc must be non-null.
            return mBagDesc.substring(mBagDesc.lastIndexOf(" - ") + 3);
        } else { return mBagDesc; }
    }

    public void SetBagDesc(String value) { mBagDesc = value; }

    public String GetWardID() { return mWardID; }

    public void SetWardID(String value) { mWardID = value; }

    public String GetWardDesc() { return mWardDesc; }

    public void SetWardDesc(String value) { mWardDesc = value; }

    private String mDeliveryAddress;
    public String GetDeliveryAddress() { return mDeliveryAddress; }
    public void SetDeliveryAddress(String value) { mDeliveryAddress = value; }

    private String[] mWardUserIDs;
    public String[] GetWardUserIDs()  { return mWardUserIDs; }

    /**
     * Compares every entry with exact, case-sensitive equals and does not stop early; the result
     * is true if any entry matches. A null argument never matches.
     */
    public Boolean IsValidWardUser(String wardUserID) {
        Boolean valid = false;

        for (int i = 0; i < mWardUserIDs.length; i++) {
            if (mWardUserIDs[i].equals(wardUserID)) { valid = true; }
        }

        return valid;
    }

    public Boolean GetRequiresSig() { return mRequiresSig; }

    public void SetRequiresSig(Boolean value) {
        if (!mRequiresSig) {
            mRequiresSig = value;
        }
    }

    public String GetSignature() { return mSignature; }
    public void SetSignature(String value) { mSignature = value; }

    public String GetSignedByWardUserID() { return mSignedByWardUserID; }
    public void SetSignedByWardUserID(String value) { mSignedByWardUserID = value; }

    public Integer GetPrescriptionCount() {
        //If prescription count is 0, use the prescriptions list count
        if (mPrescriptionCount == 0) {
            mPrescriptionCount = mPrescriptions.size();
        }

        return mPrescriptionCount;
    }
    public void SetPrescriptionCount(Integer value) { mPrescriptionCount = value; }

    public List<String> GetNotes() { return mNotes; }

    public List<Prescription> GetPrescriptions() { return mPrescriptions; }

    public Date GetTimeCollected() { return mTimeCollected; }

    public void SetTimeCollected(Date value) { mTimeCollected = value; }

    public Date GetTimeDelivered() { return mTimeDelivered; }

    public void SetTimeDelivered(Date value) { mTimeDelivered = value; }

    public String GetCollectedBy() { return mCollectedBy; }

    public void SetCollectedBy(String value) { mCollectedBy = value; }

    public String GetDeliveredBy() { return mDeliveredBy; }

    public void SetDeliveredBy(String value) { mDeliveredBy = value; }

    public Boolean GetIsAlreadyCollectedOnServer() { return mIsAlreadyCollectedOnServer; }

    public void SetIsAlreadyCollectedOnServer(Boolean value) { mIsAlreadyCollectedOnServer = value; }

    public Boolean GetIsAlreadyDeliveredOnServer() { return mIsAlreadyDeliveredOnServer; }

    public void SetIsAlreadyDeliveredOnServer(Boolean value) { mIsAlreadyDeliveredOnServer = value; }

    public String GetDispensaryID() { return mDispensaryID; }

    public void SetDispensaryID(String value) { mDispensaryID = value; }

    public String GetName()  {

        // "HOME" items are named by address, bags as "Bag " plus the ID (ID "B12" gives "Bag
        // B12"), and wards by description; the ward ID must be non-null.
        if (!GetWardID().equals("HOME")) {
            if (GetIsBag()) {
                return "Bag " + GetBagID();
            }
            else {
                return "Prescriptions for " + GetWardDesc();
            }
        }
        else {
            return "Prescriptions for " + GetDeliveryAddress();
        }
    }

    /**
     * Exact complement of GetIsWard: a non-empty bag ID makes a bag, while a null or empty one
     * makes a ward.
     */
    public Boolean GetIsBag() { return (mBagID != null && !mBagID.equals("")); }

    public Boolean GetIsWard() { return mBagID == null || mBagID.equals(""); }

    @Override
    public String toString() {
        // Same branching as GetName, but it returns the raw texts, with bags using the trimmed
        // GetBagDesc.
        if (!GetWardID().equals("HOME")) {
            if (GetIsBag()) {
                return GetBagDesc();
            } else {
                return mWardDesc;
            }
        }
        else {
            return mDeliveryAddress;
        }
    }

    public Boolean GetSelected() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

        // Collection checkboxes apply when the preference is on, names are downloaded, the item is
        // neither collected nor delivered, and the password is correct.
        Boolean collectionAllowed = prefs.getBoolean("EnableCollectionCheckBoxes", false) && prefs.getBoolean("DownloadPatientsNames", false) &&
                GetCollectedBy() == null && GetDeliveredBy() == null && ((MyApp)MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect();

        // Delivery checkboxes apply under the same settings, but only once the item is collected
        // and not yet delivered.
        Boolean deliveryAllowed = prefs.getBoolean("EnableDeliveryCheckBoxes", false) && prefs.getBoolean("DownloadPatientsNames", false) &&
                GetCollectedBy() != null && GetDeliveredBy() == null && ((MyApp)MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect();

        // While either checkbox mode applies, the item always reads as unselected, whatever
        // mSelected holds.
        if (deliveryAllowed || collectionAllowed) {
            return false;
        }

        return mSelected;
    }

    public void SetSelected(Boolean value) { mSelected = value; }

    public Boolean GetCollectionUploaded() { return mCollectionUploaded; }

    public void SetCollectionUploaded(Boolean value) { mCollectionUploaded = value; }

    public Boolean GetDeliveryUploaded() { return mDeliveryUploaded; }

    public void SetDeliveryUploaded(Boolean value) { mDeliveryUploaded = value; }

    public Boolean RecordUploaded()  {
        // Each stage counts as done if the server already has it, it was uploaded, or it never
        // happened (no collector or deliverer recorded). For example, collected and uploaded, not
        // delivered, with 2 of 2 notes uploaded gives true; with 1 of 2 notes it gives false.
        if (GetIsAlreadyCollectedOnServer() || GetCollectionUploaded() || GetCollectedBy() == null) {
            if (GetIsAlreadyDeliveredOnServer() || GetDeliveryUploaded() || GetDeliveredBy() == null) {
                if (mNotes.size() == GetUploadedNotesCount()) {
                    return true;
                }
            }
        }

        return false;
    }

    public Integer GetUploadedNotesCount() { return mUploadedNotesCount; }

    public void SetUploadedNotesCount(Integer value) { mUploadedNotesCount = value; }

    /**
     * True from the task's onPreExecute until the end of its onPostExecute, including failed
     * calls.
     */
    public volatile Boolean RefreshingPrescriptions = false;

    /**
     * Field initializers run before the constructor body, when mWardUserIDs is still null, so the
     * constructor assigns this field again after splitting.
     */
    public String[] WardUserIDs = mWardUserIDs;

    public DeliveryItem(String id, String desc, String wardID, String wardDesc, String wardUserIDs, Boolean requiresSig, Integer prescriptionCount, Boolean isAlreadyCollected, Boolean isAlreadyDelivered, String dispensaryID) {

        SetBagID(id);
        SetBagDesc(desc);
        SetWardID(wardID);
        SetWardDesc(wardDesc);
        SetRequiresSig(requiresSig);
        SetPrescriptionCount(prescriptionCount);
        SetIsAlreadyCollectedOnServer(isAlreadyCollected);
        SetIsAlreadyDeliveredOnServer(isAlreadyDelivered);
        SetDispensaryID(dispensaryID);

        //populate ward user IDs

        if (wardUserIDs.contains(",")) {
            mWardUserIDs = wardUserIDs.replace(", ", ",").split(",");
        }
        else {
            mWardUserIDs = new String[] { wardUserIDs };
        }
        WardUserIDs = mWardUserIDs;

        //get prescription details, if the preference is set

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

        Boolean downloadPrescriptionDetails = ((MyApp)MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect() && prefs.getBoolean("DownloadPatientsNames", false);

        // Bags are queried by bag ID and wards by ward ID. "HOME" items are skipped here, and with
        // downloading enabled they also get no placeholders, so their list stays empty.
        if (!GetWardID().equals("HOME") && downloadPrescriptionDetails) {
            if (GetIsBag()) {
                new GetPrescriptionDetailsForBagOrWard().execute(id);
            }
            else {
                new GetPrescriptionDetailsForBagOrWard().execute(wardID);
            }
        }

        //if we haven't got details, still add placeholder prescriptions to the prescription list

        if (!downloadPrescriptionDetails) {
            // Placeholders are numbered from 1; for example, a count of 3 gives IDs 1 to 3 named
            // "Prescription 1" to "Prescription 3". The loop needs a non-null count.
            for (int i = 0; i < prescriptionCount; i++) {
                Prescription pr = new Prescription(i + 1, "Prescription " + String.valueOf(i + 1));
                pr.HasFullDetails = false;
                mPrescriptions.add(pr);
            }
        }

        // Selection and both upload flags start false.
        SetSelected(false);
        SetCollectionUploaded(false);
        SetDeliveryUploaded(false);
    }

    /**
     * Per AsyncTask, onPreExecute and onPostExecute run on the UI thread and doInBackground runs
     * on a worker thread.
     */
    private class GetPrescriptionDetailsForBagOrWard extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RefreshingPrescriptions = true;
        }

        @Override
        protected String doInBackground(String... params) {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

            SoapObject request = new SoapObject(((MyApp)MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE(), "GetPrescriptionDetailsForBagOrWard");
            request.addProperty("BagOrWardID", params[0]);
            request.addProperty("isBag", GetIsBag());
            // Requests collection data while the server has no collection recorded, and delivery
            // data otherwise.
            request.addProperty("isCollection", !GetIsAlreadyCollectedOnServer());
            request.addProperty("dispensaryId", GetDispensaryID());
            request.addProperty("strUserDesc", ((MyApp)MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 serialise the request in the form .NET services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            String result;

            try {
                // An empty domain username selects plain HTTP; otherwise NTLM uses the stored
                // domain credentials. Both calls have a 30000 ms timeout.
                if (pref.getString("DomainUsername", "").equals("")) {
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(pref.getString("WebServiceURL", ""), 30000);
                    androidHttpTransport.call(((MyApp)MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDetailsForBagOrWard", envelope);
                }
                else {
                    NtlmTransport androidHttpTransport = new NtlmTransport(pref.getString("WebServiceURL", ""), 30000);
                    androidHttpTransport.setCredentials(pref.getString("DomainUsername", ""), pref.getString("DomainPassword", ""), pref.getString("DomainName", ""), "");
                    androidHttpTransport.call(((MyApp)MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDetailsForBagOrWard", envelope);
                }

                Object response = envelope.getResponse();
                result = response.toString();
            }
            catch (Exception ex) {
                // Any failure becomes this sentinel, which onPostExecute checks before parsing.
                result = "Exception";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // Parsing is skipped on the sentinel or on a server error flag, but the refreshing
            // flag is still cleared below.
            if (!result.equals("Exception") && !result.contains("WasError=true")) {
                List<String> resultStrings = new LinkedList<>();

                //Remove unnecessary text
                result = result.replace("; ", ";");
                result = result.replace("ReturnMessage=", "");
                result = result.replace("WasError=", "");

                //Remove all characters before the opening curly bracket,
                //also remove the last line, which should always just be a single curly bracket

                result = result.substring(result.indexOf("{") + 1);
                result = result.substring(0, result.lastIndexOf(";"));

                resultStrings = Arrays.asList(result.split("\n"));

                //Parse prescriptions and their notes

                String[] parsedString;

                // Stops one line short, so the final line is never parsed.
                for (int i = 0; i < resultStrings.size() - 1; i++) {
                    // split takes a regex, so the pipe is escaped. A line such as "5||Name" has an
                    // empty second field and becomes Prescription 5. A line like "0|5|text" is a
                    // note for prescription 5.
                    parsedString = resultStrings.get(i).split("\\|");

                    if (parsedString.length >= 2) {
                        if (parsedString[1].equals("")) {   //This line is a prescription
                            Prescription pr = new Prescription(Integer.parseInt(parsedString[0]), parsedString[2]);
                            mPrescriptions.add(pr);
                        }
                        else {  //this line is a note
                            try {
                                //add the note to the last prescription in the list
                                if (mPrescriptions.get(mPrescriptions.size() - 1).GetID() == Integer.parseInt(parsedString[1])) {
                                    mPrescriptions.get(mPrescriptions.size() - 1).Notes.add(parsedString[2]);
                                }
                            }
                            catch (Exception ex) {
                                Toast.makeText(MyApp.GET_APP_CONTEXT(), "Error parsing note.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        // Lines with fewer than two fields are reported and logged, and the loop
                        // then carries on.
                        Toast.makeText(MyApp.GET_APP_CONTEXT(), "Error parsing prescription.\n" + resultStrings.get(i), Toast.LENGTH_LONG).show();
                        Log.i("prescription crash", resultStrings.get(i));
                    }
                }
            }

            RefreshingPrescriptions = false;
        }
    }
}
