/*
 * Shows the disconnected screen and wires its connection button, which calls requestDisconnect on
 * the hosting IzicabActivity. The fragment holds no state and looks up the activity at click time.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;

/**
 * Screen displayed when disconnected
 */
public class FragmentDisconnected extends Fragment {


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		// Inflate layout
		View rootView = inflater.inflate(R.layout.disconnected2, container, false);
		
		
		// Connection button
		View connectButton = rootView.findViewById(R.id.disco_connection);
		// The button is found as a plain View, so any clickable view type in the layout works.
		connectButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    ((IzicabActivity)getActivity()).requestDisconnect();
				}
			}
		);
		
		return rootView;
	}
}
