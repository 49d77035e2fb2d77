/*
 * Shows the user's account screen. It fills phone, name and email from the activity's UserData,
 * and it hides the company block when none of the company fields has text. Four buttons hand
 * navigation to the activity's screen handler, which shows the vehicle, preferences, history or
 * terms screen.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.model.UserData;

public class FragmentMyAccount extends Fragment {

	private final static String TAG = FragmentMyAccount.class.toString();
	
	private TextView companyName;
	private TextView companyAddress;
	private TextView companyDetails;
	private TextView myAccountPhone;
	private TextView myAccountName;
	private TextView myAccountEmail;
	private View companyContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.my_account, container,
				false);
		
		companyContainer = rootView.findViewById(R.id.account_company_container);
		companyName = (TextView)rootView.findViewById(R.id.company_name);
		companyAddress = (TextView)rootView.findViewById(R.id.company_address);
		companyDetails = (TextView)rootView.findViewById(R.id.company_details);
		
		myAccountPhone = (TextView)rootView.findViewById(R.id.my_account_phone);
		myAccountName = (TextView)rootView.findViewById(R.id.my_account_name);
		myAccountEmail= (TextView)rootView.findViewById(R.id.my_account_email);
		

		/* ********************************
		 * Vehicle
		 */
		View myAccountVehicleButton = rootView.findViewById(R.id.my_account_vehicle);

		// Each button only calls the activity's screen handler; this fragment keeps no navigation
		// state of its own.
		myAccountVehicleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IzicabActivity)getActivity()).getScreenHandler().showMyAccountVehicle();
			}
		});

		/* **********************************
		 * Preferences
		 */
		View preferencesButton = rootView.findViewById(R.id.my_account_preferences);
		preferencesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IzicabActivity)getActivity()).getScreenHandler().showMyAccountPreferences();
			}
		});

		/* **********************************
		 * History
		 */
		View historyButton = rootView.findViewById(R.id.my_account_history);
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IzicabActivity)getActivity()).getScreenHandler().showHistory();
			}
		});

		/* **********************************
		 * Terms & conditions
		 */
		View conditionsButton = rootView.findViewById(R.id.my_account_conditions);
		conditionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IzicabActivity)getActivity()).getScreenHandler().showConditions();
			}
		});
		
		// Values are read once, when the view is created; later changes to UserData show only
		// after the view is recreated.
		initAccountElements(((IzicabActivity)getActivity()).getUserData());

		return rootView;
	}

	/**
	 * userData must not be null, because its fields are read with no check.
	 */
	protected void initAccountElements(UserData userData) {
		myAccountPhone.setText(userData.phone);
		myAccountName.setText(userData.name);
		myAccountEmail.setText(userData.email);
		// Hide if no company data was provided
		if( !(userData.companyName == null || userData.companyName.isEmpty()) || !(userData.companyAddress == null || userData.companyAddress.isEmpty()) || !(userData.companyDetails == null || userData.companyDetails.isEmpty())) {
			companyName.setText(userData.companyName);
			companyAddress.setText(userData.companyAddress);
			companyDetails.setText(userData.companyDetails);
		} else {
			// GONE also frees the block's space in the layout, unlike INVISIBLE.
			companyContainer.setVisibility(View.GONE);
		}
	}

}
