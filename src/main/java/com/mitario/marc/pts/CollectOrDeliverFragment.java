/*
 * Drives the collect and deliver screen for the delivery item currently selected in MyApp. Three
 * floating buttons are shown or hidden by CalculateFABVisibility, based on whether the item is
 * collected, its ward, the checkbox preferences and each prescription's selected flag. Collecting
 * a whole item only stamps the time and user on the shared item. Collecting selected prescriptions
 * runs on a worker thread that sends three ProcessScan SOAP requests per prescription and then
 * waits for every dispensary to refresh. Delivery, home collection and ward authorisation hand off
 * to the barcode scanner or to GetSignatureActivity. Every handler reads the selected item afresh
 * from MyApp.
 */
package com.mitario.marc.pts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ConcurrentModificationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.NtlmTransport;

public class CollectOrDeliverFragment extends Fragment {

    /**
     * Shown on the main thread just before the per-prescription collection thread starts; that
     * thread dismisses it on both success and failure.
     */
    ProgressDialog MyProgress;
    /**
     * The three buttons are assigned in onCreateView before CalculateFABVisibility first runs, and
     * both the visibility logic and the click handlers depend on them being set.
     */
    FloatingActionButton FABCollect;
    FloatingActionButton FABDeliver;
    FloatingActionButton FABDirections;
    public static final String DEFAULT_FRAGMENT_TAG = "CollectOrDeliverFragment";

    public CollectOrDeliverFragment() {

    }

