/*
 * Shows the driver's service preferences as four toggles and a read-only start address, and sends
 * the toggles back when the validate button is pressed. onCreateView binds the views and hides
 * validate, then initAccountElements asks the activity to read the account and, on success, fills
 * the toggles and stores providerId before it attaches the toggle listeners. The providerId is the
 * shared gate: neither the toggle listeners nor validate act while it is null, so nothing is sent
 * unless the account came back with preferences. A failed update shows validate again so the
 * driver can retry.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.server.RequestType;
import com.torvabex.izicabpro.server.Server.DefaultRequestWrapper;
import com.torvabex.izicabpro.server.response.ReadAccountResponse;
import com.torvabex.izicabpro.server.response.ReadAccountResponse.ProviderPref;
import com.torvabex.util.Log;

public class FragmentMyAccountPreferences extends Fragment {

	private static final String TAG = FragmentMyAccountPreferences.class.toString();
	
	private Button validateButton;
	private ToggleButton priviledge;
	private ToggleButton wifi;
	private ToggleButton babySeat;
	private ToggleButton newspapers;
	private TextView startAddress;
	private String providerId; 

	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.my_account_preferences, container, false);
	    priviledge = (ToggleButton) rootView.findViewById(R.id.account_priviledge_button);
	    wifi = (ToggleButton) rootView.findViewById(R.id.account_wifi_button);
	    babySeat = (ToggleButton) rootView.findViewById(R.id.account_babyseat_button);
	    newspapers = (ToggleButton) rootView.findViewById(R.id.account_newspapers_button);
	    
	    startAddress = (TextView) rootView.findViewById(R.id.account_preferences_start_address);
	    // The address is only displayed here; it is not part of the update sent by validate.
	    startAddress.setEnabled(false);
	    
	    validateButton = (Button) rootView.findViewById(R.id.account_preferences_validate_button);
	    // Stays hidden until a toggle is clicked after the account has loaded.
	    validateButton.setVisibility(View.GONE);
	    validateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// providerId is still null if the account read has not answered or had no
				// preferences.
				if(providerId != null){
					// Hiding it before the request blocks a second send while the first is
					// pending; requestError shows it again.
					validateButton.setVisibility(View.GONE);
					// The answer may come after the driver left this screen: it is shown through
					// the activity taken now.
					final IzicabActivity activity = (IzicabActivity) getActivity();
					// Note the argument order: premium, baby seat, newspapers, wifi, which differs
					// from the field order.
					activity.requestUpdateProviderPreferences(providerId, priviledge.isChecked(), babySeat.isChecked(), newspapers.isChecked(), wifi.isChecked(), new DefaultRequestWrapper<RequestType>() {
						@Override
						public void requestSuccess(RequestType requestType, Object object) {
							activity.infoMessage(activity.getString(R.string.general_modifications_applied));
						}
						@Override
						public void requestError(RequestType requestType, Object error) {
							activity.errorMessage(error.toString());
							validateButton.setVisibility(View.VISIBLE);
							
						}
					});
				}
			}
		});
	    
	    initAccountElements();
	    return rootView;
	}
	
	/**
	 * Reads the account through the activity, fills the toggles from the answer, then wires the
	 * toggles to show validate.
	 */
	protected void initAccountElements(){
		((IzicabActivity) getActivity()).requestReadAccount(new DefaultRequestWrapper<RequestType>() {
			@Override
			public void requestSuccess(RequestType requestType, Object result) {
				Log.d(TAG, "@@@@@@@@@@ Got : "+result.getClass()+" : "+result);
				if(result instanceof ReadAccountResponse){
					ReadAccountResponse account = (ReadAccountResponse) result;
					if(account.providerPref != null){
						ProviderPref providerPref = account.providerPref;
						providerId = providerPref.id;
						// premium is a number and only 1 counts as checked; 0 or 2 leave the
						// toggle off.
						priviledge.setChecked(providerPref.premium == 1);
						wifi.setChecked(providerPref.wifi);
						babySeat.setChecked(providerPref.babysit);
						newspapers.setChecked(providerPref.magazine);
						// The address comes from the user part of the account, not from the
						// preferences.
						startAddress.setText(account.user.address);
					}
				}
				// Attached even when the answer has no preferences, but then providerId stays null
				// and clicks never show validate.
				OnClickListener showValidateListener = new OnClickListener() {
					public void onClick(View v) {
						if(providerId != null){
							validateButton.setVisibility(View.VISIBLE);
						}
					}
				};

				priviledge.setOnClickListener(showValidateListener);
				wifi.setOnClickListener(showValidateListener);
				babySeat.setOnClickListener(showValidateListener);
				newspapers.setOnClickListener(showValidateListener);
			}
		});
	}
}
