/*
 * Keeps the process-wide session state of a delivery-tracking client and sends its records to a
 * SOAP web service. The signed-in user owns a list of dispensaries, each holding delivery items
 * with prescriptions and notes, and the selection, refresh and counting helpers all walk that
 * tree. TRY_UPLOAD starts a background task that first tests the server with a HelloWorld call. It
 * then sends each pending collection, delivery and note as a sequence of ProcessScan and signature
 * calls, and marks an item as uploaded only when the server accepts it. The server URL, domain
 * credentials and feature switches come from the default shared preferences, which every call
 * reads again, so changed settings take effect on the next request.
 */
package com.mitario.marc.pts;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.NtlmTransport;

public class MyApp extends Application {

    /**
     * Set in onCreate and read through GET_APP_CONTEXT, including by background tasks that cast it
     * back to MyApp to reach the user; it stays null until onCreate has run.
     */
    private static Context context;

    /**
     * Root of the whole data tree; most helpers below dereference it without a null check, so a
     * user must be set before they are called.
     */
    private PTSUser PTS_USER;

    private Dispensary SELECTED_DISPENSARY;
    private DeliveryItem SELECTED_DELIVERY_ITEM;
    private Prescription SELECTED_PRESCRIPTION;
    private String LAST_SIGNATURE;
    private String LAST_SURNAME;

    /**
     * True from the moment TRY_UPLOAD starts an Upload task until that task's doInBackground
     * returns on any of its paths; while it is true, further TRY_UPLOAD calls start nothing.
     */
    public Boolean IS_UPLOADING;
    /**
     * Cleared by every TRY_UPLOAD and set by the upload's scan helper when a delivery or
     * collection scan comes back without a confirmed result.
     */
    public Boolean IS_UPLOAD_ERROR;

    /**
     * When true, GetIsValidProductKey accepts at once without looking at the stored key or the
     * device ID.
     */
    public Boolean PIN_VALIDATED_ONLINE;

    /**
     * Strings start empty and flags start false, so these getters never return null before a
     * setter has been called.
     */
    public MyApp(){
        LAST_SIGNATURE = "";
        LAST_SURNAME = "";
        IS_UPLOADING = false;
        IS_UPLOAD_ERROR = false;
        PIN_VALIDATED_ONLINE = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored statically so code without a Context at hand, including the upload tasks, can
        // reach this application object.
        MyApp.context = getApplicationContext();
    }

    public static Context GET_APP_CONTEXT() {
        return MyApp.context;
    }

    public PTSUser GET_PTS_USER(){
        return PTS_USER;
    }

    public void SET_PTS_USER(PTSUser PTS_USER){
        this.PTS_USER = PTS_USER;
    }

    public Dispensary GET_SELECTED_DISPENSARY(){
        return SELECTED_DISPENSARY;
    }

    public void SET_SELECTED_DISPENSARY(Dispensary SELECTED_DISPENSARY){
        this.SELECTED_DISPENSARY = SELECTED_DISPENSARY;
    }

    public DeliveryItem GET_SELECTED_DELIVERY_ITEM(){
        return SELECTED_DELIVERY_ITEM;
    }

    public void SET_SELECTED_DELIVERY_ITEM(DeliveryItem SELECTED_DELIVERY_ITEM){
        this.SELECTED_DELIVERY_ITEM = SELECTED_DELIVERY_ITEM;
        // Choosing another delivery item clears the prescription selection in every item; this
        // walks the user's whole tree and does not catch exceptions, so a user with a dispensary
        // list must already be set.
        UnselectAllPrescriptions();
    }

    public Prescription GET_SELECTED_PRESCRIPTION(){
        return SELECTED_PRESCRIPTION;
    }

    public void SET_SELECTED_PRESCRIPTION(Prescription SELECTED_PRESCRIPTION){
        this.SELECTED_PRESCRIPTION = SELECTED_PRESCRIPTION;
    }

    public String GET_LAST_SIGNATURE(){
        return this.LAST_SIGNATURE;
    }

    public void SET_LAST_SIGNATURE(String val){
        this.LAST_SIGNATURE = val;
    }

    public String GET_LAST_SURNAME(){
        return LAST_SURNAME;
    }

    public void SET_LAST_SURNAME(String val){
        this.LAST_SURNAME = val;
    }

    public void TRY_UPLOAD() {
        // The error flag is reset even when an upload is already running, so only a later refusal,
        // from the running task or a new one, sets it again.
        IS_UPLOAD_ERROR = false;
        // At most one Upload runs at a time, because the flag is raised before execute and the
        // task lowers it on every return path.
        if(!IS_UPLOADING){
            IS_UPLOADING = true;
            new Upload().execute();
        }
    }

    public void TRY_UPLOAD_NOTES(){
        // Unlike TRY_UPLOAD there is no running flag here, so repeated calls can start notes tasks
        // that overlap.
        new UploadNotes().execute();
    }

    public Boolean SettingsPasswordCorrect(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

        Boolean OneTimePasswordWorked = false;
        Boolean MasterPasswordWorked = false;

        // Two accepted values are checked against the stored SettingsPassword preference, which
        // defaults to empty: one built from this device's ANDROID_ID plus a fixed suffix, and one
        // fixed value.
        if (sp.getString("SettingsPassword", "").equals(Settings.Secure.getString(MyApp.GET_APP_CONTEXT().getContentResolver(), Settings.Secure.ANDROID_ID) + "Track1ng")) {
            OneTimePasswordWorked = true;
        }

        if (sp.getString("SettingsPassword", "").equals("UseTheF0rce")) {
            MasterPasswordWorked = true;
        }

        // Either match is enough.
        if (OneTimePasswordWorked || MasterPasswordWorked) {
            return true;
        }else {
            return false;
        }
    }

