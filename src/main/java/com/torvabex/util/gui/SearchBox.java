package com.torvabex.util.gui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;

/**
 * A text field that reports each change of its text, and the search action of the keyboard (or
 * Enter) as validation.
 */
public class SearchBox extends EditText {

	private HashSet<Listener> listeners = new HashSet<>();

	public SearchBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				for (Listener listener : listeners) {
					listener.searchChanged(s.toString());
				}
			}
		});
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					notifySearchValidated();
					// false lets the default handling run too, which hides the keyboard on "done".
					return false;
				}
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// Enter comes here both pressed and released; validate once.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						notifySearchValidated();
					return true;
				}
				return false;
			}
		});
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	protected void notifySearchValidated() {
		for (Listener listener : listeners) {
			listener.searchValidated(getText().toString());
		}
	}

	public interface Listener {

		void searchChanged(String searchText);

		void searchValidated(String searchText);

	}

}
