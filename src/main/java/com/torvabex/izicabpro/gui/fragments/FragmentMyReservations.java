/*
 * Shows the driver's reservations as a list of compact rows, switching between the user's own
 * reservations and the available ones with a two-option mode button. onCreateView reads the
 * starting mode from the arguments, draws whatever the activity's shared ReservationsData already
 * holds, and asks the activity for a refresh once per fragment instance. Later data changes reach
 * the screen through reservationDataChanged, but only while the fragment is started, because the
 * listener is added in onStart and removed in onStop. Each redraw clears the list and rebuilds
 * every row. A row's action button depends on the reservation's status and, for confirmed
 * reservations, on the distance to the pickup point; for the user's current waiting reservation,
 * activateOnBoard may post a notice through startNotification.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.model.ReservationData;
import com.torvabex.izicabpro.model.ReservationsData;
import com.torvabex.izicabpro.server.response.ReservationResponse;
import com.torvabex.util.Android;
import com.torvabex.util.Log;
import com.torvabex.util.gui.DualButton;
import com.bravotec.util.Strings;

import java.util.List;

/**
 * Implements both listener interfaces so that a mode switch and a data change lead to the same
 * full redraw through displayReservations.
 */
public class FragmentMyReservations extends Fragment implements DualButton.Listener, ReservationsData.Listener {
	@SuppressWarnings("unused")
	private static final String TAG = FragmentMyReservations.class.toString( );
	/**
	 * Host activity, set in onCreateView and again in addReservation. startNotification and
	 * activateOnBoard read it for the context, the location and the user data.
	 */
	private IzicabActivity activity;

	/**
	 * True shows reservationsMine (mode index 0) and false shows reservationsAvailable (index 1).
	 * It also decides which action and detail handlers each row gets.
	 */
	private boolean showReservationsMine = true;
    private LinearLayout reservationsListLinearLayout;
    private DualButton modeButton;
	/**
	 * Keeps the first refresh to one per fragment instance: recreating this fragment's view does
	 * not send the request again.
	 */
	private boolean reservationRefreshed = false;
	/**
	 * Next id for a posted notification. It starts at 0 and grows by one per notification, so
	 * successive notices get different ids.
	 */
	private int notificationIdCount;
	/** The reservation whose "client must be on board" notice this screen has already given. */
	private String onBoardNoticeResaId;

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
        Log.d(TAG, ">>>>>>>>>>> FragmentMyReservations.onCreateView");

		activity =  (IzicabActivity) getActivity();

		Bundle args = getArguments( );
		// With no arguments, or with arguments lacking the key, the screen opens on the user's own
		// reservations.
		showReservationsMine = args == null || args.getBoolean ( "showReservationsMine", true );

		View rootView = inflater.inflate(R.layout.my_reservations, container, false);

		reservationsListLinearLayout = (LinearLayout) rootView.findViewById(R.id.info_list);

		modeButton = (DualButton) rootView.findViewById ( R.id.my_reservations_mode_button );
		// Index 1 is the "available" side, matching selectionChanged, where only index 0 means
		// "mine".
		if ( ! showReservationsMine ) {
			modeButton.setSelectedIndex ( 1 );
		}
		modeButton.addListener ( this );

		// Draws the cached data at once; any newer data comes back through reservationDataChanged,
		// not through the refresh call.
		displayReservations ( );

