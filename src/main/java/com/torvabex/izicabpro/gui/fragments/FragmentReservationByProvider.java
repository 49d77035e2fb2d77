/*
 * A small form that takes a customer name and a required phone number and hands both to the
 * activity's createResaByProvider. The validate button and the keyboard's send action run the same
 * check: an empty phone number shows a message, otherwise the reservation is created. When the
 * view is built, the name field takes focus and the soft keyboard is requested for it.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;

public class FragmentReservationByProvider extends Fragment {
    private static final String TAG = FragmentReservationByProvider.class.toString();

    private EditText name;
    private EditText phone;
    private Button validate;

    private IzicabActivity activity;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.reservation_by_provider, container, false);

        activity = (IzicabActivity)getActivity();

        name = (EditText)rootView.findViewById(R.id.reservation_by_provider_name);
        phone = (EditText)rootView.findViewById(R.id.reservation_by_provider_phone);
        validate = (Button)rootView.findViewById(R.id.reservation_by_provider_validate);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the phone number is required; an empty name is passed through as "".
                if (phone.getText().toString().equals("")) {
                    activity.message("Infos", "Veuillez renseigner le num\u00e9ro de telephone");
                } else {
                    activity.createResaByProvider(name.getText().toString(), phone.getText().toString());
                }
            }
        });
        phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action is consumed. Returning false for other actions leaves them
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (phone.getText().toString().equals("")) {
                        activity.message("Infos", "Veuillez renseigner le num\u00e9ro de telephone");
                    } else {
                        activity.createResaByProvider(name.getText().toString(), phone.getText().toString());
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // focus the name field at startup
        name.requestFocus();
        // show the keyboard
        final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard on the field that was just focused, without waiting for a
        // touch. It is asked once the field is attached to the window; before that it is ignored.
        name.post(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(name, InputMethodManager.SHOW_FORCED);
            }
        });

        return rootView;
    }

    /**
     * These lifecycle overrides only call super; the fragment keeps no listeners or state to
     * release.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
