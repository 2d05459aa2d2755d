/*
 * Shows the delivery items of the dispensary selected in MyApp as a filtered list (waiting for
 * collection, waiting for delivery, or delivered) and lets the user select items and mark them
 * collected or delivered, either with floating buttons or by scanning barcodes. Selection state
 * lives on the DeliveryItem objects held by MyApp, so every change is shown by rebuilding or
 * redrawing the list through SetFilter and the adapter. Scans are started with StartScanner and
 * handled in onActivityResult. Refresh runs through onRefresh and ends in ClearProgressIndicators.
 * A self-rescheduling timer started in onResume and stopped in onPause either auto-refreshes or
 * uploads pending records.
 */
package com.mitario.marc.pts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class SelectDeliveryItemsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener 
{
	/**
	 * Created only in SetFilter, which replaces it on every filter change. It holds a copy of the
	 * filtered items, not the dispensary's own list.
	 */
	DeliveryItemAdapter MyDICollectionAdapter;
	ListView MyDICollectionListView;

    /**
     * The filter fragment placed in the placeholder in onResume. SetFilter later looks it up by
     * container id to refresh its counts.
     */
    Fragment MyFragment;
    RelativeLayout rlCollectedFilter;

    FloatingActionButton FABCollectAll;
    FloatingActionButton FABDeliverAll;
    /**
     * Both animations are loaded once in onCreate. Only animShow is played, when a floating button
     * goes from gone to visible.
     */
    Animation animShow;
    Animation animHide;

    LinearLayout llMain;

    SwipeRefreshLayout SRL;
    ProgressDialog MyProgress;

    /**
     * Holds "Collection", "Delivery" or "Delivered" once SetFilter has run. While it is still
     * empty, no menu and no floating button is shown, because each check compares against those
     * exact strings.
     */
    String mFilter = "";

    /**
     * Guards onRefresh so the swipe gesture and the timer cannot start overlapping refreshes. It
     * is set in onRefresh and cleared in onRefresh's upload branch or in ClearProgressIndicators.
     */
    Boolean IsRefreshing = false;

    /**
     * Overridden so that the slide-back transition is applied every time the framework or this
     * class asks whether the activity is finishing. It then returns the base answer unchanged.
     */
    @Override
    public boolean isFinishing() {
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        return super.isFinishing();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Select-all toggle. It acts on every item of the selected dispensary, not only the
        // filtered ones. For example, when LastSelectedAll is false, all items become selected and
        // the flag flips to true, so the next tap deselects them all.
        if(id == R.id.menu_select_all)
        {
            ((MyApp)MyApp.GET_APP_CONTEXT()).UnselectAllDeliveryItems();

            for(DeliveryItem DI : ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItems())
            {
                if(LastSelectedAll)
                    DI.SetSelected(false);

                else
                    DI.SetSelected(true);
            }

            LastSelectedAll = !LastSelectedAll;

            // Rebuilds the list without clearing the selection just made. SetFilter hides both
            // floating buttons, so RefreshFABVisibility must run afterwards to show the right one
            // again.
            SetFilter(mFilter, false);

            RefreshFABVisibility();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The select-all menu appears only on the Collection and Delivery filters, and only when
        // the matching Hide*CheckBoxes preference is off. For example, "Delivery" with
        // HideDeliveryCheckBoxes on gives no menu, and "Delivered" never has one. SetFilter calls
        // invalidateOptionsMenu so this method is run again after a filter change.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Boolean hide = false;

        if(prefs.getBoolean("HideCollectionCheckBoxes", false) == true)
            if(mFilter.equals("Collection"))
                hide = true;

        if(prefs.getBoolean("HideDeliveryCheckBoxes", false) == true)
            if(mFilter.equals("Delivery"))
                hide = true;

        if(mFilter.equals("Collection") || mFilter.equals("Delivery"))
            if(hide == false)
                getMenuInflater().inflate(R.menu.selectallmenu, menu);

        return true;
    }

    /**
     * The Handler is created with the activity on the main thread, so timerRunnable also runs on
     * the main thread and may touch views directly.
     */
    Handler timerHandler = new Handler();
    /**
     * Periodic task that first runs after the delay chosen in onResume and then reschedules itself
     * every 60 seconds until onPause removes it.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // While MyApp reports an upload error, the task only redraws the list and attempts
            // neither a refresh nor an upload.
            if(((MyApp) MyApp.GET_APP_CONTEXT()).IS_UPLOAD_ERROR)
                MyDICollectionAdapter.notifyDataSetChanged();

            else
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // With AttemptAutoRefresh on, the task refreshes only when no dispensary is
                // already refreshing and the user has nothing selected. A refresh ends in
                // SetFilter(mFilter, true), which would clear a selection the user is still
                // working on.
                if (prefs.getBoolean("AttemptAutoRefresh", false))
                {
                    if(((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing() == false)
                    {
                        Boolean AnySelected = false;

                        for (DeliveryItem DI : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItems()) {
                            if (DI.GetSelected())
                                AnySelected = true;
                        }

                        if(AnySelected == false)
                        {
                            // Both flags are checked so that a refresh already started by a swipe
                            // is not restarted. The blocking progress dialog created here is the
                            // only place MyProgress is assigned, which is why every dismiss first
                            // checks it for null.
                            if (SRL.isRefreshing() == false && IsRefreshing == false)
                            {
                                MyProgress = ProgressDialog.show(SelectDeliveryItemsActivity.this, "Refreshing...", "Do not disconnect the device from your network.", true);
                                onRefresh();
                            }
                        }

                        MyDICollectionAdapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    // Without auto-refresh, the task only pushes pending records and notes. The
                    // selection is cleared first, as onRefresh also does before uploading.
                    SelectDeliveryItemsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            if (((MyApp) MyApp.GET_APP_CONTEXT()).AnyRecordsNotUploaded()) {

                                //if anything is selected, unselect all...
                                ((MyApp) MyApp.GET_APP_CONTEXT()).UnselectAllDeliveryItems();

                                ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD();
                                ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD_NOTES();

                                Toast.makeText((MyApp) MyApp.GET_APP_CONTEXT(), "Uploading...", Toast.LENGTH_SHORT).show();
                            }

                            MyDICollectionAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            // Reposting at the end of each run keeps the cycle at 60 seconds whichever branch ran.
            // onPause's removeCallbacks is what stops it.
            timerHandler.postDelayed(this, 60000);
        }
    };

    /**
     * Remembers whether the last select-all tap selected everything, so the next tap inverts it.
     * SetFilter resets it to false whenever it clears the selection.
     */
    Boolean LastSelectedAll = false;

    @Override
	protected void onResume()
	{
		super.onResume();

        // Without a logged-in user, the activity goes to the login screen and finishes, so none of
        // the setup below runs.
        if(((MyApp)MyApp.GET_APP_CONTEXT()).GET_PTS_USER() == null)
        {
            Intent mainIntent = new Intent(SelectDeliveryItemsActivity.this, LoginActivity.class);
            SelectDeliveryItemsActivity.this.startActivity(mainIntent);
            SelectDeliveryItemsActivity.this.finish();
            SelectDeliveryItemsActivity.this.overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
        }

        else
        {
            FABCollectAll.setVisibility(View.GONE);
            FABDeliverAll.setVisibility(View.GONE);

            // A new filter fragment replaces the old one on every resume, under the tag
            // "CollectedFilterFragment" and inside the container that SetFilter later searches.
            MyFragment = CollectedFilterFragment.newInstance();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.rlCollectedFilterPlaceholder, MyFragment, "CollectedFilterFragment");
            ft.commit();

            SetControlVisible();

            ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD();

            // When records are still waiting to upload, the first timer run is put off by 15
            // seconds after the upload just started. Otherwise it runs almost at once, after 100
            // ms.
            if (((MyApp) MyApp.GET_APP_CONTEXT()).AnyRecordsNotUploaded()) {
                //delay for further 15 seconds...
                timerHandler.postDelayed(timerRunnable, 15000);
            } else {
                //delay for 100ms...
                timerHandler.postDelayed(timerRunnable, 100);
            }
        }
	}

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the timer while the activity is not in the foreground. onResume starts it again.
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Called by the swipe gesture and by the timer. When records are still pending upload, it
     * uploads them instead of reloading and ends the refresh state at once. Otherwise it asks
     * MyApp to reload the selected dispensary and waits on a background thread before clearing the
     * indicators.
     */
    @Override
    public void onRefresh()
    {
        if(IsRefreshing == false)
        {
            MyDICollectionAdapter.notifyDataSetChanged();
            IsRefreshing = true;

            FABCollectAll.setVisibility(View.GONE);
            FABDeliverAll.setVisibility(View.GONE);

            if (((MyApp) MyApp.GET_APP_CONTEXT()).AnyRecordsNotUploaded()) {

                //if anything is selected, unselect all...
                ((MyApp) MyApp.GET_APP_CONTEXT()).UnselectAllDeliveryItems();

                ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD();
                ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD_NOTES();

                Toast.makeText((MyApp) MyApp.GET_APP_CONTEXT(), "Uploading...", Toast.LENGTH_SHORT).show();

                // The upload branch finishes synchronously, so the spinner, the flag and any
                // timer-created dialog are all reset here rather than in ClearProgressIndicators.
                SRL.setRefreshing(false);
                IsRefreshing = false;

                if (MyProgress != null)
                    MyProgress.dismiss();
            }

            else
            {
                try {
                    // A reload is requested only when no dispensary is already refreshing. The
                    // wait below still runs either way, so an ongoing refresh is waited on as
                    // well.
                    if (((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing() == false) {
                        ((MyApp) MyApp.GET_APP_CONTEXT()).RefreshDispensary(((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetDispensaryID());
                    }

                    new Thread() {
                        public void run() {

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());
                            // With UseFastRefresh on, the thread waits a fixed 7 seconds.
                            // Otherwise it loops until MyApp reports that no dispensary is
                            // refreshing. Either way it then calls ClearProgressIndicators, which
                            // moves the UI work back onto the main thread.
                            if (prefs.getBoolean("UseFastRefresh", false) == true)
                                try {
                                    Thread.sleep(7000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    ClearProgressIndicators();
                                }

                            else
                                while (((MyApp) MyApp.GET_APP_CONTEXT()).AnyDispensariesRefreshing() == true) {

                                }

                            ClearProgressIndicators();
                        }
                    }.start();
                }

                catch (Exception e)
                {
                    // Any exception while starting the refresh still resets the spinner, the flag
                    // and the dialog, so the screen does not stay stuck in the refreshing state.
                    ClearProgressIndicators();
                }
            }
        }
    }

    /**
     * May be called from the background thread in onRefresh, so all its view work is posted with
     * runOnUiThread. It rebuilds the current filter with the selection cleared, so items changed
     * by the reload show up.
     */
    protected void ClearProgressIndicators()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                SRL = (SwipeRefreshLayout) findViewById(R.id.SRL);
                SRL.setRefreshing(false);
                IsRefreshing = false;
                SetFilter(mFilter, true);

                if (MyProgress != null)
                    try {
                        MyProgress.dismiss();
                    }
                    catch (NullPointerException nullEx)
                    {

                    }

                MyDICollectionAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens one item's prescriptions. All selections are cleared first, and the item is stored in
     * MyApp as the selected delivery item for PrescriptionsActivity to use.
     */
    protected void SelectIndividual(DeliveryItem DI)
    {
        ((MyApp)MyApp.GET_APP_CONTEXT()).UnselectAllDeliveryItems();

        Intent mainIntent = new Intent(getApplicationContext(), PrescriptionsActivity.class);
        ((MyApp)MyApp.GET_APP_CONTEXT()).SET_SELECTED_DELIVERY_ITEM(DI);
        MyDICollectionAdapter.notifyDataSetChanged();

        startActivity(mainIntent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);	
    	setContentView(R.layout.activity_select_delivery_items);

        SRL = (SwipeRefreshLayout) findViewById(R.id.SRL);
        SRL.setOnRefreshListener(this);

        // setDistanceToTriggerSync is applied only on API level 21 and above. Older versions keep
        // the default pull distance.
        if (Build.VERSION.SDK_INT >= 21)
            SRL.setDistanceToTriggerSync(100);

        llMain = (LinearLayout)findViewById(R.id.llMain);
    	
    	MyDICollectionListView = (ListView)findViewById(R.id.lvDICollection);
        MyDICollectionListView.setTextFilterEnabled(true);

        FABCollectAll = (FloatingActionButton)findViewById(R.id.FABCollectAll);
        FABDeliverAll = (FloatingActionButton)findViewById(R.id.FABDeliverAll);

        animShow = AnimationUtils.loadAnimation(this, R.anim.view_show_from_bottom);
        animHide = AnimationUtils.loadAnimation( this, R.anim.view_hide_to_bottom);

        // A long press opens the item directly. The type check is needed because SetFilter may
        // have installed a String placeholder adapter when the list is empty.
        MyDICollectionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {

                if(DeliveryItem.class.isInstance(MyDICollectionListView.getItemAtPosition(position)))
                {
                    SelectIndividual((DeliveryItem) MyDICollectionListView.getItemAtPosition(position));
                }

                return true;
            }
        });

    	// A tap either opens the item or toggles its selection. It opens the item when check boxes
    	// are hidden for the current filter and the settings password is correct, or when the item
    	// is a home delivery that has been collected but not yet delivered. In all other cases it
    	// toggles the selection.
    	MyDICollectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

                if(DeliveryItem.class.isInstance(MyDICollectionListView.getItemAtPosition(position)))
                {
                    Boolean SelectAutomatically = false;

                    if(prefs.getBoolean("HideCollectionCheckBoxes", false) == true)
                        if(mFilter.equals("Collection"))
                            if( ((MyApp) MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect() == true)
                                SelectAutomatically = true;

                    if(prefs.getBoolean("HideDeliveryCheckBoxes", false) == true)
                        if(mFilter.equals("Delivery"))
                            if( ((MyApp) MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect() == true)
                                SelectAutomatically = true;

                    // Hidden check boxes leave no way to build a multi-selection, so a tap opens
                    // the item as a long press would.
                    if(SelectAutomatically == true)
                    {
                        //behave as if longclicked...
                        SelectIndividual((DeliveryItem) MyDICollectionListView.getItemAtPosition(position));
                    }

                    else
                    {
                        DeliveryItem DI = ((DeliveryItem)MyDICollectionListView.getItemAtPosition(position));

                        if( (DI.GetCollectedBy() != null) && (DI.GetDeliveredBy() == null) && (DI.GetWardID().equals("HOME")))
                        {
                            //behave as if longclicked (only home deliveries)...
                            SelectIndividual((DeliveryItem) MyDICollectionListView.getItemAtPosition(position));
                        }

                        else
                        {
                            ((DeliveryItem)MyDICollectionListView.getItemAtPosition(position)).SetSelected(!((DeliveryItem)MyDICollectionListView.getItemAtPosition(position)).GetSelected());

                            // Only the selection changes here, so the list is not rebuilt.
                            // RefreshFABVisibility redraws it through the adapter.
                            RefreshFABVisibility();
                        }
                    }
                }
    		}
    	});

        // Collects every selected item waiting for collection. Home-delivery items are not stamped
        // here; they need the collection barcode scanned instead. All other items get the current
        // time and user. For example, with one ward item and one HOME item selected, the ward item
        // is stamped and uploaded, the list is rebuilt, and the scanner then opens for the HOME
        // item.
        FABCollectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Boolean AnySelected = false;
                Boolean HomeDelivery = false;

                for (DeliveryItem DI : ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForCollection())
                    if(DI.GetSelected())
                    {
                        if(DI.GetWardID().equals("HOME"))
                        {
                            Toast.makeText(MyApp.GET_APP_CONTEXT(), "Please scan the home delivery collection barcode to collect.", Toast.LENGTH_SHORT).show();
                            HomeDelivery = true;
                        }

                        else
                        {
                            DI.SetTimeCollected(Calendar.getInstance().getTime());
                            DI.SetCollectedBy(((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID());

                            AnySelected = true;
                        }
                    }

                if(AnySelected == true)
                {
                    ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD();
                    // Rebuilding with ClearSelected true also unselects every item and hides both
                    // floating buttons.
                    SetFilter("Collection", true);
                    Toast.makeText((MyApp)MyApp.GET_APP_CONTEXT(), "All selected items collected by " + ((MyApp)MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName() + ".", Toast.LENGTH_SHORT).show();
                }

                if(HomeDelivery == true)
                    StartScanner();
            }
        });

        // Delivers the selected items. Scanning a ward user code is skipped only when the settings
        // password is correct and DontRequireWardUserCode is set. In that case the signature
        // screen opens for the first selected item found, signed as that item's first ward user
        // ID, and the loop stops there.
        FABDeliverAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

                Boolean AskForCodeSp = false;

                if( ((MyApp)MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect() == true)
                    if(prefs.getBoolean("DontRequireWardUserCode", false) == true)
                        AskForCodeSp = true;

                if(AskForCodeSp == true)
                {
                    for (DeliveryItem DI : ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForDelivery())
                    {
                        if (DI.GetSelected())
                        {
                            Intent mainIntent = new Intent(MyApp.GET_APP_CONTEXT(), GetSignatureActivity.class);
                            mainIntent.putExtra("SignedByWardUserID", DI.GetWardUserIDs()[0]);
                            startActivity(mainIntent);
                            overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);

                            return;
                        }
                    }
                }

                else
                {
                    // The scanned code comes back through onActivityResult, where an unprefixed
                    // code is handled as a type "O" user code.
                    StartScanner();
                    Toast.makeText(MyApp.GET_APP_CONTEXT(), "Please scan a user code that can authorise this delivery.", Toast.LENGTH_SHORT).show();
                }
            }
        });        
    }

    /**
     * Shows the collect button only on the Collection filter and the deliver button only on the
     * Delivery filter, and each only when at least one item of the whole dispensary is selected.
     * The show animation plays only when a button goes from gone to visible, so repeated calls do
     * not replay it.
     */
    private void RefreshFABVisibility()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

        try
        {
            Boolean AnySelected = false;

            for (DeliveryItem DI : ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItems())
            {
                if (DI.GetSelected())
                    AnySelected = true;
            }

            if ((AnySelected == true) && mFilter.equals("Collection"))
            {
                if(FABCollectAll.getVisibility() == View.GONE) {
                    FABCollectAll.startAnimation(animShow);
                    FABCollectAll.setVisibility(View.VISIBLE);
                }
            }

            else
                FABCollectAll.setVisibility(View.GONE);

            if ((AnySelected == true) && mFilter.equals("Delivery"))
            {
                if(FABDeliverAll.getVisibility() == View.GONE) {
                    FABDeliverAll.startAnimation(animShow);
                    FABDeliverAll.setVisibility(View.VISIBLE);
                }
            }

            else
                FABDeliverAll.setVisibility(View.GONE);

            MyDICollectionAdapter.notifyDataSetChanged();
        }

        catch(ClassCastException ccEx)
        {

        }
    }

    /**
     * Each sound uses its own MediaPlayer, released once playback completes, so repeated scans do
     * not keep players alive.
     */
    private void PlayBeep()
    {
        MediaPlayer mp = MediaPlayer.create(MyApp.GET_APP_CONTEXT(), R.raw.beep);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });

        mp.start();
    }

    private void PlayError()
    {
        MediaPlayer mp = MediaPlayer.create(MyApp.GET_APP_CONTEXT(), R.raw.error);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });

        mp.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // IntentIntegrator returns null for results that are not scans, and cancelled scans have
        // null contents. Both are ignored by the check below.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null && scanResult.getContents() != null)
        {
            String Content = scanResult.getContents();
            String[] parts = null;

            // The part before the first "$" or "%" gives the code type. A code with neither is
            // prefixed so it is read as a user code. For example, "1234" becomes "O$1234" and
            // splits to ["O", "1234"], while "Z$BAG17" splits to ["Z", "BAG17"]. The -1 limit
            // keeps trailing empty parts. "$" takes priority when both separators appear.
            if (Content.contains("$") == false && Content.contains("%") == false)
            {
                //no type prefix, treat as a type "O" code
                Content = "O$" + Content;

                parts = Content.split("\\$", -1);
            }

            else
            {
                if (Content.contains("$") == true)
                    parts = Content.split("\\$", -1);

                else if (Content.contains("%") == true)
                    parts = Content.split("\\%", -1);
            }

            // The branches below test separate prefixes ("Z" with NOT, WAR3 or BAG, and "O"), so a
            // scan matches at most one of them. A NOT code adds parts[1], with every "NOT"
            // removed, as a note on each selected item. For example, "NOTLate" adds "Late".
            if (parts[0].equals("Z") && parts[1].startsWith("NOT") == true)
            {
                Boolean UploadNeeded = false;

                for (DeliveryItem DI : ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItems())
                {
                    if (DI.GetSelected())
                    {
                        DI.GetNotes().add(parts[1].replace("NOT", ""));
                        UploadNeeded = true;
                    }
                }

                if (UploadNeeded) {
                    PlayBeep();
                    Toast.makeText((MyApp) MyApp.GET_APP_CONTEXT(), "Note added to selected prescriptions.", Toast.LENGTH_SHORT).show();
                    ((MyApp) MyApp.GET_APP_CONTEXT()).TRY_UPLOAD_NOTES();

                    // A "NOT+" code also warns that deliveries were moved to another dispensary.
                    // The list is not refreshed here.
                    if(parts[1].startsWith("NOT+") == true)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Attention");
                        builder.setMessage("You have moved some deliveries to another dispensary. If you're currently online, you should refresh the screen to ensure your deliveries list is accurate.");
                        builder.setPositiveButton("OK",null);

                        AlertDialog alert  = builder.create();
                        alert.show();
                    }
                }

                else {
                    PlayError();
                    Toast.makeText((MyApp) MyApp.GET_APP_CONTEXT(), "No prescriptions selected to add note to.", Toast.LENGTH_SHORT).show();
                }
            }

            // A WAR3 code collects the selected ward items waiting for collection whose ward ID
            // equals the code without "WAR3". For example, "Z$WAR3W12" matches ward "W12".
            // Selected items of any other ward stay uncollected.
            if (parts[0].equals("Z") && parts[1].startsWith("WAR3") == true)
            {
                Boolean AnyToCollect = false;

                for (DeliveryItem DI : ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForCollection())
                    if(DI.GetSelected())
                        if(DI.GetIsWard())
                            if(DI.GetWardID().equals(parts[1].replace("WAR3", "")))
                            {
                                DI.SetTimeCollected(Calendar.getInstance().getTime());
                                DI.SetCollectedBy(((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID());

                                AnyToCollect = true;
                            }

                if(AnyToCollect == true)
                {
                    PlayBeep();
                    MyDICollectionAdapter.notifyDataSetChanged();
                    Toast.makeText((MyApp)MyApp.GET_APP_CONTEXT(), "All selected items collected by " + ((MyApp)MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName() + ".", Toast.LENGTH_SHORT).show();
                }

                else
                {
                    PlayError();
                    Toast.makeText((MyApp)MyApp.GET_APP_CONTEXT(), "No items to collect.", Toast.LENGTH_SHORT).show();
                }
            }

            // A BAG code works like the ward code, but matches selected bag items on their bag ID.
            // For example, "Z$BAG17" matches bag "17".
            if (parts[0].equals("Z") && parts[1].startsWith("BAG") == true)
            {
                Boolean AnyToCollect = false;

                for (DeliveryItem DI : ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForCollection())
                    if(DI.GetSelected())
                        if(DI.GetIsBag())
                            if(DI.GetBagID().equals(parts[1].replace("BAG", "")))
                            {
                                DI.SetTimeCollected(Calendar.getInstance().getTime());
                                DI.SetCollectedBy(((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID());

                                AnyToCollect = true;
                            }

                if(AnyToCollect == true)
                {
                    PlayBeep();
                    MyDICollectionAdapter.notifyDataSetChanged();
                    Toast.makeText((MyApp)MyApp.GET_APP_CONTEXT(), "All selected items collected by " + ((MyApp)MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName() + ".", Toast.LENGTH_SHORT).show();
                }

                else
                {
                    PlayError();
                    Toast.makeText((MyApp)MyApp.GET_APP_CONTEXT(), "No items to collect.", Toast.LENGTH_SHORT).show();
                }
            }

            // A user code is acted on only while MyApp counts at least one selected item. Any
            // other scan of type "O" does nothing.
            if (parts[0].equals("O") && ((MyApp)MyApp.GET_APP_CONTEXT()).GetSelectedDeliveryItemsCount() > 0)
            {
                if(parts[1].equals("HOME"))
                {
                    PlayError();
                    Toast.makeText(MyApp.GET_APP_CONTEXT(), "This is the Home Delivery User barcode. Please scan the Home Delivery Collection barcode to collect home deliveries.", Toast.LENGTH_LONG).show();
                }

                else
                {
                    // AnyValidCodes starts true and turns false as soon as one selected item
                    // rejects the scanned user. A single rejection therefore blocks the whole
                    // delivery.
                    Boolean AnyValidCodes = true;
                    Boolean AnyRequireSig = false;

                    for (DeliveryItem DI : ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForDelivery())
                    {
                        if (DI.GetSelected())
                        {
                            //If it's an invalid ward user
                            if (DI.IsValidWardUser(parts[1]) == false)
                                AnyValidCodes = false;

                            if (DI.GetRequiresSig() == true)
                                AnyRequireSig = true;
                        }
                    }

                    if (AnyValidCodes == true)
                    {
                        PlayBeep();

                        // If any selected item needs a signature, the signature screen takes over
                        // with the scanned user ID and this activity finishes. Otherwise all
                        // selected items are stamped delivered here.
                        if (AnyRequireSig == true) {

                            Intent mainIntent = new Intent(MyApp.GET_APP_CONTEXT(), GetSignatureActivity.class);
                            mainIntent.putExtra("SignedByWardUserID", parts[1]);
                            startActivity(mainIntent);
                            overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);

                            finish();
                        }

                        else
                        {
                            // One Calendar read is shared by the loop, so every item delivered by
                            // this scan gets the same timestamp.
                            Calendar cal = Calendar.getInstance();

                            for (DeliveryItem DI : ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForDelivery()) {
                                if (DI.GetSelected()) {
                                    DI.SetTimeDelivered(cal.getTime());
                                    DI.SetDeliveredBy(((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserID());
                                }
                            }

                            Toast.makeText((MyApp) MyApp.GET_APP_CONTEXT(), "Thank you! Items successfully delivered by " + ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName() + ".", Toast.LENGTH_SHORT).show();

                            MyDICollectionAdapter.notifyDataSetChanged();
                        }
                    }

                    else {
                        PlayError();
                        Toast.makeText((MyApp) MyApp.GET_APP_CONTEXT(), "User cannot authorise all selected deliveries.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Shows the container that holds the filter fragment. onResume calls it after placing the
     * fragment.
     */
    private void SetControlVisible()
    {
        rlCollectedFilter = (RelativeLayout) findViewById(R.id.rlCollectedFilter);
        rlCollectedFilter.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the list for a filter: "Collection", "Delivery" or "Delivered". When ClearSelected
     * is true, it first unselects everything and resets the select-all toggle. A missing user or
     * dispensary sends the app back to the login screen in a cleared task, because the list cannot
     * be built without them.
     */
    public void SetFilter(String FilterText, Boolean ClearSelected){

        if(((MyApp)MyApp.GET_APP_CONTEXT()).GET_PTS_USER() == null)
        {
            Toast.makeText((MyApp) MyApp.GET_APP_CONTEXT(), "User is null.", Toast.LENGTH_SHORT).show();

            Intent mainIntent = new Intent(getApplicationContext(), LoginActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

            finish();
        }

        else if(((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY() == null)
        {
            Toast.makeText((MyApp) MyApp.GET_APP_CONTEXT(), "Dispensary is null.", Toast.LENGTH_SHORT).show();

            Intent mainIntent = new Intent(getApplicationContext(), LoginActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

            finish();
        }

        else
        {

            if (ClearSelected) {
                //if anything is selected, unselect all...
                ((MyApp) MyApp.GET_APP_CONTEXT()).UnselectAllDeliveryItems();
                LastSelectedAll = false;
            }

            // The old adapter is detached and both floating buttons are hidden before the new list
            // is built. Callers that keep the selection have to call RefreshFABVisibility
            // afterwards.
            MyDICollectionListView.setAdapter(null);

            FABCollectAll.setVisibility(View.GONE);
            FABDeliverAll.setVisibility(View.GONE);

            // Filter text that matches none of the three names leaves this list empty, so the
            // placeholder below is shown.
            List<DeliveryItem> Items = new LinkedList<DeliveryItem>();

            if (FilterText.equals("Collection")) {
                invalidateOptionsMenu();
                setTitle("Items Waiting For Collection");

                Items.addAll(((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForCollection());
            }

            if (FilterText.equals("Delivery")) {
                invalidateOptionsMenu();
                setTitle("Items Waiting For Delivery");

                Items.addAll(((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForDelivery());
            }

            if (FilterText.equals("Delivered")) {
                invalidateOptionsMenu();
                setTitle("Delivered Items");

                Items.addAll(((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsDelivered());
            }

            // The adapter gets its own copy of the filtered items. Later changes to the dispensary
            // only show up after SetFilter runs again.
            MyDICollectionAdapter = new DeliveryItemAdapter(this, Items);
            MyDICollectionListView.setAdapter(MyDICollectionAdapter);

            MyDICollectionAdapter.notifyDataSetChanged();

            // For an empty list, a one-line String adapter replaces the item adapter. This is why
            // the click handlers check item types, and why an empty screen asks the user to pull
            // down to refresh.
            if (MyDICollectionListView.getCount() == 0) {
                ArrayAdapter<String> noitems = new ArrayAdapter<String>(this, R.layout.normal_listitem, R.id.tvDescription, new String[]{"No deliveries found. Pull down to refresh."});

                MyDICollectionListView.setAdapter(noitems);

            } else {
                MyDICollectionListView.setVisibility(View.VISIBLE);
            }

            // mFilter is updated only after the list is built. The menu rebuilt through
            // invalidateOptionsMenu and any later RefreshFABVisibility call read this value.
            mFilter = FilterText;

            // The fragment is found by its container id. It may be absent if SetFilter runs before
            // onResume has placed it, hence the null check.
            CollectedFilterFragment filter = (CollectedFilterFragment) getFragmentManager().findFragmentById(R.id.rlCollectedFilterPlaceholder);

            if (filter != null)
                filter.UpdateFilterCounts();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Starts a ZXing scan with a capture activity that is free to rotate. The library's own beep
     * is turned off because onActivityResult plays a beep or an error sound depending on the
     * outcome.
     */
    protected void StartScanner()
    {
        IntentIntegrator integrator = new IntentIntegrator(SelectDeliveryItemsActivity.this);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }
}
