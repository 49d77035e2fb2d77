package com.torvabex.izicabpro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: Robolectric is this app's host here. It starts the booking stand-in, then the real
 * IzicabActivity with the lookup setting pointed at it, the location permissions granted and a
 * fix given, waits for the lookup and prints the screen that shows. Not in the default test run:
 * mvn -q test -Dtest=StartApp
 */
public class StartApp extends DriverAppTestBase {

	@Test
	public void run() {
		start();
		idle();
		System.out.println("Lookup reached " + server.lookupUrl());
		System.out.println("Screen: " + screen());
		print(activity.getWindow().getDecorView());
	}

	private void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
