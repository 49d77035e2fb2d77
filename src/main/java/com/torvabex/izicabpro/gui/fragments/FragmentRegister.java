/*
 * Inflates the registration form and routes a tap on its validate button to sendRegistration.
 * rootView is kept in a field so that getTextViewText can read any field's text by id after the
 * view is created.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvabex.izicabpro.R;

public class FragmentRegister extends Fragment {

    private static final String TAG = FragmentRegister.class.toString();

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.register, container, false);

        // Validation button
        View validateButton = rootView.findViewById(R.id.register_validate_button);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRegistration();
            }
        });

        return rootView;
    }

    protected void sendRegistration() {
    }

    /**
     * Reads the current text of the TextView with the given id inside rootView, so onCreateView
     * must have run first.
     */
    protected String getTextViewText(int id)
    {
        //noinspection ConstantConditions
        return ((TextView)rootView.findViewById(id)).getText().toString();
    }

}