    public Boolean AnyRecordsNotUploaded(){
        // Checks every item of every dispensary without stopping early; the result is true if any
        // item reports that its record is not uploaded.
        Boolean not_uploaded = false;
        for (Dispensary dispensary : GET_PTS_USER().GetDeliveryDispensaries()){
            for (DeliveryItem item : dispensary.GetAllDeliveryItems()){
                if (!item.RecordUploaded()){
                    not_uploaded = true;
                }
            }
        }
        return not_uploaded;
    }

    public void RefreshDispensary(String dispensary_ID){
        for (Dispensary dispensary : GET_PTS_USER().GetDeliveryDispensaries()){
            // The reference test matches when both IDs are the same object, which covers both
            // being null; the equals test matches equal text. A null ID therefore refreshes only
            // dispensaries whose ID is also null.
            if (dispensary.GetDispensaryID() == dispensary_ID || (dispensary_ID != null && dispensary_ID.equals(dispensary.GetDispensaryID()))){
                dispensary.RefreshDeliveryItems();
            }
        }
    }

    public void RefreshAllDispensaries(){
        for (Dispensary dispensary : GET_PTS_USER().GetDeliveryDispensaries()){
            dispensary.RefreshDeliveryItems();
        }
    }

    public Boolean AnyDispensariesRefreshing(){
        for (Dispensary dispensary : GET_PTS_USER().GetDeliveryDispensaries()){
            // Returns at the first dispensary with any of its four refresh flags set or any
            // prescription still refreshing; false only when none of them is busy.
            if (dispensary.RefreshingWFC){
                return true;
            }
            if (dispensary.RefreshingWFD){
                return true;
            }
            if (dispensary.RefreshingWFHC){
                return true;
            }
            if (dispensary.RefreshingWFHD){
                return true;
            }
            if (dispensary.AnyPrescriptionsRefreshing()){
                return true;
            }
        }
        return false;
    }

    public void UnselectAllDeliveryItems(){
        // Any exception, such as no user being set yet, is swallowed, so the tree may be left
        // partly unselected.
        try {
            for (Dispensary dispensary : GET_PTS_USER().GetDeliveryDispensaries()){
                for (DeliveryItem item : dispensary.GetAllDeliveryItems()){
                    // Clears the item itself and then every prescription under it.
                    item.SetSelected(false);
                    for (Prescription prescription : item.GetPrescriptions()){
                        prescription.SetSelected(false);
                    }
                }
            }
        }catch (Exception ex) { }
    }

    public void UnselectAllPrescriptions(){
        // Unlike UnselectAllDeliveryItems this lets exceptions escape, so it needs a user with a
        // dispensary list.
        for (Dispensary dispensary : GET_PTS_USER().GetDeliveryDispensaries()){
            for (DeliveryItem item : dispensary.GetAllDeliveryItems()){
                for (Prescription prescription : item.GetPrescriptions()){
                    prescription.SetSelected(false);
                }
            }
        }
    }

    public Integer GetSelectedDeliveryItemsCount() {
        // Counts selected delivery items across all dispensaries; selected prescriptions are not
        // counted.
        Integer count = 0 ;
        for (Dispensary dispensary : GET_PTS_USER().GetDeliveryDispensaries()) {
            for (DeliveryItem item : dispensary.GetAllDeliveryItems()){
                if (item.GetSelected()){
                    count++ ;
                }
            }
        }
        return count;
    }

    // The key's digits must match a value derived from the device ID; its letters encode the expiry date in reverse.
    public Boolean GetIsValidProductKey(){
        // An online PIN check, when it has happened, overrides the key check below entirely.
        if (PIN_VALIDATED_ONLINE) {
            return true;
        }

        Boolean valid_key = false;
        Boolean valid_date = false;

        String expiry = "";

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this.getApplicationContext());
        // A missing key reads as empty, which yields no digits and no letters, so both the digit
        // check and the date check fail.
        String key = sp.getString("ProductKey", "");
        String androidID = Settings.Secure.getString(MyApp.this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        String key_char_string = "";
        String key_int_string = "";

        // Splits the key in one pass: digits go into one string in their original order, and every
        // other character, including dashes or spaces, into the other.
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if (!Character.isDigit(ch)) {
                key_char_string = key_char_string + ch;
            } else {
                key_int_string = key_int_string + ch;
            }
        }

        // Multiplies the nonzero decimal digits of the device ID, starting from 1; letters and
        // zeros are skipped. For an ID whose digits are 9, 8, 7, 6 and 5 the total is 15120.
        Long char_total = 1L;
        for (int i = 0; i < androidID.length(); i++) {
            Character ch = androidID.charAt(i);
            if (Character.isDigit(ch)) {
                if (Character.getNumericValue(ch) > 0) {
                    char_total = char_total * (Character.getNumericValue(ch));
                }
            }
        }

        // Integer division, then minus one: 15120 / 256 = 59, so kr starts at 58, and the three
        // checks accept key digits reading 58, 59 or 60. The comparison is on text, so an extra
        // leading zero in the key does not match.
        Long kr = ((char_total / 256L) - 1L);
        if (kr.toString().equals(key_int_string)) {
            valid_key = true;
        }

        kr = kr + 1L;
        if (kr.toString().equals(key_int_string)) {
            valid_key = true;
        }

