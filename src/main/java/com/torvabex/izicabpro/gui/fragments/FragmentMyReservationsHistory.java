/*
 * Shows the driver's past reservations. onCreateView asks the activity for them through a
 * WaitingRequestWrapper. On success with a List, the list is stored and displayReservations
 * rebuilds the rows on the UI thread; on error, an error message is shown. Rows use the
 * resa_summary layout in two variants, one for HistoricalReservationResponse and one for
 * ReservationResponse, and tapping a row converts it to ReservationData to open the detail screen.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.model.ReservationData;
import com.torvabex.izicabpro.server.RequestType;
import com.torvabex.izicabpro.server.response.HistoricalReservationResponse;
import com.torvabex.izicabpro.server.response.ReservationResponse;
import com.torvabex.util.Log;
import com.bravotec.util.Strings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FragmentMyReservationsHistory extends Fragment
{
	@SuppressWarnings("unused")
	private static final String TAG = FragmentMyReservationsHistory.class.toString( );

	private LinearLayout reservationsListLinearLayout;
	/**
	 * Starts empty and is replaced as a whole on each successful response, under the fragment's
	 * lock.
	 */
	private List<?> historicalReservations = new ArrayList<>();

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View rootView = inflater.inflate ( R.layout.my_reservations_history, container, false );

		reservationsListLinearLayout = (LinearLayout) rootView.findViewById ( R.id.info_list );

		// No guard flag here: every onCreateView sends a new history request.
		initReservations();
		return rootView;
	}

	@Override
	public void onDestroy ( )
	{
		super.onDestroy();
	}


	protected void initReservations ( )
	{
		IzicabActivity activity = (IzicabActivity) getActivity( );
		// The wrapper's own success and error handling runs first through the super calls, before
		// this screen's handling.
		activity.requestMyHistoricalReservations( new IzicabActivity.WaitingRequestWrapper(activity,  activity.getString(R.string.wait_my_reservations_text) ) {
			@Override
			public void requestSuccess(RequestType requestType, Object result) {
				super.requestSuccess(requestType, result);

				// A result that is not a List is ignored, and the current list stays as it was.
				if (result instanceof List) {
					// Same monitor as the synchronized displayReservations, so the list is not
					// swapped during a redraw.
					synchronized ( FragmentMyReservationsHistory.this ) {
						FragmentMyReservationsHistory.this.historicalReservations  = (List<?>) result;
					}
					// Called after leaving the block; displayReservations takes the lock itself.
					displayReservations();
				}
			}

			@Override
			public void requestError(RequestType requestType, Object error) {
				super.requestError(requestType, error);
				// Uses the wrapper's own activity field to show the generic request error text.
				this.activity.errorMessage(this.activity.getString(R.string.error_request));
			}
		    });
	}

	protected synchronized void displayReservations ( )
	{
		if ( isAdded( ) )
		{
			// Local snapshot captured by the Runnable, so a later replacement of the field does
			// not change this pass.
			List<?> reservations = historicalReservations;
			Log.d ( TAG, "display reservationsMine: " + Strings.commaSeparate( reservations ));

			// reset the list
			reservationsListLinearLayout.removeAllViews ( );

			((IzicabActivity)getActivity()).runOnUiThread( new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						// Historical entries and plain reservation entries fill the same layout
						// differently; any other element type is skipped.
						for (Object info : reservations) {
							if (info instanceof HistoricalReservationResponse) {
								HistoricalReservationResponse resa = (HistoricalReservationResponse) info;
                                addReservation ( resa );

							} else if (info instanceof ReservationResponse) {
								ReservationResponse resa = (ReservationResponse) info;
                                addReservation ( resa );
							}
						}
					}
				}
			} );
		}
	}


	protected void addReservation ( final HistoricalReservationResponse reservation )
	{
		// create the layout holding the reservation infos
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		LinearLayout container = new LinearLayout  ( getActivity( ) );
		container.setOrientation(LinearLayout.VERTICAL);
		reservationsListLinearLayout.addView ( container, params );

		// fill it
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View resaView = layoutInflater.inflate(R.layout.resa_summary, container);

        OnClickListener detailListener = new OnClickListener ( ) {
			@Override
			public void onClick ( View v ) {
				ReservationData reservationData = new ReservationData();
                reservationData.setFromReservationResponse( reservation );
				((IzicabActivity)getActivity()).getScreenHandler().showReservationDetail( reservationData );
			}
		};
		resaView.setOnClickListener(detailListener);

		// date time
		TextView dateTextView = (TextView) resaView.findViewById ( R.id.resa_date_textview );
		// This variant shows the creation date, not the trip date; null is shown as the text
		// "null".
		dateTextView.setText( reservation.creationdate == null ? "null" : reservation.creationdate );

		// start position
		TextView startAddressTextView = (TextView) resaView.findViewById ( R.id.resa_start_address_textview );
		startAddressTextView.setText( reservation.clientposition );

		// end position
		TextView endAddressTextView = (TextView) resaView.findViewById ( R.id.resa_end_address_textview );
		endAddressTextView.setText( reservation.clientdestination );

		TextView invoiceTextView = (TextView) resaView.findViewById ( R.id.resa_invoice );
		// Unformatted and without currency: 12.5 shows as "12.5" and 12 shows as "12.0".
		invoiceTextView.setText( Float.toString(reservation.invoicing) );

		// fees
		TextView feesTextView = (TextView) resaView.findViewById ( R.id.resa_fees );
		feesTextView.setText( reservation.fees );
	}

	protected void addReservation ( final ReservationResponse reservation )
	{
		// create the layout holding the reservation infos
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams  ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		LinearLayout container = new LinearLayout ( getActivity( ) );
		container.setOrientation(LinearLayout.VERTICAL);
		reservationsListLinearLayout.addView ( container, params );

		// fill it
		LayoutInflater layoutInflater = LayoutInflater.from( getActivity( ) );
		View resaView = layoutInflater.inflate( R.layout.resa_summary, container );

		OnClickListener detailListener = new OnClickListener () {
			@Override
			public void onClick(View v) {
				ReservationData reservationData = new ReservationData();
				reservationData.setFromReservationResponse( reservation );
				((IzicabActivity) getActivity( )).getScreenHandler().showReservationDetail ( reservationData );
			}
		};
		resaView.setOnClickListener(detailListener);

		// date time
		TextView dateTextView = (TextView) resaView.findViewById ( R.id.resa_date_textview );
		dateTextView.setText( reservation.tripdatetime == null ? "null" : reservation.tripdatetime );

		// start position
		TextView startAddressTextView = (TextView) resaView.findViewById ( R.id.resa_start_address_textview );
		startAddressTextView.setText( reservation.startposition );

		// end position
		TextView endAddressTextView = (TextView) resaView.findViewById ( R.id.resa_end_address_textview );
		endAddressTextView.setText( reservation.endposition );

		// set format
		DecimalFormat priceFormat;
		// minorUnit 0 and 1 pick their own formats, while 2 and any other value, such as 3, fall
		// back to PRICE_FORMAT_2.
		switch ( reservation.minorUnit ) {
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

		TextView invoiceTextView = (TextView) resaView.findViewById ( R.id.resa_invoice );
		invoiceTextView.setText( priceFormat.format ( reservation.invoicing ) + " " + reservation.currency );

		TextView feesTextView = (TextView) resaView.findViewById ( R.id.resa_fees );
		// This variant has no fee data, so the fee field is hidden.
		feesTextView.setVisibility( View.GONE	);
	}
}
