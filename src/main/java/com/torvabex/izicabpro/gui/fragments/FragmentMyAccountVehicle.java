/*
 * Shows and edits the driver's vehicle: four text fields, passenger and luggage counters with plus
 * and minus buttons, and a validate button that sends everything through the activity.
 * onCreateView binds the views and counter buttons, hides validate, then initAccountElements reads
 * the account and, on success, copies the car data into the fields and counters and stores
 * providerId. Text watchers are added only after that fill, so loading the values does not reveal
 * validate; later edits do, once providerId is set. The counter buttons clamp passengers to
 * 1..MAX_PASSENGER_COUNT and luggage to 0..MAX_LUGGAGE_COUNT and show validate on every press. A
 * failed update shows validate again for a retry.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.server.RequestType;
import com.torvabex.izicabpro.server.Server.DefaultRequestWrapper;
import com.torvabex.izicabpro.server.response.ReadAccountResponse;
import com.torvabex.izicabpro.server.response.ReadAccountResponse.ProviderCar;
import com.torvabex.util.Log;

public class FragmentMyAccountVehicle extends Fragment{

	private static final String TAG = FragmentMyAccountVehicle.class.toString();
	
	private EditText vehicleType;
	private EditText vehicleBrand;
	private EditText vehicleModel;
	private EditText vehiclePlate;
	private TextView luggageCountTextView;
	private TextView passengerCountTextView;
	private Button validateButton;
	private View companyContainer;
	private TextView companyDetails;
	
	/**
	 * These defaults are also the counters' lower bounds and remain in use when the account has no
	 * car.
	 */
	private int passengerCount = 1;
	private int luggageCount = 0;
	private String providerId; 

	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.my_account_vehicle, container, false);
		
	    vehicleType = (EditText) rootView.findViewById(R.id.account_vehicle_type);
	    vehicleBrand = (EditText) rootView.findViewById(R.id.account_vehicle_brand);
	    vehicleModel = (EditText) rootView.findViewById(R.id.account_vehicle_model);
	    vehiclePlate = (EditText) rootView.findViewById(R.id.account_vehicle_plate);
	    luggageCountTextView = (TextView) rootView.findViewById(R.id.account_luggage_count_textview);
	    passengerCountTextView = (TextView) rootView.findViewById(R.id.account_passenger_count_textview);
	    
	    View passengerPlus = rootView.findViewById(R.id.account_passenger_plus_imageview);
	    passengerPlus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// At the maximum, plus leaves the count unchanged but still shows validate and
				// redraws.
				passengerCount = Math.min(passengerCount+1, Constants.MAX_PASSENGER_COUNT);
				validateButton.setVisibility(View.VISIBLE);
				displayCounts();
			}
		});
	    
	    View passengerMinus = rootView.findViewById(R.id.account_passenger_minus_imageview);
	    passengerMinus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Minus stops at 1 passenger: from 1 it stays 1.
				passengerCount = Math.max(passengerCount-1, 1);
				validateButton.setVisibility(View.VISIBLE);
				displayCounts();
			}
		});
	    
	    View luggagePlus = rootView.findViewById(R.id.account_luggage_plus_imageview);
	    luggagePlus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				luggageCount = Math.min(luggageCount+1, Constants.MAX_LUGGAGE_COUNT);
				validateButton.setVisibility(View.VISIBLE);
				displayCounts();
			}
		});
	    
	    View luggageMinus = rootView.findViewById(R.id.account_luggage_minus_imageview);
	    luggageMinus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Minus stops at 0 luggage: from 0 it stays 0.
				luggageCount = Math.max(luggageCount-1, 0);
				validateButton.setVisibility(View.VISIBLE);
				displayCounts();
			}
		});
	    
	    // Assigned after the counter listeners are set, which is fine since they only run on a
	    // click, after this method returns.
	    validateButton = (Button) rootView.findViewById(R.id.account_vehicle_validate_button);
	    validateButton.setVisibility(View.GONE);
	    validateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Hidden during the send to block a second request; requestError shows it again.
				validateButton.setVisibility(View.GONE);
				// The answer may come after the driver left this screen: it is shown through the
				// activity taken now.
				final IzicabActivity activity = (IzicabActivity) getActivity();
				// Sends the current text of each field and the current counter values as they
				// stand at the click.
				activity.requestUpdateProviderCar(providerId, vehicleType.getText().toString(), vehicleBrand.getText().toString(),vehicleModel.getText().toString(), vehiclePlate.getText().toString(), passengerCount, luggageCount, new DefaultRequestWrapper<RequestType>() {
					@Override
					public void requestSuccess(RequestType requestType, Object object) {
						activity.infoMessage(activity.getString(R.string.general_modifications_to_be_handled));
					}
					@Override
					public void requestError(RequestType requestType, Object error) {
						activity.errorMessage(error.toString());
						validateButton.setVisibility(View.VISIBLE);
					}
				});
			}
		});
	    
	    initAccountElements();
	    return rootView;
	}
	
	/**
	 * Reads the account through the activity and, on success, fills the vehicle views before
	 * wiring the text fields.
	 */
	protected void initAccountElements(){
		((IzicabActivity) getActivity()).requestReadAccount(new DefaultRequestWrapper<RequestType>() {
			@Override
			public void requestSuccess(RequestType requestType, Object result) {
				Log.d(TAG, "@@@@@@@@@@ Got : "+result.getClass()+" : "+result);
				if(result instanceof ReadAccountResponse){
					ReadAccountResponse account = (ReadAccountResponse) result;
					if(account.providerCar != null){
						ProviderCar providerCar = account.providerCar;
						providerId = providerCar.id;
						vehicleType.setText(providerCar.type);
						vehicleBrand.setText(providerCar.brand);
						vehicleModel.setText(providerCar.model);
						vehiclePlate.setText(providerCar.numberplate);
						// Counts from the server are taken as they are, without the clamping the
						// buttons apply.
						luggageCount = providerCar.luggage;
						luggageCountTextView.setText(Integer.toString(luggageCount));
						passengerCount = providerCar.seat;
						passengerCountTextView.setText(Integer.toString(passengerCount));
					}
				}
				// Added after the setText calls above, so filling the fields does not count as an
				// edit and validate stays hidden.
				addChangeListener(vehicleType, vehicleBrand, vehicleModel, vehiclePlate);
			}
		});
	}
	
	/**
	 * Applies the single-field overload to each field passed.
	 */
	protected void addChangeListener(EditText...vehicleEditTexts){
		for(EditText vehicleEditText : vehicleEditTexts){
			addChangeListener(vehicleEditText);
		}
	}

	/**
	 * Shows validate on any change to the field's text, including deletions, once providerId is
	 * known.
	 */
	protected void addChangeListener(EditText vehicleEditText){
		vehicleEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(providerId != null){
					validateButton.setVisibility(View.VISIBLE);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// NOTHING !
			}
			
			public void afterTextChanged(Editable s) {
				// NOTHING !
			}
		});
	}
	
	/**
	 * Redraws both counter labels from the passengerCount and luggageCount fields.
	 */
	protected void displayCounts(){
		passengerCountTextView.setText(Integer.toString(passengerCount));
		luggageCountTextView.setText(Integer.toString(luggageCount));
	}

}
