/*
 * Renders each Prescription as a list row with its description, a right chevron and a check icon.
 * getView reuses or inflates the row and reads the default shared preferences on every call. It
 * builds two flags from those preferences and from the delivery item currently selected on MyApp.
 * The check icon is shown only for a non-bag item whose ward ID is not "HOME", and only for a
 * prescription with full details while one flag holds. Its filled or empty state mirrors the
 * prescription's GetSelected value.
 */
package com.mitario.marc.pts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PrescriptionsAdapter extends ArrayAdapter<Prescription>{
	private Context mContext;

	/**
	 * Passes 0 as the layout resource because getView inflates its own row layout rather than
	 * relying on ArrayAdapter's default text view.
	 */
	public PrescriptionsAdapter(Context _context, List<Prescription> _PTSDispensaries) {
		super(_context, 0, _PTSDispensaries);
		mContext = _context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		final Prescription MyPrescription = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			// A row is inflated only when there is nothing to recycle, so every field set below
			// must be reset on each call or a recycled row keeps its previous prescription's
			// state.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.checked_listitem_with_icons, parent, false);
		}
		
		TextView MyDescription = (TextView) convertView.findViewById(R.id.tvDescription);
		MyDescription.setText(MyPrescription.toString());
		// Only a shown checkbox marks the description selected; a reused row starts unselected.
		MyDescription.setSelected(false);
		ImageView ChevronRight = (ImageView) convertView.findViewById(R.id.ivIcon);
		ChevronRight.setImageResource(R.mipmap.ic_chevron_right_black_24dp);
		ChevronRight.setVisibility(View.VISIBLE);
		ImageView Check = (ImageView) convertView.findViewById(R.id.ivCheck);

		// Preferences are re-read per row, so toggling a setting takes effect the next time the
		// list redraws.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

		Boolean EnableCollectionCheckBoxes = false;
		// Collection check boxes need the collection setting on, patient names downloaded (regular
		// or ad hoc), an item that is neither collected nor delivered yet, and a correct settings
		// password.
		if (prefs.getBoolean("EnableCollectionCheckBoxes", false) && (prefs.getBoolean("DownloadPatientsNames",false) || prefs.getBoolean("DownloadPatientsNamesAdHoc",false)) && ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetCollectedBy() == null && ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetDeliveredBy() == null && ((MyApp) MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect() == true)
			EnableCollectionCheckBoxes = true;
		Boolean EnableCheckBoxes = false;
		// Delivery check boxes need the same conditions except that the item must already be
		// collected; because GetCollectedBy is null for one flag and non-null for the other, at
		// most one of the two flags is true.
		if (prefs.getBoolean("EnableDeliveryCheckBoxes", false) && (prefs.getBoolean("DownloadPatientsNames",false) || prefs.getBoolean("DownloadPatientsNamesAdHoc",false)) && ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetCollectedBy() != null && ((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetDeliveredBy() == null && ((MyApp) MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect() == true)
			EnableCheckBoxes = true;
		
		// Bag items never show a check icon, whatever the flags say.
		if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetIsBag() == false) 
		{
			// GetWardID must return a non-null value here because equals is called on it; a ward
			// of "HOME" hides the check icon.
			if (((MyApp) MyApp.GET_APP_CONTEXT()).GET_SELECTED_DELIVERY_ITEM().GetWardID().equals("HOME") == false)
			{
				// Both branches draw identically; they differ only in which flag let them through.
				if (EnableCheckBoxes && MyPrescription.HasFullDetails) {
					Check.setVisibility(View.VISIBLE);
					if (MyPrescription.GetSelected() == true) {
						Check.setImageResource(R.mipmap.ic_check_box_black_24dp);
						MyDescription.setSelected(true);
					} else {
						Check.setImageResource(R.mipmap.ic_check_box_outline_blank_black_24dp);
						MyDescription.setSelected(false);
					}
				} else if (EnableCollectionCheckBoxes && MyPrescription.HasFullDetails) {
					Check.setVisibility(View.VISIBLE);
					if (MyPrescription.GetSelected() == true) {
						Check.setImageResource(R.mipmap.ic_check_box_black_24dp);
						MyDescription.setSelected(true);
					} else {
						Check.setImageResource(R.mipmap.ic_check_box_outline_blank_black_24dp);
						MyDescription.setSelected(false);
					}
				} else {
					// Reached when the prescription lacks full details or neither flag is set.
					Check.setVisibility(View.GONE);
				}			
			}
			else
			{
				Check.setVisibility(View.GONE);
			}
		}
		else			
		{
			Check.setVisibility(View.GONE);
		}

		// Return the completed view to render on screen
		return convertView;
	}
}
