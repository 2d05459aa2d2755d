/*
 * Runs the launch screen: it asks for camera and phone-state permissions, checks that the
 * configured SOAP service answers, and then opens LoginActivity. onCreate closes duplicate
 * launches, starts the permission requests and fades in the views. onResume normalises the stored
 * service address and schedules a HelloWorld call four seconds later; onPause cancels that call
 * through the shared handler and the isVisible flag. A failed call starts a chain of
 * troubleshooting tasks: an internet test, then a repeat of the service call whose success
 * restarts the normal check. Both troubleshooting tasks share the MyProgress dialog field.
 */
package com.mitario.marc.pts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.NtlmTransport;

 public class SplashActivity extends AppCompatActivity {
 	/**
 	 * Request codes for the two permission prompts; they must differ so onRequestPermissionsResult
 	 * can tell which answer arrived.
 	 */
 	public static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 0;
 	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 42;
 	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
 	/**
 	 * Set true in onResume and false in onPause; the delayed check reads it so no service call
 	 * starts once the screen has left the foreground.
 	 */
 	boolean isVisible = false;
 	ImageView ivLogo;
 	ProgressBar pbSplash;
 	TextView tvTwitter;
 	TextView tvPrivacy;
 	TextView tvHyperlink;
 	/**
 	 * Shared by both troubleshooting tasks: each onPreExecute replaces it with a new dialog and
 	 * the matching onPostExecute dismisses it.
 	 */
 	ProgressDialog MyProgress;
 	/**
 	 * Created with the activity on the main thread, so posted runnables run on the UI thread;
 	 * onPause clears everything queued on it.
 	 */
 	Handler myHandler = new Handler();

 	void HelloWebServiceDelayed()
 	{
 		runOnUiThread(new Runnable() {
 			@Override
 			public void run() {
 				// The post must go to the field handler, not a new one, because onPause only
 				// removes callbacks from myHandler.
 				myHandler.postDelayed(mMyRunnable, 4000); //Sets a 4 second delay then executes the mMyRunnable
 			}
 			private Runnable mMyRunnable = new Runnable() {
 				@Override
 				public void run() {
 					if(isVisible) {
 						SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
 						String strWebServiceURL = myPrefs.getString("WebServiceURL","");
 						// With no address stored there is nothing to call, so the user is sent to
 						// the preferences screen; returning from it runs onResume again, which
 						// schedules a fresh check.
 						if (strWebServiceURL.equals("")) {
 							Toast.makeText(getApplicationContext(), R.string.WebServiceNotSet, Toast.LENGTH_LONG).show();
 							OpenPreferences();
 						} else {
 							HelloWebService myWebService = new HelloWebService();
 							myWebService.execute();
 						}
 					}
 				}
 			};
 		});
 	}

 	@Override protected void onPause()
 	{
 		super.onPause();
 		isVisible = false;
 		myHandler.removeCallbacksAndMessages(null);
 	}

 	@Override protected void onResume()
 	{
 		isVisible = true;

 		super.onResume();

 		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
 		// Forces the music stream to volume index 10 with no flags, so no volume panel appears.
 		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);

 		//EXPAND A BARE LOCAL ADDRESS TO THE FULL PTSCommsServer URL IF REQUIRED
 		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
 		String strWebServiceURL = myPrefs.getString("WebServiceURL","");

 		if (strWebServiceURL.contains("10.") || strWebServiceURL.contains("192.") || strWebServiceURL.contains("172.")) {
 			if (!strWebServiceURL.contains("PTSCommsServer.asmx")) {
 				strWebServiceURL = "http://" + strWebServiceURL + "/PTSWeb/PTSCommsServer.asmx";
 				SharedPreferences.Editor prefsEditor = myPrefs.edit();
 				prefsEditor.putString("WebServiceURL", strWebServiceURL);
 				// commit writes synchronously, so the delayed check and the tasks read the
 				// expanded address.
 				prefsEditor.commit();
 			}
 		}

 		HelloWebServiceDelayed();
 	}

 	@Override protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);		
 		
		// A second launch into a running task, for example from the launcher, closes itself at
		// once; the return skips the rest of setup.
		if (!isTaskRoot()) {
		    finish();
		    return;
		}		 

 		// requestFeature only works before setContentView, which is why this comes first; any
 		// exception here, such as a missing action bar, is ignored and the default window is kept.
 		try {
 			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
 			getActionBar().hide();
 		} catch (Exception e) {
 			//Skip
 		}
 		
 		
		// Each permission is requested separately and has its own request code. A denial of either
		// one closes the splash. Android cancels a request made while another is showing, so the
		// phone state is asked for after the camera's answer.
		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
		}
 		
 		// check if we have permissions to read phone state
 		else if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
 			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_PHONE_STATE);
 		}

 		// The layout is set whether or not a permission prompt is pending, so the splash shows
 		// behind the prompt.
 		setContentView(R.layout.activity_splash);
 		
		ivLogo = findViewById(R.id.ivLogo);
		ivLogo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.mainfadein));
		
		tvHyperlink = findViewById(R.id.tvHyperlink);
		tvHyperlink.startAnimation(AnimationUtils.loadAnimation(this, R.anim.mainfadein));
		
		tvTwitter = findViewById(R.id.tvTwitter);
		tvTwitter.startAnimation(AnimationUtils.loadAnimation(this, R.anim.mainfadein));

		tvPrivacy = findViewById(R.id.tvPrivacy);
		tvPrivacy.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_pb_fade_in));
		
		pbSplash = findViewById(R.id.pbSplash);
		pbSplash.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_pb_fade_in));

		//BUTTONS
 		tvHyperlink.setOnClickListener(new View.OnClickListener() 
 		{
 			@Override
  			public void onClick(View v)
 			{
 				Intent browse = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://vendor.example/" ) );
 				startActivity(browse);
 			}
 		});
 		
		tvTwitter.setOnClickListener(new View.OnClickListener() 
 		{
 			@Override
  			public void onClick(View v)
 			{
 				Intent browse = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://twitter.com/examplevendor" ) );
 				startActivity(browse);
 			}
 		});
 		
		tvPrivacy.setOnClickListener(new View.OnClickListener() 
 		{
 			@Override
  			public void onClick(View v)
 			{
 				Intent browse = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://www.vendor.example/c_77" ) );
 				startActivity(browse);
 			}
 		});
 	}

 	@Override
 	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
 		switch (requestCode) {			
 			case MY_PERMISSIONS_REQUEST_CAMERA: {
 				if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
 					Toast.makeText(getApplicationContext(), "Permissions not all granted, PTS cannot start :(", Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED);
 					finish();
 				} else if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
 					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_PHONE_STATE);
 				}
 				break;
 			}
 			
 			case MY_PERMISSIONS_REQUEST_PHONE_STATE: {
 				if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
 					Toast.makeText(getApplicationContext(), "Permissions not all granted, PTS cannot start :(", Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED);
 					finish();
 				}
 				break;
 			}
 		}
 	}
 	
 	/**
 	 * Uses a new Handler rather than myHandler, so onPause does not cancel this half-second delay.
 	 * Request code 1 tags the preferences result.
 	 */
 	void OpenPreferences()
 	{
 		runOnUiThread(new Runnable() {
 			@Override
 			public void run() {
 				Handler mHandler = new Handler();
 				mHandler.postDelayed(mMyRunnable, 500); //Sets a half-second delay then executes the mMyRunnable
 			}
 			private Runnable mMyRunnable = new Runnable() {
 				@Override
 				public void run() {
 					startActivityForResult(new Intent(SplashActivity.this, PreferencesActivity.class), 1);
 					overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
 				}
 			};
 		});
 	}
 	
 	/**
 	 * After half a second it opens login and finishes the splash, so Back from login does not come
 	 * back here.
 	 */
 	void OpenLoginActivityDelayed()
 	{
 		runOnUiThread(new Runnable() {
 			@Override
 			public void run() {
 				Handler myHandler = new Handler();
 				myHandler.postDelayed(mMyRunnable, 500); //Sets a half-second delay then executes the mMyRunnable
 			}
 			private Runnable mMyRunnable = new Runnable() {
 				@Override
 				public void run() {
 					Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
 					startActivity(intent);
 					finish();
 					overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
 				}
 			};
 		});
 	}
 	
 	/**
 	 * Makes the HelloWorld call in the background and acts on the reply on the UI thread: it opens
 	 * login, closes on a date mismatch, shows the server's message, or offers troubleshooting.
 	 */
 	private class HelloWebService extends AsyncTask<String, Void, String> 
 	{
 		@Override protected void onPreExecute() 
 		{
 			super.onPreExecute();
 		}

 		@Override protected String doInBackground(String... params) {
 			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
 			SoapObject Request = new SoapObject(((MyApp)getApplicationContext()).GET_WSDL_TARGET_NAMESPACE(), "HelloWorld");
 			// 110 is the ksoap2 code for SOAP 1.1; dotNet switches the envelope to the encoding
 			// ASP.NET services expect.
 			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
 			envelope.dotNet = true;
 			envelope.setOutputSoapObject(Request);

 			try {

 				// An empty domain username means plain HTTP; otherwise NTLM is used with the
 				// stored domain credentials and an empty workstation. Both use a 30-second
 				// timeout.
 				if (myPrefs.getString("DomainUsername","").equals("")) {
 					HttpTransportSE androidHttpTransport = new HttpTransportSE(myPrefs.getString("WebServiceURL",""), 30000);
 					androidHttpTransport.call(((MyApp)getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "HelloWorld", envelope);
 				} else {
 					NtlmTransport androidHttpTransport = new NtlmTransport(myPrefs.getString("WebServiceURL",""), 30000);
 					androidHttpTransport.setCredentials(myPrefs.getString("DomainUsername",""), myPrefs.getString("DomainPassword",""), myPrefs.getString("DomainName",""), "");
 					androidHttpTransport.call(((MyApp)getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "HelloWorld", envelope);
 				}

 				Object response = envelope.getResponse();
 				
 				// Any failure, including a null response, becomes the sentinel string "Exception",
 				// which onPostExecute checks for.
 				return response.toString();
 			} catch (Exception ex) {
 				return "Exception";
 			}
 		}

 		@Override protected void onPostExecute(String string){
 			// A splash closed while the call ran shows nothing: its window is gone.
 			if (isFinishing() || isDestroyed()) {
 				return;
 			}
 			if (!string.equals("Exception"))
 			{
  				// Example: X{ReturnMessage=A; WasError=B; ServerDateTime=C; } loses its "; " gaps
  				// and field names to give X{A;B;C;}. Text after the brace is A;B;C;}, and cutting
  				// at the last semicolon leaves A;B;C, which splits into three fields.
  				string = string.replace("; ", ";");
  				string = string.replace("ReturnMessage=", "");
  				string = string.replace("WasError=", "");
  				string = string.replace("ServerDateTime=", "");
  				string = string.replace("|", " ");
  					
  				int index = string.indexOf("{");
  				string = string.substring(index + 1);
  				int EndIndex = string.lastIndexOf(";");
  				string = string.substring(0, EndIndex); //Removes the ending }		
 				String[] MySubString = string.split(";");

 				// The first field must match this text exactly; any other message is treated as a
 				// refusal.
 				if (MySubString[0].equals("Connected to Scanning Server"))
 				{
 					//Connected successfully
 					if (MySubString.length >= 3) {
 						String strDateTime = MySubString[2]; // server timestamp with fractional seconds

 						// Drops the fractional seconds after the last dot so the string fits the
 						// pattern below, which has none.
 						int DecIndex = strDateTime.lastIndexOf(".");
 						if (DecIndex != -1) {
 							strDateTime = strDateTime.substring(0, DecIndex);
 						}

 						SimpleDateFormat ServerDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");	
 						try {
 							Calendar now = Calendar.getInstance();
 							Calendar ServerDateTime = Calendar.getInstance();
 							ServerDateTime.setTime(ServerDateFormat.parse(strDateTime));

 							// Only the day of the year is compared, in the device's default time
 							// zone; a different day, or a timestamp that will not parse, shows the
 							// warning and closes the app.
 							if (now.get(Calendar.DAY_OF_YEAR) != ServerDateTime.get(Calendar.DAY_OF_YEAR))
 							{
 								Toast.makeText(getApplicationContext(), "The date set on your device does not match the date set on your PTS server.", Toast.LENGTH_SHORT).show();
 								finish();
 							} else {
 								OpenLoginActivityDelayed();
 							}
 						} catch (Exception ex) {
 							Toast.makeText(getApplicationContext(), "The date set on your device does not match the date set on your PTS server.", Toast.LENGTH_SHORT).show();
 							finish();
 						}
 					} else {
 						OpenLoginActivityDelayed();
 					}
 				} else {
 					// Shows the server's first field and stays on the splash; no new attempt is
 					// scheduled.
 					Toast.makeText(getApplicationContext(), MySubString[0], Toast.LENGTH_SHORT).show();
 				}
 			} else {
 				// The dialog cannot be dismissed, so its only way forward is the troubleshooting
 				// chain.
 				AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
 				builder.setTitle("Error");
 				builder.setMessage(R.string.WebServiceError)
 				.setCancelable(false)
 				.setPositiveButton("Troubleshoot", new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int id) {
 						TroubleshootInternetConnection myTask = new TroubleshootInternetConnection();
 						myTask.execute();
 					}
 				});
 				AlertDialog alert = builder.create();
 				alert.show();
 			}
 		}
 	}

 	/**
 	 * Tests general internet access by calling a fixed external validator with a 10-second
 	 * timeout. Success, a different reply, or a failure each wait five more seconds before
 	 * returning, so the progress dialog stays up at least that long after the call ends.
 	 */
 	private class TroubleshootInternetConnection extends AsyncTask<String, Void, String> 
 	{
 		@Override protected void onPreExecute() 
 		{
 			super.onPreExecute();
 			MyProgress = ProgressDialog.show(SplashActivity.this, "Checking Internet Connection...", "Checking whether your device has access to the internet. Please do not disconnect your device.", true);
 		}

 		protected String doInBackground(String... params) {
 			SoapObject Request = new SoapObject("http://TMSOnlinePINValidator.org/", "HelloValidator");
 			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
 			envelope.dotNet = true;
 			envelope.setOutputSoapObject(Request);

 			String TestTargetURL = "http://vendor.example/onlinepinvalidator/onlinepinvalidator.asmx";
 			HttpTransportSE androidHttpTransport = new HttpTransportSE(TestTargetURL, 10000);

 			try {				
 				androidHttpTransport.call("http://TMSOnlinePINValidator.org/" + "HelloValidator", envelope);
 				Object response = envelope.getResponse();

 				try {
 					Thread.sleep(5000);
 				} catch (InterruptedException e) {
 					e.printStackTrace();
 				}				

 				// A reply of "hello" in any case becomes the exact token "Hello" that
 				// onPostExecute checks for; any other reply or exception text is passed on as it
 				// is.
 				if (response.toString().toLowerCase().equals("hello")) 
 				{
 					return "Hello";
 				}
 				else
 				{
 					return response.toString();
 				}					

 			} catch (Exception ex) {

 				try {
 					Thread.sleep(5000);
 				} catch (InterruptedException e) {
 					e.printStackTrace();
 				}

 				return ex.toString();
 			}
 		}

 		@Override protected void onPostExecute(String string){
 			if (isFinishing() || isDestroyed()) {
 				return;
 			}
 			MyProgress.dismiss();

 			// Both outcomes offer the service connection test; the error dialog also links to the
 			// system settings.
 			if (string.equals("Hello")) 
 			{
 				AlertDialog.Builder mPTSoff = new AlertDialog.Builder(SplashActivity.this);
 				mPTSoff.setTitle("Success");
 				mPTSoff.setMessage("Good news, you appear to have access to the internet.")
 				.setCancelable(false)
 				.setPositiveButton("Test PTS Connection", new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int id) {
 						TroubleshootPTSConnection myPTSTest = new TroubleshootPTSConnection();
 						myPTSTest.execute();
 					}
 				});
 				AlertDialog alert = mPTSoff.create();
 				alert.show();
 			}
 			else
 			{
 				AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
 				builder.setTitle("Error");
 				builder.setMessage(R.string.NoInternetAccess)
 				.setCancelable(false)
 				.setPositiveButton("Fix", new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int id) {
 						startActivity(new Intent(Settings.ACTION_SETTINGS));
 					}
 				}).setNegativeButton("Test PTS Connection", new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int id) {
 						TroubleshootPTSConnection myTask = new TroubleshootPTSConnection();
 						myTask.execute();
 					}
 				});
 				AlertDialog alert = builder.create();
 				alert.show();
 			}
 		}
 	}
 	
 	/**
 	 * Repeats the HelloWorld call with a 6-second timeout. Unlike HelloWebService, it returns the
 	 * raw reply or the exception text so the error dialog can show it.
 	 */
 	private class TroubleshootPTSConnection extends AsyncTask<String, Void, String> 
 	{
 		@Override protected void onPreExecute() 
 		{
 			super.onPreExecute();
  			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	

 			// The dialog text includes the stored address so the user can see what is being
 			// tested.
 			MyProgress = ProgressDialog.show(SplashActivity.this, "Checking PTS Connection...", "Checking PTS connection using the connection details you specified in Settings:\n\n" + myPrefs.getString("WebServiceURL",""), true);
 		}

 		protected String doInBackground(String... params) {
 			//Connects to web service and calls HelloWorld for test purposes
 			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	

 			SoapObject Request = new SoapObject(((MyApp)getApplicationContext()).GET_WSDL_TARGET_NAMESPACE(), "HelloWorld");
 			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
 			envelope.dotNet = true;
 			envelope.setOutputSoapObject(Request);

 			try {				
 				if (myPrefs.getString("DomainUsername","").equals("")) {
 					HttpTransportSE androidHttpTransport = new HttpTransportSE(myPrefs.getString("WebServiceURL",""), 6000);
 					androidHttpTransport.call(((MyApp)getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "HelloWorld", envelope);
 				} else {
 					NtlmTransport androidHttpTransport = new NtlmTransport(myPrefs.getString("WebServiceURL",""), 6000);
 					androidHttpTransport.setCredentials(myPrefs.getString("DomainUsername",""), myPrefs.getString("DomainPassword",""), myPrefs.getString("DomainName",""), "");
 					androidHttpTransport.call(((MyApp)getApplicationContext()).GET_WSDL_TARGET_NAMESPACE() + "HelloWorld", envelope);
 				}


 				Object response = envelope.getResponse();

 				try {
 					Thread.sleep(5000);
 				} catch (InterruptedException e) {
 					e.printStackTrace();
 				}				
 				return response.toString();

 			} catch (Exception ex) {

 				try {
 					Thread.sleep(5000);
 				} catch (InterruptedException e) {
 					e.printStackTrace();
 				}

 				return ex.toString();
 			}
 		}

 		@Override protected void onPostExecute(String string){
 			if (isFinishing() || isDestroyed()) {
 				return;
 			}
 			MyProgress.dismiss();
 			// A reply containing "returnmessage" in any case is parsed the same way as in
 			// HelloWebService; everything else goes to the error dialog.
 			if (string.toLowerCase().contains("returnmessage")) 
 			{
  				string = string.replace("; ", ";");
  				string = string.replace("ReturnMessage=", "");
  				string = string.replace("WasError=", "");
  				string = string.replace("ServerDateTime=", "");
  				string = string.replace("|", " ");
 				
 				int FirstIndex = string.indexOf("{");
 				string = string.substring(FirstIndex + 1);

 				int EndIndex = string.lastIndexOf(";");
 				string = string.substring(0, EndIndex); //Removes the ending }	

 				String[] MySubString = string.split(";");

 				// Only the success message restarts the full check. Any other parsed message ends
 				// here, with the progress dialog already closed.
 				if (MySubString[0].equals("Connected to Scanning Server")) 
 				{
 					Toast.makeText(getApplicationContext(), "Good news, we can no longer detect a problem with your connection.", Toast.LENGTH_LONG).show();
 					HelloWebService myWebService = new HelloWebService();
 					myWebService.execute();
 				}

 			} else {
 				SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
 				AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
 				builder.setTitle("Error");
 				builder.setMessage("We couldn't connect to PTS using the specified connection details. Here is the error:\n\n" + string + "\n\n" + myPrefs.getString("WebServiceURL",""))
 				.setCancelable(false)
 				.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int id) {
 						// "Open Settings" opens the device's system settings, while the negative
 						// button opens the app's own preferences after half a second.
 						startActivity(new Intent(Settings.ACTION_SETTINGS));
 					}
 				}).setNegativeButton("Open PTS Settings", new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int id) {
 						OpenPreferences();
 					}
 				});

 				AlertDialog alert = builder.create();
 				alert.show();
 			}
 		}
 	}
 }
