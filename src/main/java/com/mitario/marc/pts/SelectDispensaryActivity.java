/*
 * Lists the logged-in user's delivery dispensaries and lets the user pull down to synchronise
 * them. Both onCreate and onResume send the user to LoginActivity when MyApp has no PTS user.
 * Tapping a dispensary stores it on MyApp and opens SelectDeliveryItemsActivity. onRefresh uploads
 * pending records when any exist, and in that case it skips the refresh. Otherwise it starts the
 * refresh and leaves a background thread waiting for it to end. That thread calls
 * ClearProgressIndicators, which stops the spinner, clears IsRefreshing, dismisses the dialog and
 * redraws the list on the UI thread. Pressing back warns about records not yet uploaded before
 * returning to login.
 */
package com.mitario.marc.pts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SelectDispensaryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	ListView	MyDispensariesListView;
	DispensaryAdapter MyDispensaryAdapter;
	ProgressDialog MyProgress;
	SwipeRefreshLayout SRL;
	/**
	 * Guards onRefresh against re-entry; set when a refresh begins and cleared by every path that
	 * ends one.
	 */
	Boolean IsRefreshing = false;

	@Override
	protected void onResume() {
		super.onResume();		
		// On return to this screen, any delivery item selected earlier is unselected so that the
		// next screen starts clean.
		if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
		}
		else {
			((MyApp) MyApp.GET_APP_CONTEXT()).UnselectAllDeliveryItems();
		}

	}

	@Override
	public void onRefresh() {
		if (!IsRefreshing) {
			IsRefreshing = true;
			// Pending uploads take priority: the upload is attempted, no refresh is started, and
			// the indicators are cleared at once, so the user must pull again later.
			if (((MyApp) MyApp.GET_APP_CONTEXT()).AnyRecordsNotUploaded()) {
				((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD();
				Toast.makeText(MyApp.GET_APP_CONTEXT(),
						"Uploading your deliveries to PTS. Please try refreshing again in a moment.", Toast.LENGTH_SHORT)
				.show();

				SRL.setRefreshing(false);
				IsRefreshing = false;
				if (MyProgress != null) {
					MyProgress.dismiss();
				}
			}
			else {
				try {
					// Avoids starting a second refresh while any dispensary is still refreshing;
					// the wait below still runs in either case.
					if (!((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing()) {
						((MyApp) MyApp.GET_APP_CONTEXT()).RefreshAllDispensaries();
					}
					// The wait runs on its own thread so the UI thread stays free while
					// dispensaries refresh.
					Thread t = new Thread() {
						public void run() {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());
							// With fast refresh the wait is a fixed 7000 ms whether or not the
							// refresh has finished; otherwise the loop below polls continuously,
							// with no pause, until no dispensary reports refreshing.
							if (prefs.getBoolean("UseFastRefresh", false)) {
								try {
									Thread.sleep(7000);
								} catch (InterruptedException e) {
									e.printStackTrace();
									ClearProgressIndicators();
								}
							}
							else {
								while (((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing()) {
								}
							}

							ClearProgressIndicators();
						}
					};
					t.start();
				}
				catch (Exception ex) {
					// If starting the refresh throws, the indicators are still cleared so the
					// spinner and dialog do not stay up.
					ClearProgressIndicators();
				}
			}
		}
	}
	
	/**
	 * Callable from any thread, since the work is posted to the UI thread; SRL is looked up again
	 * before use.
	 */
	protected void ClearProgressIndicators() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SRL = (SwipeRefreshLayout) findViewById(R.id.SRL);
				SRL.setRefreshing(false);
				IsRefreshing = false;
				if (MyProgress != null) {
					try {
						MyProgress.dismiss();
					}
					catch (NullPointerException ex) {}
				}
				MyDispensaryAdapter.notifyDataSetChanged();
			}
		});		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_dispensary);
		
		if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER() == null) {
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			finish();
		}
		else {
			setTitle(((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName() + "'s Dispensaries");
			SRL = (SwipeRefreshLayout) findViewById(R.id.SRL);
			SRL.setOnRefreshListener(this);
			// The custom pull distance is applied only on API level 21 and above.
			if (Build.VERSION.SDK_INT >= 21)
			{
				SRL.setDistanceToTriggerSync(100);
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// When AttemptAutoRefresh is false or unset, a blocking progress dialog is shown and a
			// refresh begins before the list is built.
			if (!prefs.getBoolean("AttemptAutoRefresh", false)) {
				MyProgress = ProgressDialog.show(this, "Synchronising...", "Do not disconnect the device from your network.", true);
				onRefresh();
			}

			MyDispensariesListView = (ListView) findViewById(R.id.lvDispensaries);
			MyDispensariesListView.setAdapter(null);
			MyDispensaryAdapter = new DispensaryAdapter(this, ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetDeliveryDispensaries());
			MyDispensariesListView.setAdapter(MyDispensaryAdapter);
			MyDispensariesListView.setTextFilterEnabled(true);
			MyDispensariesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					Dispensary item = (Dispensary)MyDispensariesListView.getItemAtPosition(pos);

					Intent intent = new Intent(getApplicationContext(), SelectDeliveryItemsActivity.class);
					((MyApp) MyApp.GET_APP_CONTEXT()).SET_SELECTED_DISPENSARY(item);
					MyDispensaryAdapter.notifyDataSetChanged();
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// Leaving with records still queued would lose them, so the user is asked first.
		if (((MyApp) MyApp.GET_APP_CONTEXT()).AnyRecordsNotUploaded()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("Attention");
	    	builder.setMessage("You have deliveries that are still in the upload queue. Going back to the login screen will cause this data to be lost.\n\nWould you like to attempt to upload them now?")
	    	.setCancelable(false)
	    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    		// "Yes" tries to upload deliveries and notes and keeps the user on this screen.
	    		public void onClick(DialogInterface dialog, int id) {
	    			((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD();
	    			((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD_NOTES();
	    		}
	    	})
	    	.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    		// "No" asks a second confirmation, and only its "Yes" goes back to login.
	    		public void onClick(DialogInterface dialog, int id) {
	    			AlertDialog.Builder iBuilder = new AlertDialog.Builder(SelectDispensaryActivity.this);
	    			iBuilder.setTitle("Attention");
	    			iBuilder.setMessage("Are you sure you want to go back to the login screen and lose your delivery data?")
	    			.setCancelable(false)
	    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
	    					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
	    					startActivity(intent);
	    					overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	    					finish();
	    				}
	    			})
	    			.setNegativeButton("No", null);
	    			iBuilder.create().show();
	    		}
	    	});
	    	builder.create().show();
		}
		else {
			// With nothing pending, back goes straight to login, clearing the activities above it.
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			finish();
		}
	}

	/**
	 * Task form of the refresh: onPreExecute starts it on the UI thread, doInBackground waits
	 * until no dispensary is refreshing, and onPostExecute clears the same indicators as
	 * ClearProgressIndicators.
	 */
	private class Refresh extends AsyncTask<String,Void,String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((MyApp) MyApp.GET_APP_CONTEXT()).RefreshAllDispensaries();
		}

		@Override
		protected String doInBackground(String... strings) {
			try {
				// Waits 5000 ms before polling once per second. A refresh that ends after 3 s
				// still returns after about 5 s, and one that ends after 7.5 s returns after about
				// 8 s.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			while (((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return "Done";
		}

		@Override
		protected void onPostExecute(String s) {
			SRL = (SwipeRefreshLayout) findViewById(R.id.SRL);
			SRL.setRefreshing(false);
			IsRefreshing = false;
			if (MyProgress != null) {
				MyProgress.dismiss();
			}

			MyDispensaryAdapter.notifyDataSetChanged();
		}
	}

}
