package com.torvabex.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;

import com.torvabex.izicabpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The two-way switch of the reservation lists, read from its layout attributes. */
@RunWith(RobolectricTestRunner.class)
public class DualButtonTest {

	/** A text size given as a dimension is taken with the labels, which the switch reports. */
	@Test
	public void labelsAreReadBesideADimensionTextSize() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.qb0_label1, "Mes courses")
				.addAttribute(R.attr.qb1_label2, "Disponibles")
				.addAttribute(R.attr.qb3_label4, "24sp")
				.build();
		DualButton button = new DualButton(RuntimeEnvironment.getApplication(), attrs);
		List<String> chosen = new ArrayList<String>();
		button.addListener((index, label) -> chosen.add(index + " " + label));

		assertTrue(button.performClick());
		assertTrue(button.performClick());
		assertEquals(Arrays.asList("1 Disponibles", "0 Mes courses"), chosen);
	}
}
