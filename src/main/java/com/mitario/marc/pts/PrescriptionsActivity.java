/*
 * Shows the prescriptions of the delivery item held by MyApp, lets the user attach free-text notes
 * to that item, and records its collection or delivery by barcode scan. onCreate binds the list to
 * the item's own prescription list and may start GetPrescriptionDetailsForBagOrWard to refill it
 * from the web service. onResume attaches a fresh CollectOrDeliverFragment. Scans return through
 * onActivityResult, which appends a note, stamps the whole item as collected or delivered, opens
 * GetSignatureActivity, or passes the selected prescriptions to a worker thread that calls
 * DeliverIndividual. All state read and changed here lives on the selected delivery item and the
 * logged-in user kept by MyApp.
 */
package com.mitario.marc.pts;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.NtlmTransport;

public class PrescriptionsActivity extends AppCompatActivity {

    ListView MyPrescriptionsListView;
    PrescriptionsAdapter MyPrescriptionsAdapter;
    /**
     * Raised on the UI thread when selected prescriptions are delivered one by one; the delivery
     * worker thread dismisses it just before finishing the activity.
     */
    ProgressDialog MyProgress;
    /**
     * Recreated and attached to rlCollectOrDeliverPlaceholder on every onResume; item taps call
     * its CalculateFABVisibility after toggling a selection.
     */
    CollectOrDeliverFragment MyCollectOrDeliverFragment;
    RelativeLayout MyRelativeLayout;
    Animation animShow, animHide;
    /**
     * Both note views belong to the list footer inflated near the end of onCreate, not to the
     * activity layout itself.
     */
    EditText etFreeTextNote;
    TextView tvNoteCount;

    @Override
    protected void onPause(){
        super.onPause();
        // Text typed but not yet confirmed with the Done key becomes a note when the screen is
        // left. onResume then empties the box, so the text is stored once rather than staying in
        // the editor.
        if (!etFreeTextNote.getText().toString().equals("")) {
            ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetNotes().add(etFreeTextNote.getText().toString());
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Without a logged-in user the screen hands over to LoginActivity and finishes instead of
        // rebuilding its controls.
        if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
        }
        else{
            // Replacing the placeholder's content means each resume works with a new fragment
            // instance rather than the one from the previous visit.
            MyCollectOrDeliverFragment = CollectOrDeliverFragment.newInstance();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.rlCollectOrDeliverPlaceholder, MyCollectOrDeliverFragment, "CollectOrDeliverFragment");
            fragmentTransaction.commit();

            SetControlVisible();
            // Shows the note count with an x prefix, e.g. "x2" for two notes, including any note
            // onPause saved just before.
            tvNoteCount.setText("x" + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetNotes().size());
            etFreeTextNote.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prescriptions);

        SharedPreferences SharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

