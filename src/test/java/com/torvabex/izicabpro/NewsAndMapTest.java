/*
 * Drives the news and map screens of the running activity with Robolectric and checks what they
 * show against the booking server's seed data. A Robolectric shadow replaces the platform
 * Geocoder, so the map's address lookups answer from a static table and can be held back by a
 * latch. That static state belongs to the class, not to a test, and is reset after every test
 * together with the local image server. The news test restarts the booking server from an edited
 * seed whose image URLs point at that local server. The map tests read markers and the camera from
 * the map view, then check the navigation intent started after the confirmation dialog.
 */
package com.torvabex.izicabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.torvabex.izicabpro.gui.ScreenState.Screen;
import com.torvabex.util.gui.SearchBox;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import booking.BookingServer;

/**
 * The news (list grouped by type, search, filter, detail with link and image) and the map
 * (nearby available drivers, the address under the centre, navigation to the centre).
 */
@Config(shadows = NewsAndMapTest.PlacesGeocoder.class)
public class NewsAndMapTest extends RideTestBase {

	/**
	 * Expected list order: each type header followed by its items. subList(0, 3), subList(3, 6)
	 * and subList(6, 8) are therefore the three groups used by the search and filter checks.
	 */
	private static final List<String> ALL_NEWS = Arrays.asList(
			"Événements", "Festival des musiques urbaines d'Anoumabo", "Concert au Palais de la Culture de Treichville",
			"Paris pratique", "Fermeture des quais de Seine dimanche", "Travaux sur le périphérique porte Maillot",
			"Restaurants", "Nouveau maquis au bord de la lagune à Cocody");

	/**
	 * Only started by useSeedWithFestivalImages; it stays null in the other tests, hence the null
	 * check on teardown.
	 */
	private HttpServer images;

	@After
	public void stopImages() {
		if (images != null)
			images.stop(0);
		// The geocoder shadow keeps its places, gate and callers in static fields, so without this
		// they would leak into the next test.
		PlacesGeocoder.places.clear();
		PlacesGeocoder.gate = null;
		PlacesGeocoder.callers.clear();
	}

	@Test
	public void newsGroupedSearchedFilteredAndShownWithLinkAndImage() throws Exception {
		// Runs before availableOnMain so the app talks to the restarted server that serves the
		// image URLs.
		useSeedWithFestivalImages();
		availableOnMain();
		click(R.id.button_news);
		waitForScreen(Screen.NEWS);
		// The list fills asynchronously after the screen appears, so the test waits for the first
		// rows before comparing.
		waitFor(() -> !titles().isEmpty());
		assertEquals(ALL_NEWS, titles());

		// The search ignores case and also looks at the type's label.
		search("CONCERT");
		// Only one item matches "CONCERT", yet its type header is still listed: a matching item
		// keeps its group's header.
		assertEquals(Arrays.asList("Événements", "Concert au Palais de la Culture de Treichville"), titles());
		// "pratique" matches the header label "Paris pratique" rather than an item, and this
		// brings in the whole group.
		search("pratique");
		assertEquals(ALL_NEWS.subList(3, 6), titles());
		// Validating the search changes nothing.
		searchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals(ALL_NEWS.subList(3, 6), titles());
		search("");

		// Each quad button selects one group: button 3 the third, button 2 the second, button 4
		// the first, and button 1 all of them.
		filter(R.id.quad_button3);
		assertEquals(ALL_NEWS.subList(6, 8), titles());
		// Search and filter combine: "paris" inside the third group matches nothing, so the list
		// is empty, headers included.
		search("paris");
		assertEquals(Collections.emptyList(), titles());
		filter(R.id.quad_button2);
		assertEquals(ALL_NEWS.subList(3, 6), titles());
		search("");
		filter(R.id.quad_button4);
		assertEquals(ALL_NEWS.subList(0, 3), titles());
		filter(R.id.quad_button1);
		assertEquals(ALL_NEWS, titles());

		View festival = newsRow("Festival des musiques urbaines d'Anoumabo");
		assertEquals("27/06/2025 19:30", ((TextView) festival.findViewById(R.id.element_date)).getText().toString());
		// A width of 8 shows that the row loaded the small 8x6 thumbnail from the local server,
		// not the full image.
		waitFor(() -> imageWidth((ImageView) festival.findViewById(R.id.news_list_item_imageview)) == 8);

		assertTrue(festival.performClick());
		View detail = fragmentView(Screen.NEWS_DETAIL);
		assertEquals("Events", text(detail, R.id.news_detail_title));
		assertEquals("27/06/2025", text(detail, R.id.news_detail_date));
		assertEquals("19:30", text(detail, R.id.news_detail_time));
		assertEquals("Festival des musiques urbaines d'Anoumabo", text(detail, R.id.news_detail_body));
		TextView link = (TextView) detail.findViewById(R.id.news_detail_link);
		assertEquals("Programme du festival", link.getText().toString());
		// The link line holds exactly one URLSpan. Together with LinkMovementMethod, this is what
		// makes the text clickable.
		URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
		assertEquals(1, spans.length);
		assertEquals("https://www.example.com/evenements/festival", spans[0].getURL());
		assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
		// The detail screen loads the full 40x30 image, not the thumbnail.
		waitFor(() -> imageWidth((ImageView) detail.findViewById(R.id.news_detail_imageview)) == 40);

		// A news without a link opens with an empty link line.
		activity.onBackPressed();
		waitForScreen(Screen.NEWS);
		waitFor(() -> !titles().isEmpty());
		assertTrue(newsRow("Concert au Palais de la Culture de Treichville").performClick());
		View concert = fragmentView(Screen.NEWS_DETAIL);
		assertEquals("Concert au Palais de la Culture de Treichville", text(concert, R.id.news_detail_body));
		// Its link was set to JSON null in the seed by useSeedWithFestivalImages, and the link
		// line comes out as an empty string.
		assertEquals("", text(concert, R.id.news_detail_link));
	}

