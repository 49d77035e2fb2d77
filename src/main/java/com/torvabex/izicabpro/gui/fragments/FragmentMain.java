/*
 * Shows the main menu. Its buttons open the map, news, reservations and account screens through
 * the activity's screen handler. Two counters show the user's own and available reservations, and
 * a center button disconnects on tap or starts a provider reservation on long press. A horizontal
 * swipe on the swipe view longer than SWIPE_DISTANCE logs the user out. The counters are drawn
 * once in onCreateView, then redrawn by reservationDataChanged, which arrives only between onStart
 * and onStop while the fragment is registered as a ReservationsData listener.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.model.ReservationData;
import com.torvabex.izicabpro.model.ReservationsData;
import com.torvabex.util.Log;
import com.bravotec.util.AndroidUtils;

public class FragmentMain extends Fragment implements View.OnTouchListener, ReservationsData.Listener {

	protected final static String TAG = FragmentMain.class.toString();

	protected View rootView;

	/**
	 * X positions of the last ACTION_DOWN and ACTION_UP on the swipe view; their difference
	 * decides whether a swipe logs out.
	 */
	protected float touchX1;
	protected float touchX2;
	/**
	 * Minimum horizontal travel in pixels, set in onCreateView from 200 dp so the threshold scales
	 * with the screen; it stays 0 until then.
	 */
	protected float SWIPE_DISTANCE = 0;

	ImageButton buttonCenter;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		SWIPE_DISTANCE = AndroidUtils.dpToPixels(getActivity(), 200.0F);
		rootView = inflater.inflate(R.layout.main, container, false);

		View view = rootView.findViewById(R.id.button_map);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IzicabActivity) getActivity()).getScreenHandler().showMap();
			}
		});

		view = rootView.findViewById(R.id.button_news);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IzicabActivity) getActivity()).getScreenHandler().showNews();
			}
		});

		view = rootView.findViewById(R.id.button_my_reservations);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IzicabActivity) getActivity()).getScreenHandler().showMyReservations();
			}
		});

		view = rootView.findViewById(R.id.button_my_account);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IzicabActivity) getActivity()).getScreenHandler().showMyAccount();
			}
		});

		view = rootView.findViewById(R.id.swipe_view);
		view.setOnTouchListener(this);

		buttonCenter = (ImageButton) rootView.findViewById(R.id.button_disconnect);
		buttonCenter.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The long press does nothing when appKey equals this fixed value; otherwise it
				// shows a message and refuses a new ride while inRelation is set, or opens the
				// provider reservation screen when it is not.
				if (!((IzicabActivity)getActivity()).getUserData().appKey.equals("12345")) {
					if (((IzicabActivity)getActivity()).getUserData().inRelation) {
						((IzicabActivity) getActivity()).message("Infos", "Vous êtes déjà en realtion" +
								" . Impossible d'entrer une nouvelle course");
					} else {
						((IzicabActivity) getActivity()).getScreenHandler().showReservationByProvider();
					}
				}
				// Consumed, so the click listener does not also run when the finger lifts.
				return true;
			}
		});
		buttonCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					((IzicabActivity)getActivity()).onDisconnection();
			}
		});

		Log.d(TAG,"In fragmentMain. Phone= "+((IzicabActivity)getActivity()).getUserData().phone);
		// Fills the counters at once from the current data, because the listener is only
		// registered later in onStart; rootView must already be assigned, since
		// reservationDataChanged looks its views up there.
		reservationDataChanged(((IzicabActivity)getActivity()).getReservationsData());

		return rootView;
	}

	@Override
	public void onStart() {
		// Adding in onStart and removing in onStop pairs each registration with one removal and
		// keeps updates from reaching the fragment while it is stopped.
		super.onStart();
		((IzicabActivity) getActivity()).getReservationsData().addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		((IzicabActivity)getActivity()).getReservationsData().removeListener(this);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(TAG,"touch");
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				touchX1 = event.getX();
				// Returning true on ACTION_DOWN claims the gesture, so the later ACTION_UP is also
				// delivered to this listener.
				return true;
			case MotionEvent.ACTION_UP:
				touchX2 = event.getX();
				// Example: with SWIPE_DISTANCE at 400 px, a press at x=600 released at x=150 gives
				// dX=-450, whose absolute value exceeds 400, so the user is logged out; Math.abs
				// makes leftward and rightward swipes count alike.
				final float dX = touchX2 - touchX1;
				Log.d(TAG,"swipe : "+dX + " vs "+SWIPE_DISTANCE);
				// Un balayage horizontal suffisamment long deconnecte l'utilisateur
				if (Math.abs(dX) > SWIPE_DISTANCE) {
					((IzicabActivity) getActivity()).logout();
					return true;
				}

			// A swipe that is too short falls through to here and, like every other action such as
			// ACTION_MOVE, returns false as unhandled.
			break;
		}
		return false;
	}

	@Override
	public void reservationDataChanged(ReservationsData reservationsData) {
		// Null data leaves both counters as they were.
		if (reservationsData!=null) {
			// The own-reservations badge turns red if at least one reservation is in toconfirm,
			// confirmed or onboard status, and the loop stops at the first match; an empty list
			// keeps it false, giving a grey badge showing 0.
			boolean activeReservation = false;
			for (ReservationData r : reservationsData.reservationsMine) {
				if ("toconfirm".equals(r.resaStatus) || "confirmed".equals(r.resaStatus) || "onboard".equals(r.resaStatus)) {
					activeReservation = true;
					break;
				}
			}

			TextView indicator = (TextView) rootView.findViewById(R.id.indicator_my_reservation_count);
			indicator.setText(Integer.toString(reservationsData.reservationsMine.size()));
			// Listeners are set again on each update, replacing the earlier ones, so tapping
			// either counter opens the matching list.
			indicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((IzicabActivity) getActivity()).getScreenHandler().showMyReservations();
				}
			});
			if (activeReservation) {
				indicator.setBackgroundResource(R.drawable.red_circle_small);
			} else {
				indicator.setBackgroundResource(R.drawable.grey_circle_small);
			}
			indicator = (TextView) rootView.findViewById(R.id.indicator_available_reservation_count);
			indicator.setText(Integer.toString(reservationsData.reservationsAvailable.size()));
			indicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((IzicabActivity) getActivity()).getScreenHandler().showAvailableReservations();
				}
			});
		}
	}

}