        kr = kr + 1L;
        if (kr.toString().equals(key_int_string)) {
            valid_key = true;
        }

        // Reversed so the first character read below is the last non-digit of the key. For
        // example, key letters KNKMNKML reverse to LMKNMKNK.
        key_char_string = new StringBuilder(key_char_string).reverse().toString();
        for (int i = 0; i < key_char_string.length(); i++) {
            Character ch = key_char_string.charAt(i);
            // A slash goes in before the third and the fifth characters to give the dd/MM/yyyy
            // shape, so LMKNMKNK becomes 12/03/2030.
            if (i == (2)){
                expiry = expiry + "/";
            }
            if (i == (4)){
                expiry = expiry + "/";
            }
            // Letters K to T stand for the digits 0 to 9. Any other character adds nothing, but it
            // still takes a position in the count that places the slashes.
            if (ch == 'T') {
                expiry = expiry + "9";
            }
            if (ch == 'S') {
                expiry = expiry + "8";
            }
            if (ch == 'R') {
                expiry = expiry + "7";
            }
            if (ch == 'Q') {
                expiry = expiry + "6";
            }
            if (ch == 'P') {
                expiry = expiry + "5";
            }
            if (ch == 'O') {
                expiry = expiry + "4";
            }
            if (ch == 'N') {
                expiry = expiry + "3";
            }
            if (ch == 'M') {
                expiry = expiry + "2";
            }
            if (ch == 'L') {
                expiry = expiry + "1";
            }
            if (ch == 'K') {
                expiry = expiry + "0";
            }

        }

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date curDate = cal.getTime();
        Date expDate;
        try {
            // An unparseable string, such as an empty one, throws and leaves valid_date false.
            // SimpleDateFormat is lenient by default, so an out-of-range day or month rolls
            // forward instead of failing. The parsed date is midnight of its day, so a key stops
            // passing once its expiry day begins.
            expDate = sdf.parse(expiry);
            if (expDate.after(curDate)) {
                valid_date = true;
            }
        }catch (Exception ex){ }

        // The digit match and the future date must both hold.
        if (valid_key && valid_date) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used as the namespace of every request object and, with the method name appended, as the
     * SOAP action of every call.
     */
    public String GET_WSDL_TARGET_NAMESPACE(){
        return "http://www.pts-tracking.example/";
    }

