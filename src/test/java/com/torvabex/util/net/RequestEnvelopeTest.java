package com.torvabex.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.torvabex.izicabpro.server.response.ReservationResponse;
import com.torvabex.izicabpro.server.response.ServicesResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The reply envelope {"status", "data" | "error"} as the four request classes read it: what the
 * listeners get on "ok", the SessionError that logs the driver out, the ServerError whose text
 * the driver sees, and the replies the code turns into a ParseError.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestEnvelopeTest {

	private static final String URL = "http://127.0.0.1:1/api/x";
	private static final Response.ErrorListener NO_ERROR_LISTENER = e -> { };

	/** A reply body as the stand-in sends it: UTF-8 with the charset in the content type. */
	private static NetworkResponse reply(String json) {
		return new NetworkResponse(json.getBytes(StandardCharsets.UTF_8),
				Collections.singletonMap("Content-Type", "application/json; charset=utf-8"));
	}

	private static DataRequest data() {
		return new DataRequest(Request.Method.POST, URL, r -> { }, NO_ERROR_LISTENER);
	}

	private static FieldRequest field(String name) {
		return new FieldRequest(Request.Method.POST, URL, name, r -> { }, NO_ERROR_LISTENER);
	}

	private static ObjectRequest<ServicesResponse> object() {
		return new ObjectRequest<ServicesResponse>(Request.Method.POST, URL, ServicesResponse.class, r -> { }, NO_ERROR_LISTENER);
	}

	private static ObjectByTypeRequest reservations() {
		return new ObjectByTypeRequest(Request.Method.POST, URL, new TypeToken<List<ReservationResponse>>() { }.getType(),
				r -> { }, NO_ERROR_LISTENER);
	}

	@Test
	public void okDeliversTheDataInEachClassShape() {
		// An object comes as JSON text, a string bare.
		Response<String> r = data().parseNetworkResponse(reply("{\"status\":\"ok\",\"data\":{\"id\":7}}"));
		assertTrue(r.isSuccess());
		assertEquals("{\"id\":7}", r.result);
		assertEquals("Réservation prise", data().parseNetworkResponse(reply("{\"status\":\"ok\",\"data\":\"Réservation prise\"}")).result);

		// One field of the data object, a number given as text.
		r = field("billingstatus").parseNetworkResponse(reply("{\"status\":\"ok\",\"data\":{\"msg\":\"x\",\"billingstatus\":1}}"));
		assertEquals("1", r.result);

		Response<ServicesResponse> s = object().parseNetworkResponse(reply("{\"status\":\"ok\",\"data\":{\"services\":\"http://h/api/\"}}"));
		assertEquals("http://h/api/", s.result.services);

		Response<Object> list = reservations().parseNetworkResponse(reply(
				"{\"status\":\"ok\",\"data\":[{\"id\":\"104\",\"status\":\"toconfirm\",\"seat\":3}]}"));
		List<?> items = (List<?>) list.result;
		assertEquals(1, items.size());
		ReservationResponse resa = (ReservationResponse) items.get(0);
		assertEquals("104", resa.id);
		assertEquals("toconfirm", resa.status);
		assertEquals(3, resa.seat);

		// The server says "empty" for no reservations: an empty list, not a parse error.
		list = reservations().parseNetworkResponse(reply("{\"status\":\"ok\",\"data\":\"empty\"}"));
		assertTrue(list.isSuccess());
		assertEquals(0, ((List<?>) list.result).size());
	}

	@Test
	public void sessionAndErrorStatusesGiveTheirErrorWithTheServerText() {
		String session = "{\"status\":\"session\",\"error\":\"Session expirée\"}";
		String error = "{\"status\":\"error\",\"error\":\"Mot de passe erroné\"}";
		// A status the code does not know is an error too.
		String other = "{\"status\":\"busy\",\"error\":\"Réessayez\"}";
		List<Response<?>> sessions = Arrays.<Response<?>>asList(data().parseNetworkResponse(reply(session)),
				field("f").parseNetworkResponse(reply(session)), object().parseNetworkResponse(reply(session)),
				reservations().parseNetworkResponse(reply(session)));
		for (Response<?> r : sessions) {
			assertFalse(r.isSuccess());
			assertTrue(r.error.getClass().getName(), r.error instanceof SessionError);
			assertEquals("SessionError: Session expirée", r.error.toString());
		}
		List<Response<?>> errors = Arrays.<Response<?>>asList(data().parseNetworkResponse(reply(error)),
				field("f").parseNetworkResponse(reply(error)), object().parseNetworkResponse(reply(error)),
				reservations().parseNetworkResponse(reply(error)));
		for (Response<?> r : errors) {
			assertFalse(r.isSuccess());
			assertTrue(r.error.getClass().getName(), r.error instanceof ServerError);
			// The driver sees this text as it is.
			assertEquals("Mot de passe erroné", r.error.toString());
		}
		Response<String> r = data().parseNetworkResponse(reply(other));
		assertTrue(r.error instanceof ServerError);
		assertEquals("Réessayez", r.error.toString());
	}

	@Test
	public void missingOrBrokenPartsAsTheCodeHandlesThem() {
		// org.json readers: no data, no named field, no error text, no JSON at all → ParseError.
		assertTrue(data().parseNetworkResponse(reply("{\"status\":\"ok\"}")).error instanceof ParseError);
		assertTrue(field("billingstatus").parseNetworkResponse(reply("{\"status\":\"ok\",\"data\":{\"msg\":\"x\"}}")).error instanceof ParseError);
		assertTrue(data().parseNetworkResponse(reply("{\"status\":\"error\"}")).error instanceof ParseError);
		assertTrue(field("f").parseNetworkResponse(reply("<html>502</html>")).error instanceof ParseError);

		// Gson readers: no data gives the listener null; data of the wrong shape is a ParseError.
		Response<ServicesResponse> s = object().parseNetworkResponse(reply("{\"status\":\"ok\"}"));
		assertTrue(s.isSuccess());
		assertNull(s.result);
		assertTrue(reservations().parseNetworkResponse(reply("{\"status\":\"ok\",\"data\":{\"id\":\"104\"}}")).error instanceof ParseError);
		assertTrue(reservations().parseNetworkResponse(reply("{\"status\":\"ok\",\"data\":\"none\"}")).error instanceof ParseError);
	}
}