        // With no selected delivery item there is nothing to show, so the task is cleared back to
        // LoginActivity, and the return skips all view setup below.
        if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM() == null) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent); overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            finish();
            Toast.makeText(MyApp.GET_APP_CONTEXT(), "Delivery item is null", Toast.LENGTH_SHORT).show();
            return;
        }

        setTitle(((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().toString());

        animShow = AnimationUtils.loadAnimation(this, R.anim.view_show_from_bottom);
        animHide = AnimationUtils.loadAnimation(this, R.anim.view_hide_to_bottom);

        // The ad hoc download runs only when its preference is on, the settings password check
        // passes and the item has no notes yet. The ID sent is the bag ID for bag items and the
        // ward ID otherwise.
        if (SharedPrefs.getBoolean("DownloadPatientsNamesAdHoc", false) == true && ((MyApp) MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect() && ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetNotes().size() == 0) {

            // Do ad hoc sync

            if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetIsBag()) {
                new GetPrescriptionDetailsForBagOrWard().execute(new String[] { ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetBagID() });
            }
            else {
                new GetPrescriptionDetailsForBagOrWard().execute(new String[] { ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardID() });
            }
        }
            // The list is bound at once to the item's current prescriptions whether or not a
            // download started; GetPrescriptionDetailsForBagOrWard rebinds it with a new adapter
            // when its reply arrives.
            MyPrescriptionsListView = findViewById(R.id.lvPrescriptions);
            MyPrescriptionsListView.setAdapter(null);

            MyPrescriptionsAdapter = new PrescriptionsAdapter(PrescriptionsActivity.this, ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions());
            MyPrescriptionsListView.setAdapter(MyPrescriptionsAdapter);
            MyPrescriptionsListView.setTextFilterEnabled(true);

            // A long press opens the details screen for the pressed prescription, even where a
            // short tap would toggle its selection instead.
            MyPrescriptionsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                    Prescription s = (Prescription) MyPrescriptionsListView.getItemAtPosition(position);

                    Intent intent = new Intent(getApplicationContext(), PrescriptionDetailsActivity.class);
                    ((MyApp) MyApp.GET_APP_CONTEXT()).SET_SELECTED_PRESCRIPTION(s);
                    MyPrescriptionsAdapter.notifyDataSetChanged();
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
                    return true;
                }
            });

            MyPrescriptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    Prescription s = (Prescription) MyPrescriptionsListView.getItemAtPosition(position);

                    SharedPreferences SharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

                    DeliveryItem di = ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM();

                    // Selection is offered in two phases: before collection when
                    // EnableCollectionCheckBoxes is on, and after collection but before delivery
                    // when EnableDeliveryCheckBoxes is on. Both phases also need one of the
                    // patient-name download preferences and a correct settings password. The
                    // second assignment keeps the first result when its own conditions fail, so
                    // either phase turns selection on.
                    Boolean DoProvideCheckBoxes = (SharedPrefs.getBoolean("EnableCollectionCheckBoxes", false) && (SharedPrefs.getBoolean("DownloadPatientsNames", false) || SharedPrefs.getBoolean("DownloadPatientsNamesAdHoc", false)) && di.GetCollectedBy() == null && di.GetDeliveredBy() == null && ((MyApp) MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect()) ? true : false;

                    DoProvideCheckBoxes = (SharedPrefs.getBoolean("EnableDeliveryCheckBoxes", false) && (SharedPrefs.getBoolean("DownloadPatientsNames", false) || SharedPrefs.getBoolean("DownloadPatientsNamesAdHoc", false)) && di.GetCollectedBy() != null && di.GetDeliveredBy() == null && ((MyApp) MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect()) ? true : DoProvideCheckBoxes;

                    // Toggling applies only to items that are not bags, whose ward is not HOME,
                    // and whose tapped prescription HasFullDetails; every other tap opens
                    // PrescriptionDetailsActivity.
                    if (!di.GetIsBag() && !di.GetWardID().equals("HOME") && DoProvideCheckBoxes && s.HasFullDetails) {
                        s.SetSelected(!s.GetSelected());
                        MyPrescriptionsAdapter.notifyDataSetChanged();
                        // Lets the fragment recalculate its FAB visibility now that the selection
                        // has changed.
                        MyCollectOrDeliverFragment.CalculateFABVisibility();
                    }
                    else {
                        Intent intent = new Intent(getApplicationContext(), PrescriptionDetailsActivity.class);
                        ((MyApp) MyApp.GET_APP_CONTEXT()).SET_SELECTED_PRESCRIPTION(s);
                        MyPrescriptionsAdapter.notifyDataSetChanged();
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
                    }
                }
            });

        // Inflated without a parent and added as a footer, so the note editor sits after the last
        // prescription in the scrolling list.
        View vg = getLayoutInflater().inflate(R.layout.prescription_listitem_footer, null);

        etFreeTextNote = vg.findViewById(R.id.etFreeTextNote);
        tvNoteCount = vg.findViewById(R.id.tvNoteCount);

        etFreeTextNote.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action stores a note, and empty text is ignored. Returning false
                // leaves the action unconsumed, so the editor's default Done handling still runs.
                if (actionId==EditorInfo.IME_ACTION_DONE) {
                    if (!etFreeTextNote.getText().toString().equals("")) {
                        ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetNotes().add(etFreeTextNote.getText().toString());

                        etFreeTextNote.setText("");
                        tvNoteCount.setText("x" + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetNotes().size());
                    }
                }
                return false;
            }
        });

        MyPrescriptionsListView.addFooterView(vg);
    }

    /**
     * Slides the collect/deliver bar into view with the animation loaded in onCreate; it runs on
     * every resume.
     */
    private void SetControlVisible() {
        MyRelativeLayout = findViewById(R.id.rlCollectOrDeliver);
        MyRelativeLayout.startAnimation(animShow);
        MyRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Each call creates its own player from the beep resource and releases it when playback ends,
     * so repeated beeps never share a player.
     */
    private void PlayBeep()
    {
        MediaPlayer mediaPlayer = MediaPlayer.create(MyApp.GET_APP_CONTEXT(), R.raw.beep);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });
        mediaPlayer.start(); // no need to call prepare(); create() does that for you
    }

    /**
     * Same pattern as PlayBeep with the error sound, played whenever a scan is rejected.
     */
    private void PlayError()
    {
        MediaPlayer mediaPlayer = MediaPlayer.create(MyApp.GET_APP_CONTEXT(), R.raw.error);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });
        mediaPlayer.start(); // no need to call prepare(); create() does that for you
    }

    /**
     * Opens the ZXing scan screen in any orientation with its own beep off, because
     * onActivityResult plays PlayBeep or PlayError itself once the result comes back.
     */
    protected void StartScanner() {
        final IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // getContents is null when the scan was cancelled; both cases leave the screen unchanged.
        final IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (intentResult != null)
        {
            String contents = intentResult.getContents();

            if(contents != null)
            {
                String delims;
                // A bare code with neither separator counts as a person's badge: "ABC12" becomes
                // "O$ABC12" and splits into "O" and "ABC12".
                if (!contents.contains("$") && !contents.contains("%")) {
                    contents = "O$" + contents;
                }
                // "$" wins when both separators appear. The -1 limit keeps empty trailing fields,
                // so "Z$" still yields two parts, "Z" and an empty string.
                delims = (contents.contains("$")) ? "\\$" : "\\%";
                String[] scanParts = contents.split(delims, -1);

                // Anything except a Z code whose second part starts with NOT goes to collection or
                // delivery handling; note codes fall to the else branch at the end.
                if (!scanParts[0].equals("Z") || !scanParts[1].startsWith("NOT")) { // Not a note barcode
                    // Once the item has been collected, a scan can only deliver it; before that,
                    // the branches further down expect a collection barcode.
                    if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetCollectedBy() != null) {

                        Boolean ScanHandled = false;
                        Boolean GoingToAuthorise = false;

                        // With prescriptions selected, the scan must be a badge of a valid ward
                        // user. The first selected prescription decides the outcome and the loop
                        // then breaks. A rejected badge plays the error and shows a toast once for
                        // every selected prescription, because the test does not depend on the
                        // prescription.
                        for (Prescription p : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions()) {
                            if (p.GetSelected()) {
                                if (scanParts[0].equals("O") && ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().IsValidWardUser(scanParts[1])) { // Person's scan to authorise delivery.
                                    // Items that need a signature go to GetSignatureActivity in
                                    // basic mode with the badge's user ID. GoingToAuthorise then
                                    // keeps the whole-item delivery branch below from also acting
                                    // on this scan.
                                    if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetRequiresSig()) {

                                        PlayBeep();
                                        GoingToAuthorise = true;
                                        Intent myIntent = new Intent(MyApp.GET_APP_CONTEXT(), GetSignatureActivity.class);
                                        myIntent.putExtra("SignedByWardUserID", scanParts[1]);
                                        myIntent.putExtra("BasicMode", true);
                                        myIntent.putExtra("SuperBasicMode", true);
                                        startActivity(myIntent);
                                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
                                    } else {
                                        // Without a signature the dialog is raised here on the UI
                                        // thread, and the worker thread below carries out the
                                        // deliveries.
                                        MyProgress = ProgressDialog.show(this, "Synchronising...", "Do not disconnect the device from your network.", true);
                                        ScanHandled = true;
                                        PlayBeep();
                                    }

                                    break;
                                } else {
                                    PlayError();
                                    Toast.makeText(MyApp.GET_APP_CONTEXT(), "User not able to authorise this delivery.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        if (ScanHandled) {

                            // Each selected prescription is sent through DeliverIndividual, whose
                            // blocking get calls keep this work off the UI thread. Afterwards the
                            // worker refreshes all dispensaries and polls once a second until none
                            // is still refreshing, then closes the dialog and the activity.
                            new Thread() {
                                public void run() {

                                    for (Prescription p : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions()) {
                                        if (p.GetSelected()) {
                                            DeliverIndividual(p.GetID());
                                        }
                                    }

                                    ((MyApp) MyApp.GET_APP_CONTEXT()).RefreshAllDispensaries();

                                    while (((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing()) {

                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    MyProgress.dismiss();
                                    finish();
                                }
                            }.start();
                        }
                        else if (!GoingToAuthorise && ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetDeliveredBy() == null) {
                            // Reached when nothing was selected, or when selections exist but the
                            // loop above rejected the scan; in that case the same test fails again
                            // and the error plays once more. A valid badge here delivers the whole
                            // item.
                            if (scanParts[0].equals("O") && ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().IsValidWardUser(scanParts[1])) { // Person's scan to authorise delivery.
                                PlayBeep();

                                // When a signature is required, delivery is completed in
                                // GetSignatureActivity, which gets no basic-mode flags here.
                                // Otherwise the delivery time and the current user are stamped on
                                // the item directly.
                                if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetRequiresSig()) {
                                    // Get signature
                                    Intent myIntent = new Intent(MyApp.GET_APP_CONTEXT(), GetSignatureActivity.class);
                                    myIntent.putExtra("SignedByWardUserID", scanParts[1]);
                                    startActivity(myIntent);
                                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
                                    finish();
                                } else {
                                    Calendar c = Calendar.getInstance();
                                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetTimeDelivered(c.getTime());
                                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetDeliveredBy(((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID());

                                    Toast.makeText(MyApp.GET_APP_CONTEXT(), "Thank you! " + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetName() + " delivered by " + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName() + ".", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } else {
                                PlayError();
                                Toast.makeText(MyApp.GET_APP_CONTEXT(), "User not able to authorise this delivery.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else if (PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT()).getBoolean("UsingBags", false) == true && !((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardID().equals("HOME")) {
                        // With bags in use, a non-HOME item expects a Z code made of BAG plus its
                        // bag ID; bag ID 17, for example, matches "Z$BAG17". A match stamps the
                        // collection time and user, then closes the screen.
                        if (scanParts[0].equals("Z") && scanParts[1].equals("BAG" + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetBagID())) { // Collection barcode
                            PlayBeep();
                            Calendar c = Calendar.getInstance();
                            ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetTimeCollected(c.getTime());
                            ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetCollectedBy(((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID());

                            Toast.makeText(MyApp.GET_APP_CONTEXT(), ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetName() + " collected by " + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName() + ".", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            PlayError();
                            Toast.makeText(MyApp.GET_APP_CONTEXT(), "Incorrect bag barcode.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        // Otherwise the expected code is WAR3 plus the ward ID, so ward W1 matches
                        // "Z$WAR3W1". This path also covers HOME items when bags are in use.
                        if (scanParts[0].equals("Z") && scanParts[1].equals("WAR3" + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardID())) { // Collection barcode
                            PlayBeep();
                            Calendar c = Calendar.getInstance();
                            ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetTimeCollected(c.getTime());
                            ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().SetCollectedBy(((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID());

                            Toast.makeText(MyApp.GET_APP_CONTEXT(), ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetName() + " collected by " + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName() + ".", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            PlayError();
                            Toast.makeText(MyApp.GET_APP_CONTEXT(), "Incorrect ward collection barcode.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {
                    // A note code keeps its text with every NOT removed, e.g. "Z$NOTLeft at desk"
                    // stores "Left at desk". TRY_UPLOAD is then asked to send it.
                    PlayBeep();
                    ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetNotes().add(scanParts[1].replace("NOT",""));
                    Toast.makeText(MyApp.GET_APP_CONTEXT(), "Note recorded.", Toast.LENGTH_SHORT).show();
                    ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Uses the reverse slide so leaving mirrors the way this screen was entered.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scanmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.menu_scan:
                StartScanner();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void DeliverIndividual(Integer PrescriptionID)
    {
        try {
            // ANDROID_ID is sent as the device ID with each of the three scans below.
            @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(MyApp.GET_APP_CONTEXT().getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceId = android_id;

            Calendar c = Calendar.getInstance();
            // All three scans share one local timestamp in year-month-day T hour:minute:second
            // form, with no time zone attached.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String formattedDate = df.format(c.getTime());

            // Sends the sequence O with the current user ID, J with the prescription ID, then Z
            // with DELP. Each get blocks until that task's background call returns, which keeps
            // the three in order. Network failures do not throw here, because doInBackground turns
            // them into "Exception" and onPostExecute shows its own toast.
            new ProcessScan().execute(new String[]{deviceId, "O", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID(), formattedDate}).get();

            new ProcessScan().execute(new String[]{deviceId, "J", PrescriptionID.toString(), formattedDate}).get();

            new ProcessScan().execute(new String[]{deviceId, "Z", "DELP", formattedDate}).get();
        } catch (Exception e) {
            // Called on the delivery worker thread, so the toast is shown from the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MyApp.GET_APP_CONTEXT(), "Delivering individual prescriptions requires a live data connection.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sends one code to the ProcessScan web method. The arguments are device ID, code type, code
     * value and scan time, in that order; errors reported by the server are shown as toasts.
     */
    private class ProcessScan extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            SharedPreferences SharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());
            SoapObject SoapRequest = new SoapObject(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE(), "ProcessScan");

            SoapRequest.addProperty("strDeviceID", strings[0]);
            SoapRequest.addProperty("strCodeType", strings[1]);
            SoapRequest.addProperty("strCodeScanned", strings[2]);
            SoapRequest.addProperty("ScanTime", strings[3]);

            // 110 is ksoap2's SOAP 1.1 envelope version, and dotNet switches the serializer to the
            // encoding style .NET web services expect.
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(SoapRequest);

            try{
                // An empty DomainUsername selects plain HTTP transport; otherwise NTLM credentials
                // from the preferences are used. Both transports use a 6000 ms timeout, and the
                // SOAP action is the namespace followed by the method name.
                if (SharedPrefs.getString("DomainUsername", "").equals(""))
                {
                    HttpTransportSE MyHttpTransportSE = new HttpTransportSE(SharedPrefs.getString("WebServiceURL", ""), 6000);
                    MyHttpTransportSE.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", soapEnvelope);
                }
                else
                {
                    NtlmTransport MyNtlmTransport = new NtlmTransport(SharedPrefs.getString("WebServiceURL", ""), 6000);
                    MyNtlmTransport.setCredentials(SharedPrefs.getString("DomainUsername", ""), SharedPrefs.getString("DomainPassword", ""), SharedPrefs.getString("DomainName", ""), "");
                    MyNtlmTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "ProcessScan", soapEnvelope);
                }

                // Any failure, a timeout included, is turned into the string "Exception", which
                // onPostExecute checks for.
                return soapEnvelope.getResponse().toString();
            }
            catch (Exception ex)
            { return "Exception"; }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Parses text such as "R{ReturnMessage=Bad code; WasError=true; }". The replacements
            // give "R{Bad code;true;}", the two substrings give "Bad code;true", and the split
            // gives "Bad code" and "true". Pipes in the message become spaces.
            if (result.equals("Exception") == false)
            {
                result = result.replace("; ", ";");
                result = result.replace("ReturnMessage=", "");
                result = result.replace("WasError=", "");
                result = result.replace("|", " ");
                result = result.substring(result.indexOf("{") + 1);
                result = result.substring(0, result.lastIndexOf(";"));
                String resultArray[] = result.split(";");

                // Only error replies are shown: resultArray[0] holds the message and
                // resultArray[1] the WasError flag.
                if (resultArray[1].equals("true"))
                {
                    Toast.makeText(MyApp.GET_APP_CONTEXT(), resultArray[0], Toast.LENGTH_SHORT).show();
                }
            }
            else { Toast.makeText(MyApp.GET_APP_CONTEXT(), "That requires a live data connection.", Toast.LENGTH_SHORT).show(); }
        }
    }

    /**
     * Downloads the prescriptions and prescription notes for the selected bag or ward and replaces
     * the item's prescription list with them.
     */
    private class GetPrescriptionDetailsForBagOrWard extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            SharedPreferences SharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());
            SoapObject SoapRequest = new SoapObject(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE(), "GetPrescriptionDetailsForBagOrWard");

            SoapRequest.addProperty("BagOrWardID", strings[0]);
            SoapRequest.addProperty("isBag", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetIsBag());
            // isCollection is sent as true until the item is marked as already collected on the
            // server.
            SoapRequest.addProperty("isCollection", !((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetIsAlreadyCollectedOnServer());
            SoapRequest.addProperty("dispensaryId", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetDispensaryID());
            SoapRequest.addProperty("strUserDesc", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(SoapRequest);

            try{
                if (SharedPrefs.getString("DomainUsername", "").equals(""))
                {
                    // The timeout is 30000 ms, five times the ProcessScan limit.
                    HttpTransportSE MyHttpTransportSE = new HttpTransportSE(SharedPrefs.getString("WebServiceURL", ""), 30000);
                    MyHttpTransportSE.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDetailsForBagOrWard", soapEnvelope);
                }
                else
                {
                    NtlmTransport MyNtlmTransport = new NtlmTransport(SharedPrefs.getString("WebServiceURL", ""), 30000);
                    MyNtlmTransport.setCredentials(SharedPrefs.getString("DomainUsername", ""), SharedPrefs.getString("DomainPassword", ""), SharedPrefs.getString("DomainName", ""), "");
                    MyNtlmTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDetailsForBagOrWard", soapEnvelope);
                }

                return soapEnvelope.getResponse().toString();
            }
            catch (Exception ex)
            { return "Exception"; }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Failed calls and replies containing WasError=true leave the current list untouched;
            // only a successful reply clears and refills it.
            if (result.equals("Exception") == false && !result.contains("WasError=true"))
            {
                ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions().clear();
                List<Prescription> Prescriptions = new LinkedList<Prescription>();

                result = result.replace("; ", ";");
                result = result.replace("ReturnMessage=", "");
                result = result.replace("WasError=", "");
                result = result.substring(result.indexOf("{") + 1);
                result = result.substring(0, result.lastIndexOf(";"));
                // Rows are separated by newlines. For example, "{ReturnMessage=42||A, newline,
                // 43||B, newline; WasError=false; }" is trimmed to the two rows plus a last piece
                // ";false".
                String resultArray[] = result.split("\n");

                // The last element is not parsed, because it holds everything after the final
                // newline, including the WasError value left by the trimming above.
                for (int Counter = 0; Counter < resultArray.length - 1; Counter++)
                {
                    String PrescriptionParts[] = resultArray[Counter].split("\\|");

                    if (PrescriptionParts.length >= 2) {
                        // An empty second field starts a prescription: "42||A" creates
                        // Prescription(42, "A"). A second field holding an ID marks a note. That
                        // note is added only when the most recently added prescription has that
                        // ID, so notes must directly follow their prescription.
                        if (PrescriptionParts[1].equals("")) {
                            Prescription MyPrescription = new Prescription(Integer.parseInt(PrescriptionParts[0]), PrescriptionParts[2]);
                            ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions().add(MyPrescription);
                        } else {
                            if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions().get(((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions().size() - 1).GetID() == Integer.parseInt(PrescriptionParts[1])) {
                                ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions().get(((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions().size() - 1).Notes.add(PrescriptionParts[2]);
                            }
                        }
                    }
                    else {
                        // Rows with fewer than two fields are reported and logged, then skipped.
                        Toast.makeText(MyApp.GET_APP_CONTEXT(), "Error parsing prescription.\n" + resultArray[Counter], Toast.LENGTH_LONG).show();
                        Log.i("prescription crash", resultArray[Counter]);
                    }
                }

                // A new adapter is bound because the list was rebuilt in place; the footer added
                // in onCreate stays on the ListView.
                MyPrescriptionsListView = findViewById(R.id.lvPrescriptions);
                MyPrescriptionsListView.setAdapter(null);

                MyPrescriptionsAdapter = new PrescriptionsAdapter(PrescriptionsActivity.this, ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetPrescriptions());
                MyPrescriptionsListView.setAdapter(MyPrescriptionsAdapter);
                MyPrescriptionsListView.setTextFilterEnabled(true);
            }
        }
    }
}
