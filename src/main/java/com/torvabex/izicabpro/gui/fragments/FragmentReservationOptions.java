/*
 * Lets the user step three counters, for passengers, luggage and babies, up and down within fixed
 * bounds, then returns to the previous screen on validation. Each plus or minus handler clamps its
 * own count and then redraws all three through displayCounts. The counts live only in this
 * fragment's fields and start at zero. The validate button calls saveOptions before asking the
 * activity's screen handler to go back.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;

public class FragmentReservationOptions extends Fragment {
    private static final String TAG = FragmentReservationOptions.class.toString();
    /**
     * Counts start at zero; the handlers keep each one between zero and its maximum.
     */
    private int passengerCount = 0;
    private int luggageCount = 0;
    private int babyCount = 0;
    private TextView passengerCountTextView;
    private TextView luggageCountTextView;
    private TextView babyCountTextView;
    private EditText commentEditText;

    private ToggleButton wifiButton;
    private ToggleButton newspapersButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reservation_options, container, false);

        passengerCountTextView = (TextView) rootView.findViewById(R.id.account_passenger_count_textview);
        luggageCountTextView = (TextView) rootView.findViewById(R.id.account_luggage_count_textview);
        babyCountTextView = (TextView) rootView.findViewById(R.id.reservation_baby_count_textview);

        View passengerPlus = rootView.findViewById(R.id.reservation_passenger_plus_imageview);
        passengerPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The passenger maximum is fixed at 6 here; a plus tap at 6 leaves 6 and only
                // redraws.
                passengerCount = Math.min(passengerCount + 1, 6);
                displayCounts();
            }
        });
        View passengerMinus = rootView.findViewById(R.id.reservation_passenger_minus_imageview);
        passengerMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Math.max stops at zero, so minus at 0 only redraws the counters.
                passengerCount = Math.max(passengerCount - 1, 0);
                displayCounts();
            }
        });

        View luggagePlus = rootView.findViewById(R.id.reservation_luggage_plus_imageview);
        luggagePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Luggage is capped by Constants.MAX_LUGGAGE_COUNT instead of a literal.
                luggageCount = Math.min(luggageCount + 1, Constants.MAX_LUGGAGE_COUNT);
                displayCounts();
            }
        });
        View luggageMinus = rootView.findViewById(R.id.reservation_luggage_minus_imageview);
        luggageMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                luggageCount = Math.max(luggageCount - 1, 0);
                displayCounts();
            }
        });

        View babyPlus = rootView.findViewById(R.id.reservation_baby_plus_imageview);
        babyPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Baby seats are capped by Constants.MAX_BABY_COUNT.
                babyCount = Math.min(babyCount + 1, Constants.MAX_BABY_COUNT);
                displayCounts();
            }
        });
        View babyMinus = rootView.findViewById(R.id.reservation_baby_minus_imageview);
        babyMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                babyCount = Math.max(babyCount - 1, 0);
                displayCounts();
            }
        });

        View validateButton = rootView.findViewById(R.id.reservation_options_validate_button);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving runs before back(), while this fragment and its views are still on
                // screen.
                saveOptions();
                ((IzicabActivity) getActivity()).getScreenHandler().back();
            }
        });

        commentEditText = (EditText) rootView.findViewById(R.id.reservation_options_comment_edittext);
        wifiButton = (ToggleButton) rootView.findViewById(R.id.reservation_wifi_button);
        newspapersButton = (ToggleButton) rootView.findViewById(R.id.reservation_newspapers_button);

        // Runs after every view above has been looked up. displayCounts is not called here, so the
        // counters show the layout's own text until the first plus or minus tap.
        displayOptions();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rewrites all three counters at once, whichever one changed.
     */
    protected void displayCounts() {
        passengerCountTextView.setText(Integer.toString(passengerCount));
        luggageCountTextView.setText(Integer.toString(luggageCount));
        babyCountTextView.setText(Integer.toString(babyCount));
    }

    protected void displayOptions() {

    }

    protected void saveOptions() {

    }

}
