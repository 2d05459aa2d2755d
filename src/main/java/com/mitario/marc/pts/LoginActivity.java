/*
 * Runs a login screen that animates its background, logo, version text and buttons, then logs a
 * user in by scanning a barcode and sending it to a SOAP web service. onCreate wires the views and
 * starts a silent license check, and onResume rebuilds the version text, may greet the configured
 * web service, and shows the scan button and login prompt after staggered delays. A scan comes
 * back through onActivityResult, which trims it, beeps and runs GetUserDetails. That task parses
 * the reply and hands its first field to LoginUser, which builds a PTSUser, stores it on the
 * application object and opens SelectDispensaryActivity.
 */
package com.mitario.marc.pts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.NtlmTransport;

/**
 * The background tasks all run their network calls in doInBackground and touch views only in
 * onPostExecute. The tasks that show a spinner share the MyProgress field, and each one dismisses
 * the dialog it opened.
 */
public class LoginActivity extends AppCompatActivity {

    // Progress Dialog
    ProgressDialog MyProgress;

    /**
     * Loaded once in onCreate and reused for every show or fall effect. A view only plays its
     * entrance when it was not already visible, so these are not replayed on a visible view.
     */
    Animation animShow, animHide, animFall, animFadeIn;

    /**
     * Only one of the portrait and landscape logos is visible at a time, as set by
     * ReorientateLayout. Both open the same password dialog on a long press.
     */
    ImageView ivLogo;
    ImageView ivLogoLandscape;
    /**
     * Both buttons are hidden in onPause and in ShowScanButtonDelayed, then shown again after
     * delays. FABPurchase appears only while the product key check fails.
     */
    FloatingActionButton FABScan;
    FloatingActionButton FABPurchase;
    LinearLayout llLoginPrompt;

    private TextView tvPrompt;
    private TextView tvVersion;
    private TextView tvVersionLandscape;
    /**
     * Starts false in onCreate, so the first onResume only sets it to true and skips the greeting.
     * onActivityResult clears it after a scan, so returning from the scanner does not greet the
     * web service again. Every other resume sends the HelloWorld call.
     */
    private boolean SayHelloToWebService;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true marks the item as handled. Unknown ids fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_barcode_scanner_link:
                // Opens a store listing for a separate barcode scanner app as an ACTION_VIEW
                // intent.
                Intent browserIntent3 = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.example.ptsbarcodescanner"));
                startActivity(browserIntent3);

