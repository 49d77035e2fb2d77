/*
 * Screen for a third party's contact details, with name, phone and email fields. On validation it
 * runs saveThirdParty, then asks the activity's screen handler to go back. displayThirdParty runs
 * once, after the three text views have been looked up.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;

public class FragmentReservationThirdParty extends Fragment {
    private static final String TAG = FragmentReservationThirdParty.class.toString();
    private TextView nameTextView;
    private TextView phoneTextView;
    private TextView emailTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reservation_third_party, container, false);

        nameTextView = (TextView) rootView.findViewById(R.id.reservation_third_party_name);
        phoneTextView = (TextView) rootView.findViewById(R.id.reservation_third_party_phone);
        emailTextView = (TextView) rootView.findViewById(R.id.reservation_third_party_email);

        View validateButton = rootView.findViewById(R.id.reservation_third_party_validate_button);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving runs before back(), while the fields can still be read.
                saveThirdParty();
                ((IzicabActivity) getActivity()).getScreenHandler().back();
            }
        });

        displayThirdParty();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void saveThirdParty() {

    }

    protected void displayThirdParty() {

    }

}
