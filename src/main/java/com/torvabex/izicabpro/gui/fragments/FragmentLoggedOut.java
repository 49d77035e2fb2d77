/*
 * Shows the logged-out screen. The login button opens the login screen through the activity's
 * screen handler. The register button is wired the same way but hidden, and the activation code
 * button does nothing when tapped.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;

/**
 * Displays options when the user is logged off.
 */
public class FragmentLoggedOut extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		// Inflate layout
		View rootView = inflater.inflate(R.layout.logged_out, container, false);
		
		// Login button
		Button login = (Button) rootView.findViewById(R.id.logged_out_login);
        login.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    ((IzicabActivity) getActivity()).getScreenHandler().showLogin();
				}
			}
		);
		
		
		// Register button, hidden
		Button registerButton = (Button) rootView.findViewById(R.id.logged_out_register);
        registerButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    ((IzicabActivity) getActivity()).getScreenHandler().showRegister();
				}
			}
		);

		// Hidden after its listener is attached, so showing it again only needs a visibility
		// change.
		registerButton.setVisibility(View.GONE);


		// Activation code button
		Button activationCode = (Button) rootView.findViewById(R.id.logged_out_activation_code);
        activationCode.setOnClickListener(
			new View.OnClickListener() {
				// The empty handler still makes the button clickable, but tapping it changes
				// nothing.
				@Override
				public void onClick(View v) {
				    // Nothing to do
				}
			}
		);		
		
		return rootView;
	}
}