		if ( ! reservationRefreshed ) {
			initReservations();
			reservationRefreshed = true;
		}
		return rootView;
	}
	
	@Override
	public void onDestroy ( )
	{
		super.onDestroy();
		modeButton.removeListener ( this );
	}

	/**
	 * Data-change callbacks are received only between onStart and onStop, so a stopped fragment
	 * does not redraw.
	 */
	@Override
	public void onStart ( )
	{
		super.onStart();
		((IzicabActivity)getActivity()).getReservationsData().addListener ( this );
	}
	@Override
	public void onStop ( )
	{
		super.onStop();
		((IzicabActivity)getActivity()).getReservationsData().removeListener ( this );
	}
	@Override
	public void onActivityCreated ( Bundle savedInstanceState )
	{
		super.onActivityCreated(savedInstanceState);
        Log.d(TAG, ">>>>>>>>>>> FragmentMyReservations.onActivityCreated");
	}
	@Override
	public void onSaveInstanceState ( Bundle outState )
	{
		super.onSaveInstanceState(outState);
        Log.d(TAG, "<<<<<<<<<<<< FragmentMyReservations.onSaveInstanceState");
	}

	/**
	 * Only triggers the refresh on the activity; nothing is returned here, and this fragment
	 * learns of new data only through reservationDataChanged.
	 */
	protected void initReservations ( )
	{
		IzicabActivity activity = (IzicabActivity) getActivity( );
		activity.refreshReservations();
	}

    /**
     * Synchronized on the fragment. It picks the list for the current mode, empties the container,
     * and then posts the row building to the UI thread. isAdded is checked again inside the
     * Runnable because the fragment can detach between posting and running.
     */
    protected synchronized void displayReservations ( )
	{
		if ( isAdded( ) )
		{
			List<?> reservations;
			if ( showReservationsMine ) {
				reservations = ((IzicabActivity) getActivity( )).getReservationsData( ).reservationsMine;
			} else {
				reservations = ((IzicabActivity) getActivity( )).getReservationsData( ).reservationsAvailable;
			}

			Log.d ( TAG, "display reservationsMine: " + Strings.commaSeparate( reservations ));

			// reset the list
			reservationsListLinearLayout.removeAllViews ( );

			// Final copy so that the anonymous Runnable can capture the chosen list.
			final List<?> resaList = reservations;
			((IzicabActivity)getActivity()).runOnUiThread( new Runnable() {
				@Override
				public void run() {
					if (isAdded( )) {
						// Elements may be raw ReservationResponse objects, which are converted to
						// ReservationData first, or ReservationData objects already; any other
						// element is skipped.
						for (Object info : resaList) {
							if (info instanceof ReservationResponse) {
								ReservationData reservationData = new ReservationData();
								reservationData.setFromReservationResponse((ReservationResponse) info);
								addReservation(reservationData);
							}
							else if (info instanceof ReservationData)
								addReservation((ReservationData) info);
						}
					}
				}
			});
		}
	}

	/**
	 * Builds one row. In "mine" mode the action button is chosen by status: null shows claim,
	 * toconfirm shows confirm, and confirmed shows approach only within the coverage radius and
	 * when not inRelation. Waiting, onboard and any other status hide it, and for the current
	 * waiting reservation the on-board check also runs. In "available" mode the button always
	 * shows claim.
	 */
	protected void addReservation ( final ReservationData reservation )
	{
		// create the layout holding the reservation infos
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		LinearLayout container = new LinearLayout ( getActivity( ) );
		container.setOrientation ( LinearLayout.VERTICAL );
		reservationsListLinearLayout.addView ( container, params );


		// fill it with the reservation data layout
		LayoutInflater layoutInflater = LayoutInflater.from ( getActivity( ) );
		// Inflating with a root and the default attach returns that root, so infoView is the new
		// container, and the lookups below search only this row.
		View infoView = layoutInflater.inflate ( R.layout.resa_compact_summary, container );

		// date infos
		TextView dateTextView = (TextView) infoView.findViewById ( R.id.resa_date_textview );
		// A missing trip date is shown as the literal text "null".
		dateTextView.setText( reservation.tripDatetime == null ? "null" : reservation.tripDatetime );

		// seat infos
		TextView seatTextView = (TextView) infoView.findViewById ( R.id.resa_seats_textview );
		seatTextView.setText( "x " + reservation.seats );

		// Refreshes the field before activateOnBoard and startNotification read it.
		activity = (IzicabActivity) getActivity( );
		Button actionButton = (Button) infoView.findViewById ( R.id.resa_action_button );
		if ( showReservationsMine ) {
			if ( reservation.resaStatus == null ) {
                actionButton.setVisibility(View.VISIBLE);
				actionButton.setText ( R.string.reservation_state_claim_short );

			} else if ( "waiting".equals ( reservation.resaStatus ) ) {
                actionButton.setVisibility ( View.GONE );
				actionButton.setText ( R.string.reservation_state_confirm_short );
				// Only the reservation whose id equals the user's currentResa gets the on-board
				// distance check; id must not be null here.
				if ( reservation.id.equals(activity.getUserData().currentResa) )
				{
					// This is the user's current reservation: notify if the taxi is out of range of the client
					activateOnBoard(reservation, actionButton);
					actionButton.setVisibility( View.GONE );
				}

			} else if ("toconfirm".equals ( reservation.resaStatus ) ) {
                actionButton.setVisibility(View.VISIBLE);
				actionButton.setText ( R.string.reservation_state_confirm_short );
			} else if ("confirmed".equals ( reservation.resaStatus ) ) {
				// Compute the displacement distance to display the approach button only if we are near enough
                try {
                    // The location gets an empty provider name and carries only the pickup
                    // coordinates for distanceTo. Any exception in this block, for example a
                    // SecurityException from a location lookup or a null coverage_radius, ends in
                    // logout().
                    Location reservationLocation = new Location ( "" );
                    reservationLocation.setLatitude ( reservation.startLat );
                    reservationLocation.setLongitude ( reservation.startLng );
                    LocationManager lm = activity.getLM();
                    Location location = activity.getLocation();
                    // Fallback order: the activity's own location first, then the last known
                    // network fix, then the last known GPS fix. Each lookup is tried only when
                    // fine or coarse location permission is granted.
                    if (location == null) {
                        if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            location = lm.getLastKnownLocation ( LocationManager.NETWORK_PROVIDER );
                        }
                    }
                    if (location == null) {
                        if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            location = lm.getLastKnownLocation ( LocationManager.GPS_PROVIDER );
                        }
                    }
                    // distanceTo returns metres. If no location was found, the approach is not
                    // offered.
                    float distance = location == null ? Float.MAX_VALUE : location.distanceTo ( reservationLocation );
                    // Strict comparison in metres. For example, with coverage_radius 500, a
                    // distance of 320 shows approach, while a distance of exactly 500, or
                    // Float.MAX_VALUE with no fix, hides it.
                    if ( distance < activity.getUserData().coverage_radius.intValue() ) {
                        // While the user is inRelation, the approach button is hidden and disabled
                        // even inside the radius.
                        if ( ! activity.getUserData().inRelation) {
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setText(R.string.reservation_state_approach_short);
                        } else {
                            actionButton.setVisibility(View.GONE);
                            actionButton.setText(R.string.reservation_state_approach_short_NONE);
                            actionButton.setClickable(false);
                            actionButton.setEnabled(false);
                        }
                    } else {
                        actionButton.setVisibility(View.GONE);
                        actionButton.setText(R.string.reservation_state_approach_short_NONE);
                        actionButton.setClickable(false);
                        actionButton.setEnabled(false);
                    }
                } catch (Exception e) {
                    ((IzicabActivity)getActivity()).logout();
                }
			} else if ("onboard".equals ( reservation.resaStatus ) ) {
                actionButton.setVisibility(View.GONE);
			} else {
                actionButton.setVisibility(View.GONE);
			}
		} else {
            actionButton.setVisibility(View.VISIBLE);
			actionButton.setText ( R.string.reservation_state_claim_short );
		}

		// Labels longer than two characters get the smaller text size; both sizes are pixel values
		// read from dimension resources.
		if ( actionButton.getText().length() > 2 ) {
			actionButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.resa_compact_button_small_text_size) );
		} else {
			actionButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.resa_compact_button_text_size) );
		}

		// Shared by the button and, in "available" mode, by the whole row. It passes the
		// reservation as it was when the row was built.
		OnClickListener actionListener = new OnClickListener ( )
		{
			@Override
			public void onClick ( View v ) {
				Log.d ( TAG, " *** CLICK :" + reservation.id + " " + reservation.resaStatus);
				((IzicabActivity)getActivity()).onReservationAction ( reservation );
			}
		};
		actionButton.setOnClickListener ( actionListener );


		// address
		TextView startAddressTextView = (TextView) infoView.findViewById ( R.id.resa_start_address_textview );
		startAddressTextView.setText(reservation.startPosition);

		OnClickListener showDetailListener = new OnClickListener ( ) {
			@Override
			public void onClick(View v) {
				((IzicabActivity)getActivity()).getScreenHandler().showReservationDetail ( reservation );
			}
		};
		View detailButton = infoView.findViewById ( R.id.resa_detail_button );
		View infoContainer = infoView.findViewById ( R.id.resa_info_container );
		// In "mine" mode, tapping the detail button or the info area opens the detail screen. In
		// "available" mode the detail button is hidden and tapping the info area runs the same
		// action as the button.
		if ( showReservationsMine ) {
			detailButton.setOnClickListener(showDetailListener);
			infoContainer.setOnClickListener(showDetailListener);
		} else {
			detailButton.setVisibility( View.GONE );
			infoContainer.setOnClickListener( actionListener );
		}
	}

	@Override
	public void selectionChanged ( int index, String label )
	{
		// Only index 0 selects "mine"; any other index shows the available reservations.
		showReservationsMine = ( index == 0 );
		Log.d ( TAG, "showReservationsMine=" + showReservationsMine );
		displayReservations();
	}

	@Override
	public void reservationDataChanged ( ReservationsData reservationsData )
	{
		// Rebuilds the list from the current mode's data on each change notified while started.
		displayReservations();
	}



    /**
     * If Android.isForeground reports the app in the foreground, starts IzicabActivity directly
     * with the extras, NEW_TASK|SINGLE_TOP and a playSound flag. Otherwise it posts an
     * auto-cancelling system notification with sound and vibration, and tapping it opens the same
     * intent.
     */
    public void startNotification ( String title, final String notifType, String message, final String action, String cprId)
    {
        Intent infoIntent = new Intent ( activity, IzicabActivity.class);
        infoIntent.putExtra("action", action);
        infoIntent.putExtra("notifType", notifType);
        infoIntent.putExtra("message", message);
        infoIntent.putExtra("cprId", cprId);

        infoIntent.setAction ( Intent.ACTION_MAIN );
        infoIntent.addCategory ( Intent.CATEGORY_LAUNCHER );

        // check application is fully running
        boolean mainActivityRunning = Android.isForeground(activity, getActivity().getPackageName());
        Log.d(TAG, "############################ izicab driver is running:"+mainActivityRunning);

        if ( mainActivityRunning ) {
            // application is running: start it if needed
            infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP);
            infoIntent.putExtra ( "playSound", true );
            startActivity(infoIntent);

        } else {
            // application not running
            Bundle extras = infoIntent.getExtras();
            if ( extras != null ) {
                for ( String key : extras.keySet() ) {
                    Log.d ( TAG, "!!!! " + key + ":" + extras.get ( key ) );
                }
            } else {
                Log.d ( TAG, "!!!! no intent extras" );
            }
            // The request code is action.hashCode(), so a later notice with the same action reuses
            // this PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newest
            // ones.
            PendingIntent pIntent = PendingIntent.getActivity ( activity, action.hashCode(), infoIntent, PendingIntent.FLAG_UPDATE_CURRENT );

            Uri notificationSound = RingtoneManager.getDefaultUri ( RingtoneManager.TYPE_NOTIFICATION );
            NotificationCompat.Builder builder = new NotificationCompat.Builder ( activity )
                    .setSmallIcon ( R.drawable.notification_isafe )
                    .setContentTitle ( title )  // notification title
                    .setContentText ( message )   // notification text
                    .setContentIntent ( pIntent )
                    .setAutoCancel ( true )
                    .setSound ( notificationSound )
                    .setVibrate ( Constants.VIBRATE_PATTERN );

            // Post-increment: the first notice gets id 0 and the next gets 1, so earlier notices
            // are not replaced.
            int notificationId = notificationIdCount++;

            NotificationManager nManager = (NotificationManager) getActivity().getSystemService ( Context.NOTIFICATION_SERVICE );
            nManager.notify ( notificationId, builder.build() );
            Log.d(TAG, "!!!! notification issued!");

        }
    }



	/**
	 * Uses the same location fallback as the "confirmed" branch. The notification fires only when
	 * the driver is strictly farther than coverage_radius metres from the pickup point, once per
	 * reservation for this screen, not at each redraw; without a location it does not fire. Any
	 * exception ends in logout().
	 */
	public void activateOnBoard ( final ReservationData reservation,  Button actionButton)
	{
		try {
			Location reservationLocation = new Location ( "" );
			reservationLocation.setLatitude ( reservation.startLat );
			reservationLocation.setLongitude ( reservation.startLng );
			LocationManager lm = activity.getLM();
			Location location = activity.getLocation();
            if (location == null) {
                if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    location = lm.getLastKnownLocation ( LocationManager.NETWORK_PROVIDER );
                }
            }
            if (location == null) {
                if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    location = lm.getLastKnownLocation ( LocationManager.GPS_PROVIDER );
                }
            }
			// A missing fix gives a distance of 0, which cannot exceed a non-negative radius.
			float distance = location == null ? 0 : location.distanceTo ( reservationLocation );
			// Example: with radius 500, distance 800 and a new reservation id, the id is stored
			// and the notice is sent. Later redraws of the same reservation are skipped, and a
			// different current reservation would be notified again.
			if ( distance > activity.getUserData().coverage_radius.intValue() && ! reservation.id.equals ( onBoardNoticeResaId ) ) {
				onBoardNoticeResaId = reservation.id;
                // Fixed title, type and message. The action string "show infos" also fixes the
                // PendingIntent request code used in startNotification.
                startNotification("Infos", "infos", "le client doit être à bord", "show infos", "test" );
			}

		} catch (Exception e) {
            ((IzicabActivity)getActivity()).logout();
        }
	}
}