	@Test
	public void mapShowsNearbyDriversTheAddressUnderTheCentreAndNavigatesThere() throws Exception {
		// Keys are rounded to four decimals, so the coordinates reported by the camera still find
		// their entry.
		PlacesGeocoder.places.put(key(LAT, LNG), new String[] { "Rue des Jardins", "Cocody, Abidjan" });
		PlacesGeocoder.places.put(key(5.3030, -3.9800), new String[] { "Boulevard VGE", "Marcory, Abidjan" });
		availableOnMain();
		click(R.id.button_map);
		waitForScreen(Screen.MAP);
		GoogleMap map = ((MapView) view(R.id.map_map)).getMap();

		// Driver 2 is available 1.2 km away; driver 3 (Paris) is too far, driver 1 is the user.
		waitFor(() -> driverMarkers(map).size() > 0);
		List<Marker> drivers = driverMarkers(map);
		assertEquals(1, drivers.size());
		assertEquals("PEUGEOT 5008", drivers.get(0).getTitle());
		LatLng at = drivers.get(0).getPosition();
		assertEquals(5.33, at.latitude, 1e-9);
		assertEquals(-4.02, at.longitude, 1e-9);

		assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-9);
		// The location text joins the address lines with a space: "Rue des Jardins" and "Cocody,
		// Abidjan" become one line.
		waitFor(() -> "Rue des Jardins Cocody, Abidjan".equals(text(R.id.map_location)));

		// The driver moves the map: the address follows the centre.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(5.3030, -3.9800), 16));
		waitFor(() -> "Boulevard VGE Marcory, Abidjan".equals(text(R.id.map_location)));

		// Checks that nothing was started before the button, so the later null checks really
		// reflect each dialog answer.
		assertNull(shadowOf(activity).getNextStartedActivity());
		click(R.id.map_reservation_imageview);
		answerNavigation(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		click(R.id.map_reservation_imageview);
		answerNavigation(DialogInterface.BUTTON_POSITIVE);
		Intent route = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// saddr is the device fix and daddr is the camera centre. Trailing zeros are dropped in
		// the URI, so 5.3030 becomes 5.303.
		assertEquals("http://maps.google.com/maps?saddr=5.34,-4.015&daddr=5.303,-3.98", route.getDataString());
	}

