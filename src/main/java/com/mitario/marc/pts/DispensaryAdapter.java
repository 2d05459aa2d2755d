/*
 * Feeds a list of Dispensary objects into list rows, each row showing that dispensary's
 * description and a fixed icon that is made visible.
 */
package com.mitario.marc.pts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DispensaryAdapter extends ArrayAdapter<Dispensary> {

    private Context mContext;

    public DispensaryAdapter(Context context, List<Dispensary> Dispensaries) {
        // Resource ID 0 is passed because getView inflates its own row layout, so the adapter's
        // default layout is never used.
        super(context, 0, Dispensaries);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Dispensary Dispensary = getItem(position);

        // Recycled rows are reused and only missing ones are inflated. The text and icon are set
        // on every call, so a reused row never keeps another dispensary's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.normal_listitem_with_icons, parent, false);
        }

        TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
        tvDescription.setText(Dispensary.GetDispensaryDesc());

        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
        ivIcon.setImageResource(R.mipmap.ic_chevron_right_black_24dp);
        ivIcon.setVisibility(View.VISIBLE);

        return convertView;
    }

}
