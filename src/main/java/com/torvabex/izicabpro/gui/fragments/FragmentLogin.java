/*
 * Shows the login screen: a phone field, a password field, a validate button and an underlined
 * lost-password button. The validate button and the done or Enter key on the password field both
 * lead to attemptLogin, which reads the two fields and passes them to the hosting IzicabActivity.
 * The lost-password button sends only the phone text. The fragment keeps no login state of its own
 * and needs its activity to be an IzicabActivity, since every call casts getActivity() to it.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.util.gui.Utils;

public class FragmentLogin extends Fragment {

	/**
	 * Assigned in onCreateView and read by attemptLogin and requestForgottenPassword, so those
	 * methods only work once the view has been created.
	 */
	protected EditText telephoneEditText;

	protected EditText passwordEditText;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.login, container, false);

		telephoneEditText = (EditText) rootView
				.findViewById(R.id.edittext_login_telephone);
		passwordEditText = (EditText) rootView
				.findViewById(R.id.edittext_login_password);

		// Le clavier contient une touche entree, on declenche l'authentification si cette
		// touche est utilisee
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	      @Override
	      public boolean onEditorAction(TextView v, int id, KeyEvent event) {
	        // Reacts to the IME done action or a hardware Enter press; only ACTION_DOWN is
	        // checked, so the matching key release does not log in a second time, and event can be
	        // null, hence the check.
	        if (id == EditorInfo.IME_ACTION_DONE || ((event!=null) &&
	        		(event.getAction() == KeyEvent.ACTION_DOWN) &&
	        		(event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
	        	attemptLogin();
	        }
	        // Returning false leaves the action unconsumed, so the system still applies its
	        // default handling.
	        return false;
	      }
	    });

		// On recupere automatiquement le numero de telephone de l'utilisateur s'il est
		// connu. On peut aussi le modifier
		final String phone = ((IzicabActivity) getActivity()).getUserData().phone;
		// A null or empty phone leaves the field blank and focus where the layout puts it;
		// otherwise the known number is filled in and focus jumps to the password, the only field
		// left to type.
		if (phone!=null && !phone.isEmpty()) {
			telephoneEditText.setText(phone);
			passwordEditText.requestFocus();
		}

		final Button validateButton = (Button) rootView
				.findViewById(R.id.button_login_validate);
		validateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Either field may hold focus, so the keyboard is dismissed for both before
				// logging in.
				Utils.dismissKeyboard(rootView.getContext(), telephoneEditText);
				Utils.dismissKeyboard(rootView.getContext(), passwordEditText);
				attemptLogin();
			}
		});

		final Button lostPasswordButton = (Button) rootView
				.findViewById(R.id.button_login_lost_password);

		SpannableString content = new SpannableString(getActivity().getString(R.string.button_lost_password_text));
		// The underline spans the whole text, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		lostPasswordButton.setText(content);

		lostPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				requestForgottenPassword();
			}
		});

		return rootView;
	}

	protected void attemptLogin() {
		// Text is passed as typed, with no trimming or checks here, so empty fields reach the
		// activity as empty strings.
		final String telephone = telephoneEditText.getText().toString();
		final String password = passwordEditText.getText().toString();
		((IzicabActivity) getActivity()).attemptLogin(telephone, password);
	}

	protected void requestForgottenPassword() {
		// Only the phone field is sent; whatever is in the password field is ignored for this
		// request.
		final String telephone = telephoneEditText.getText().toString();
		((IzicabActivity) getActivity()).requestForgottenPassword(telephone);
	}

}
