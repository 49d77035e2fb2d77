/*
 * Shows an activation code field and a validate button. A tap reads the entered code and passes it
 * to the activity's account activation request, with a waiting text given to
 * WaitingRequestWrapper.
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

public class FragmentRegisterActivation extends Fragment {

    private static final String TAG = FragmentRegisterActivation.class.toString();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.register_activation, container, false);
        // Activation code text view
        final TextView codeTextView = (TextView)rootView.findViewById(R.id.register_activation_code);

        // Activate account button
        View validateButton = rootView.findViewById(R.id.button_register_activation_validate);
        // The code is read when the button is tapped, not at creation, so the current text is
        // sent; the text view is final so that the listener can capture it.
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final IzicabActivity activity = ((IzicabActivity)getActivity());
                String code = codeTextView.getText().toString();
                // The wrapper overrides no callbacks here, so success and failure are handled by
                // the wrapper alone.
                activity.requestAccountActivation(code, new IzicabActivity.WaitingRequestWrapper(activity, activity.getString(R.string.wait_activation_text)));
            }
        });

        return rootView;
    }

}