                return true;
            case R.id.menu_web_service_url:
                Intent i = new Intent(this, PreferencesActivity.class);
                // Request code 1; the result comes back through onActivityResult along with scan
                // results. The new URL is read from default preferences on the next resume.
                startActivityForResult(i, 1);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Pans the background image sideways forever and swaps the logo and version views for the
     * current orientation. It is called from onResume and from onConfigurationChanged, and each
     * call starts a fresh animation from offset zero.
     */
    private void ReorientateLayout(){
        DisplayMetrics dm = MyApp.GET_APP_CONTEXT().getResources().getDisplayMetrics();
        float logicalDensity = dm.density;
        float LOGICAL_WIDTH = 1000;
        // Works out how far the image can slide, taking the image as 1000 dp wide. Example:
        // widthPixels 1080 and density 3 give a screen of 360 dp, so the offset is (1000 − 360) ×
        // 3 + 0.5 = 1920.5 px. On a screen wider than 1000 dp the offset is negative and the image
        // drifts right.
        float offset = (LOGICAL_WIDTH - dm.widthPixels / dm.density) * logicalDensity + 0.5f;

        TranslateAnimation anim = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, -offset,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f);
        // The image takes 40 s to slide across, then reverses at the same linear speed, with no
        // easing at the turns.
        anim.setDuration(40000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setInterpolator(new LinearInterpolator());

        ImageView move = (ImageView) findViewById(R.id.IVBackground);
        move.startAnimation(anim);

        // The landscape logo and version views replace the portrait ones. Each branch keeps
        // exactly one of each pair visible.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In Landscape
            tvVersionLandscape.setVisibility(View.VISIBLE);
            tvVersion.setVisibility(View.GONE);
            ivLogoLandscape.setVisibility(View.VISIBLE);
            ivLogo.setVisibility(View.GONE);
        }
        else
        {
            // In portrait
            tvVersionLandscape.setVisibility(View.GONE);
            tvVersion.setVisibility(View.VISIBLE);
            ivLogoLandscape.setVisibility(View.GONE);
            ivLogo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the pan distance for the new screen width, because the offset depends on
        // widthPixels.
        ReorientateLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The fonts are loaded from assets on every resume.
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/journal-webfont.ttf");
        tvPrompt.setTypeface(custom_font);
        Typeface custom_font2 = Typeface.createFromAsset(getAssets(), "fonts/proximanova-reg-webfont.ttf");
        tvVersion.setTypeface(custom_font2);
        tvVersionLandscape.setTypeface(custom_font2);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // ANDROID_ID is shown as the user's PIN key, next to the telephony device id.
        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            // Builds the app name, version name, current year, device id and PIN key into one
            // block of text, then copies it to the landscape label so both orientations show the
            // same text.
            tvVersion.setText(getString(R.string.app_name) + " v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\n" + "©" + " Example Company Ltd. " + Calendar.getInstance().get(Calendar.YEAR) + "\n\nYour IMEI number\n" + telephonyManager.getDeviceId() + "\n\nYour PIN Key\n" + androidId);
            tvVersionLandscape.setText(tvVersion.getText());
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Fades the portrait version text in only when it was hidden. ReorientateLayout below then
        // sets the final visibility for the current orientation.
        if(tvVersion.getVisibility() != View.VISIBLE) {
            tvVersion.startAnimation(animFadeIn);
            tvVersion.setVisibility(View.VISIBLE);
        }

        ReorientateLayout();

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Greets the service only when a URL is saved; an empty URL gives a toast instead of a
        // request that cannot reach a server.
        if(SayHelloToWebService) {
            String WebServiceURL = prefs.getString("WebServiceURL", "");
            if (WebServiceURL.equals("")) {
                Toast.makeText(getApplicationContext(), R.string.WebServiceNotSet, Toast.LENGTH_LONG).show();
            }
            else
            {
                new HelloWebService().execute();
            }
        }
        else
        {
            SayHelloToWebService = true;
        }

        // In portrait the landscape logo is hidden, so the portrait logo plays its fall animation.
        // In landscape no logo animation plays.
        if(ivLogoLandscape.getVisibility() != View.VISIBLE) {
            ivLogo.startAnimation(animFall);
            ivLogo.setVisibility(View.VISIBLE);
        }

        // Starts the delayed button sequence last, after the layout has been set for the
        // orientation.
        ShowScanButtonDelayed();
    }

