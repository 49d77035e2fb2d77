package com.torvabex.util.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DataSetObserver;
import android.os.Looper;

import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.model.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The address suggestions of the booking form. */
@RunWith(RobolectricTestRunner.class)
public class PlacesAutoCompleteAdapterTest {

	/**
	 * The default places are looked up off the UI thread (here at once, on the caller's) and only
	 * reach the list on the UI thread, together with the change notification.
	 */
	@Test
	public void suggestionsChangeOnlyWithTheirNotification() {
		Application app = RuntimeEnvironment.getApplication();
		UserData.getInstance(app).countryCode = "FR";
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(app, R.layout.geocomplete_text_item);
		int[] changes = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		assertEquals(0, adapter.getCount());

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, changes[0]);
		assertEquals(Constants.DEFAULT_ADDRESSES_FR.length, adapter.getCount());
		assertEquals(Constants.DEFAULT_ADDRESSES_FR[0], adapter.getItem(0));
	}
}
