/*
 * Collects a drawn signature and the recipient's surname, then records the delivery either by
 * calling SOAP web services or by updating delivery items held in memory. onCreate reads the
 * BasicMode and SuperBasicMode extras to count how many prescriptions the signature covers. onDone
 * asks for the surname and passes it to RecordSigAndGoBack. In basic mode a worker thread sends
 * one signature call and a fixed run of scan calls per prescription, blocking on each task in
 * turn, then waits for the app's dispensaries to refresh. Both paths read and write selection
 * state shared through MyApp, including the last signature, and both end by opening
 * SelectDeliveryItemsActivity.
 */
package com.mitario.marc.pts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.NtlmTransport;

public class GetSignatureActivity extends Activity {

    TextView tvInstructions;
    TextView tvConfirm;
    /**
     * Holds the current DrawView. Start Again swaps in a new child instead of reusing the old one.
     */
    LinearLayout llSig;

    @Override
    protected void onResume() {
        super.onResume();
        MyApp app = (MyApp) MyApp.GET_APP_CONTEXT();
        app.SET_LAST_SIGNATURE("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag and the no-title feature are set before setContentView, because
        // Android requires requestWindowFeature to run before any content is added or it throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_get_signature);

        tvInstructions = (TextView) findViewById(R.id.tvInstructions);
        tvConfirm = (TextView) findViewById(R.id.tvConfirm);
        llSig = (LinearLayout)findViewById(R.id.llSig);
        // Each screen starts with a fresh DrawView inside llSig. The Start Again path repeats
        // these same two steps.
        DrawView viewDraw = new DrawView(this);
        llSig.addView(viewDraw);

        // Both flags default to false when the intent carries no extras, which selects the full
        // delivery-item counting branch below.
        Boolean basicMode = false;
        Boolean superBasicMode = false;
        Integer iPresCount = 0;
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            basicMode = bundle.getBoolean("BasicMode", false);
            superBasicMode = bundle.getBoolean("SuperBasicMode", false);
        }

        // SuperBasicMode is checked before BasicMode, so when both are set the count is the number
        // of selected prescriptions in the selected delivery item. For example, three selected out
        // of five gives 3.
        if(superBasicMode == true)
        {
            for(Prescription pres : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions())
            {
                if(pres.GetSelected() == true)
                {
                    iPresCount++;
                }
            }
        }
        else if(basicMode == true)
        {
            // We are collecting a signature for one prescription (basic mode)
            iPresCount = 1;
        }
        else
        {
            // When any items are selected, the count is the sum of prescription counts over the
            // selected items that are waiting for delivery: selected items holding 3 and 2
            // prescriptions give 5. Otherwise the single selected delivery item's own count is
            // used.
            if(((MyApp) MyApp.GET_APP_CONTEXT()).GetSelectedDeliveryItemsCount() > 0)
            {
                // We are delivering multiple Prescriptions / PatientHeaders
                for(DeliveryItem item : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForDelivery())
                {
                    if(item.GetSelected())
                    {
                        iPresCount += item.GetPrescriptionCount();
                    }
                }
            }
            else
            {
                // We are delivering a single Prescription / PatientHeader
                iPresCount = ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptionCount();
            }
        }

        // The count is used only in this message; nothing later in the class reads iPresCount.
        tvInstructions.setText("Please sign on the line for " + iPresCount.toString() + " prescriptions.");
    }