    /**
     * Hides the scan button, purchase button and prompt, then shows the scan button 4000 ms later.
     * It then chains ShowLoginPromptDelayed, so the prompt appears about 11 s after the call.
     */
    void ShowScanButtonDelayed(){
        FABScan.setVisibility(View.GONE);
        FABPurchase.setVisibility(View.GONE);
        llLoginPrompt.setVisibility(View.GONE);
        // The Handler is built inside this runnable, so it binds to the UI thread's looper and the
        // delayed views are changed on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Do something on UiThread
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(FABScan.getVisibility() != View.VISIBLE) {
                            FABScan.startAnimation(animShow);
                            FABScan.setVisibility(View.VISIBLE);
                        }
                        // The prompt's timer starts only after the scan button appears, so the two
                        // delays add up.
                        ShowLoginPromptDelayed();
                    }
                }, 4000);
            }
        });
    }

    /**
     * Shows the login prompt 7000 ms after it is called. When GetIsValidProductKey is false, it
     * also shows the purchase button.
     */
    void ShowLoginPromptDelayed(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Do something on UiThread
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(llLoginPrompt.getVisibility() != View.VISIBLE) {
                            llLoginPrompt.startAnimation(animShow);
                            llLoginPrompt.setVisibility(View.VISIBLE);
                        }

                        // The purchase button appears only while the product key check fails, and
                        // only when it is not already showing.
                        if(!((MyApp) MyApp.GET_APP_CONTEXT()).GetIsValidProductKey() && FABPurchase.getVisibility() != View.VISIBLE){
                            FABPurchase.startAnimation(animShow);
                            FABPurchase.setVisibility(View.VISIBLE);
                        }

                    }
                }, 7000);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be inflated before any findViewById below, or the lookups return null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // animHide is loaded here but no method in this class plays it.
        animShow = AnimationUtils.loadAnimation( this, R.anim.view_show_from_bottom);
        animHide = AnimationUtils.loadAnimation( this, R.anim.view_hide_to_bottom);
        animFall = AnimationUtils.loadAnimation(this, R.anim.fall_from_top);
        animFadeIn = AnimationUtils.loadAnimation(this, R.anim.splash_pb_fade_in);
        // False so that the first onResume skips the web service greeting (see the field).
        SayHelloToWebService = false;

        tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersionLandscape = (TextView) findViewById(R.id.tvVersionLandscape);
        tvPrompt = (TextView) findViewById(R.id.tvPrompt);

        llLoginPrompt = (LinearLayout) findViewById(R.id.llLoginPrompt);

        ivLogo = (ImageView) findViewById(R.id.ivLogo);
        ivLogoLandscape = (ImageView) findViewById(R.id.ivLogoLandscape);

        // Both logos share the same long-press handler. Returning true consumes the press, so no
        // normal click follows it.
        ivLogo.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                LongIconClick();
                return true;
            }
        });

        ivLogoLandscape.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                LongIconClick();
                return true;
            }
        });

        FABScan = (FloatingActionButton) findViewById(R.id.FABScan);
        FABScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning is allowed only when the product key is valid; otherwise only the error
                // toast shows.
                if (((MyApp) MyApp.GET_APP_CONTEXT()).GetIsValidProductKey()) {

                    String LoginPrompt = "Please scan your user barcode to log in.";
                    Toast toast = Toast.makeText(MyApp.GET_APP_CONTEXT(), LoginPrompt, Toast.LENGTH_SHORT);
                    toast.show();

                    // The scanner opens first; the filter reset below is written while the scanner
                    // is in front.
                    StartScanner();

                    //Reset the filter to show all collections on the main screen
                    SharedPreferences Prefs = MyApp.GET_APP_CONTEXT().getSharedPreferences("Prefs", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = Prefs.edit();
                    prefsEditor.putString("FilterRadioButton", "rbCollection");
                    // commit writes to disk at once and blocks until done, so the value is saved
                    // before the next screen reads it.
                    prefsEditor.commit();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.ProductKeyError, Toast.LENGTH_LONG).show();
                }
            }
        });

        FABPurchase = (FloatingActionButton) findViewById(R.id.FABPurchase);
        FABPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the silent check in onCreate, this version shows a spinner and then
                // guides the user with dialogs.
                new ValidatePINOnlineThenPrompt().execute();

            }
        });

        // Runs the license check in the background on every creation with no UI. It only updates
        // PIN_VALIDATED_ONLINE on the application object.
        new ValidatePINOnline().execute();
    }

    /**
     * Asks for a password in a dialog. A matching entry beeps and logs in with the barcode value
     * "ADMIN" through the same GetUserDetails path as a scan.
     */
    private void LongIconClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("Please enter the password:");

        // Set up the input
        final EditText input = new EditText(LoginActivity.this);
        // Combining the text class with the password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The comparison is exact and case-sensitive. Any other text just closes the
                // dialog with no message.
                if (input.getText().toString().equals("ADMIN_PASSWORD_PLACEHOLDER")) {

                    MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.beep);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Resets and releases the player once the sound ends, so each beep
                            // frees its own player.
                            mp.reset();
                            mp.release();
                        }
                    });
                    player.start();

                    // Goes through the web service like any scanned code, so the server decides
                    // what this account gets.
                    new GetUserDetails().execute("ADMIN");
                } else {
                    dialog.cancel();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Receives both scanner results and the preferences screen's return. Only a non-null
     * IntentResult with non-null contents starts a login; a cancelled scan leaves contents null
     * and nothing happens.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String ScanResult = result.getContents();

            if (ScanResult != null) {

                // Cleared so the onResume that follows this return does not greet the web service.
                SayHelloToWebService = false;

                // A code containing $ or % is cut down to the text between the first and second
                // delimiter. With limit −1 the split keeps empty pieces, so index 1 always exists:
                // "AB$1234$X" gives "1234", and "ABC$" gives "". If both delimiters are present, $
                // wins.
                if(ScanResult.contains("$") || ScanResult.contains("%")) {

                    String BarcodeValue = "";

                    if(ScanResult.contains("$"))
                    {
                        String[] BarcodeParts = ScanResult.split("\\$", -1);
                        BarcodeValue = BarcodeParts[1];
                    }
                    else
                    {
                        String[] BarcodeParts = ScanResult.split("\\%", -1);
                        BarcodeValue = BarcodeParts[1];
                    }

                    // The app plays its own beep here because StartScanner turns the library's
                    // beep off.
                    MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.beep);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    player.start();
                    new GetUserDetails().execute(BarcodeValue);
                }
                else
                {
                    MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.beep);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    player.start();
                    // A code without either delimiter is sent whole as the barcode.
                    new GetUserDetails().execute(ScanResult);
                }
            }
        }
    }

    /**
     * Opens the zxing scanner in a capture activity that can rotate. Orientation is unlocked and
     * the library's beep is off, since onActivityResult beeps itself. The result arrives in
     * onActivityResult.
     */
    protected void StartScanner()
    {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the delayed views so the next onResume can animate them in again from a hidden
        // state.
        FABScan.setVisibility(View.GONE);
        FABPurchase.setVisibility(View.GONE);
        llLoginPrompt.setVisibility(View.GONE);
    }

    /**
     * Sends the device's build serial and telephony device id to the license service, then walks
     * the user through dialogs if the app is still locked. The spinner stays up for at least the 5
     * s wait in either branch.
     */
    private class ValidatePINOnlineThenPrompt extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Show the loading spinner
            MyProgress = ProgressDialog.show(LoginActivity.this, "Validating License...", "Attempting to validate your license online. Please do not disconnect your device.", true);
        }

        @Override
        protected String doInBackground(String... params) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            SoapObject mySoapObject = new SoapObject("http://" + "OnlinePINValidator.example" + "/", "CheckTwoNumbers");
            mySoapObject.addProperty("SerialNumber1", Build.SERIAL);
            // Both ids go out as properties of the CheckTwoNumbers request, with the .NET style
            // encoding set below.
            mySoapObject.addProperty("SerialNumber2", telephonyManager.getDeviceId());

            SoapSerializationEnvelope mySoapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            mySoapEnvelope.dotNet = true;
            mySoapEnvelope.setOutputSoapObject(mySoapObject);

            // The timeout is 6000 ms, so an unreachable server fails here and falls into the catch
            // branch.
            HttpTransportSE myAndroidHttpTransport = new HttpTransportSE("https://" + "vendor.example" + "/onlinepinvalidator/onlinepinvalidator.asmx", 6000 /*milliseconds*/);

            try {
                myAndroidHttpTransport.call("http://" + "OnlinePINValidator.example" + "/" + "CheckTwoNumbers", mySoapEnvelope);

                Object resultString = mySoapEnvelope.getResponse();

                // A reply of "true" in any letter case sets PIN_VALIDATED_ONLINE. This task never
                // sets it to false, so an earlier true stays true.
                if (resultString.toString().toLowerCase().equals("true")) {
                    ((MyApp) getApplicationContext()).PIN_VALIDATED_ONLINE = true;
                }
                //Dummy wait for a few seconds.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return resultString.toString();

            } catch (Exception e) {

                //Dummy wait for a few seconds.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException f) {
                    f.printStackTrace();
                }

                // Any failure, including a timeout or a null response, returns the "Exception"
                // sentinel after the same 5 s wait.
                return ("Exception");
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // Dismisses the spinner before any dialog opens, so the two never overlap.
            MyProgress.dismiss();

            // The branch depends on GetIsValidProductKey, not on the returned string, so the reply
            // text itself is ignored here.
            if (!((MyApp) getApplicationContext()).GetIsValidProductKey()) {

                AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                alert.setTitle("Unlock");

                // Each dialog in this chain is non-cancelable, so the user must choose a button.
                // "Yes" explains PIN unlocking and "No" offers the shop.
                alert.setMessage("We're currently unable to validate your app license online.\n\nHave you purchased a license for this device?").setCancelable(false)

                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AlertDialog.Builder alert1 = new AlertDialog.Builder(LoginActivity.this);
                                alert1.setTitle("PIN");

                                alert1.setMessage("If you have purchased a license for this device it may be failing to unlock because it does not have access to the internet.\n\nIf it's not possible to go online, you should unlock the device using a PIN so it will work while disconnected.").setCancelable(false)

                                        .setPositiveButton("I don't have a PIN", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                AlertDialog.Builder alert1 = new AlertDialog.Builder(LoginActivity.this);
                                                alert1.setTitle("PIN");

                                                alert1.setMessage("On your PC, log in to vendor.example and head to the My Contracts & Licenses page. Click \"Get PINs\" next to your PTS Android App License and follow the instructions to generate your PIN.").setCancelable(false)

                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                            }
                                                        });

                                                AlertDialog alert1Complete = alert1.create();
                                                alert1Complete.show();
                                            }
                                        })

                                        .setNegativeButton("I have my PIN", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                AlertDialog.Builder alert1 = new AlertDialog.Builder(LoginActivity.this);
                                                alert1.setTitle("PIN");

                                                alert1.setMessage("Go to the settings page and enter your PIN to unlock your device.").setCancelable(false)

                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                            }
                                                        });

                                                AlertDialog alert1Complete = alert1.create();
                                                alert1Complete.show();
                                            }
                                        });
                                AlertDialog alert1Complete = alert1.create();
                                alert1Complete.show();
                            }
                        })

                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AlertDialog.Builder alert2 = new AlertDialog.Builder(LoginActivity.this);
                                alert2.setTitle("Purchase License");
                                alert2.setMessage("You can purchase a license through our website, vendor.example, where you will find licenses for sale in our online shop.\n\nWould you like to try to go there now?").setCancelable(false)

                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                // Opens the license product page in a browser, then
                                                // cancels the purchase dialog.
                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/products_9_83_pts-delivery-tracking-app-license-android"));
                                                startActivity(browserIntent);

                                                dialog.cancel();
                                            }
                                        })

                                        .setNegativeButton("No", null);

                                AlertDialog alert2Complete = alert2.create();
                                alert2Complete.show();
                            }
                        });

                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
            else
            {
                // The app is unlocked, so the purchase button is hidden right away instead of
                // waiting for the next resume.
                FABPurchase.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Device unlocked!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the same license request as ValidatePINOnlineThenPrompt with no spinner, dialogs or
     * delay. Unlike that task, it sets PIN_VALIDATED_ONLINE to false on any reply other than
     * "true". A failed call leaves the flag unchanged.
     */
    private class ValidatePINOnline extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            SoapObject mySoapObject = new SoapObject("http://" + "OnlinePINValidator.example" + "/", "CheckTwoNumbers");
            mySoapObject.addProperty("SerialNumber1", Build.SERIAL);
            mySoapObject.addProperty("SerialNumber2", telephonyManager.getDeviceId());

            SoapSerializationEnvelope mySoapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            mySoapEnvelope.dotNet = true;
            mySoapEnvelope.setOutputSoapObject(mySoapObject);

            HttpTransportSE myAndroidHttpTransport = new HttpTransportSE("https://" + "vendor.example" + "/onlinepinvalidator/onlinepinvalidator.asmx", 6000 /*milliseconds*/);

            try {
                myAndroidHttpTransport.call("http://" + "OnlinePINValidator.example" + "/" + "CheckTwoNumbers", mySoapEnvelope);

                Object resultString = mySoapEnvelope.getResponse();

                if (resultString.toString().toLowerCase().equals("true")) {
                    ((MyApp) getApplicationContext()).PIN_VALIDATED_ONLINE = true;
                }
                else
                {
                    ((MyApp) getApplicationContext()).PIN_VALIDATED_ONLINE = false;
                }

                // The returned string is not used, since onPostExecute is empty; callers learn the
                // outcome only through the application's flag.
                return resultString.toString();

            } catch (Exception e) {
                return ("Exception");
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Sends a barcode to the configured web service's GetUserDetails method and parses the reply.
     * On success, LoginUser gets the user record. params[0] is the barcode text, and the spinner
     * covers the whole call.
     */
    private class GetUserDetails extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Show the loading spinner
            MyProgress = ProgressDialog.show(LoginActivity.this, "Logging in...", "Do not disconnect the device from your network.", true);
        }

        @Override
        protected String doInBackground(String... params) {

            //Dummy wait for a few seconds.
            try {
                // The 2 s pause keeps the spinner visible before the request starts.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            //strBarcode
            SoapObject mySoapObject = new SoapObject(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE(), "GetUserDetails");
            mySoapObject.addProperty("strBarcode", params[0]);

            SoapSerializationEnvelope mySoapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            mySoapEnvelope.dotNet = true;
            mySoapEnvelope.setOutputSoapObject(mySoapObject);

            try {
                String DomainUsername = prefs.getString("DomainUsername", "");

                // An empty domain username means a plain HTTP transport. Otherwise NTLM is used
                // with the saved username, password and domain and an empty workstation name. Both
                // transports use a 6000 ms timeout.
                if(DomainUsername.equals(""))
                {
                    HttpTransportSE myAndroidHttpTransport = new HttpTransportSE(prefs.getString("WebServiceURL",""), 6000 /*milliseconds*/);
                    myAndroidHttpTransport.call(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "GetUserDetails", mySoapEnvelope);
                }
                else
                {
                    NtlmTransport androidHttpNtlmTransport = new NtlmTransport(prefs.getString("WebServiceURL",""), 6000 /*milliseconds*/);
                    androidHttpNtlmTransport.setCredentials(
                            prefs.getString("DomainUsername",""),
                            prefs.getString("DomainPassword",""),
                            prefs.getString("DomainName",""),
                            "");

                    androidHttpNtlmTransport.call(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "GetUserDetails", mySoapEnvelope);

                }
                Object response = mySoapEnvelope.getResponse();
                return response.toString();
            } catch (Exception e) {
                // Any exception becomes the "Exception" sentinel string that onPostExecute checks
                // for.
                return ("Exception");
            }
        }

        @Override
        protected void onPostExecute(String result) {

            if (!result.equals("Exception")) {

                // Strips the response text down to its fields. Example:
                // "anyType{ReturnMessage=Ann|...; WasError=false; }" becomes "Ann|...;false;}"
                // after the first "{". It is cut at the last ";" to "Ann|...;false", then split
                // into ["Ann|...", "false"].
                result = result.replace("; ", ";");
                result = result.replace("ReturnMessage=", "");
                result = result.replace("WasError=", "");

                int start = result.indexOf("{");
                result = result.substring(start + 1);

                String LastChars = result.substring(0, result.lastIndexOf(";"));

                String[] TempsFinalStringArray = LastChars.split(";");

                // The reply counts as an error when the WasError field is "true" or when there are
                // more than three fields. That happens when the message itself contained
                // semicolons.
                if (TempsFinalStringArray[1].equals("true") || TempsFinalStringArray.length > 3) {

                    MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.error);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    player.start();

                    // The toast shows for every error except one with exactly three fields, which
                    // only plays the sound.
                    if (TempsFinalStringArray.length != 3) {

                        Toast.makeText(getApplicationContext(), "Unable to log in. You have invalid characters in your username or code.", Toast.LENGTH_LONG).show();
                    }

                } else {
                    // A first field of exactly "anyType{}" logs nobody in and shows no message.
                    if (!TempsFinalStringArray[0].equals("anyType{}")) {
                        LoginUser(TempsFinalStringArray[0]);
                    }
                }
            }
            else
            {
                MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.error);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
                player.start();
                // The "Exception" sentinel means the call itself failed, so a generic web service
                // error toast is shown.
                Toast.makeText(getApplicationContext(), R.string.WebServiceError, Toast.LENGTH_LONG).show();
            }

            // The spinner is dismissed only after the whole reply is handled, so a LoginUser
            // failure toast appears as it closes.
            MyProgress.dismiss();
        }
    }

    /**
     * Parses a user record of seven "|"-separated fields: name, code, numeric level,
     * comma-separated dispensary names, and matching dispensary codes. The last two fields are not
     * read. Text without "|" is ignored with no message. Example: "Ann|A1|2|Main,North|M,N|x|y"
     * gives dispensaries (Main, M) and (North, N).
     */
    void LoginUser(String BarcodeScanned) {

        if (BarcodeScanned.contains("|")) {

            // Removes the space after commas so the lists split into clean names. For example,
            // "Main, North" becomes "Main,North".
            BarcodeScanned = BarcodeScanned.replace(", ", ",");

            String[] UserProperties;

            UserProperties = BarcodeScanned.split("\\|");

            // String.split drops trailing empty pieces, so a record ending in empty fields such as
            // "a|b|c|d|e||" gives 5 parts and is rejected here.
            if (UserProperties.length != 7) {

                MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.error);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
                player.start();
                Toast.makeText(getApplicationContext(), "Unable to log in. There are invalid characters in a user, dispensary or ward code or name.", Toast.LENGTH_LONG).show();
                return;
            }

            String UserName = UserProperties[0];

            String UserCode = UserProperties[1];

            String UserLevel = UserProperties[2];

            //Get associated dispensary names

            String Dispensaries = UserProperties[3];

            String[] DispensariesArray;

            if (Dispensaries.contains(",")) {
                DispensariesArray = Dispensaries.split(",");
            } else {
                DispensariesArray = new String[]{Dispensaries};
            }

            // "[NA]" in the first dispensary name means the user has no dispensaries, and the
            // login stops.
            if (DispensariesArray[0].equals("[NA]")) {

                MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.error);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
                player.start();
                Toast.makeText(getApplicationContext(), "Could not download your dispensaries. Make sure you are assigned to at least one.", Toast.LENGTH_LONG).show();
                return;
            }

            String DispensaryCodes = UserProperties[4];

            String[] DispensaryCodesArray;

            if (DispensaryCodes.contains(",")) {
                DispensaryCodesArray = DispensaryCodes.split(",");
            } else {
                DispensaryCodesArray = new String[]{DispensaryCodes};
            }

            // Names and codes are paired by index, so their counts must match. A comma inside one
            // name would shift every later pair.
            if (DispensariesArray.length != DispensaryCodesArray.length) {

                MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.error);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
                player.start();
                Toast.makeText(getApplicationContext(), "Unable to log in. There are invalid characters in a dispensary name or a dispensary code.", Toast.LENGTH_LONG).show();
                return;
            }

            List<Dispensary> Dispensaries_List = new LinkedList<>();

            // Any name containing "*ALL*" is dropped along with its code, so a user with only that
            // entry ends with an empty list.
            for (int i = 0; i < DispensariesArray.length; ++i) {

                //Skip the *ALL* placeholder entry
                if (!DispensariesArray[i].contains("*ALL*")) {
                    Dispensaries_List.add(new Dispensary(DispensariesArray[i], DispensaryCodesArray[i]));
                }
            }

            if (Dispensaries_List.size() == 0) {

                MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.error);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
                player.start();
                Toast.makeText(getApplicationContext(), "Could not download your dispensaries. Make sure you are assigned to at least one.", Toast.LENGTH_LONG).show();
            }
            else
            {
                // The extra entry is added after the real ones, so it is always last. It is not
                // counted in the empty check above.
                Dispensaries_List.add(new Dispensary("HOME", "Home Deliveries"));

                if (UserName.equals("") || UserCode.equals("") || UserLevel.equals(""))
                {
                    MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.error);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    player.start();
                    Toast.makeText(getApplicationContext(), "Unable to log in. User account contains invalid details.", Toast.LENGTH_LONG).show();
                } else {
                    // The level must be a decimal integer; otherwise Integer.parseInt throws
                    // NumberFormatException.
                    PTSUser u = new PTSUser(UserName, UserCode, Integer.parseInt(UserLevel), Dispensaries_List);

                    ((MyApp) getApplicationContext()).SET_PTS_USER(u);

                    // Request code 1; the result returns through onActivityResult, and the custom
                    // transition replaces the default one.
                    Intent intent = new Intent(this, SelectDispensaryActivity.class);
                    startActivityForResult(intent, 1);

                    overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
                }
            }
        }
    }

    /**
     * Calls the service's HelloWorld method with the same transport choice as GetUserDetails. It
     * toasts the reply unless the reply is the expected greeting. It runs only from onResume when
     * a web service URL is saved.
     */
    private class HelloWebService extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SoapObject mySoapObject = new SoapObject(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE(), "HelloWorld");

            SoapSerializationEnvelope mySoapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            mySoapEnvelope.dotNet = true;
            mySoapEnvelope.setOutputSoapObject(mySoapObject);

            try {
                String DomainUsername = prefs.getString("DomainUsername", "");

                if(DomainUsername.equals(""))
                {
                    HttpTransportSE myAndroidHttpTransport = new HttpTransportSE(prefs.getString("WebServiceURL",""), 6000 /*milliseconds*/);
                    myAndroidHttpTransport.call(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "HelloWorld", mySoapEnvelope);
                }
                else
                {
                    NtlmTransport androidHttpNtlmTransport = new NtlmTransport(prefs.getString("WebServiceURL",""), 6000 /*milliseconds*/);
                    androidHttpNtlmTransport.setCredentials(
                            prefs.getString("DomainUsername",""),
                            prefs.getString("DomainPassword",""),
                            prefs.getString("DomainName",""),
                            "");
                    androidHttpNtlmTransport.call(((MyApp) getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "HelloWorld", mySoapEnvelope);

                }
                Object response = mySoapEnvelope.getResponse();
                return response.toString();
            } catch (Exception e) {
                return ("Exception");
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equals("Exception")) {

                // Parsed the same way as in GetUserDetails, but "|" is also turned into spaces so
                // a message shown in a toast reads as plain text.
                result = result.replace("; ", ";");
                result = result.replace("ReturnMessage=", "");
                result = result.replace("WasError=", "");
                result = result.replace("|", " ");
                int start = result.indexOf("{");
                result = result.substring(start + 1);
                String LastChars = result.substring(0, result.lastIndexOf(";"));
                String[] TempsFinalStringArray = LastChars.split(";");

                // The expected greeting shows nothing. Any other first field, such as a server
                // message, is shown briefly.
                if (!TempsFinalStringArray[0].equals("Connected to Scanning Server")) {
                    Toast toast = Toast.makeText(getApplicationContext(), TempsFinalStringArray[0], Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            else
            {
                // The sentinel means the call failed or timed out, so the generic web service
                // error toast is shown.
                Toast.makeText(getApplicationContext(), R.string.WebServiceError, Toast.LENGTH_LONG).show();
            }
        }
    }
}
