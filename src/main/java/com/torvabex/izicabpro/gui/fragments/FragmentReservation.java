/*
 * A reservation form that collects a start and a destination address from the geocomplete screen,
 * a pickup date and then a time from chained dialogs, a payment card from a spinner and an
 * optional train or plane number. onCreateView wires the views, sets the date field to one hour
 * from now and starts a background lookup that fills the start address from the last known
 * location. The chosen addresses live in two Object fields, and onResume writes them back into the
 * text fields. Between onResume and onPause the fragment is registered as a UserData listener.
 * makeReservation checks the start address, the destination, the card and the date in that order,
 * and stops at the first one that is missing.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.model.CreditCard;
import com.torvabex.izicabpro.model.UserData;
import com.torvabex.util.Geo;
import com.torvabex.util.Log;
import com.torvabex.util.gui.PlacesAutoCompleteAdapter;
import com.bravotec.util.Strings;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FragmentReservation extends Fragment implements UserData.Listener {
    private static final String TAG = FragmentReservation.class.toString();

    // used by the date and time dialogs
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        /**
         * Date part built by DatePickerFragment.onDateSet as year, month and day joined by dashes
         * with no zero padding; it is joined with the picked time and parsed with
         * Constants.DATE_FORMAT.
         */
        public String date;
        public TextView datetimeView;
        /**
         * hourOfDay and minute keep the last time picked; if the dialog closes without onTimeSet
         * they stay 0, so onStop builds midnight of the picked day and then applies the one-hour
         * floor.
         */
        public int hourOfDay;
        public int minute;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            this.hourOfDay = hourOfDay;
            this.minute = minute;
            // Pads to two digits, so hour 9 and minute 5 become "09:05" before parsing.
            DecimalFormat twoDigitsFormat = new DecimalFormat("00");
            try {
                // Parsing and then formatting again turns the unpadded date part into
                // DATE_FORMAT's own layout for display.
                Date resaDate = Constants.DATE_FORMAT.parse(date+ " " +
                        twoDigitsFormat.format(hourOfDay)+":"+twoDigitsFormat.format(minute));
                datetimeView.setText(Constants.DATE_FORMAT.format(resaDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs when the time dialog goes away and enforces the rule that a pickup is at least one
         * hour ahead. For example, at 14:20 a pick of 14:50 on the same day is below 15:20, so the
         * text becomes 15:20 and a warning is shown; a later pick is kept.
         */
        @Override
        public void onStop() {
            super.onStop();
            DecimalFormat twoDigitsFormat = new DecimalFormat("00");
            try {
                Date resaDate = Constants.DATE_FORMAT.parse(date+ " " +
                        twoDigitsFormat.format(hourOfDay)+":"+twoDigitsFormat.format(minute));
                long currentTimePlusOneHour = (new Date()).getTime() + DateUtils.HOUR_IN_MILLIS;
                Log.d(TAG, "%%%%%%% resaDate=" + resaDate + " resaTime=" + resaDate.getTime() + " plusone=" + currentTimePlusOneHour);
                if (resaDate.getTime() < currentTimePlusOneHour) {
                    resaDate = new Date(currentTimePlusOneHour);
                    // The cast requires the host activity to be an IzicabActivity.
                    IzicabActivity activity = (IzicabActivity)getActivity();
                    activity.warningMessage(activity.getString(R.string.warning_min_reservation_date));
                }
                datetimeView.setText(Constants.DATE_FORMAT.format(resaDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        public String date;
        public TextView datetimeView;

        /**
         * Opens on today's date, and the minimum date blocks any earlier day.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // Cannot book in the past
            dialog.getDatePicker().setMinDate(new GregorianCalendar(year, month, day).getTime().getTime());

            return dialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            date = year + "-" + (month+1) + "-" + day;
            datetimeView.setText(date);
        }

        @Override
        public void onStop() {
            super.onStop();
            // Opens when this dialog goes after a date was picked, so the time step follows the
            // date step; not when the app only goes to the background, nor after a cancel.
            if (!isRemoving() || date == null)
                return;
            // The time dialog gets the same text view and the chosen date, and its onStop applies
            // the one-hour floor to the combined value.
            TimePickerFragment timePicker = new TimePickerFragment();
            timePicker.datetimeView = datetimeView;
            timePicker.date = date;
            timePicker.show(getActivity().getSupportFragmentManager(), "timePicker");//show dialog
        }
    }

    private IzicabActivity activity;
    private ImageView trainPlaneImageView;
    private View trainPlaneContainer;
    private EditText startAddressView;
    private EditText destinationAddressView;
    private TextView datetimeView;
    private TextView trainPlaneTextView;
    private Spinner paymentCardSpinner;

    /**
     * Holds "" until an address is chosen, then either the object the geocomplete listener
     * delivers or the String found by reverse geocoding; makeReservation treats "" as missing.
     */
    private Object startAddress = "";
    private Object destinationAddress = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reservation, container, false);

        activity = (IzicabActivity)getActivity();

        trainPlaneContainer = rootView.findViewById(R.id.reservation_train_plane_container);
        trainPlaneImageView = (ImageView)rootView.findViewById(R.id.reservation_train_plane_imageview);
        trainPlaneTextView = (TextView)rootView.findViewById(R.id.reservation_textview_train_plane);

        startAddressView = (EditText)rootView.findViewById(R.id.reservation_textview_start_address);
        // Each time the field gains focus the geocomplete screen opens. Its result replaces both
        // the stored object and the text, and for the start address it also decides whether the
        // train/plane field is shown.
        startAddressView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    final FragmentGeocomplete.Listener startAddressListener =
                            new FragmentGeocomplete.Listener() {
                        @Override
                        public void addressChanged(Object address) {
                            startAddress = address;
                            startAddressView.setText(Strings.toString(address));
                            handleTrainPlaneContainerVisibility(address);
                        }
                    };
                    activity.getScreenHandler().showGeocomplete(startAddressListener);
                }
            }
        });

        destinationAddressView = (EditText)rootView.findViewById(R.id.reservation_textview_destination_address);
        destinationAddressView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The destination result only updates the stored object and the text; it does
                    // not affect the train/plane field.
                    final FragmentGeocomplete.Listener destinationAddressListener =
                            new FragmentGeocomplete.Listener() {
                                @Override
                                public void addressChanged(Object address) {
                                    destinationAddress = address;
                                    destinationAddressView.setText(Strings.toString(address));
                                }
                            };
                    ((IzicabActivity)getActivity()).getScreenHandler().showGeocomplete(destinationAddressListener);
                }
            }
        });

        datetimeView = (TextView)rootView.findViewById(R.id.reservation_textview_date);
        paymentCardSpinner = (Spinner)rootView.findViewById(R.id.reservation_payment_card_spinner);
        // A tap opens only the date dialog; the time dialog follows from
        // DatePickerFragment.onStop.
        datetimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment datePicker = new DatePickerFragment();
                datePicker.datetimeView = datetimeView;
                datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");//show dialog

            }
        });

        // Make reservations at least one hour from now
        datetimeView.setText(Constants.DATE_FORMAT.format(new Date((new Date()).getTime() + DateUtils.HOUR_IN_MILLIS)));

        final View thirdPartyButton = rootView.findViewById(R.id.reservation_third_party);
        thirdPartyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((IzicabActivity)getActivity()).getScreenHandler().showReservationThirdParty();
            }
        });
        final View optionsButton = rootView.findViewById(R.id.reservation_options);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((IzicabActivity)getActivity()).getScreenHandler().showReservationOptions();
            }
        });

        // displayReservation runs before the location lookup starts. saveReservation runs in
        // onDestroyView. Both are empty here and protected, so a subclass can override them.
        displayReservation();
        setCurrentLocationAsStartAddress();

        return rootView;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        saveReservation();
	}

	@Override
	public void onPause() {
        // Paired with addListener in onResume, so userDataChanged is only called while the
        // fragment is resumed.
        super.onPause();
        ((IzicabActivity)getActivity()).getUserData().removeListener(this);
	}

	@Override
	public void onResume() {
        super.onResume();
        // Rebuilds the fields from the stored address objects and applies the train/plane
        // visibility again for the start address.
        startAddressView.setText(Strings.toString(startAddress));
        handleTrainPlaneContainerVisibility(startAddress);
        destinationAddressView.setText(Strings.toString(destinationAddress));
        ((IzicabActivity)getActivity()).getUserData().addListener(this);
	}

    protected void displayReservation() {
    }

    protected void saveReservation() {
    }

    /**
     * Each failed check shows its own error through the activity and returns, so only the first
     * problem is reported.
     */
    public void makeReservation() {
        IzicabActivity activity = (IzicabActivity)getActivity();
        Object startAddress = this.startAddress;
        // "".equals only matches the empty-string initial value; any chosen object passes.
        if ("".equals(startAddress)) {
            activity.errorMessage(activity.getString(R.string.error_reservation_start));
            return;
        }
        Object destinationAddress = this.destinationAddress;
        if ("".equals(destinationAddress)) {
            activity.errorMessage(activity.getString(R.string.error_reservation_destination));
            return;
        }
        String cardId;
        // getSelectedItem returns null when the spinner has no items, and the cast requires the
        // adapter to hold CreditCard objects.
        CreditCard creditCard = (CreditCard)paymentCardSpinner.getSelectedItem();
        if (creditCard == null) {
            activity.errorMessage(activity.getString(R.string.error_reservation_creditcard));
            return;
        } else {
            cardId = ((CreditCard)paymentCardSpinner.getSelectedItem()).id;
        }
        Log.d(TAG, "makeReservation - cardId = " + cardId);
        String dateStr = datetimeView.getText().toString();
        try {
            // The parse serves as the check: text that DATE_FORMAT cannot read ends with the date
            // error.
            Date date = Constants.DATE_FORMAT.parse(dateStr);
        } catch (ParseException e) {
            activity.errorMessage(activity.getString(R.string.error_reservation_date));
            return;
        }

        String trainPlaneNumber = trainPlaneTextView.getText().toString();
    }

    /**
     * A Place of type AIRPORT or TRAIN_STATION shows the number field with a matching hint and
     * icon. Type NONE, or any non-Place value such as a geocoded String or "", hides the field and
     * clears its text so no stale number remains. Any other Place type shows the field and keeps
     * the previous hint and icon.
     */
    public void handleTrainPlaneContainerVisibility(Object address) {
        if (address instanceof PlacesAutoCompleteAdapter.Place) {
            PlacesAutoCompleteAdapter.Place place = (PlacesAutoCompleteAdapter.Place)address;
            if (place.placeType == PlacesAutoCompleteAdapter.PlaceType.NONE) {
                trainPlaneContainer.setVisibility(View.GONE);
                trainPlaneTextView.setText("");
            } else {
                trainPlaneContainer.setVisibility(View.VISIBLE);
                if (place.placeType == PlacesAutoCompleteAdapter.PlaceType.AIRPORT) {
                    trainPlaneTextView.setHint(getString(R.string.reservation_plane_number_hint));
                    trainPlaneImageView.setImageResource(R.drawable.plane);
                } else if (place.placeType == PlacesAutoCompleteAdapter.PlaceType.TRAIN_STATION) {
                    trainPlaneTextView.setHint(getString(R.string.reservation_train_number_hint));
                    trainPlaneImageView.setImageResource(R.drawable.train);
                }
            }
        } else {
            trainPlaneContainer.setVisibility(View.GONE);
            trainPlaneTextView.setText("");
        }
    }

    public void setCurrentLocationAsStartAddress() {
        final IzicabActivity activity = (IzicabActivity)getActivity();
        // The location and address lookup runs on a separate thread. Views are only touched
        // through runOnUiThread, because Android views must be changed on the UI thread.
        new Thread() {
            public void run() {
                Location location = activity.getLastLocation();
                if (location != null) {
                    final String address = Geo.getAddressAsString(activity, location.getLatitude(), location.getLongitude());
                    // With no last location or no address found, nothing is written and the start
                    // address stays "".
                    if (address != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dont write here if the user picked up a new value
                                String startAddress = startAddressView.getText().toString();
                                // The lookup can finish after the user has already chosen an
                                // address, so only an empty field is filled. The text and the
                                // stored object are set together so makeReservation sees the same
                                // value.
                                if (startAddress.isEmpty()) {
                                    startAddressView.setText(address);
                                    FragmentReservation.this.startAddress = address;
                                }
                            }
                        });
                    }
                }
            }
        }.start();
    }

    @Override
    public void userDataChanged(UserData userData) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