    /**
     * Keeps exactly one of the confirmation text and the instructions visible. Start Again calls
     * this with false to bring the instructions back.
     */
    public void SwitchToConfirmDialog(Boolean showConfirmation) {
        if (showConfirmation) {
            tvConfirm.setVisibility(View.VISIBLE);
            tvInstructions.setVisibility(View.GONE);
        } else {
            tvConfirm.setVisibility(View.GONE);
            tvInstructions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a dialog asking for the recipient's surname. Done hands the surname to
     * RecordSigAndGoBack, and Start Again asks for confirmation before discarding the drawing. The
     * View argument is never read, so the retry path can pass a throwaway View.
     */
    public void onDone(View v)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Please record the recipient's surname:");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        alert.setPositiveButton("Done", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Only an empty entry or a single space is rejected. In that case the whole
                // surname dialog is built and shown again by calling onDone recursively. Two
                // spaces, or any other text, is accepted as the surname.
                if(input.getText().toString().equals("") || input.getText().toString().equals(" "))
                {
                    onDone(new View(MyApp.GET_APP_CONTEXT()));
                }
                else
                {
                    RecordSigAndGoBack(input.getText().toString());
                }
            }
        });

        alert.setNegativeButton("Start Again", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // A second yes/no dialog guards the reset, so a single tap on Start Again does not
                // wipe the drawing.
                AlertDialog.Builder alert = new AlertDialog.Builder(GetSignatureActivity.this);
                alert.setTitle("Are you sure you want to clear the signature and start again?");

                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The reset replaces the DrawView rather than clearing it, empties the
                        // stored signature to match, and restores the instructions text.
                        llSig.removeAllViews();
                        DrawView viewDraw = new DrawView(GetSignatureActivity.this);
                        llSig.addView(viewDraw);
                        MyApp app = (MyApp) MyApp.GET_APP_CONTEXT();
                        app.SET_LAST_SIGNATURE("");
                        SwitchToConfirmDialog(false);
                        dialog.cancel();
                    }
                });

                alert.setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Cancelled.
                        dialog.cancel();
                    }
                });

                alert.show();
            }

        });

        alert.show();
    }

    /**
     * Reads the same extras as onCreate, plus SignedByWardUserID, which is the signer ID that gets
     * sent or stored. Only BasicMode chooses between the web-service path and the local path.
     * SuperBasicMode then decides whether to loop over the selected prescriptions or use the
     * single selected prescription.
     */
    private void RecordSigAndGoBack(String signorSurname) {
        String strSignedBy = "";
        Boolean blnBasicMode = false;
        Boolean blnSuperBasicMode = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            strSignedBy = bundle.getString("SignedByWardUserID");
            blnBasicMode = bundle.getBoolean("BasicMode", false);
            blnSuperBasicMode = bundle.getBoolean("SuperBasicMode", false);
        }

        if (blnBasicMode == true) {
            // An indeterminate progress dialog covers the screen while the worker thread runs.
            // Every exit from that thread dismisses it, including the early returns and the
            // exception handler.
            final ProgressDialog MyProgress = ProgressDialog.show(this,
                    "Synchronising...",
                    "Do not disconnect the device from your network.", true);

            // The copy is needed because blnSuperBasicMode is reassigned above, so the anonymous
            // Thread cannot capture it directly.
            final Boolean blnSuperBasicModeCopy = blnSuperBasicMode;

            // All network work runs on this thread and calls get() on each AsyncTask. Each call
            // therefore finishes before the next starts, and the server receives the calls in the
            // order written.
            Thread T = new Thread() {
                public void run() {
                    try {
                        String strSignedBy = "";
                        Bundle bundle = getIntent().getExtras();
                        if (bundle != null) {
                            strSignedBy = bundle.getString("SignedByWardUserID");
                        }

                        // The device ID and one timestamp are computed once, so every scan in this
                        // run carries the same device and time. The timestamp is local time in the
                        // form year-month-dayThour:minute:second, with no zone and no
                        // milliseconds.
                        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        String strConvertedDate = df.format(c.getTime());
                        if (blnSuperBasicModeCopy == true) {
                            // Each selected prescription gets one signature call followed by six
                            // scan calls in the order O, J, Z, O, J, Z. It is deselected only
                            // after all of them return, so an exception leaves this prescription
                            // and the later ones still selected.
                            for (Prescription p : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions()) {
                                if (p.GetSelected()) {
                                    // Record the signatory
                                    AddIndividualSignature task1 = new AddIndividualSignature();
                                    // Without a stored signature nothing more is sent; the task has said why.
                                    if (!task1.execute(strSignedBy, p.GetID().toString(), ((MyApp) MyApp.GET_APP_CONTEXT()).GET_LAST_SIGNATURE()).get().toLowerCase().contains("waserror=false")) {
                                        // Returning here skips the refresh and the navigation, so
                                        // the user stays on this screen. Prescriptions handled
                                        // earlier in the loop are already sent and deselected.
                                        MyProgress.dismiss();
                                        return;
                                    }

                                    // DoScan O
                                    ProcessScan task2 = new ProcessScan();
                                    // Scan arguments are device ID, code type, scanned code and
                                    // time. Scan results are not checked here: a failed scan only
                                    // shows a toast from onPostExecute, and the sequence carries
                                    // on.
                                    task2.execute(android_id, "O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), strConvertedDate).get();

                                    // DoScan J
                                    task2 = new ProcessScan();
                                    task2.execute(android_id, "J", p.GetID().toString(), strConvertedDate).get();

                                    // DoScan Z : DELP
                                    task2 = new ProcessScan();
                                    task2.execute(android_id, "Z", "DELP", strConvertedDate).get();

                                    // DoScan O
                                    task2 = new ProcessScan();
                                    task2.execute(android_id, "O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), strConvertedDate).get();

                                    // DoScan J
                                    task2 = new ProcessScan();
                                    task2.execute(android_id, "J", p.GetID().toString(), strConvertedDate).get();

                                    // DoScan Z : NOTE
                                    task2 = new ProcessScan();
                                    // The surname goes out as the scanned code, prefixed with NOT
                                    // and wrapped in quotes. A surname X becomes NOTSignatories
                                    // surname: "X".
                                    task2.execute(android_id, "Z", "NOT" + "Signatories surname: \"" + signorSurname + "\"", strConvertedDate).get();

                                    // Deselect this Prescription
                                    p.SetSelected(false);
                                }
                            }
                        } else {
                            // Record the signatory
                            AddIndividualSignature task1 = new AddIndividualSignature();
                            // The check runs on the raw string that doInBackground returned,
                            // lowercased, not on the text onPostExecute reformats. A failed call
                            // returns Exception, which never contains waserror=false, so a lost
                            // connection also stops here.
                            if (!task1.execute(strSignedBy, ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_PRESCRIPTION().GetID().toString(), ((MyApp) MyApp.GET_APP_CONTEXT()).GET_LAST_SIGNATURE()).get().toLowerCase().contains("waserror=false")) {
                                MyProgress.dismiss();
                                return;
                            }

                            // DoScan O
                            ProcessScan task2 = new ProcessScan();
                            task2.execute(android_id, "O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), strConvertedDate).get();

                            // DoScan J
                            task2 = new ProcessScan();
                            // This branch mirrors the loop body for the one prescription held as
                            // MyApp's selected prescription, and it leaves that prescription's
                            // selection unchanged.
                            task2.execute(android_id, "J", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_PRESCRIPTION().GetID().toString(), strConvertedDate).get();

                            // DoScan Z : DELP
                            task2 = new ProcessScan();
                            task2.execute(android_id, "Z", "DELP", strConvertedDate).get();

                            // DoScan O
                            task2 = new ProcessScan();
                            task2.execute(android_id, "O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), strConvertedDate).get();

                            // DoScan J
                            task2 = new ProcessScan();
                            task2.execute(android_id, "J", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_PRESCRIPTION().GetID().toString(), strConvertedDate).get();

                            // DoScan Z : NOTE
                            task2 = new ProcessScan();
                            task2.execute(android_id, "Z", "NOT" + "Signatories surname: \"" + signorSurname + "\"", strConvertedDate).get();
                        }

                        ((MyApp)(MyApp.GET_APP_CONTEXT())).RefreshAllDispensaries();
                        // After sending, all dispensaries are refreshed and the thread polls once
                        // a second until none reports refreshing, so the next screen opens on
                        // updated data. An interrupt is only logged, and the wait continues.
                        while(((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing())
                        {
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        MyProgress.dismiss();

                        Intent intent = new Intent(GetSignatureActivity.this, SelectDeliveryItemsActivity.class);

                        // Set the flag to clear all activities in stack and make a fresh SelectDeliveryItemsActivity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    } catch (Exception ex) {
                        // Any failure closes the progress dialog and leaves this screen open, so
                        // the user can confirm again.
                        MyProgress.dismiss();
                        // A toast has to be shown from the UI thread, hence runOnUiThread. The
                        // message is the same whatever the exception was.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Session expired. Please go back and try again.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            T.start();

        } else {
            // On the local path nothing is sent. The delivery items held through MyApp are updated
            // in memory, and they all share the one delivery time taken from this Calendar.
            Calendar c = Calendar.getInstance();
            // With items selected, every selected waiting item is updated. The signer ID and
            // signature are attached only when a non-empty ward user ID came with the intent,
            // while the surname note, delivery time and deliverer are always set.
            if (((MyApp) MyApp.GET_APP_CONTEXT()).GetSelectedDeliveryItemsCount() > 0) {
                for (DeliveryItem item : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForDelivery()) {
                    if (item.GetSelected()) {
                        if (!strSignedBy.equals("")) {
                            item.SetSignedByWardUserID(strSignedBy);
                            item.SetSignature(((MyApp) MyApp.GET_APP_CONTEXT()).GET_LAST_SIGNATURE());
                        }
                        item.GetNotes().add("Signatories surname: \"" + signorSurname + "\"");
                        item.SetTimeDelivered(c.getTime());
                        item.SetDeliveredBy(((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID());
                    }
                }
                Toast toast = Toast.makeText((MyApp) MyApp.GET_APP_CONTEXT(), "Thank you! Items successfully delivered by " + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName() + ".", Toast.LENGTH_SHORT);
                toast.show();
                Intent intent = new Intent(MyApp.GET_APP_CONTEXT(), SelectDeliveryItemsActivity.class);
                // Set the flag to clear all activities in stack and make a fresh SelectDeliveryItemsActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                // finish() removes this screen after the list is launched, so going back does not
                // return to a signature that has already been used.
                this.finish();
            } else {
                // Without a multi-item selection, the single selected delivery item gets the same
                // updates, and the toast names that item.
                if (!strSignedBy.equals("")) {
                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetSignedByWardUserID(strSignedBy);
                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetSignature(((MyApp) MyApp.GET_APP_CONTEXT()).GET_LAST_SIGNATURE());
                }
                ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetNotes().add("Signatories surname: \"" + signorSurname  + "\"");
                ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetTimeDelivered(c.getTime());
                ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetDeliveredBy(((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID());
                Toast toast = Toast.makeText((MyApp) MyApp.GET_APP_CONTEXT(), "Thank you! " + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetName() + " delivered by " + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName() + ".", Toast.LENGTH_SHORT);
                toast.show();
                Intent intent = new Intent(MyApp.GET_APP_CONTEXT(), SelectDeliveryItemsActivity.class);
                // Set the flag to clear all activities in stack and make a fresh SelectDeliveryItemsActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                this.finish();
            }
        }
    }

    /**
     * Sends one signature to RecordIndividualSignature. The arguments are ward user ID,
     * prescription ID and signature text, in that order, and SigType is fixed. It returns the
     * response text, or the string Exception on any failure, and callers blocking on get() receive
     * that value unchanged.
     */
    private class AddIndividualSignature extends AsyncTask<String, Void, String> {

        //Start Pre Execute
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        } //END - OF - onPreExecute

        //Start Async Task
        @Override
        protected String doInBackground(String... p) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            //Create Request
            SoapObject request = new SoapObject(((MyApp) (getApplicationContext())).GET_WSDL_TARGET_NAMESPACE(), "RecordIndividualSignature");
            request.addProperty("WardUser", p[0]);
            request.addProperty("PrescriptionID", p[1]);
            request.addProperty("strSig", p[2]);
            request.addProperty("SigType", 71);

            //Creating SOAP envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); //put all required data into a soap envelope

            // dotNet makes ksoap2 encode the request in the style that a .NET web service expects.
            envelope.dotNet = true;

            //Set output SOAP object
            envelope.setOutputSoapObject(request);

            try {
                // An empty DomainUsername preference selects plain HTTP transport. Otherwise NTLM
                // transport is built from the stored username, password and domain, with an empty
                // workstation. Both use the WebServiceURL preference and a 6000 ms timeout, and
                // the SOAP action is the namespace followed by the method name.
                if (sharedPref.getString("DomainUsername", "").equals("")) {
                    // We aren't using domain credentials.
                    //Create HTTP call object
                    HttpTransportSE androidHttpTransport = new HttpTransportSE((sharedPref.getString("WebServiceURL", "")), 6000);

                    androidHttpTransport.call(((MyApp) (getApplicationContext())).GET_WSDL_TARGET_NAMESPACE() + "RecordIndividualSignature", envelope);
                } else {
                    // We are using domain credentials.
                    //Create HTTP call object
                    NtlmTransport ntlmHttpTransport = new NtlmTransport((sharedPref.getString("WebServiceURL", "")), 6000);
                    ntlmHttpTransport.setCredentials(sharedPref.getString("DomainUsername", ""), sharedPref.getString("DomainPassword", ""), sharedPref.getString("DomainName", ""), "");
                    ntlmHttpTransport.call(((MyApp) (getApplicationContext())).GET_WSDL_TARGET_NAMESPACE() + "RecordIndividualSignature", envelope);
                }

                Object response = envelope.getResponse();

                // If getResponse throws, or returns null so that toString throws, the catch turns
                // the failure into the Exception marker.
                return response.toString();
            } catch (Exception ex) {
                return "Exception";
            }
        } //END-OF-doInBackground

        //Start Post Execute
        @Override
        protected void onPostExecute(String result) {
            // The response is reformatted for display only. For X{ReturnMessage=Saved;
            // WasError=false; } the replacements give X{Saved;false;}. Taking the text after the
            // first brace and before the last semicolon leaves Saved;false, which splits into
            // message and flag. The change is local to this method, so get() still returns the
            // unformatted string.
            if (!result.equals("Exception")) {
                result = result.replace("; ", ";");
                result = result.replace("ReturnMessage=", "");
                result = result.replace("WasError=", "");
                result = result.replace("|", " ");

                int firstBracketPosition = result.indexOf("{") + 1;
                result = result.substring(firstBracketPosition);
                int firstLastSemicolonPosition = result.lastIndexOf(";");
                result = result.substring(0, firstLastSemicolonPosition);

                String[] values = result.split(";");

                // values[1] is the error flag; an error's message is shown
                if (values[1].equals("true")) {
                    Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_SHORT).show();
                }
            } else {
                // The Exception marker from doInBackground is shown as a connection message
                // instead of being parsed.
                Toast.makeText(MyApp.GET_APP_CONTEXT(), "That requires a live data connection.", Toast.LENGTH_SHORT).show();
            }
        } //END-OF-onPostExecute
    } //END-OF-AddIndividualSignature

    /**
     * Sends one scan to ProcessScan with device ID, code type, scanned code and scan time. It uses
     * the same transport choice, timeout and failure marker as AddIndividualSignature.
     */
    private class ProcessScan extends AsyncTask<String, Void, String> {

        //Start Pre Execute
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        } //END - OF - onPreExecute

        //Start Async Task
        @Override
        protected String doInBackground(String... p) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            //Create Request
            SoapObject request = new SoapObject(((MyApp) (getApplicationContext())).GET_WSDL_TARGET_NAMESPACE(), "ProcessScan");
            request.addProperty("strDeviceID", p[0]);
            request.addProperty("strCodeType", p[1]);
            request.addProperty("strCodeScanned", p[2]);
            request.addProperty("ScanTime", p[3]);

            //Creating SOAP envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); //put all required data into a soap envelope

            envelope.dotNet = true;

            //Set output SOAP object
            envelope.setOutputSoapObject(request);

            try {
                if (sharedPref.getString("DomainUsername", "").equals("")) {
                    // We aren't using domain credentials.
                    //Create HTTP call object
                    HttpTransportSE androidHttpTransport = new HttpTransportSE((sharedPref.getString("WebServiceURL", "")), 6000);

                    androidHttpTransport.call(((MyApp) (getApplicationContext())).GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", envelope);
                } else {
                    // We are using domain credentials.
                    //Create HTTP call object
                    NtlmTransport ntlmHttpTransport = new NtlmTransport((sharedPref.getString("WebServiceURL", "")), 6000);
                    ntlmHttpTransport.setCredentials(sharedPref.getString("DomainUsername", ""), sharedPref.getString("DomainPassword", ""), sharedPref.getString("DomainName", ""), "");
                    ntlmHttpTransport.call(((MyApp) (getApplicationContext())).GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", envelope);
                }

                Object response = envelope.getResponse();

                return response.toString();
            } catch (Exception ex) {
                return "Exception";
            }
        } //END-OF-doInBackground

        //Start Post Execute
        @Override
        protected void onPostExecute(String result) {
            // Parses the response the same way as AddIndividualSignature. The message is toasted
            // only when the flag part equals true, so a successful scan shows nothing.
            if (!result.equals("Exception")) {
                result = result.replace("; ", ";");
                result = result.replace("ReturnMessage=", "");
                result = result.replace("WasError=", "");
                result = result.replace("|", " ");

                int firstBracketPosition = result.indexOf("{") + 1;
                result = result.substring(firstBracketPosition);
                int firstLastSemicolonPosition = result.lastIndexOf(";");
                result = result.substring(0, firstLastSemicolonPosition);

                String[] values = result.split(";");

                if (values[1].equals("true")) {
                    // Display error
                    Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(MyApp.GET_APP_CONTEXT(), "That requires a live data connection.", Toast.LENGTH_SHORT).show();
            }
        } //END-OF-onPostExecute
    } //END-OF-ProcessScan

}
