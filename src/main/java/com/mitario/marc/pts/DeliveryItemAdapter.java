/*
 * Builds one list row per DeliveryItem, showing its text, a subtitle, a checkbox and a cloud
 * status icon. getView reuses or inflates the row and fills the text. It then decides the checkbox
 * state from default shared preferences and the item's collected and delivered fields. It picks
 * the icon through a chain of checks in which later checks overwrite earlier ones. Items are
 * changed as a side effect: their selected flag is cleared whenever a rule hides their checkbox.
 * Upload progress and error flags are read from the object returned by MyApp.GET_APP_CONTEXT().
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

public class DeliveryItemAdapter extends ArrayAdapter<DeliveryItem> {
    private Context mContext;

    public DeliveryItemAdapter(Context context, List<DeliveryItem> main_task) {
        // Resource id 0 is passed because getView inflates its own layout, so the base class's
        // default row view is never used.
        super(context, 0, main_task);
        mContext = context;
    }

    @Override
    public View getView(int main_task_position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DeliveryItem MainTask = getItem(main_task_position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.checked_listitem_with_icons_and_subtitle, parent, false);
        }

        TextView tv_task_description = (TextView) convertView.findViewById(R.id.tvDescription);
        tv_task_description.setText(MainTask.toString());

        TextView tvSubtitle = (TextView) convertView.findViewById(R.id.tvSubtitle);

        if(MainTask.GetIsBag()) {
            String strLocation = MainTask.GetWardDesc();
            // Parentheses become a separator, so "Ward 5 (Bed 2)" gives "Ward 5 | Bed 2". For
            // "(Bed 2)" the result "| Bed 2" starts with the separator, and the next line removes
            // every "| ", giving "Bed 2".
            strLocation = strLocation.replace("(", "| ").replace(")", "");
            if(strLocation.startsWith("| ")) strLocation = strLocation.replace("| ", "");
            tvSubtitle.setText(strLocation);
        }
        else{
            tvSubtitle.setText(MainTask.GetPrescriptionCount()+" Prescriptions");
        }

        ImageView ivCheck = (ImageView) convertView.findViewById(R.id.ivCheck);
        ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);
        ImageView icon2 = (ImageView) convertView.findViewById(R.id.ivIcon2);
        icon2.setImageResource(R.mipmap.ic_chevron_right_black_24dp);
        icon2.setVisibility(View.VISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

        // Reset to visible and enabled first because a recycled row may have hidden or disabled
        // the checkbox for an earlier item.
        ivCheck.setVisibility(View.VISIBLE);
        ivCheck.setEnabled(true);

        // An uncollected item loses its checkbox only when the preference is on and
        // SettingsPasswordCorrect() is true. Its selection is cleared so a hidden checkbox cannot
        // leave the item selected.
        if(prefs.getBoolean("HideCollectionCheckBoxes", false)
                && MainTask.GetCollectedBy() == null){
            if(((MyApp) MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect()) {
                ivCheck.setVisibility(View.GONE);
                MainTask.SetSelected(false);
            }
        }
        //hide whichever checkboxes are appropriate
        if(prefs.getBoolean("HideDeliveryCheckBoxes", false)
                && MainTask.GetCollectedBy() != null
                && MainTask.GetDeliveredBy() == null){
            if(((MyApp) MyApp.GET_APP_CONTEXT()).SettingsPasswordCorrect()) {
                ivCheck.setVisibility(View.GONE);
                MainTask.SetSelected(false);
            }
        }

        //set appearance based on whether selected or not
        if (MainTask.GetSelected() == true) {
            ivCheck.setImageResource(R.mipmap.ic_check_box_black_24dp);
            tv_task_description.setSelected(true);
        }
        else {
            ivCheck.setImageResource(R.mipmap.ic_check_box_outline_blank_black_24dp);
            tv_task_description.setSelected(false);
        }

        //set upload status icons

        icon.setVisibility(View.INVISIBLE);
        // The tag is reset because a recycled row may still carry "pending" from an earlier item.
        // The tag later decides whether the upload or warning image applies.
        icon.setTag("");

        // With unsent notes the icon shows as queued; when all notes are uploaded the next block
        // shows it as done. With no notes neither block runs and the icon stays invisible.
        if( MainTask.GetNotes().size() != MainTask.GetUploadedNotesCount()  && MainTask.GetNotes().size() != 0) {
            icon.setImageResource(R.mipmap.ic_cloud_queue_black_24dp);
            icon.setTag("pending");
            icon.setVisibility(View.VISIBLE);
        }

        if( MainTask.GetNotes().size() == MainTask.GetUploadedNotesCount() && MainTask.GetNotes().size() != 0) {
            icon.setImageResource(R.mipmap.ic_cloud_done_black_24dp);
            icon.setVisibility(View.VISIBLE);
        }

        // Collection state overrides the note icon. If the item is not uploaded and not already
        // collected on the server, the checkbox stays visible but disabled. If it is already on
        // the server, the note-based icon is kept.
        if(MainTask.GetCollectedBy() != null) {
            if(MainTask.GetCollectionUploaded() == true) {
                icon.setImageResource(R.mipmap.ic_cloud_done_black_24dp);
                icon.setVisibility(View.VISIBLE);
                if( MainTask.GetNotes().size() != MainTask.GetUploadedNotesCount()  && MainTask.GetNotes().size() != 0) {
                    icon.setImageResource(R.mipmap.ic_cloud_queue_black_24dp);
                    icon.setTag("pending");
                }
            }
            else if(MainTask.GetIsAlreadyCollectedOnServer() == false) {
                icon.setImageResource(R.mipmap.ic_cloud_queue_black_24dp);
                icon.setVisibility(View.VISIBLE);
                ivCheck.setVisibility(View.VISIBLE);
                ivCheck.setEnabled(false);
                icon.setTag("pending");
            }
        }

        // Delivery state takes priority over both earlier steps. The icon is hidden first and
        // shown again only if the delivery was uploaded or is still queued.
        if(MainTask.GetDeliveredBy() != null) {
            icon.setVisibility(View.INVISIBLE);
            if(MainTask.GetDeliveryUploaded() == true) {
                icon.setImageResource(R.mipmap.ic_cloud_done_black_24dp);
                icon.setVisibility(View.VISIBLE);
                if( MainTask.GetNotes().size() != MainTask.GetUploadedNotesCount()  && MainTask.GetNotes().size() != 0) {
                    icon.setImageResource(R.mipmap.ic_cloud_queue_black_24dp);
                    icon.setTag("pending");
                }
            }
            else if(MainTask.GetIsAlreadyDeliveredOnServer() == false) {
                icon.setImageResource(R.mipmap.ic_cloud_queue_black_24dp);
                icon.setVisibility(View.VISIBLE);
                icon.setTag("pending");
            }
        }

        // The error check comes second, so a warning replaces the upload image when both flags are
        // set.
        if(icon.getTag() == "pending") {
            if(((MyApp) MyApp.GET_APP_CONTEXT()).IS_UPLOADING) {
                icon.setImageResource(R.mipmap.ic_cloud_upload_black_24dp);
            }
            if(((MyApp) MyApp.GET_APP_CONTEXT()).IS_UPLOAD_ERROR) {
                icon.setImageResource(R.mipmap.ic_warning_black_24dp);
            }
        }

        // A collected but undelivered HOME item hides its checkbox, but its selection is left
        // unchanged.
        if(MainTask.GetCollectedBy() != null
                && MainTask.GetDeliveredBy() == null
                && MainTask.GetWardID().equals("HOME")) {
            ivCheck.setVisibility(View.GONE);
        }

        // This rule runs last, so a fully delivered item hides even a checkbox that the collection
        // step left visible but disabled.
        if(MainTask.GetCollectedBy() != null
                && MainTask.GetDeliveredBy() != null) {
            ivCheck.setVisibility(View.GONE);
            MainTask.SetSelected(false);
        }

        return convertView;
    }
}