	/**
	 * Without any fix: the map has no centre to navigate to until the camera reports one; then
	 * the route starts where the maps app finds the device.
	 */
	@Test
	public void mapWithoutAFixNavigatesToTheCentreFromTheDevice() {
		noFix();
		availableOnMain();
		click(R.id.button_map);
		waitForScreen(Screen.MAP);
		click(R.id.map_reservation_imageview);
		answerNavigation(DialogInterface.BUTTON_POSITIVE);
		// The positive answer starts nothing here, because the camera has not reported a centre
		// yet.
		assertNull(shadowOf(activity).getNextStartedActivity());

		((MapView) view(R.id.map_map)).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(5.3030, -3.9800), 16));
		click(R.id.map_reservation_imageview);
		answerNavigation(DialogInterface.BUTTON_POSITIVE);
		// With no fix the URI has no saddr, only daddr taken from the camera centre.
		assertEquals("http://maps.google.com/maps?daddr=5.303,-3.98", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** Leaving the map while its address lookup runs: the lookup ends without a crash. */
	@Test
	public void leavingTheMapDuringItsAddressLookupCrashesNothing() throws Exception {
		// Any uncaught exception, on any thread, lands in this list. The previous handler is
		// restored in the finally block.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// The latch holds every geocoder lookup inside getFromLocation until the test opens it.
		PlacesGeocoder.gate = new CountDownLatch(1);
		try {
			availableOnMain();
			click(R.id.button_map);
			waitForScreen(Screen.MAP);
			// Waits until a lookup has actually entered the shadow, so leaving the map happens
			// mid-lookup.
			waitFor(() -> !PlacesGeocoder.callers.isEmpty());
			activity.onBackPressed();
			waitForScreen(Screen.MAIN);
			// Opens the gate only after the map screen is gone, so the lookup finishes with no map
			// fragment left.
			PlacesGeocoder.gate.countDown();
			for (Thread lookup : PlacesGeocoder.callers)
				lookup.join(5000);
			idle();
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * The platform geocoder with a few known places: each coordinate gives its address lines. With
	 * a gate, each lookup waits for it to open.
	 */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		/**
		 * Synchronized because lookups run on background threads while the test thread fills and
		 * clears the map.
		 */
		static final Map<String, String[]> places = Collections.synchronizedMap(new HashMap<String, String[]>());
		/**
		 * Volatile so that lookup threads see the latch the test thread sets or clears.
		 */
		static volatile CountDownLatch gate;
		static final List<Thread> callers = new CopyOnWriteArrayList<Thread>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
			// Recorded before waiting on the gate, so the test can tell that a lookup has started
			// and can join its thread later.
			callers.add(Thread.currentThread());
			if (gate != null)
				gate.await();
			// An unknown coordinate returns an empty list, not null.
			List<Address> found = new ArrayList<Address>();
			String[] lines = places.get(key(latitude, longitude));
			if (lines != null) {
				Address a = new Address(Locale.FRANCE);
				for (int i = 0; i < lines.length; i++)
					a.setAddressLine(i, lines[i]);
				found.add(a);
			}
			return found;
		}
	}

	private static String key(double lat, double lng) {
		// Locale.ROOT forces a dot as decimal separator. For example, 5.303 and -3.98 give
		// "5.3030,-3.9800", the same key as the one stored.
		return String.format(Locale.ROOT, "%.4f,%.4f", lat, lng);
	}

	/**
	 * Restarts the stand-in from a copy of the seed in which the festival news has an image and a
	 * thumbnail, served by a small local server (40x30 and 8x6 pixels).
	 */
	private void useSeedWithFestivalImages() throws IOException {
		// Port 0 lets the system choose a free port, which is read back for the base URL.
		images = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		images.createContext("/", ex -> {
			// Any path containing "small" gets the 8x6 thumbnail; every other path gets the 40x30
			// image.
			boolean small = ex.getRequestURI().getPath().contains("small");
			byte[] png = png(small ? 8 : 40, small ? 6 : 30);
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(png);
			}
		});
		images.start();
		String base = "http://127.0.0.1:" + images.getAddress().getPort() + "/";

		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(BookingServer.DEFAULT_SEED)),
				StandardCharsets.UTF_8)).getAsJsonObject();
		// The fourth news entry of the seed gets both image URLs, and the fifth gets a JSON null
		// link.
		JsonObject festival = seed.getAsJsonArray("news").get(3).getAsJsonObject();
		festival.addProperty("img", base + "festival.png");
		festival.addProperty("imgSmall", base + "festival-small.png");
		seed.getAsJsonArray("news").get(4).getAsJsonObject().add("link", JsonNull.INSTANCE);
		Path file = Files.createTempFile("booking-seed", ".json");
		file.toFile().deleteOnExit();
		Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));

		// The booking server restarts on a free port from the edited temporary seed. Then the
		// manifest's lookupUrl meta-data is rewritten so the app reaches the new server.
		server.stop();
		server = BookingServer.start(0, file.toString());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData.putString("com.torvabex.izicabpro.lookupUrl", server.lookupUrl());
	}

	private static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB image encoded as PNG; the tests look only at its dimensions.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static int imageWidth(ImageView image) {
		// Returns -1 while no bitmap is set, so the waitFor loops keep polling until the image
		// arrives.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
	}

	private SearchBox searchBox() {
		return (SearchBox) fragment(Screen.NEWS).getView().findViewById(R.id.news_searchbox);
	}

	private void search(String text) {
		searchBox().setText(text);
		// Lets the list refilter before the caller reads the titles.
		idle();
	}

	private void filter(int quadButtonId) {
		assertTrue(fragment(Screen.NEWS).getView().findViewById(quadButtonId).performClick());
		idle();
	}

	/** The titles of the news list, type headers included, top to bottom. */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		Fragment f = fragment(Screen.NEWS);
		// Returns an empty list while the fragment or its view is not there yet, so waitFor can
		// poll safely.
		if (f == null || f.getView() == null)
			return titles;
		ViewGroup list = (ViewGroup) f.getView().findViewById(R.id.news_list);
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(text(list.getChildAt(i), R.id.element_title));
		return titles;
	}

	private View newsRow(String title) {
		ViewGroup list = (ViewGroup) fragment(Screen.NEWS).getView().findViewById(R.id.news_list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (title.equals(text(list.getChildAt(i), R.id.element_title)))
				return list.getChildAt(i);
		throw new AssertionError("no news " + title);
	}

	/** The markers of other drivers; the map's other marker is the client's ("Start"). */
	private static List<Marker> driverMarkers(GoogleMap map) {
		List<Marker> drivers = new ArrayList<Marker>();
		// Everything except the "Start" marker counts as another driver.
		for (Marker m : map.getMarkers())
			if (!"Start".equals(m.getTitle()))
				drivers.add(m);
		return drivers;
	}
}
