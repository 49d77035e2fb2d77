/*
 * Shows one reservation's details to the driver and offers the next step for it. A reservation
 * arrives through setReservationData, from the host activity or from reservationDataChanged, which
 * the fragment receives only between onStart and onStop. Both paths store the id and the object
 * and then call syncReservationData, which draws nothing until onCreateView has inflated rootView.
 * onCreateView draws any reservation set before the view existed. The action button passes the
 * current reservation to the activity, and the address, phone and SMS views start external apps
 * through intents. The button's label and enabled state come from the reservation status, the
 * driver's user data and the device location.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.model.ReservationData;
import com.torvabex.izicabpro.model.ReservationsData;
import com.torvabex.util.Log;
import com.torvabex.util.gui.Utils;
import com.bravotec.util.Equality;

import java.text.DecimalFormat;

public class FragmentReservationDetail extends Fragment implements ReservationsData.Listener {
    private static final String TAG = FragmentReservationDetail.class.toString();
    /**
     * Id of the shown reservation; reservationDataChanged uses it to find the matching entry in
     * updated lists.
     */
    private String resaId;
    /**
     * Latest reservation. The action, call and SMS handlers read this field when tapped, so they
     * act on the last one set, not on the one present when they were attached.
     */
    private ReservationData reservation;
    /**
     * Null until onCreateView runs; syncReservationData and the text and visibility helpers all
     * read through it.
     */
    private View rootView;
    private Button actionButton;
    private TextView startAddressTextView;
    private TextView endAddressTextView;
    private TextView commentTextView;
    private ImageView contactImage;
    private ImageView smsImage;
    private View freeTrip;
    private TextView freeTripTv;

    /**
     * Host activity cached in onCreateView; the approach check reads location and user data from
     * it.
     */
    private IzicabActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (IzicabActivity) getActivity();
        rootView = inflater.inflate(R.layout.resa_detail, container, false);
        actionButton = (Button) rootView.findViewById(R.id.resa_action_button);
        contactImage = (ImageView) rootView.findViewById(R.id.resa_detail_contactphone_imageview);
        smsImage = (ImageView) rootView.findViewById(R.id.resa_detail_sms_imageview);

        // The field is read at click time, so a reservation delivered after the view was built is
        // the one passed to the activity.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IzicabActivity) getActivity()).onReservationAction(reservation);
            }
        });

        // When no reservation is set yet, the phone and SMS icons get no click handlers here, and
        // syncReservationData does not attach them later.
        if (reservation != null) {
            syncReservationData(reservation);
            contactImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String phone = reservation.contactPhone;
                        // ACTION_CALL starts the call directly instead of opening the dialer. Any
                        // exception from starting it is caught and only logged, so a failed tap
                        // does nothing visible.
                        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                        phoneIntent.setData(Uri.parse("tel:" + phone));
                        startActivity(phoneIntent);
                    } catch (Exception activityException) {
                        Log.d(TAG, "myphone dialer :" + activityException.toString());
                    }
                }
            });

            smsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String phone = reservation.contactPhone;
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        // This MIME type with the address and sms_body extras opens a messaging
                        // app with the recipient and a prefilled message. A failure is only
                        // logged, as with the call.
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        smsIntent.putExtra("address", phone);
                        smsIntent.putExtra("sms_body", "Votre chauffeur est en approche");
                        startActivity(smsIntent);
                    } catch (Exception activityException) {
                        Log.d(TAG, "myphone dialer :" + activityException.toString());
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onStart() {
        // Updates that arrive while the fragment is stopped are not applied; only the listener
        // added here receives them.
        super.onStart();
        ((IzicabActivity) getActivity()).getReservationsData().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((IzicabActivity) getActivity()).getReservationsData().removeListener(this);
    }

    /**
     * Stores the id before syncing so that later list updates can be matched to this reservation.
     * A null argument throws when its id is read.
     */
    public void setReservationData(ReservationData reservation) {
        this.resaId = reservation.id;
        this.reservation = reservation;
        syncReservationData(reservation);
    }

    /**
     * Does nothing until onCreateView has set rootView. It rebinds every field from the given
     * object, and the address handlers capture that object.
     */
    private void syncReservationData(final ReservationData reservation) {
        if (rootView != null) {
            setTextOrHideIfNull(R.id.resa_detail_ref, "REF#100" + reservation.id);
            setTextOrHideIfNull(R.id.resa_detail_date, reservation.tripDatetime);
            setTextOrHideIfNull(R.id.resa_detail_enddate, reservation.endTripDatetime);

            // The underline covers each address's full text, from index 0 to its length.
            SpannableString start_address = new SpannableString(reservation.startPosition);
            SpannableString end_address = new SpannableString(reservation.endPosition);

            start_address.setSpan(new UnderlineSpan(), 0, start_address.length(), 0);
            end_address.setSpan(new UnderlineSpan(), 0, end_address.length(), 0);

            startAddressTextView = (TextView) rootView.findViewById(R.id.resa_detail_start_address_textview);
            startAddressTextView.setText(start_address);
            // A tap asks a yes/no question through the activity. Only a yes starts navigation to
            // the start coordinates of the reservation captured by this sync.
            startAddressTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((IzicabActivity) getActivity()).proposeYesNoAction(getString(R.string.map_question_launch_navigation_title), getString(R.string.map_question_launch_navigation_text), new Runnable() {
                        @Override
                        public void run() {
                            launchNavigationToAddress(reservation.startLat, reservation.startLng);
                        }
                    });
                }
            });

            endAddressTextView = (TextView) rootView.findViewById(R.id.resa_detail_end_address_textview);
            endAddressTextView.setText(end_address);
            // Same flow as the start address, but it navigates to the end coordinates.
            endAddressTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((IzicabActivity) getActivity()).proposeYesNoAction(getString(R.string.map_question_launch_navigation_title), getString(R.string.map_question_launch_navigation_text), new Runnable() {
                        @Override
                        public void run() {
                            launchNavigationToAddress(reservation.endLat, reservation.endLng);
                        }
                    });
                }
            });


            setTextOrHideIfNull(R.id.resa_detail_contactname, reservation.contactName);
            setTextOrHideIfNull(R.id.resa_detail_contactphone, reservation.contactPhone);
            // Upper-cases the trip type and keeps its first three characters, e.g. "airport"
            // becomes "AIR".
            setTextOrHideIfNull(R.id.resa_detail_triptype, reservation.tripType.toUpperCase().substring(0, 3));
            setTextOrHideIfNull(R.id.resa_detail_cartype, reservation.carType);


            // Seats and luggage always get text such as "x 0", so setTextOrHideIfNull never hides
            // these two views.
            setTextOrHideIfNull(R.id.resa_detail_seats, "x " + Integer.toString(reservation.seats));

            setTextOrHideIfNull(R.id.resa_detail_luggage, "x " + Integer.toString(reservation.luggage));
            commentTextView = (TextView) rootView.findViewById(R.id.resa_detail_comment);
            // A null or empty comment leaves the text from an earlier sync in place instead of
            // clearing it.
            if (reservation.comment != null && !reservation.comment.isEmpty()) {
                commentTextView.setText(reservation.comment);
            }

            DecimalFormat priceFormat = null;
            // minorUnit selects the decimal format: 0 selects PRICE_FORMAT_0, 1 selects
            // PRICE_FORMAT_1, and 2 or any other value falls through to PRICE_FORMAT_2.
            switch (reservation.minorUnit) {
                case 0:
                    priceFormat = Constants.PRICE_FORMAT_0;
                    break;
                case 1:
                    priceFormat = Constants.PRICE_FORMAT_1;
                    break;
                case 2:
                default:
                    priceFormat = Constants.PRICE_FORMAT_2;
                    break;
            }

            TextView invoiceTextView = (TextView) rootView.findViewById(R.id.resa_detail_invoice);
            // Formatted amount and currency code, joined by one space.
            invoiceTextView.setText(priceFormat.format(reservation.invoicing) + " " + reservation.currency);

            // The flight container shows only for a non-empty flight value and is hidden
            // otherwise, so a stale flight row cannot remain.
            if (reservation.flight != null && !reservation.flight.isEmpty()) {
                setText(R.id.resa_detail_flight, reservation.flight);
                rootView.findViewById(R.id.resa_detail_flight_container).setVisibility(View.VISIBLE);
            } else {
                hide(R.id.resa_detail_flight_container);
            }

            // The button label follows resaStatus. A null status offers the claim action. A branch
            // that offers no action disables the button again.
            actionButton.setClickable(true);
            // The same button is reused on every sync, so it is re-enabled first to undo a
            // disabled state left by an earlier sync.
            actionButton.setEnabled(true);
            if (reservation.resaStatus == null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.reservation_state_claim);
            } else if ("toconfirm".equals(reservation.resaStatus)) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.reservation_state_confirm);
            } else if ("confirmed".equals(reservation.resaStatus)) {
                // Approach is enabled only within coverage_radius of the pickup point and when the
                // user is not in a relation. Otherwise, and without any location, the button shows
                // the disabled label. Any exception here logs the user out.
                try {
                    // Pickup point built from the reservation's start coordinates, used as the
                    // target of distanceTo.
                    Location reservationLocation = new Location("");
                    reservationLocation.setLatitude(reservation.startLat);
                    reservationLocation.setLongitude(reservation.startLng);
                    LocationManager lm = activity.getLM();
                    Location location = activity.getLocation();
                    if (location == null) {
                        // Falls back to the network provider's last fix when the activity has no
                        // current location.
                        location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    // distanceTo returns metres. With no fix at all the distance is
                    // Float.MAX_VALUE, so the radius test below fails; e.g. a fix 800 m away
                    // passes a radius of 1000.
                    float distance = location == null ? Float.MAX_VALUE : location.distanceTo(reservationLocation);

                    // Approach is only offered within the driver's coverage radius
                    if (distance < activity.getUserData().coverage_radius) {
                        if (!activity.getUserData().inRelation) {
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setText(R.string.reservation_state_approach_short);
                        } else {
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setText(R.string.reservation_state_approach_short_NONE);
                            actionButton.setClickable(false);
                            actionButton.setEnabled(false);
                        }
                    } else {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(R.string.reservation_state_approach_short_NONE);
                        actionButton.setClickable(false);
                        actionButton.setEnabled(false);
                    }
                } catch (Exception e) {
                    ((IzicabActivity) getActivity()).logout();
                }
            } else if ("done".equals(reservation.resaStatus)) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.reservation_state_onboard);
            } else if ("waiting".equals(reservation.resaStatus)
                    && "waiting".equals(((IzicabActivity) getActivity()).getUserData().relationStatus)) {

                Log.d(TAG, "################ fragmentTopBar userDataChanged => CLIENT A BORD");
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.state_client_on_board);
                actionButton.setBackgroundColor(Color.GRAY);
                actionButton.setClickable(false);
                actionButton.setEnabled(false);

            } else if ("onboard".equals(((IzicabActivity) getActivity()).getUserData().relationStatus)) {
                Log.d(TAG, "################ fragmentTopBar userDataChanged => CLIENT A BORD");
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.free_trip_text);
                // An ismanage of "freetrip" swaps in the done label, then greys out and disables
                // the button.
                if (reservation.ismanage.equals("freetrip")) {
                    actionButton.setText(R.string.free_trip_done_text);
                    actionButton.setBackgroundColor(Color.GRAY);
                    actionButton.setClickable(false);
                    actionButton.setEnabled(false);
                }

            } else {
                // Every other combination hides the button entirely.
                actionButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens a Google Maps directions URL from the last location to the given point, e.g.
     * saddr=48.85,2.35&daddr=48.86,2.29. Without a last location saddr is left out, and the route
     * starts where the maps app finds the device.
     */
    protected void launchNavigationToAddress(double lat, double lng) {
        Location startLocation = ((IzicabActivity) getActivity()).getLastLocation();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?" + (startLocation == null ? "" : "saddr=" + startLocation.getLatitude() + "," + startLocation.getLongitude() + "&") + "daddr=" + lat + "," + lng));
        startActivity(i);
    }

    @Override
    public void reservationDataChanged(ReservationsData reservationsData) {
        // Only reservationsMine is searched. Every entry whose id matches resaId becomes the
        // stored reservation and is re-synced.
        for (ReservationData reservationData : reservationsData.reservationsMine) {
            if (Equality.equal(reservationData.id, resaId)) {
                setReservationData(reservationData);
            }
        }
    }

    /**
     * Null text leaves the view untouched, unlike setTextOrHideIfNull; empty text is still
     * applied.
     */
    protected void setText(int resourceId, String text) {
        if (text != null) {
            ((TextView) rootView.findViewById(resourceId)).setText(text);
        }
    }

    /**
     * Null or empty text hides the view; a later sync with text shows it again.
     */
    protected void setTextOrHideIfNull(int resourceId, String text) {
        if (text != null && !text.isEmpty()) {
            ((TextView) rootView.findViewById(resourceId)).setText(text);
            rootView.findViewById(resourceId).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(resourceId).setVisibility(View.GONE);
        }
    }

    protected void hide(int resourceId) {
        rootView.findViewById(resourceId).setVisibility(View.GONE);
    }

    /**
     * LinkMovementMethod makes link spans in the text react to taps; null leaves the view
     * unchanged.
     */
    protected void setHtml(int resourceId, Spanned string) {
        if (string != null) {
            ((TextView) rootView.findViewById(resourceId)).setText(string);
            ((TextView) rootView.findViewById(resourceId)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Image loading is delegated to Utils.setImageViewURL with the view found by id.
     */
    protected void setImageURL(int resourceId, String url) {
        ImageView imageView = (ImageView) rootView.findViewById(resourceId);
        Utils.setImageViewURL(imageView, url);
    }
}
