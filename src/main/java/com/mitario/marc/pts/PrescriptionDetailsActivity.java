package com.mitario.marc.pts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.NtlmTransport;

public class PrescriptionDetailsActivity extends AppCompatActivity {

    TextView tvPrescriptionID, tvNotes, tvYourNotes, tvPrescriptionDesc;
    FloatingActionButton FABCollect;
    FloatingActionButton FABDeliver;
    Animation animShow, animHide;
    ProgressDialog MyProgress;

    @Override
    protected void onResume() {
        super.onResume();

        // This check runs on every resume, not only at creation. Returning here with no logged-in
        // user always goes back to login.
        if (((MyApp)MyApp.GET_APP_CONTEXT()).GET_PTS_USER() == null){
            startActivity(new Intent(PrescriptionDetailsActivity.this, LoginActivity.class));
            finish();
            // overridePendingTransition only takes effect when called right after startActivity or
            // finish, so it comes after them here.
            overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
        }else {
            RefreshFABVisibility();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_details);

        setTitle("Prescription Details");

        tvPrescriptionID = findViewById(R.id.tvPrescriptionID);
        tvPrescriptionDesc = findViewById(R.id.tvPrescriptionDesc);
        tvNotes = findViewById(R.id.tvNotes);
        tvYourNotes = findViewById(R.id.tvYourNotes);

        FABCollect = findViewById(R.id.FABCollect);
        FABDeliver = findViewById(R.id.FABDeliver);

        if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_PRESCRIPTION() == null) {
            //in case the selected prescription has somehow been set to null
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // CLEAR_TOP closes any activities above an existing LoginActivity instead of stacking
            // a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            // Calling finish() inside onCreate skips onStart and onResume. RefreshFABVisibility
            // therefore never runs while animShow and animHide are unset.
            finish();

            // The toast uses the application context, so it still appears after this activity has
            // finished.
            Toast.makeText(MyApp.GET_APP_CONTEXT(), "Prescription is null", Toast.LENGTH_SHORT).show();
        } else {

            tvPrescriptionID.setText("Prescription " + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_PRESCRIPTION().GetID());
            tvPrescriptionDesc.setText(((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_PRESCRIPTION().GetDescription());
            animShow = AnimationUtils.loadAnimation(this, R.anim.view_show_from_bottom);
            animHide = AnimationUtils.loadAnimation(this, R.anim.view_hide_to_bottom);

            DisplayNotes();

            FABCollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Home deliveries are collected by scanning a barcode, which is handled in
                    // onActivityResult. Other items are collected straight away.
                    if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardID().equals("HOME")){
                        Toast.makeText(MyApp.GET_APP_CONTEXT(),"Please scan the home delivery collection barcode to collect.",Toast.LENGTH_SHORT).show();

                        StartScanner();

                    }else {
                        // The dialog is kept in the field so the background thread can dismiss it.
                        MyProgress = ProgressDialog.show(PrescriptionDetailsActivity.this, "Synchronising...", "Do not disconnect the device from your network.",
                                true);

                        //launch thread for updating data in the background
                        new Thread() {
                            public void run() {
                                try {

                                    //get device id
                                    String strDeviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                                    Calendar cal = Calendar.getInstance();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    // One timestamp is shared by the O, J and Z scans below, so
                                    // all three carry the same time. It is local device time to
                                    // the second, with no zone or milliseconds. Each
                                    // execute(...).get() waits for that request's doInBackground
                                    // to finish, so the server receives the operator, job and
                                    // screen scans strictly in that order.
                                    String strScanTime = sdf.format(cal.getTime());

                                    //call server to process the scan operator
                                    new ProcessScan().execute(strDeviceID, "O",
                                            ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(),
                                            strScanTime).get();

                                    //call server to process the scan for job
                                    new ProcessScan().execute(strDeviceID, "J",
                                            ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_PRESCRIPTION().GetID().toString(),
                                            strScanTime).get();

                                    //call server to process the scan for screen
                                    new ProcessScan().execute(strDeviceID, "Z", "COL3",
                                            strScanTime).get();

                                    //now we have done the scans we need to refresh all the dispensaries
                                    ((MyApp) MyApp.GET_APP_CONTEXT()).RefreshAllDispensaries();

                                    //loop continually while any dispensaries are still refreshing
                                    while (((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing()) {
                                        //wait here a second again
                                        try {
                                            // This polls once a second with no upper bound. The
                                            // progress dialog stays up until no dispensary reports
                                            // that it is refreshing.
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    MyProgress.dismiss();

                                    //at this point ALL dispensaries should have refreshed and should be up-to-date
                                    Intent intent = new Intent(PrescriptionDetailsActivity.this, SelectDeliveryItemsActivity.class);
                                    // If SelectDeliveryItemsActivity is already in the back stack,
                                    // CLEAR_TOP closes everything above it, this screen included,
                                    // and that instance receives the intent.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                                } catch (Exception e) {
                                    // Any exception lands here and ends the sequence where it
                                    // failed: a failed get(), an interrupted wait, or a missing
                                    // user or prescription. The dialog closes and this screen
                                    // stays, with no message shown.
                                    MyProgress.dismiss();
                                }
                            }


                        }.start();


                        // This runs as soon as the thread starts, not after the scans finish, so
                        // it shows the notes as they stand now.
                        DisplayNotes();
                    }
                }
            });

            FABDeliver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Home deliveries go straight to signing with "HOME" as the signer. Other
                    // items first need a ward user barcode, which is checked in onActivityResult.
                    if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardID().equals("HOME")){
                        Intent i = new Intent(MyApp.GET_APP_CONTEXT(), GetSignatureActivity.class);
                        i.putExtra("SignedByWardUserID","HOME");
                        i.putExtra("BasicMode",true);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
                    }else {

                        Toast.makeText(MyApp.GET_APP_CONTEXT(), "Please scan a user code that can authorise this delivery." ,Toast.LENGTH_SHORT).show();

                        StartScanner();

                    }
                }
            });


        }
    }

    /**
     * Both views are cleared first, so repeated calls do not duplicate notes. Each note is
     * followed by a blank line. A placeholder appears only when nothing was appended, so even a
     * single empty note suppresses it.
     */
    private void DisplayNotes() {
        tvNotes.setText("");
        tvYourNotes.setText("");
        for (String strNote : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_PRESCRIPTION().Notes){
            tvNotes.setText(tvNotes.getText() + strNote + "\n\n");
        }

        for (String strNote : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetNotes()){
            tvYourNotes.setText(tvYourNotes.getText() + strNote + "\n\n");
        }

        if(tvNotes.getText().equals("")){
            tvNotes.setText(R.string.NoNotes);
        }

        if(tvYourNotes.getText().equals("")){
            tvYourNotes.setText(R.string.NoNotesAdded);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The transition is set after super finishes the activity, so the slide animation applies
        // to leaving this screen.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    private void RefreshFABVisibility(){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

        try {

            // Bag items never show either button.
            if (((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetIsBag()){
                FABCollect.setVisibility(View.GONE);
                FABDeliver.setVisibility(View.GONE);
            }else{

                //the delivery item can only be collected if it is not yet collected or delivered
                if (((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetCollectedBy() == null && !((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetIsAlreadyCollectedOnServer() && ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetDeliveredBy()==null){

                    // Collect needs the item uncollected both locally and on the server, and
                    // undelivered. Deliver below needs it collected both locally and on the
                    // server, and undelivered on both. The two conditions cannot both hold, so at
                    // most one button is visible. The animation plays only on a change from GONE,
                    // so a repeated onResume does not replay it on a button already shown.
                    if (FABCollect.getVisibility() == View.GONE) {
                        FABCollect.startAnimation(animShow);
                        FABCollect.setVisibility(View.VISIBLE);
                    }
                }else {
                    FABCollect.setVisibility(View.GONE);
                }


                //the delivery item can only be delivered once collected and not yet delivered
                if (((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetCollectedBy() != null && ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetIsAlreadyCollectedOnServer() && ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetDeliveredBy()==null && !((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetIsAlreadyDeliveredOnServer()){

                    if (FABDeliver.getVisibility() == View.GONE) {
                        FABDeliver.startAnimation(animShow);
                        FABDeliver.setVisibility(View.VISIBLE);
                    }
                }else {
                    FABDeliver.setVisibility(View.GONE);
                }

            }

        } catch (ClassCastException exception){
            //just allow it to pass if value is not present
        }
    }

    protected void StartScanner(){
        //initialise and start the zxing barcode scanner

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(false);
        // The scanner's own beep is turned off because this activity plays PlayBeep or PlayError
        // itself once the code has been checked.
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that did not come from the scanner request.
        // getContents is null when the scan was cancelled. Both cases end with nothing done.
        if (scanResult != null) {
            // handle scan result
            String strCode = scanResult.getContents();

            //check that a code was scanned
            if (strCode != null) {

                //make sure it is from this system (has the $ symbol or the % symbol)
                if (!strCode.contains("$") && !strCode.contains("%")) {
                    //play error sound
                    PlayError();
                    Toast.makeText(MyApp.GET_APP_CONTEXT(), "Not a PTS barcode...", Toast.LENGTH_SHORT).show();

                } else {
                    //now we know the code is on this system lets take the code and get the values from the string
                    //split on the $ symbol or the % symbol
                    String[] arrCodes = null;
                    if (strCode.contains("$")) {
                        // split takes a regex, so "$" must be escaped to mean the literal
                        // character. A code holding both symbols is split on "$" only. For example
                        // "O$abc" gives ["O","abc"]. The limit -1 keeps a trailing empty string,
                        // so "O$" gives ["O",""] and the code below can read arrCodes[1].
                        arrCodes = strCode.split("\\$", -1);
                    } else {
                        arrCodes = strCode.split("\\%", -1);
                    }

                    // Operator codes are acted on only for items that are not home deliveries and
                    // are already collected. An O code that fails either test is ignored, with no
                    // sound.
                    if (arrCodes[0].toString().equals("O") && !((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardID().equals("HOME") && ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetCollectedBy() != null){
                        //only scan for an authorised operator if NOT a home delivery

                        //check if scan operator is in our current list of visible users
                        Boolean isValidUser = true;
                        Boolean requiresSignature = false;
                        // Only users accepted by the selected delivery item may authorise it.
                        if (!((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().IsValidWardUser(arrCodes[1])){
                            //if not then we have an invalid user
                            isValidUser = false;
                        }

                        if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetRequiresSig()){
                            //this parcel requires a signature to have this logged against it
                            requiresSignature = true;
                        }

                        if (!isValidUser) {
                            PlayError();
                            Toast.makeText(MyApp.GET_APP_CONTEXT(), "User cannot authorise this delivery.", Toast.LENGTH_SHORT).show();

                        } else {
                            //successfuly checked user - we can continue
                            PlayBeep();


                            //ward user is valid and authorised to sign for ward
                            if (requiresSignature) {
                                //now we need to get the ward user to sign for the item
                                Intent i = new Intent(MyApp.GET_APP_CONTEXT(), GetSignatureActivity.class);
                                // The scanned ward user is passed as the signer, instead of the
                                // "HOME" value used for home deliveries.
                                i.putExtra("SignedByWardUserID",arrCodes[1]);
                                i.putExtra("BasicMode",true);
                                startActivity(i);
                                overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);

                            }else{
                                //no signature required so call scan to the server and refresh all the dispensaries
                                final ProgressDialog MyProgress = ProgressDialog.show(PrescriptionDetailsActivity.this, "Synchronising...", "Do not disconnect the device from your network.",
                                        true);

                                // arrCodes is assigned twice, so it is not effectively final and
                                // the anonymous thread cannot capture it. This final copy can be
                                // captured.
                                final String SignedByWardUserID = arrCodes[1];

                                //launch thread for updating data in the background
                                new Thread() {
                                    public void run() {
                                        try {

                                            //get device id
                                            String strDeviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                                            Calendar cal = Calendar.getInstance();
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                            // The signature is recorded first, then the O, J and Z
                                            // scans. Each get() waits, so the calls reach the
                                            // server in that order with one shared timestamp.
                                            String strScanTime = sdf.format(cal.getTime());

                                            //call to record signature; without it nothing more is sent (the task has said why)
                                            if (!new AddIndividualSignature().execute(SignedByWardUserID, ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_PRESCRIPTION().GetID().toString(),
                                                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_LAST_SIGNATURE()).get().toLowerCase().contains("waserror=false")) {
                                                MyProgress.dismiss();
                                                return;
                                            }

                                            //call server to process the scan operator
                                            new ProcessScan().execute(strDeviceID, "O",
                                                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(),
                                                    strScanTime).get();

                                            //call server to process the scan for job
                                            new ProcessScan().execute(strDeviceID, "J",
                                                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_PRESCRIPTION().GetID().toString(),
                                                    strScanTime).get();

                                            //call server to process the scan for screen
                                            new ProcessScan().execute(strDeviceID, "Z", "DELP",
                                                    strScanTime).get();

                                            //now we have done the scans we need to refresh all the dispensaries
                                            ((MyApp) MyApp.GET_APP_CONTEXT()).RefreshAllDispensaries();

                                            //loop continually while any dispensaries are still refreshing
                                            while (((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing()) {
                                                //wait here a second again
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // MyProgress here is the final local declared above,
                                            // which shadows the field.
                                            MyProgress.dismiss();

                                            //at this point ALL dispensaries should have refreshed and should be up-to-date
                                            Intent intent = new Intent(PrescriptionDetailsActivity.this, SelectDeliveryItemsActivity.class);
                                            // CLEAR_TOP works as in the collect flow and returns
                                            // to the existing SelectDeliveryItemsActivity if there
                                            // is one.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                                        } catch (Exception e) {
                                            MyProgress.dismiss();
                                        }
                                    }


                                }.start();

                            }
                        }

                    }


                    //now we can handle the home delivery collection scan
                    if (arrCodes[0].toString().equals("Z")) {

                        // Only the WAR3HOME code collects a home-delivery item, and only while it
                        // is still uncollected. Any other Z code is ignored.
                        if (arrCodes[1].toString().equals("WAR3HOME") && ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardID().equals("HOME") && ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetCollectedBy() == null) {

                            MyProgress = ProgressDialog.show(PrescriptionDetailsActivity.this, "Synchronising...", "Do not disconnect the device from your network.",
                                    true);

                            //launch thread for updating data in the background
                            new Thread() {
                                public void run() {
                                    try {

                                        //get device id
                                        String strDeviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                                        Calendar cal = Calendar.getInstance();
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        String strScanTime = sdf.format(cal.getTime());

                                        //call server to process the scan operator
                                        new ProcessScan().execute(strDeviceID, "O",
                                                ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(),
                                                strScanTime).get();

                                        //call server to process the scan for job
                                        new ProcessScan().execute(strDeviceID, "J",
                                                ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_PRESCRIPTION().GetID().toString(),
                                                strScanTime).get();

                                        //call server to process the scan for screen
                                        new ProcessScan().execute(strDeviceID, "Z", "COL3",
                                                strScanTime).get();

                                        //now we have done the scans we need to refresh all the dispensaries
                                        ((MyApp) MyApp.GET_APP_CONTEXT()).RefreshAllDispensaries();

                                        //loop continually while any dispensaries are still refreshing
                                        while (((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing()) {
                                            //wait here a second again
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        MyProgress.dismiss();

                                        //at this point ALL dispensaries should have refreshed and should be up-to-date
                                        Intent intent = new Intent(PrescriptionDetailsActivity.this, SelectDeliveryItemsActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                                    } catch (Exception e) {
                                        MyProgress.dismiss();
                                    }
                                }


                            }.start();



                            // As in the collect button, this runs before the background scans have
                            // completed.
                            DisplayNotes();
                        }

                    }
                }

            }
        }
    }

    private void PlayBeep() {
        MediaPlayer mediaPlayer = MediaPlayer.create(MyApp.GET_APP_CONTEXT(), R.raw.beep);

        // Each call creates its own player and releases it on completion, so repeated beeps do not
        // pile up players.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            //clear the media player object upon completion, reset and release resource
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        });

        //start playing beep
        mediaPlayer.start();
    }


    private void PlayError() {
        MediaPlayer mediaPlayer = MediaPlayer.create(MyApp.GET_APP_CONTEXT(), R.raw.error);


        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            //clear the media player object upon completion, reset and release resource
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        });

        //start playing error
        mediaPlayer.start();
    }


    /**
     * Sends one signature record. The arguments, in order, are the ward user ID, the prescription
     * ID and the signature text. It returns the raw response text or "Exception".
     */
    private class AddIndividualSignature extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {

            String strMessage = "";

            //Getting preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            //Create the object for web service
            SoapObject request = new SoapObject(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE(), "RecordIndividualSignature");

            request.addProperty("WardUser", arg0[0]);
            request.addProperty("PrescriptionID", arg0[1]);
            request.addProperty("strSig", arg0[2]);
            request.addProperty("SigType", 71);

            //Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            //use .NET style encoding
            envelope.dotNet = true;

            try {
                //check whether domain credentials are configured
                if (prefs.getString("DomainUsername", "").equals("")) {

                    //create http transport envelope and call web service
                    HttpTransportSE transport = new HttpTransportSE(prefs.getString("WebServiceURL", ""), 6000);
                    transport.call(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "RecordIndividualSignature", envelope);


                } else {
                    //on a domain server we need an NTLM transport to call the web service
                    NtlmTransport transport = new NtlmTransport(prefs.getString("WebServiceURL", ""), 6000);

                    transport.setCredentials(prefs.getString("DomainUsername", ""), prefs.getString("DomainPassword", ""), prefs.getString("DomainName", ""), "");
                    transport.call(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "RecordIndividualSignature", envelope);
                }

                //we receive a serialised string as a result
                strMessage = envelope.getResponse().toString();

            } catch (Exception exception) {
                strMessage = "Exception";
            }


            return strMessage;

        }

        @Override
        protected void onPostExecute(String result) {
            boolean blnSuccess = false;

            if (!result.equals("Exception")) {

                String strDataFromServer = result;

                // Unwrap string (remove extra formatting from web service)
                strDataFromServer = strDataFromServer.replace("; ", ";");
                strDataFromServer = strDataFromServer.replace("ReturnMessage=","");
                strDataFromServer = strDataFromServer.replace("WasError=", "");
                strDataFromServer = strDataFromServer.replace("|", " ");

                // Split into components and get the status code
                String[] strDataArray = strDataFromServer.substring(strDataFromServer.indexOf("{") + 1, strDataFromServer.lastIndexOf(";")).split(";");

                // Index 1 is the error flag
                if(strDataArray[1].equals("false")){
                    //finished
                    blnSuccess = true;
                } else {
                    Toast.makeText(getApplicationContext(), strDataArray[0], Toast.LENGTH_SHORT).show();
                }

            } else {
                //failed to identify result due to unexpected exception
                blnSuccess = false;
                Toast.makeText(getApplicationContext(), "That requires a live data connection.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Reports one scan to the server. The arguments, in order, are the device ID, the code type,
     * the code scanned and the scan time. On success the server's message is shown as a toast.
     */
    private class ProcessScan extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String strMessage = "";

            //Getting preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            //Create the object for web service
            SoapObject request = new SoapObject(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE(), "ProcessScan");

            request.addProperty("strDeviceID", arg0[0]);
            request.addProperty("strCodeType", arg0[1]);
            request.addProperty("strCodeScanned", arg0[2]);
            request.addProperty("ScanTime", arg0[3]);

            //Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            //use .NET style encoding
            envelope.dotNet = true;

            try {
                //check whether domain credentials are configured
                if (prefs.getString("DomainUsername", "").equals("")) {

                    //create http transport envelope and call web service
                    HttpTransportSE transport = new HttpTransportSE(prefs.getString("WebServiceURL", ""), 6000);
                    // The SOAP action is the namespace with the method name appended directly. The
                    // namespace must already end in whatever separator the service expects.
                    transport.call(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", envelope);


                } else {
                    //on a domain server we need an NTLM transport to call the web service
                    NtlmTransport transport = new NtlmTransport(prefs.getString("WebServiceURL", ""), 6000);

                    transport.setCredentials(prefs.getString("DomainUsername", ""), prefs.getString("DomainPassword", ""), prefs.getString("DomainName", ""), "");
                    transport.call(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", envelope);
                }

                //we receive a serialised string as a result
                strMessage = envelope.getResponse().toString();

            } catch (Exception exception) {
                // Every failure collapses to this one value, whether it is a network error, a
                // timeout, a SOAP fault or an empty response. onPostExecute cannot tell them
                // apart.
                strMessage = "Exception";
            }


            return strMessage;

        }

        @Override
        protected void onPostExecute(String result) {
            boolean blnSuccess = false;


            // "Exception" is the value doInBackground returns on any failure. A server reply whose
            // raw text is exactly "Exception" is treated the same way.
            if (!result.equals("Exception")) {

                //show toast of the server message
                String strDataFromServer = result;

                // Unwrap string (remove extra formatting from web service)
                strDataFromServer = strDataFromServer.replace("; ", ";");
                strDataFromServer = strDataFromServer.replace("ReturnMessage=","");
                strDataFromServer = strDataFromServer.replace("WasError=", "");
                strDataFromServer = strDataFromServer.replace("|", " ");

                // Split into components and get the status code
                String[] strDataArray = strDataFromServer.substring(strDataFromServer.indexOf("{") + 1, strDataFromServer.lastIndexOf(";")).split(";");

                // Index 1 is the error flag
                if(strDataArray[1].equals("false")){
                    //finished
                    blnSuccess = true;
                }

                if (blnSuccess){
                    // Index 0 holds the server's message text.
                    Toast.makeText(getApplicationContext(), strDataArray[0], Toast.LENGTH_SHORT).show();
                }

            } else {
                //failed to identify result due to unexpected exception
                blnSuccess = false;
            }

        }
    }
}
