package com.torvabex.util.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Map;

public class RequestParametersTest {

	/**
	 * The refresh sends resaId null while the driver waits; Volley refuses a null value, so it
	 * must go out as "" with the other pairs in their order.
	 */
	@Test
	public void mapKeepsTheOrderAndSendsNullAsEmpty() {
		Map<String, String> map = new RequestParameters(new String[] { "userId", "1", "appkey", "k",
				"resaId", null, "lat", "5.34" }).getAsMap();
		assertEquals("[userId, appkey, resaId, lat]", new ArrayList<String>(map.keySet()).toString());
		assertEquals("", map.get("resaId"));
		assertEquals("5.34", map.get("lat"));
	}
}
