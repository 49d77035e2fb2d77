/*
 * Builds the end-of-ride screen for a reservation settled in cash. It inflates the close layout,
 * fills it with fixed paid-ride texts, hides the paid image and clears the amount header. The
 * reservation id comes from the fragment arguments, which must be set because getArguments() is
 * used without a null check. Tapping the single button hands that id to the hosting
 * IzicabActivity's requestCloseJourney with the payment mode "CASH"; no amount is shown or sent.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.model.ReservationData;

import java.text.DecimalFormat;

/**
 * Manage the user close course
 */
public class FragmentClose extends Fragment {

    private static final String TAG = FragmentClose.class.toString();

    private IzicabActivity activity;

    private ReservationData reservationData;
    private ImageView close_payed_image;
    private String resaId;
    private String paymentMode;
    private double price;
    private String currency;
    private static final DecimalFormat PRICE_FORMAT_0 = new DecimalFormat("#,###");
    private static final DecimalFormat PRICE_FORMAT_1 = new DecimalFormat("#,###.0");
    private static final DecimalFormat PRICE_FORMAT_2 = new DecimalFormat("#,###.00");
    private DecimalFormat priceFormat;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        // Inflate layout
        View rootView = inflater.inflate(R.layout.close, container, false);

        TextView amount = (TextView) rootView.findViewById(R.id.close_amount_textview);
        TextView message = (TextView) rootView.findViewById(R.id.close_textview);
        TextView invoicing = (TextView) rootView.findViewById(R.id.close_amount_header);
        close_payed_image = (ImageView) rootView.findViewById(R.id.close_payed_image);

        amount.setText(R.string.close_resa_paid);
        message.setText(R.string.close_resa_without_amount);


        // With one argument, setTextSize takes scaled pixels, so the message is drawn at 30sp.
        message.setTextSize(30);
        invoicing.setText("");


        // Parent activity
        activity = (IzicabActivity) getActivity();

        // Retrieve the reservation id from the bundle if defined
        Bundle b = getArguments();

        // Without a "resaId" key, resaId stays null and the button passes that null on to
        // requestCloseJourney.
        if(b.containsKey("resaId"))
            resaId = b.getString("resaId");



        close_payed_image.setVisibility(View.GONE);

        final Button validate = (Button) rootView.findViewById(R.id.close_validate_button);

        // The label is set here as a literal, replacing any text the layout gives the button.
        validate.setText("COURSE PAYÉE");

        // User validation
        validate.setOnClickListener(
            new View.OnClickListener() {
                // Reads getActivity() at click time rather than the activity field, so it uses
                // whichever activity hosts the fragment when the button is tapped.
                @Override
                public void onClick(View view) {

                    // Close the journey, paid in cash
                    ((IzicabActivity)getActivity()).requestCloseJourney(resaId,  "CASH");
                }
            }
        );

        return rootView;
    }


    /**
     * Called when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
    }


}
