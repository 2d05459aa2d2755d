/*
 * Shows a three-way filter chooser (collection, delivery, delivered) plus three count labels,
 * hosted by SelectDeliveryItemsActivity, which every filter change is cast to and sent to. The
 * chosen button is stored under "FilterRadioButton" in the "Prefs" preferences file. Each listener
 * writes that key, and onResume reads it back to restore the choice and re-apply the filter.
 * onCreateView must run before onResume or UpdateFilterCounts, because it assigns the view fields
 * both of them use.
 */
package com.mitario.marc.pts;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

public class CollectedFilterFragment extends Fragment {
    /**
     * Count labels, filled only by UpdateFilterCounts.
     */
    TextView tvWFCCount;
    TextView tvWFDCount;
    TextView tvDeliveredCount;

    /**
     * Exclusivity among these buttons is kept by each listener unchecking the other two.
     */
    RadioButton rbDelivered;
    RadioButton rbCollection;
    RadioButton rbDelivery;

    public static final String DEFAULT_FRAGMENT_TAG = "CollectedFilterFragment";

    public CollectedFilterFragment() {
        // Required empty public constructor
    }

    public static CollectedFilterFragment newInstance() {
        // No arguments are placed in the bundle, and none are read back.
        CollectedFilterFragment fragment = new CollectedFilterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mode 0 is the private mode, and this is the same file the listeners write to.
        SharedPreferences prefs = MyApp.GET_APP_CONTEXT().getSharedPreferences("Prefs", 0);

        // Clearing all three first leaves only the restored button checked; listeners fired with
        // isChecked false do nothing.
        rbDelivered.setChecked(false);
        rbCollection.setChecked(false);
        rbDelivery.setChecked(false);

        // With nothing saved, the default "rbCollection" applies. Setting a button to true also
        // fires its listener, so SetFilter runs a second time and the key is rewritten with the
        // same value. A stored value matching no case leaves every button unchecked and sets no
        // filter.
        switch (prefs.getString("FilterRadioButton", "rbCollection")) {
            case "rbDelivered":
                ((SelectDeliveryItemsActivity)getActivity()).SetFilter("Delivered", true);
                rbDelivered.setChecked(true);
                break;
            case "rbDelivery":
                ((SelectDeliveryItemsActivity)getActivity()).SetFilter("Delivery", true);
                rbDelivery.setChecked(true);
                break;
            case "rbCollection":
                ((SelectDeliveryItemsActivity)getActivity()).SetFilter("Collection", true);
                rbCollection.setChecked(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_collected_filter, container, false);

        // Views are looked up once here and kept in fields for onResume and UpdateFilterCounts.
        tvWFCCount = (TextView) rootView.findViewById(R.id.tvWFCCount);
        tvWFDCount = (TextView) rootView.findViewById(R.id.tvWFDCount);
        tvDeliveredCount = (TextView) rootView.findViewById(R.id.tvDeliveredCount);

        rbDelivered = (RadioButton) rootView.findViewById(R.id.rbDelivered);
        rbCollection = (RadioButton) rootView.findViewById(R.id.rbCollection);
        rbDelivery = (RadioButton) rootView.findViewById(R.id.rbDelivery);


        rbCollection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acting only on checks stops recursion: unchecking the other two fires their
                // listeners with false, which they ignore.
                if (isChecked) {
                    ((SelectDeliveryItemsActivity) getActivity()).SetFilter("Collection", true);
                    rbDelivered.setChecked(false);
                    rbDelivery.setChecked(false);
                    SharedPreferences.Editor prefedit = MyApp.GET_APP_CONTEXT().getSharedPreferences("Prefs", 0).edit();
                    prefedit.putString("FilterRadioButton", "rbCollection");
                    // commit writes synchronously, so the next onResume reads this choice.
                    prefedit.commit();
                }
            }
        });

        rbDelivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((SelectDeliveryItemsActivity) getActivity()).SetFilter("Delivery", true);
                    rbDelivered.setChecked(false);
                    rbCollection.setChecked(false);
                    SharedPreferences.Editor prefedit = MyApp.GET_APP_CONTEXT().getSharedPreferences("Prefs", 0).edit();
                    prefedit.putString("FilterRadioButton", "rbDelivery");
                    prefedit.commit();
                }
            }
        });

        rbDelivered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((SelectDeliveryItemsActivity) getActivity()).SetFilter("Delivered", true);
                    rbCollection.setChecked(false);
                    rbDelivery.setChecked(false);
                    SharedPreferences.Editor prefedit = MyApp.GET_APP_CONTEXT().getSharedPreferences("Prefs", 0).edit();
                    prefedit.putString("FilterRadioButton", "rbDelivered");
                    prefedit.commit();
                }
            }
        });


        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void UpdateFilterCounts() {
        // Each label shows a list size in parentheses; for example, 3 items waiting for collection
        // gives "(3)".
        tvWFCCount.setText("(" + ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForCollection().size() + ")");
        tvWFDCount.setText("(" + ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsWaitingForDelivery().size() + ")");
        tvDeliveredCount.setText("(" + ((MyApp)MyApp.GET_APP_CONTEXT()).GET_SELECTED_DISPENSARY().GetAllDeliveryItemsDelivered().size() + ")");
    }

}
