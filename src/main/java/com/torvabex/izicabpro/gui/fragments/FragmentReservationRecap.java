/*
 * Shows a reservation recap built from fragment arguments: addresses, date, passenger name, rebate
 * text, an optional reference and a price. The price is a client price multiplied by the rebate
 * factor, starting with the standard price. When editable, three mutually exclusive toggles switch
 * pricing through setType and the reference row is hidden. A read-only recap hides the toggles
 * instead. The fragment listens to UserData only between onResume and onPause.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.model.UserData;

import java.text.DecimalFormat;

public class FragmentReservationRecap extends Fragment implements UserData.Listener {
    private static final String TAG = FragmentReservationRecap.class.toString();
    /**
     * "#.00" always prints two decimals and no forced integer digit, e.g. 0.5 becomes ".50" and
     * 12.3 becomes "12.30".
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("#.00");
    private TextView priceTextView;
    private View refContainer;

    private double standard;
    private double premium;
    private double standardEnterprise;
    private double premiumEnterprise;
    /**
     * Of the prices read from the arguments, only standardClient and premiumClient reach the
     * displayed total.
     */
    private double standardClient;
    private double premiumClient;
    private double feesstandard;
    private double feespremium;
    /**
     * Multiplier for the client price. Bundle.getDouble returns 0.0 for a missing key, so an
     * absent rebate shows a total of ".00".
     */
    private double rebate;
    private String resaId;
    private String rebateText;

    private Type type = Type.STANDARD;
    private boolean editable = false;
    private boolean waitingForPaymentCard = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reservation_recap, container, false);
        // Needs non-null arguments; a missing string key yields null, and the matching view then
        // shows no text.
        Bundle args = getArguments();
        this.standard = args.getDouble("standard");
        this.premium = args.getDouble("premium");
        this.standardEnterprise = args.getDouble("standardEnterprise");
        this.premiumEnterprise = args.getDouble("premiumEnterprise");
        this.standardClient = args.getDouble("standardClient");
        this.premiumClient = args.getDouble("premiumClient");
        this.feesstandard = args.getDouble("feesstandard");
        this.feespremium = args.getDouble("feespremium");
        this.rebate = args.getDouble("rebate");
        this.rebateText = args.getString("rebateText");
        this.resaId = args.getString("resaId");
        String startAddress = args.getString("startAddress");
        String destinationAddress = args.getString("destinationAddress");
        String date = args.getString("date");
        String name = args.getString("name");

        // A missing "editable" key reads as false, which gives the read-only layout.
        editable = args.getBoolean("editable");
        refContainer = rootView.findViewById(R.id.recap_ref_container);

        priceTextView = (TextView) rootView.findViewById(R.id.recap_total_textView);
        // Initial total uses the standard client price, e.g. standardClient 40.0 with rebate 0.9
        // shows "36.00".
        priceTextView.setText(PRICE_FORMAT.format(standardClient * rebate));

        TextView startAddressTextView = (TextView) rootView.findViewById(R.id.recap_start_textView);
        startAddressTextView.setText(startAddress);

        TextView destinationAddressTextView = (TextView) rootView.findViewById(R.id.recap_destination_textView);
        destinationAddressTextView.setText(destinationAddress);

        TextView dateTextView = (TextView) rootView.findViewById(R.id.recap_date_textView);
        dateTextView.setText(date);

        TextView nameTextView = (TextView) rootView.findViewById(R.id.recap_passenger_textView);
        nameTextView.setText(name);

        TextView rebateTv = (TextView) rootView.findViewById(R.id.recap_rebate_textView);
        rebateTv.setText(rebateText);

            // The reference text is set only when resaId is present; otherwise the view keeps its
            // layout text.
            if(resaId!=null) {
                TextView refTextView = (TextView) rootView.findViewById(R.id.recap_ref_textView);
                refTextView.setText("Ref#100"+resaId);
            }

        final ToggleButton standardButton = (ToggleButton) rootView.findViewById(R.id.recap_standard_button);
        // Standard starts checked to match the initial STANDARD type and the initial price.
        standardButton.setChecked(true);
        final ToggleButton premiumButton = (ToggleButton) rootView.findViewById(R.id.recap_premium_button);
        final ToggleButton vanButton = (ToggleButton) rootView.findViewById(R.id.recap_van_button);

        // Read-only mode hides the toggles, so the listeners below can only fire in editable mode.
        if(!editable) {
            standardButton.setVisibility(View.GONE);
            premiumButton.setVisibility(View.GONE);
            vanButton.setVisibility(View.GONE);
        } else {
            refContainer.setVisibility(View.GONE);
        }

        standardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips itself on tap, so each handler re-checks its own button;
                // tapping the selected option again keeps it selected.
                standardButton.setChecked(true);
                premiumButton.setChecked(false);
                vanButton.setChecked(false);
                setType(Type.STANDARD);
            }
        });
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                standardButton.setChecked(false);
                premiumButton.setChecked(true);
                vanButton.setChecked(false);
                setType(Type.PREMIUM);
            }
        });
        vanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                standardButton.setChecked(false);
                premiumButton.setChecked(false);
                vanButton.setChecked(true);
                setType(Type.VAN);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        // Registration here is paired with removal in onPause, so callbacks only arrive while the
        // fragment is resumed.
        super.onResume();
        ((IzicabActivity) getActivity()).getUserData().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((IzicabActivity) getActivity()).getUserData().removeListener(this);
    }

    public void validateReservation() {

    }

    @Override
    public void userDataChanged(UserData userData) {

    }

    /**
     * PREMIUM and VAN share premiumClient, e.g. premiumClient 60.0 with rebate 0.9 shows "54.00"
     * for both.
     */
    protected void setType(Type type) {
        this.type = type;
        switch (type) {
            case STANDARD:
                priceTextView.setText(PRICE_FORMAT.format(standardClient*rebate));
                break;
            case PREMIUM:
            case VAN:
                priceTextView.setText(PRICE_FORMAT.format(premiumClient*rebate));
                break;
        }
    }

    private enum Type {STANDARD, PREMIUM, VAN}

}