    //Fragment init
    public static CollectOrDeliverFragment newInstance() {
        // Returns a new fragment with no arguments attached, so getArguments in onCreate returns
        // null.
        CollectOrDeliverFragment fragment = new CollectOrDeliverFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    /**
     * Picks Collect for an item with no collector and Deliver for a collected one, hiding the
     * other. Directions starts hidden and reappears only for a collected item on the HOME ward.
     */
    public void CalculateFABVisibility() {

        // Preferences are read on every call, so a changed setting applies the next time
        // visibility is computed.
        SharedPreferences MyPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

        FABDirections.setVisibility(View.GONE);

        try {
            if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetCollectedBy() == null) {
                FABCollect.setVisibility(View.VISIBLE);
                FABDeliver.setVisibility(View.GONE);

                // When collection checkboxes are on, patient names are downloaded and the settings
                // password is accepted, Collect stays hidden until at least one prescription is
                // selected. If any of the three conditions is false, Collect stays visible
                // whatever is selected.
                if (MyPrefs.getBoolean("EnableCollectionCheckBoxes", false) && MyPrefs.getBoolean("DownloadPatientsNames", false) && ((MyApp) MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect()) {
                    FABCollect.setVisibility(View.GONE);

                    for (Prescription MyPrescription : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions()) {
                        if (MyPrescription.GetSelected()) {
                            FABCollect.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                FABCollect.setVisibility(View.GONE);
                FABDeliver.setVisibility(View.VISIBLE);

                // Example: a collected item whose ward ID is HOME shows Deliver and Directions.
                // The delivery checkbox rule below is not applied to it, so Deliver stays visible
                // even with nothing selected.
                if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardID().equals("HOME")) {
                    FABDirections.setVisibility(View.VISIBLE);
                } else {
                    // Mirrors the collection rule: under the same three conditions, Deliver is
                    // hidden unless some prescription is selected.
                    if (MyPrefs.getBoolean("EnableDeliveryCheckBoxes", false) && MyPrefs.getBoolean("DownloadPatientsNames", false) && ((MyApp) MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect()) {
                        FABDeliver.setVisibility(View.GONE);

                        for (Prescription MyPrescription : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions()) {
                            if (MyPrescription.GetSelected()) {
                                FABDeliver.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e) {
            // Any failure above, such as a missing selected item, stops the update where it failed
            // and only shows this toast.
            Toast.makeText(MyApp.GET_APP_CONTEXT(), "Session expired. Please go back and try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View MyView = inflater.inflate(R.layout.fragment_collect_or_deliver, container, false);

        FABCollect = (FloatingActionButton) MyView.findViewById(R.id.FABCollect);
        FABDeliver = (FloatingActionButton) MyView.findViewById(R.id.FABDeliver);
        FABDirections = (FloatingActionButton) MyView.findViewById(R.id.FABDirections);

        // Runs once here, after the buttons are looked up. None of this fragment's click handlers
        // recompute visibility.
        CalculateFABVisibility();

        FABDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Declared outside the try so the fallback in the catch can reuse the URL built
                // here.
                String GoogleMapsURI = "";

                try {
                    // The address is URL-encoded as UTF-8, so spaces become '+' and commas '%2C'
                    // in the daddr destination parameter.
                    GoogleMapsURI = "http://maps.google.com/maps?&daddr=" + URLEncoder.encode(((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetDeliveryAddress(), "utf-8");
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(GoogleMapsURI));
                    // Targets the Maps app's activity explicitly. If that component is absent,
                    // startActivity throws and the catch retries without it.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(intent);
                }
                catch (Exception e) {
                    try {
                        // The fallback is an implicit view intent, so any app that handles the
                        // URL, such as a browser, can open it. The toast appears only when no such
                        // app exists.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(GoogleMapsURI));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex)  {
                        Toast.makeText(MyApp.GET_APP_CONTEXT(), "Please install Google Maps.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        //Collect button
        FABCollect.setOnClickListener(new View.OnClickListener(){
            public void onClick(View FABCollect){
                //If it's not yet collected, collect it.
                if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetCollectedBy() == null){

                    //NON HOMES
                    if (!((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardID().equals("HOME")) {
                        // Set only when the loop reaches a selected prescription while the upload
                        // queue is empty. It then decides between stamping the whole item locally
                        // and the per-prescription server path.
                        Boolean AnyPrescriptionsSelected = false;

                        // Only the first selected prescription is examined. It either triggers the
                        // upload-queue prompt and returns, or sets the flag, opens the progress
                        // dialog and breaks.
                        for (final Prescription MyPrescription : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions()) {
                            if (MyPrescription.GetSelected()) {

                                //If there are any records in the upload queue, warn the user and prompt them to upload first.
                                if (((MyApp) MyApp.GET_APP_CONTEXT()).AnyRecordsNotUploaded()){

                                    // Built on the host activity, because a dialog needs an
                                    // activity context rather than the application context.
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Attention");
                                    builder.setMessage("You cannot collect or deliver individual prescriptions while there are deliveries in the upload queue.\n\nWould you like to attempt to upload now?")
                                            .setCancelable(false)
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                // Starts both uploads and only announces them. The
                                                // collect action is not retried, so the user has to
                                                // press Collect again afterwards.
                                                public void onClick(DialogInterface dialog, int id) {
                                                    ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD();
                                                    ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD_NOTES();

                                                    Toast.makeText(MyApp.GET_APP_CONTEXT(), "Uploading...", Toast.LENGTH_SHORT).show();
                                                }
                                            })
                                            .setNegativeButton("No", null);

                                    final AlertDialog alert = builder.create();
                                    alert.show();

                                    // Returning here leaves the item uncollected and shows no
                                    // progress dialog.
                                    return;
                                }

                                AnyPrescriptionsSelected = true;

                                //At least one prescription IS selected. Show a progress dialog while we talk to the server.
                                MyProgress = ProgressDialog.show(getActivity(), "Synchronising...", "Do not disconnect the device from your network.", true);

                                // Breaking keeps the dialog from being shown once per selected
                                // prescription; the worker thread below finds all selected ones
                                // again.
                                break;
                            }
                        }

                        //If no prescriptions are selected, just collect it.
                        if (!AnyPrescriptionsSelected) {
                            // On this path the item is stamped locally with the current time and
                            // the logged-in user's ID, then the host activity is finished.
                            final Calendar c = Calendar.getInstance();
                            ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetTimeCollected(c.getTime());
                            ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetCollectedBy(((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID());

                            Toast.makeText(MyApp.GET_APP_CONTEXT(), ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetName() + " collected by " + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName() + ".", Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }

                        //Otherwise, go through the list and collect each individually.
                        else {
                            // The server calls block, so the per-prescription work runs off the
                            // main thread while the progress dialog stays up.
                            new Thread() {
                                public void run() {

                                    try {
                                        //Loop through and collect each selected prescription.
                                        for (Prescription MyPrescription : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions()) {
                                            // A ConcurrentModificationException here gets one
                                            // retry of CollectIndividual for the same prescription
                                            // after a one-second pause, without re-checking
                                            // GetSelected. An exception thrown by the retry leaves
                                            // the loop and reaches the outer catch.
                                            try {
                                                if (MyPrescription.GetSelected()) {
                                                    CollectIndividual(MyPrescription.GetID());
                                                }
                                            } catch (ConcurrentModificationException ex) {
                                                //Sleep for 1 sec and retry once.
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException x) {
                                                    x.printStackTrace();
                                                }
                                                CollectIndividual(MyPrescription.GetID());
                                            }
                                        }

                                        //Refresh every dispensary.
                                        ((MyApp) MyApp.GET_APP_CONTEXT()).RefreshAllDispensaries();

                                        //Wait for dispensaries to finish refreshing.
                                        while (((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing()) {
                                            // Polls once a second with no upper limit, so the
                                            // dialog stays up until AnyDispensariesRefreshing
                                            // reports false.
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Dismissed only after the refresh loop ends, so the
                                        // dialog covers both the scans and the dispensary refresh.
                                        MyProgress.dismiss();

                                        getActivity().finish();
                                    }
                                    catch (Throwable ex) {
                                        // Any failure, including a missing selected item or
                                        // activity, ends the whole batch. Prescriptions already
                                        // processed are not rolled back and the rest are skipped.
                                        MyProgress.dismiss();
                                        // This is the worker thread; a toast needs the main looper.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(MyApp.GET_APP_CONTEXT(), "Session expired. Please go back and try again.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }.start();
                        }
                    }

                    //HOMES
                    else {
                        // A HOME item is not collected by this click. The scanner is launched and
                        // the toast asks for the collection barcode.
                        StartScanner();
                        Toast.makeText(MyApp.GET_APP_CONTEXT(), "Please scan the home delivery collection barcode to collect.", Toast.LENGTH_SHORT).show();
                    }
                }

                //Otherwise, uncollect it (the whole thing, not individual prescriptions - just reset the collected and delivered fields).
                else {
                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetTimeCollected(null);
                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetCollectedBy(null);
                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetTimeDelivered(null);
                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetDeliveredBy(null);
                    // Uncollecting also clears the delivery fields, so the item returns to being
                    // neither collected nor delivered.
                    Toast.makeText(MyApp.GET_APP_CONTEXT(), ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetName() + " uncollected.", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            }
        });

        //Deliver button
        FABDeliver.setOnClickListener(new View.OnClickListener(){
            public void onClick(View FABDelivery){

                // Selected prescriptions take priority over whole-item delivery. If any is
                // selected, the signature screen opens in basic modes and the whole-item branch
                // below is skipped.
                Boolean AnyPrescriptionsSelected = false;

                //If any individual prescriptions are selected, proceed to signature capture in basic mode.
                for (Prescription MyPrescription: ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions()) {
                    if (MyPrescription.GetSelected()) {

                        //If there are any records in the upload queue, warn the user and prompt them to upload first.
                        if (((MyApp) MyApp.GET_APP_CONTEXT()).AnyRecordsNotUploaded()){

                            // Same upload-queue guard as for collection: while records are
                            // waiting, no signature screen opens, and the user must press Deliver
                            // again after uploading.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Attention");
                            builder.setMessage("You cannot collect or deliver individual prescriptions while there are deliveries in the upload queue.\n\nWould you like to attempt to upload now?")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD();
                                            ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD_NOTES();

                                            Toast.makeText(MyApp.GET_APP_CONTEXT(), "Uploading...", Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .setNegativeButton("No", null);

                            final AlertDialog alert = builder.create();
                            alert.show();

                            return;
                        }

                        AnyPrescriptionsSelected = true;

                        //Get a signature!
                        Intent intent = new Intent(MyApp.GET_APP_CONTEXT(), GetSignatureActivity.class);
                        // Uses the item's first ward user ID, so the ward user ID array must hold
                        // at least one entry on this path.
                        intent.putExtra("SignedByWardUserID", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardUserIDs()[0]);
                        // Both BasicMode and SuperBasicMode are set for per-prescription delivery;
                        // the whole-item paths below set neither.
                        intent.putExtra("BasicMode", true);
                        intent.putExtra("SuperBasicMode", true);
                        startActivity(intent);
                        // Called right after startActivity so the slide-in and fade-out animations
                        // apply to this transition.
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
                        break;
                    }
                }

                //If it's not yet delivered, deliver it.
                if (!AnyPrescriptionsSelected) {
                    if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetDeliveredBy() == null) {

                        //Home deliveries go straight to signature capture.
                        if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardID().equals("HOME")) {

                            Intent intent = new Intent(MyApp.GET_APP_CONTEXT(), GetSignatureActivity.class);
                            // Home deliveries pass the literal HOME as the signer ward user ID and
                            // skip the ward user scan.
                            intent.putExtra("SignedByWardUserID", "HOME");
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
                        }

                        //Otherwise (not a home)
                        else {

                            //Get whether a ward user code must be scanned.
                            SharedPreferences MyPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());
                            // False only when the settings password is correct and
                            // DontRequireWardUserCode is on. For example, a correct password with
                            // the preference off gives true, so the scanner opens.
                            Boolean RequireWardUserCode = (((MyApp)MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect() && MyPrefs.getBoolean("DontRequireWardUserCode", false) ? false : true);

                            //If we're requiring a ward code, we need to scan.
                            if (RequireWardUserCode) {
                                StartScanner();
                                Toast.makeText(MyApp.GET_APP_CONTEXT(), "Please scan a user code that can authorise this delivery.", Toast.LENGTH_SHORT).show();
                            }

                            //If we don't need to scan, just go straight to signature capture, and pass in the ward user code.
                            else {
                                Intent intent = new Intent(MyApp.GET_APP_CONTEXT(), GetSignatureActivity.class);
                                // Without a scan, the item's first ward user ID is passed as the
                                // signer, which again needs a non-empty array.
                                intent.putExtra("SignedByWardUserID", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardUserIDs()[0]);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
                            }
                        }
                    } else {
                        ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetTimeDelivered(null);
                        ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetDeliveredBy(null);
                        // Undelivering clears only the delivery time and user; the collection
                        // fields stay, so the item goes back to collected.
                        Toast.makeText(MyApp.GET_APP_CONTEXT(), ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetName() + " undelivered.", Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }
            }
        });

        return MyView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //Start the ZXing barcode scanner.
    protected void StartScanner() {
        // Because the integrator is built from the host activity, the scan result is returned to
        // that activity's onActivityResult, not to this fragment.
        IntentIntegrator integrator = new IntentIntegrator(this.getActivity());
        // Uses the empty CaptureActivity subclass, and with the orientation lock off the scanner
        // can follow device rotation; the beep is turned off.
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    /**
     * Runs on the collection worker thread. Each get() blocks until that request's background call
     * returns, so the three requests for one prescription are sent one after another in O, J, Z
     * order.
     */
    protected void CollectIndividual(Integer PrescriptionID) {

        try {
            // The Android ID identifies this device in every request.
            String DeviceID = Settings.Secure.getString(MyApp.GET_APP_CONTEXT().getContentResolver(), Settings.Secure.ANDROID_ID);

            final Calendar c = Calendar.getInstance();
            // Local time to the second, with a literal T between date and time and no time zone.
            // The same timestamp is sent with all three requests.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String formattedDate = df.format(c.getTime());

            //Scan PTS user code, then the prescription, then the collection code
            new ProcessScan().execute(new String[] {DeviceID, "O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), formattedDate}).get();
            // The prescription ID is sent as its decimal string.
            new ProcessScan().execute(new String[] {DeviceID, "J", PrescriptionID.toString(), formattedDate}).get();
            new ProcessScan().execute(new String[] {DeviceID, "Z", "COL3", formattedDate}).get();
        }

        catch (Exception ex) {
            // Called on the collection worker thread, so the toast goes to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // A network failure does not reach this catch, because doInBackground turns it
                    // into the string Exception. This toast covers failures of the calls in this
                    // method, such as an interrupted get() or a missing user.
                    Toast.makeText(MyApp.GET_APP_CONTEXT(), "Collecting individual prescriptions requires a live data connection.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sends one ProcessScan SOAP request with four string parameters and toasts the service's
     * message when the service flags an error. Failures come back as the string Exception.
     */
    private class ProcessScan extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            SharedPreferences MyPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

            String NAMESPACE = ((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE();
            // The SOAPAction used by both transports is the namespace followed directly by this
            // method name.
            String METHOD_NAME = "ProcessScan";
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            // params is read by position: device ID, code type, scanned code, scan time.
            Request.addProperty("strDeviceID", params[0]);
            Request.addProperty("strCodeType", params[1]);
            Request.addProperty("strCodeScanned", params[2]);
            Request.addProperty("ScanTime", params[3]);

            // A SOAP 1.1 envelope carrying the request as its body.
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 serialise the request in the namespace style that .NET web
            // services expect.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(Request);

            try{
                //Use NTLM domain authentication when a domain username is set.
                if (MyPrefs.getString("DomainUsername", "").equals("")) {
                    // Plain HTTP transport with a 6000 ms timeout, used when no domain username is
                    // stored.
                    HttpTransportSE MyTransport = new HttpTransportSE(MyPrefs.getString("WebServiceURL", ""), 6000);
                    MyTransport.call(NAMESPACE + METHOD_NAME, soapEnvelope);
                }

                else {
                    // NTLM transport with the same URL and timeout. Credentials come from the
                    // domain preferences, and the workstation argument is left empty.
                    NtlmTransport TransportNTLM = new NtlmTransport(MyPrefs.getString("WebServiceURL", ""), 6000);
                    TransportNTLM.setCredentials(MyPrefs.getString("DomainUsername", ""), MyPrefs.getString("DomainPassword", ""), MyPrefs.getString("DomainName", ""), "");
                    TransportNTLM.call(NAMESPACE + METHOD_NAME, soapEnvelope);
                }

                // The toString text of this response is what onPostExecute parses.
                Object Response = soapEnvelope.getResponse();
                return Response.toString();
            }
            catch(Exception e) {
                // Every failure, whether a timeout, a SOAP fault or a null response, is collapsed
                // into this one string.
                return "Exception";
            }
        }

        protected void onPostExecute(String Result) {
            // Example: response text such as anyType{ReturnMessage=Collected; WasError=false; }
            // becomes anyType{Collected;false;} after the replacements. Cutting after the first
            // brace gives Collected;false;}, and cutting before the last semicolon gives
            // Collected;false. SplitResult is then [collected, false], and nothing is shown. Any |
            // in the message becomes a space.
            if (!Result.equals("Exception")) {
                //Get whether the prescription was scanned/collected successfully; if not, display the error message.
                String Strings = Result.replace("; ", ";")
                        .replace("ReturnMessage=", "")
                        .replace("WasError=", "")
                        .replace("|", " ")
                        .substring(Result.replace("; ", ";")
                                .replace("ReturnMessage=", "")
                                .replace("WasError=", "")
                                .replace("|", " ").indexOf("{") + 1);
                String[] SplitResult = Strings.substring(0, Strings.lastIndexOf(";")).toLowerCase().split(";");
                // Index 1 holds the error flag and index 0 the lowercased message, which is
                // toasted only when the flag is true.
                if (SplitResult[1].equals("true")) {
                    Toast.makeText(MyApp.GET_APP_CONTEXT(), SplitResult[0], Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // Reached when doInBackground returned its failure string.
                Toast.makeText(MyApp.GET_APP_CONTEXT(), "That requires a live data connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