    /**
     * Sends one scan on a background thread. The args are device ID, code type, scanned code and
     * scan time, in that order. A failed call yields the text Exception, which onPostExecute
     * skips.
     */
    private class ProcessScan extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            String ret="";
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this.getApplicationContext());
            SoapObject process_scan = new SoapObject(GET_WSDL_TARGET_NAMESPACE(), "ProcessScan");
            process_scan.addProperty("strDeviceID", args[0]);
            process_scan.addProperty("strCodeType", args[1]);
            process_scan.addProperty("strCodeScanned", args[2]);
            process_scan.addProperty("ScanTime", args[3]);

            // A SOAP 1.1 envelope with ksoap2's dotNet switch on, the same setup every call in
            // this class uses.
            SoapSerializationEnvelope process_scan_env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            process_scan_env.dotNet = true;
            process_scan_env.setOutputSoapObject(process_scan);
            try {
                // An empty DomainUsername selects plain HTTP transport; otherwise NTLM is used
                // with the stored user, password and domain and an empty workstation. Both
                // transports use the WebServiceURL preference and a 6000 ms timeout.
                if (sp.getString("DomainUsername", "").equals("")) {
                    HttpTransportSE transportSE = new HttpTransportSE(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", process_scan_env);
                } else {
                    NtlmTransport transportSE = new NtlmTransport(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.setCredentials(sp.getString("DomainUsername", ""), sp.getString("DomainPassword", ""), sp.getString("DomainName", ""), "");
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", process_scan_env);
                }
                ret = process_scan_env.getResponse().toString();
            }catch (Exception ex){
                ret = "Exception";
            }
            return ret;
        }
        @Override
        protected void onPostExecute(final String ret) {
            if (!ret.equals("Exception")) {
                // Example: a reply whose text is anyType{ReturnMessage=Saved; WasError=false; }
                // becomes anyType{Saved;false;}, then Saved;false;} after the brace, then
                // Saved;false before the last semicolon, which splits into the two fields Saved
                // and false. Pipe characters in the message turn into spaces.
                String response_string = ret.replace("; ", ";")
                        .replace("ReturnMessage=", "")
                        .replace("WasError=", "")
                        .replace("|", " ");
                response_string = response_string.substring(response_string.indexOf("{") + 1);
                // The reply must still contain a ';' at this point, or lastIndexOf gives -1 and
                // substring throws on the main thread.
                response_string = response_string.substring(0, response_string.lastIndexOf(";"));
                String[] resp = response_string.split(";");
                // Shows the message only when the second field is true; in a reply shaped like the
                // example above, that field is the WasError value.
                if (resp[1].equals("true")) {
                    Toast.makeText(MyApp.this.getApplicationContext(), resp[0], Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Records a signature on a background thread. The args are ward user, bag or ward ID,
     * signature text, the IsBag flag as text, and delivery time, in that order.
     */
    private class AddSignature extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            String ret="";
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this.getApplicationContext());
            SoapObject record_sig = new SoapObject(GET_WSDL_TARGET_NAMESPACE(), "RecordSignature");
            record_sig.addProperty("WardUser", args[0]);
            record_sig.addProperty("BagOrWardID", args[1]);
            // Boolean.valueOf gives true only for the text true in any letter case; anything else,
            // including null, sends false.
            record_sig.addProperty("IsBag",Boolean.valueOf(args[3]));
            record_sig.addProperty("SigType", 71);
            record_sig.addProperty("DeliveryTime", args[4]);
            record_sig.addProperty("strSig", args[2]);

            SoapSerializationEnvelope process_scan_env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            process_scan_env.dotNet = true;
            process_scan_env.setOutputSoapObject(record_sig);
            try {
                if (sp.getString("DomainUsername", "").equals("")) {
                    HttpTransportSE transportSE = new HttpTransportSE(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "RecordSignature", process_scan_env);
                } else {
                    NtlmTransport transportSE = new NtlmTransport(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.setCredentials(sp.getString("DomainUsername", ""), sp.getString("DomainPassword", ""), sp.getString("DomainName", ""), "");
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "RecordSignature", process_scan_env);
                }
                ret = process_scan_env.getResponse().toString();
            }catch (Exception ex){
                ret = "Exception";
            }
            return ret;
        }
        @Override
        protected void onPostExecute(final String ret) {
            if (!ret.equals("Exception")) {
                String response_string = ret.replace("; ", ";")
                        .replace("ReturnMessage=", "")
                        .replace("WasError=", "")
                        .replace("|", " ");
                // Same parsing as in ProcessScan, with the same need for a ';' in the reply.
                response_string = response_string.substring(response_string.indexOf("{") + 1);
                response_string = response_string.substring(0, response_string.lastIndexOf(";"));
                String[] resp = response_string.split(";");

                resp[1].equals("true");
            }
        }
    }

    /**
     * Records a signature against one prescription. The args are ward user, prescription ID and
     * signature text.
     */
    private class AddIndividualSignature extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            String ret="";
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this.getApplicationContext());
            SoapObject record_sig = new SoapObject(GET_WSDL_TARGET_NAMESPACE(), "RecordIndividualSignature");
            record_sig.addProperty("WardUser", args[0]);
            record_sig.addProperty("PrescriptionID", args[1]);
            record_sig.addProperty("strSig", args[2]);
            record_sig.addProperty("SigType", 71);

            SoapSerializationEnvelope process_scan_env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            process_scan_env.dotNet = true;
            process_scan_env.setOutputSoapObject(record_sig);
            try {
                if (sp.getString("DomainUsername", "").equals("")) {
                    HttpTransportSE transportSE = new HttpTransportSE(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "RecordIndividualSignature", process_scan_env);
                } else {
                    NtlmTransport transportSE = new NtlmTransport(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.setCredentials(sp.getString("DomainUsername", ""), sp.getString("DomainPassword", ""), sp.getString("DomainName", ""), "");
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "RecordIndividualSignature", process_scan_env);
                }
                ret = process_scan_env.getResponse().toString();
            }catch (Exception ex){
                ret = "Exception";
            }
            return ret;
        }
        @Override
        protected void onPostExecute(final String ret) {
            if (!ret.equals("Exception")) {
                String response_string = ret.replace("; ", ";")
                        .replace("ReturnMessage=", "")
                        .replace("WasError=", "")
                        .replace("|", " ");
                // Same reply parsing as the other tasks; a reply without a ';' after the '{' makes
                // substring throw.
                response_string = response_string.substring(response_string.indexOf("{") + 1);
                response_string = response_string.substring(0, response_string.lastIndexOf(";"));
                String[] resp = response_string.split(";");

                resp[1].equals("true");
            }
        }
    }

    /**
     * Pushes every pending collection and delivery, then pending notes, for all dispensaries of
     * the current user. It runs only after a HelloWorld test succeeds. Each record goes up as
     * several blocking calls on this worker thread, and item flags change only after the server
     * accepts the calls that carry a result check.
     */
    private class Upload extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {

            Integer uploaded = 0 ;

            String ret="";
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this.getApplicationContext());
            // The connection test sends no parameters; records are sent only if the first field of
            // the reply is exactly Connected to Scanning Server.
            SoapObject connection_test = new SoapObject(GET_WSDL_TARGET_NAMESPACE(), "HelloWorld");
            SoapSerializationEnvelope process_scan_env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            process_scan_env.dotNet = true;
            process_scan_env.setOutputSoapObject(connection_test);

            try {

                if (sp.getString("DomainUsername", "").equals("")) {
                    HttpTransportSE transportSE = new HttpTransportSE(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "HelloWorld", process_scan_env);
                } else {
                    NtlmTransport transportSE = new NtlmTransport(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.setCredentials(sp.getString("DomainUsername", ""), sp.getString("DomainPassword", ""), sp.getString("DomainName", ""), "");
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "HelloWorld", process_scan_env);
                }
                ret = process_scan_env.getResponse().toString();

                if (!ret.equals("Exception")) {
                    String response_string = ret.replace("; ", ";")
                            .replace("ReturnMessage=", "")
                            .replace("WasError=", "")
                            .replace("|", " ");
                    response_string = response_string.substring(response_string.indexOf("{") + 1);
                    response_string = response_string.substring(0, response_string.lastIndexOf(";"));
                    String[] resp = response_string.split(";");
                    // Any other first field ends the task before any record is sent, and
                    // IS_UPLOADING is lowered so a later TRY_UPLOAD can retry.
                    if (resp[0].equals("Connected to Scanning Server")) {
                    } else {
                        IS_UPLOADING = false;
                        ret = "Exception";
                        return ret;
                    }
                } else {
                    IS_UPLOADING = false;
                    ret = "Exception";
                    return ret;
                }
            }catch (Exception ex){
                // Network errors, timeouts and a reply without a ';' all end the task here.
                IS_UPLOADING = false;
                Log.w("UploadError","Upload doInBackground: ", ex);
                ret = "Exception";
                return ret;
            }

            try {
                // A user with no dispensary list ends the task early; a null user throws instead
                // and is caught by the handler at the end.
                if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetDeliveryDispensaries() == null){
                    IS_UPLOADING = false;
                    ret = "Exception";
                    return ret;
                }

                for (Dispensary dispensary : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetDeliveryDispensaries()){
                    for(DeliveryItem item : dispensary.GetAllDeliveryItems()){

                        /* COLLECTION */

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        // Collections are sent only for items that have a collector and that the
                        // server does not already list as collected. The time is formatted in the
                        // device's local time zone.
                        if (item.GetCollectedBy() != null) {
                            if (!item.GetIsAlreadyCollectedOnServer()) {
                                String time_collected = sdf.format(item.GetTimeCollected());
                                // Items for HOME are sent once per prescription; bags and wards
                                // are sent once per item.
                                if (item.GetWardID().equals("HOME")) {
                                    Boolean upload_failed = false;
                                    for (Prescription prescription : item.GetPrescriptions()) {
                                        if (!upload_failed) {
                                            try {
                                                // Each prescription goes as three scans: the user
                                                // (O), the prescription (J), then the COL3 action.
                                                // Only the last result decides, because the helper
                                                // checks replies only for codes containing DEL, COL
                                                // or WAR3.
                                                EmbeddedProcessScan("O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), time_collected);
                                                EmbeddedProcessScan("J", prescription.GetID().toString(), time_collected);
                                                if (EmbeddedProcessScan("Z", "COL3", time_collected)) {
                                                    uploaded++;
                                                    // continue skips the failure mark. A false result or
                                                    // an exception falls through to upload_failed, after
                                                    // which the remaining prescriptions are skipped.
                                                    continue;
                                                }
                                            } catch (Exception ex) { }
                                            upload_failed = true;
                                        }
                                    }
                                    // The item is marked only when every prescription went
                                    // through; otherwise the next upload resends all of its
                                    // prescriptions, including those that succeeded.
                                    if (!upload_failed) {
                                        item.SetIsAlreadyCollectedOnServer(true);
                                        item.SetCollectionUploaded(true);
                                    }
                                } else if (item.GetIsBag()) {
                                    try {
                                        EmbeddedProcessScan("O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), time_collected);
                                        // A bag is named by BAG plus its bag ID before the COL3
                                        // action; exceptions leave the item unmarked for the next
                                        // run.
                                        EmbeddedProcessScan("Z", "BAG" + item.GetBagID(), time_collected);
                                        if (EmbeddedProcessScan("Z", "COL3", time_collected)) {
                                            item.SetIsAlreadyCollectedOnServer(true);
                                            item.SetCollectionUploaded(true);
                                            uploaded++;
                                        }
                                    } catch (Exception ex) { }
                                } else {
                                    try {
                                        EmbeddedProcessScan("O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), time_collected);
                                        // A ward sends a single WAR3 code with the ward ID, and
                                        // that scan's own result decides.
                                        if (EmbeddedProcessScan("Z", "WAR3" + item.GetWardID(), time_collected)) {
                                            item.SetIsAlreadyCollectedOnServer(true);
                                            item.SetCollectionUploaded(true);
                                            uploaded++;
                                        }
                                    } catch (Exception ex) { }
                                }
                            }
                        }

                        /* DELIVERY */

                        if (item.GetDeliveredBy() != null) {
                            if (!item.GetIsAlreadyDeliveredOnServer()) {
                                // Deliveries follow the same split as collections, but a signed
                                // item must have its signature accepted before its scans are sent.
                                String time_delivered = sdf.format(item.GetTimeDelivered());
                                if (item.GetWardID().equals("HOME")) {
                                    Boolean upload_failed = false;
                                    for (Prescription prescription : item.GetPrescriptions()) {
                                        try {
                                            // The signature is recorded once per prescription,
                                            // against that prescription's ID.
                                            if (item.GetSignedByWardUserID() != null) {
                                                if (!EmbeddedRecordIndividualSignature(item.GetSignedByWardUserID(), prescription.GetID().toString(), item.GetSignature())) {
                                                    upload_failed = true;
                                                }
                                            }
                                            if (!upload_failed) {
                                                EmbeddedProcessScan("O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), time_delivered);
                                                EmbeddedProcessScan("J", prescription.GetID().toString(), time_delivered);
                                                // DELP decides each prescription. After a failure,
                                                // later prescriptions skip their scans and the item
                                                // stays unmarked, so the next upload handles it
                                                // again.
                                                if (EmbeddedProcessScan("Z", "DELP", time_delivered)) {
                                                    uploaded++;
                                                } else {
                                                    upload_failed = true;
                                                }
                                            }
                                        } catch (Exception ex) {
                                            upload_failed = true;
                                        }
                                    }
                                    if (!upload_failed) {
                                        item.SetIsAlreadyDeliveredOnServer(true);
                                        item.SetDeliveryUploaded(true);
                                    }
                                } else if (item.GetIsBag()) {
                                    try {
                                        Boolean upload_failed = false;
                                        if (item.GetSignedByWardUserID() != null) {
                                            // A bag signature is stored against the bag ID with
                                            // IsBag true; if the server refuses it, no scans are
                                            // sent and the item stays pending.
                                            if (!EmbeddedRecordSignature(item.GetSignedByWardUserID(), item.GetBagID(), true, time_delivered, item.GetSignature())) {
                                                upload_failed = true;
                                            }
                                        }
                                        if (!upload_failed) {
                                            EmbeddedProcessScan("O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), time_delivered);
                                            EmbeddedProcessScan("Z", "BAG" + item.GetBagID(), time_delivered);
                                            if (EmbeddedProcessScan("Z", "DELP", time_delivered)) {
                                                item.SetIsAlreadyDeliveredOnServer(true);
                                                item.SetDeliveryUploaded(true);
                                                uploaded++;
                                            }
                                        }
                                    } catch (Exception ex) { }
                                } else {
                                    try {
                                        Boolean upload_failed = false;
                                        if (item.GetSignedByWardUserID() != null) {
                                            // A ward signature is stored against the ward ID with
                                            // IsBag false.
                                            if (!EmbeddedRecordSignature(item.GetSignedByWardUserID(), item.GetWardID(), false, time_delivered, item.GetSignature())) {
                                                upload_failed = true;
                                            }
                                        }
                                        if (!upload_failed) {
                                            EmbeddedProcessScan("O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), time_delivered);
                                            // DELW plus the ward ID carries the delivery result; a
                                            // refusal is logged and the item stays pending.
                                            if (EmbeddedProcessScan("Z", "DELW" + item.GetWardID(), time_delivered)) {
                                                item.SetIsAlreadyDeliveredOnServer(true);
                                                item.SetDeliveryUploaded(true);
                                                uploaded++;
                                            } else {
                                                Log.w("UploadError","Upload doInBackground: error processing deliver ward scan");
                                            }
                                        }
                                    } catch (Exception ex) { }
                                }
                            }
                        }
                    }
                }

                /* NOTES */

                Boolean upload_names = false;
                // Notes on items that are not bags are sent only when the settings password
                // matches and one of the two name-download options is on.
                if (MyApp.this.SettingsPasswordCorrect() && (sp.getBoolean("DownloadPatientsNames",false) || sp.getBoolean("DownloadPatientsNamesAdHoc",false))) {
                    upload_names = true;
                }

                // The calendar is read once, so every note sent in this run carries the same scan
                // time.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat notes_sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetDeliveryDispensaries() != null){
                    for (Dispensary dispensary : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetDeliveryDispensaries()){
                        for(DeliveryItem item : dispensary.GetAllDeliveryItems()){
                            // The uploaded count marks how many leading notes the server already
                            // has, and only indices at or past it are sent. Example: with 5 notes
                            // and a count of 3, notes 3 and 4 are sent.
                            if (item.GetNotes().size() > item.GetUploadedNotesCount().intValue()){
                                if (item.GetIsBag()) {
                                    Boolean upload_failed = false;
                                    for (int i = 0; i < item.GetNotes().size(); i++){
                                        if (i >= item.GetUploadedNotesCount().intValue()) {
                                            String scan_time = notes_sdf.format(cal.getTime());
                                            if (!upload_failed) {
                                                try {
                                                    EmbeddedProcessScan("O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), scan_time);
                                                    EmbeddedProcessScan("Z", "BAG" + item.GetBagID(), scan_time);
                                                    // The note text is appended to NOT. It gets a reply
                                                    // check only if the text happens to contain DEL, COL
                                                    // or WAR3; otherwise only an exception counts as
                                                    // failure.
                                                    if (!EmbeddedProcessScan("Z", "NOT" + item.GetNotes().get(i), scan_time)) {
                                                        upload_failed = true;
                                                    }
                                                    uploaded++;
                                                } catch (Exception ex) {
                                                    upload_failed = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!upload_failed){
                                        // Success sets the count to the full list size. After any
                                        // failure the count is left as it was, so every unsent
                                        // note of the bag is tried again later.
                                        item.SetUploadedNotesCount(item.GetNotes().size());
                                    }

                                } else if (upload_names) {
                                    Boolean upload_failed_names = false;
                                    // Each new note is sent once for every prescription of the
                                    // item, each time preceded by the user and prescription scans.
                                    for (Prescription prescription : item.GetPrescriptions()) {
                                        for (int i = 0; i < item.GetNotes().size(); i++) {
                                            if (i >= item.GetUploadedNotesCount().intValue()) {
                                                String scan_time = notes_sdf.format(cal.getTime());
                                                if (!upload_failed_names) {
                                                    try {
                                                        EmbeddedProcessScan("O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), scan_time);
                                                        EmbeddedProcessScan("J", prescription.GetID().toString(), scan_time);
                                                        if (!EmbeddedProcessScan("Z", "NOT" + item.GetNotes().get(i), scan_time)) {
                                                            upload_failed_names = true;
                                                        }
                                                        uploaded++;
                                                    } catch (Exception ex) {
                                                        upload_failed_names = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!upload_failed_names) {
                                        item.SetUploadedNotesCount(item.GetNotes().size());
                                    }
                                }
                            }
                        }
                    }
                }
            }catch (Exception ex){
                // Items already marked keep their flags; the rest are picked up by the next
                // upload.
                IS_UPLOADING = false;
                Log.w("UploadError","Upload doInBackground: ", ex);
                ret = "Exception";
                return ret;
            }

            // Lowered on the normal path as well, so the next TRY_UPLOAD can start a new task.
            IS_UPLOADING = false;
            return "Done";

        }
        @Override
        protected void onPostExecute(final String ret) {

        }

        /**
         * Blocking call on the task's thread. It returns true only when the reply text contains
         * waserror=false, ignoring letter case; a refusal, a timeout or any exception gives false.
         */
        protected boolean EmbeddedRecordSignature(String WardUserID, String BagOrWardID, Boolean IsBag, String DeliveryTime, String StringSignature) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this.getApplicationContext());
            SoapObject record_sig = new SoapObject(GET_WSDL_TARGET_NAMESPACE(), "RecordSignature");
            record_sig.addProperty("WardUser", WardUserID);
            record_sig.addProperty("BagOrWardID", BagOrWardID);
            record_sig.addProperty("IsBag",IsBag);
            record_sig.addProperty("SigType", 71);
            record_sig.addProperty("DeliveryTime", DeliveryTime);
            record_sig.addProperty("strSig", StringSignature);

            SoapSerializationEnvelope process_scan_env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            process_scan_env.dotNet = true;
            process_scan_env.setOutputSoapObject(record_sig);
            try {
                if (sp.getString("DomainUsername", "").equals("")) {
                    HttpTransportSE transportSE = new HttpTransportSE(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "RecordSignature", process_scan_env);
                } else {
                    NtlmTransport transportSE = new NtlmTransport(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.setCredentials(sp.getString("DomainUsername", ""), sp.getString("DomainPassword", ""), sp.getString("DomainName", ""), "");
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "RecordSignature", process_scan_env);
                }
                if (process_scan_env.getResponse().toString().toLowerCase().contains("waserror=false")) {
                    return true;
                } else {
                    return false;
                }
            }catch (Exception ex){
                return false;
            }
        }

        /**
         * Same contract as EmbeddedRecordSignature, but stores the signature against a single
         * prescription ID.
         */
        protected boolean EmbeddedRecordIndividualSignature(String WardUserID,String PrescriptionID, String StringSignature) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this.getApplicationContext());
            SoapObject record_sig = new SoapObject(GET_WSDL_TARGET_NAMESPACE(), "RecordIndividualSignature");
            record_sig.addProperty("WardUser", WardUserID);
            record_sig.addProperty("PrescriptionID", PrescriptionID);
            record_sig.addProperty("strSig", StringSignature);
            record_sig.addProperty("SigType", 71);

            SoapSerializationEnvelope process_scan_env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            process_scan_env.dotNet = true;
            process_scan_env.setOutputSoapObject(record_sig);
            try {
                if (sp.getString("DomainUsername", "").equals("")) {
                    HttpTransportSE transportSE = new HttpTransportSE(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "RecordIndividualSignature", process_scan_env);
                } else {
                    NtlmTransport transportSE = new NtlmTransport(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.setCredentials(sp.getString("DomainUsername", ""), sp.getString("DomainPassword", ""), sp.getString("DomainName", ""), "");
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "RecordIndividualSignature", process_scan_env);
                }
                if (process_scan_env.getResponse().toString().toLowerCase().contains("waserror=false")) {
                    return true;
                } else {
                    return false;
                }
            }catch (Exception ex){
                return false;
            }
        }

        protected boolean EmbeddedProcessScan(String type, String code, String time) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this.getApplicationContext());
            SoapObject process_scan = new SoapObject(GET_WSDL_TARGET_NAMESPACE(), "ProcessScan");
            // The device is identified by its ANDROID_ID on every scan.
            process_scan.addProperty("strDeviceID", Settings.Secure.getString(MyApp.this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            process_scan.addProperty("strCodeType", type);
            process_scan.addProperty("strCodeScanned", code);
            process_scan.addProperty("ScanTime", time);

            SoapSerializationEnvelope process_scan_env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            process_scan_env.dotNet = true;
            process_scan_env.setOutputSoapObject(process_scan);
            try {
                if (sp.getString("DomainUsername", "").equals("")) {
                    // These scan calls wait up to 60000 ms, ten times the timeout of the other
                    // requests.
                    HttpTransportSE transportSE = new HttpTransportSE(sp.getString("WebServiceURL", ""), 60000);
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", process_scan_env);
                } else {
                    NtlmTransport transportSE = new NtlmTransport(sp.getString("WebServiceURL", ""), 60000);
                    transportSE.setCredentials(sp.getString("DomainUsername", ""), sp.getString("DomainPassword", ""), sp.getString("DomainName", ""), "");
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", process_scan_env);
                }

                Object sp_response = process_scan_env.getResponse();

                // Only delivery and collection codes need a confirmed result from the server
                if (code.contains("DEL") || code.contains("COL") || code.contains("WAR3")){
                    // Compared case-insensitively against the reply's text form.
                    if (sp_response.toString().toLowerCase().contains("waserror=false")) {
                        return true;
                    }
                    // A blank message is only logged; the scan still counts as failed.
                    if (sp_response.toString().toLowerCase().contains("returnmessage=anytype{};") || sp_response.toString().toLowerCase().contains("returnmessage=;") || sp_response.toString().toLowerCase().contains("returnmessage= ;")){
                        Log.w("UploadError","EmbeddedProcessScan: Blank return message");
                    }
                    // Only here is the shared error flag set, so callers reading IS_UPLOAD_ERROR
                    // can tell a refused delivery or collection scan from a success.
                    IS_UPLOAD_ERROR = true;
                    return false;
                }

                // Every other code counts as sent once the call returns, whatever the reply says.
                return true;
            }catch (Exception ex){
                // A transport failure returns false but does not set IS_UPLOAD_ERROR.
                Log.w("UploadError","EmbeddedProcessScan: ", ex);
                return false;
            }
        }

    }

    /**
     * Sends every new note of every item once per prescription, whether or not the item is a bag
     * and without the settings checks that Upload applies. It then posts a toast with the number
     * of sends. The same HelloWorld test comes first, and any failing scan stops the whole run.
     */
    private class UploadNotes extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {

            Integer uploaded = 0 ;

            String ret="";
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this.getApplicationContext());
            SoapObject connection_test = new SoapObject(GET_WSDL_TARGET_NAMESPACE(), "HelloWorld");
            SoapSerializationEnvelope process_scan_env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            process_scan_env.dotNet = true;
            process_scan_env.setOutputSoapObject(connection_test);

            try {

                if (sp.getString("DomainUsername", "").equals("")) {
                    HttpTransportSE transportSE = new HttpTransportSE(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "HelloWorld", process_scan_env);
                } else {
                    NtlmTransport transportSE = new NtlmTransport(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.setCredentials(sp.getString("DomainUsername", ""), sp.getString("DomainPassword", ""), sp.getString("DomainName", ""), "");
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "HelloWorld", process_scan_env);
                }
                ret = process_scan_env.getResponse().toString();

                if (!ret.equals("Exception")) {
                    String response_string = ret.replace("; ", ";")
                            .replace("ReturnMessage=", "")
                            .replace("WasError=", "")
                            .replace("|", " ");
                    response_string = response_string.substring(response_string.indexOf("{") + 1);
                    response_string = response_string.substring(0, response_string.lastIndexOf(";"));
                    String[] resp = response_string.split(";");
                    // As in Upload, the first field must be exactly the server's connected
                    // message, or nothing is sent.
                    if (resp[0].equals("Connected to Scanning Server")) {
                    } else {
                        ret = "Exception";
                        return ret;
                    }
                } else {
                    ret = "Exception";
                    return ret;
                }
            }catch (Exception ex){
                ret = "Exception";
                return ret;
            }

            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // A null user throws here and ends in the catch below with nothing sent.
                if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetDeliveryDispensaries() != null){
                    for (Dispensary dispensary : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetDeliveryDispensaries()){
                        for(DeliveryItem item : dispensary.GetAllDeliveryItems()){
                            // Only items whose note list has grown past the uploaded count are
                            // visited; indices from that count up to the end are sent.
                            if (item.GetNotes().size() > item.GetUploadedNotesCount().intValue()){
                                for (Prescription prescription : item.GetPrescriptions()) {
                                    for (int i = 0; i < item.GetNotes().size(); i++){
                                        if (i>=item.GetUploadedNotesCount()) {
                                            String scan_time = sdf.format(cal.getTime());
                                            // These calls throw on failure, which jumps to the
                                            // catch below, so this item and every later one keep
                                            // their old count.
                                            EmbeddedProcessScan("O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), scan_time);
                                            EmbeddedProcessScan("J", prescription.GetID().toString(), scan_time );
                                            EmbeddedProcessScan("Z", "NOT" + item.GetNotes().get(i), scan_time);
                                            uploaded++;
                                        }
                                    }
                                }
                                // Reached only after every scan for the item has returned, so the
                                // count then covers all of its notes.
                                item.SetUploadedNotesCount(item.GetNotes().size());
                            }
                        }
                    }
                }
            }catch (Exception ex){
                // Items updated before the failure keep their new counts.
                ret = "Exception";
                return ret;
            }

            try {
                // uploaded counts one send per note per prescription, so an item with two
                // prescriptions and one new note adds 2.
                if (uploaded>0){
                    // A toast needs the main thread's looper; this runs on the task's worker thread.
                    final Integer count = uploaded;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyApp.this.getApplicationContext(), count.toString() + " notes uploaded to PTS.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }catch (Exception ex){
                ret = "Exception";
                return ret;
            }

            return "Done";

        }

        /**
         * Unlike the upload helper, this gives no result and checks no reply text. It fails only
         * by throwing, on transport errors or, through ksoap2's getResponse, on a SOAP fault. It
         * uses a 6000 ms timeout.
         */
        protected void EmbeddedProcessScan(String type, String code, String time) throws Exception {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.this.getApplicationContext());
            SoapObject process_scan = new SoapObject(GET_WSDL_TARGET_NAMESPACE(), "ProcessScan");
            process_scan.addProperty("strDeviceID", Settings.Secure.getString(MyApp.this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            process_scan.addProperty("strCodeType", type);
            process_scan.addProperty("strCodeScanned", code);
            process_scan.addProperty("ScanTime", time);

            SoapSerializationEnvelope process_scan_env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            process_scan_env.dotNet = true;
            process_scan_env.setOutputSoapObject(process_scan);
            try {
                if (sp.getString("DomainUsername", "").equals("")) {
                    HttpTransportSE transportSE = new HttpTransportSE(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", process_scan_env);
                } else {
                    NtlmTransport transportSE = new NtlmTransport(sp.getString("WebServiceURL", ""), 6000);
                    transportSE.setCredentials(sp.getString("DomainUsername", ""), sp.getString("DomainPassword", ""), sp.getString("DomainName", ""), "");
                    transportSE.call(GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", process_scan_env);
                }
                // Reading the response is what raises a returned SOAP fault as an exception.
                process_scan_env.getResponse();
            }catch (Exception ex){
                // A failed call stops the notes upload, so its notes stay queued for the next try
                throw ex;
            }
        }

        @Override
        protected void onPostExecute(final String ret) {

        }

    }

}
