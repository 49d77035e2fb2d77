package com.torvabex.util.gui;

import java.util.ArrayList;

/**
 * Address suggestions for PlacesAutoCompleteAdapter, which calls it off the UI thread. There is
 * no places service in this project, so there are never suggestions: autocomplete returns null,
 * and the adapter then keeps its previous list.
 */
public class AutoComplete {

	public ArrayList<String> autocomplete(String input) {
		return null;
	}

}
