/*
 * Shows the driver's top bar: a state button whose text and colour follow UserData, and two
 * reservation counters that follow ReservationsData. The view is inflated in onCreateView, which
 * also fills the counters at once from the activity's current ReservationsData. The fragment
 * registers with UserData, ReservationsData, Connection and TrackingData in onStart and
 * unregisters in onStop, so callbacks only arrive while it is started and after its views exist.
 * Connection and tracking events are passed to empty hooks that subclasses can override.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.model.Connection;
import com.torvabex.izicabpro.model.ReservationData;
import com.torvabex.izicabpro.model.ReservationsData;
import com.torvabex.izicabpro.model.TrackingData;
import com.torvabex.izicabpro.model.UserData;
import com.torvabex.util.Log;

public class FragmentTopBar extends Fragment implements Connection.Listener, TrackingData.Listener, UserData.Listener, ReservationsData.Listener {
	private static final String TAG = FragmentTopBar.class.toString();

	private View rootView;
	private Button stateButton;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept because reservationDataChanged looks up the counter buttons through it
		// on every later notification.
		rootView = inflater.inflate(R.layout.top_bar, container, false);

		stateButton = (Button) rootView.findViewById(R.id.title_state_button);

		// The counters are filled here rather than waiting for a notification; the state button is
		// not, so it shows the layout's default until UserData notifies.
		reservationDataChanged(((IzicabActivity)getActivity()).getReservationsData());

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		 ((IzicabActivity)getActivity()).getUserData().addListener(this);
		((IzicabActivity)getActivity()).getReservationsData().addListener(this);

		((IzicabActivity)getActivity()).getConnection().addListener(this);
		((IzicabActivity)getActivity()).getTrackingData().addListener(this);
	}

	@Override
	public void onStop() {
		// Each listener added in onStart is removed here so the shared model objects stop calling
		// into a stopped fragment.
		super.onStop();

		((IzicabActivity)getActivity()).getUserData().removeListener(this);
		((IzicabActivity)getActivity()).getReservationsData().removeListener(this);

		((IzicabActivity)getActivity()).getConnection().removeListener(this);
		((IzicabActivity)getActivity()).getTrackingData().removeListener(this);
	}

	@Override
	public void connectionChanged(Connection connection, Connection.Notification notification) {
		updateConnectionState(connection);
	}

	/**
	 * Does nothing here; a subclass overrides it to react to connection changes.
	 */
	protected void updateConnectionState(Connection connection) {}

	@Override
	public void trackingDataChanged(TrackingData trackingData) {
		updateTrackingState(trackingData);
	}

	/**
	 * Does nothing here; a subclass overrides it to react to tracking changes.
	 */
	protected void updateTrackingState(TrackingData trackingData) {}

	@SuppressLint("NewApi") @Override
	public void userDataChanged(UserData userData) {
		// On API 16 and above the drawable set below replaces the plain background colour; older
		// devices keep only the colour.
		boolean useDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

		Log.d(TAG, "################ fragmentTopBar userDataChanged isAvailable="+userData.isAvailable+" inRelation="+userData.inRelation+" relationStatus="+userData.relationStatus);

		// Four outcomes: not in relation and available, not in relation and unavailable, in
		// relation with status "waiting", in relation with status "onboard"; any other
		// relationStatus leaves the button as it was.
		if (!userData.inRelation) {
			if (userData.isAvailable) { //DECONNEXION
				Log.d(TAG, "################ fragmentTopBar userDataChanged => DECONNEXION");

				stateButton.setText(getString(R.string.state_disconnection));
				stateButton.setBackgroundColor(Color.GREEN);
				if(useDrawable){stateButton.setBackground(getResources().getDrawable(R.drawable.green_button));}
			} else { //CONNEXION
				Log.d(TAG, "################ fragmentTopBar userDataChanged => CONNEXION");

				stateButton.setText(getString(R.string.state_connection));
				stateButton.setBackgroundColor(Color.GREEN);
				if(useDrawable){stateButton.setBackground(getResources().getDrawable(R.drawable.green_button));}
			}
		} else {
			// "waiting" is compared first on the constant so a null relationStatus simply falls
			// through without a change.
			if ("waiting".equals(userData.relationStatus)) { //CLIENT A BORD
				Log.d(TAG, "################ fragmentTopBar userDataChanged => CLIENT A BORD");

				stateButton.setText(getString(R.string.state_client_on_board));
				stateButton.setBackgroundColor( Color.rgb(255, 128, 40));
				if(useDrawable){stateButton.setBackground(getResources().getDrawable(R.drawable.orange_button));}
			} else if ("onboard".equals(userData.relationStatus)) { //CLOTURER
				Log.d(TAG, "################ fragmentTopBar userDataChanged => CLOTURER");

				stateButton.setText(getString(R.string.state_close));
				stateButton.setBackgroundColor(Color.RED);
				if(useDrawable){stateButton.setBackground(getResources().getDrawable(R.drawable.red_button));}
			}
		}
	}

	@Override
	public void reservationDataChanged(ReservationsData reservationsData) {
		// A null argument leaves both counters untouched.
		if (reservationsData != null) {

			boolean activeReservation = false;
			// Scans only the driver's own reservations and stops at the first active one; for
			// statuses ["done", "confirmed"] the loop sets the flag on the second entry and
			// breaks.
			for (ReservationData reservation : reservationsData.reservationsMine) {
				if ("toconfirm".equals(reservation.resaStatus)
						|| "confirmed".equals(reservation.resaStatus)
						|| "onboard".equals(reservation.resaStatus))
				{
					activeReservation = true;
					break;
				}
			}

			// Mise à jour des counts
			Button mineTextView = (Button) rootView.findViewById(R.id.indicator_my_reservation_count);
			mineTextView.setText(Integer.toString(reservationsData.reservationsMine.size()));
			// A new click listener is set on each notification, replacing the previous one.
			mineTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((IzicabActivity)getActivity()).getScreenHandler().showMyReservations();
				}
			});

			// Red circle when at least one own reservation is in toconfirm, confirmed or onboard;
			// grey otherwise, including when the list is empty and the count reads 0.
			if (activeReservation) {
				mineTextView.setBackgroundResource(R.drawable.red_circle);
			} else {
				mineTextView.setBackgroundResource(R.drawable.grey_circle);
			}

			Button availableTextView = (Button) rootView.findViewById(R.id.indicator_available_reservation_count);
			// The available counter only shows the count; its background is not changed by
			// reservation status.
			availableTextView.setText(Integer.toString(reservationsData.reservationsAvailable.size()));
			availableTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((IzicabActivity)getActivity()).getScreenHandler().showAvailableReservations();
				}
			});
		}

	}
}
