/*
 * Holds the app's shared settings: server and web addresses, input limits, periods and timeouts in
 * milliseconds, date and number formats, default places per country and country map bounds. The
 * only logic is getInfoPinResourceIdByType, which finds a drawable from a type name by a naming
 * pattern. The static block can fill DEFAULT_PLACES_BY_COUNTRY because static initializers run
 * from top to bottom, so both place arrays already exist when it runs.
 */
package com.torvabex.izicabpro;

import android.content.Context;

import com.torvabex.util.gui.PlacesAutoCompleteAdapter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class Constants {

	public static final String PREFERENCES_NAME = "global_preferences";

	public static final String ACTION_UPDATE_LOCATION = "com.torvabex.izicabpro.UPDATE_LOCATION";

	public static final String DEV_GET_SERVICE_URL = "https://www.service.example/server/410/getCabDevUrl.php";
	public static final String PROD_GET_SERVICE_URL = "https://www.service.example/server/410/getCabProdUrl.php";

	public static final String PRICING_URL = "https://www.service.example/current/links/price.html";

	public static final String CONDITIONS_URL = "https://www.service.example/current/links/about.html";

	public static final String PAYMENT_URL = "https://www.cic.fr/fr/";
	/**
	 * These fragments are meant to be found inside a page address. The card-success fragment is
	 * wrapped in ampersands, so it matches a whole query parameter and its value, not the start of
	 * a longer value.
	 */
	public static final String PAYMENT_SUCCESS_SUBSTRING = "/cicpayment/resaPaid";
	public static final String PAYMENT_FAIL_SUBSTRING = "/cicpayment/resaUnpaid";
	public static final String ADDCARD_RESULT_SUBSTRING = "/cgi/inconnue?";
	public static final String ADDCARD_SUCCESS_SUBSTRING = "&Erreur=00000&";

	public static final int MIN_PASSWORD_LENGTH						= 6;
	public static final int MAX_PASSWORD_LENGTH						= 64;

	public static final int MAX_PASSENGER_COUNT						= 7;
	public static final int MAX_BABY_COUNT							= 3;
	public static final int MAX_LUGGAGE_COUNT						= 6;

	/**
	 * Periods in milliseconds: 300000 ms is 5 minutes, and the later ones are 10, 15 and 30
	 * minutes.
	 */
	public static final int SMS_PERIOD_1 							= 300000;
	public static final int SMS_PERIOD_2 							= 600000;
	public static final int SMS_PERIOD_3 							= 900000;
	public static final int SMS_PERIOD_4 							= 1800000;
	
	/**
	 * Timeouts in milliseconds are 120 s, 30 s and 3 s. DEFAULT and MEDIUM have the same value.
	 */
	public static final int LONG_SOCKET_TIMEOUT						= 120000;
	public static final int DEFAULT_SOCKET_TIMEOUT					=  30000;
	public static final int MEDIUM_SOCKET_TIMEOUT					=  30000;
	public static final int SHORT_SOCKET_TIMEOUT					=   3000;

	public static final long UPDATE_LOCATION_PERIOD					=  30000; // millis (frequency of location updates)
	public static final float UPDATE_LOCATION_MIN_DISPLACEMENT		=      0; // meters (distance for a new location)
	public static final long FASTEST_UPDATE_LOCATION_PERIOD			=  15000; // millis
	public static final long MAP_GET_PROVIDER_PERIOD				=   1000; // millis
	public static final int MIN_DISTANCE_FOR_LOCATION_UPDATE		=     10; // meters
	public static final int DEFAULT_MAP_ZOOM						=     16;
	/**
	 * 30000 ms, that is 30 seconds.
	 */
	public static final int DATA_PERIOD 							=  30000;

	/**
	 * The two patterns put the fields in different orders. DATE_FORMAT is year-month-day and
	 * SERVER_DATE_FORMAT is day/month/year, both with 24-hour time. Both use the default locale
	 * and time zone.
	 */
	public static final SimpleDateFormat DATE_FORMAT 				= new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final SimpleDateFormat SERVER_DATE_FORMAT			= new SimpleDateFormat("dd/MM/yyyy HH:mm");

	
	/**
	 * Each place is given as latitude, longitude, a display label, a postal code or city name, and
	 * a place type.
	 */
	public static final PlacesAutoCompleteAdapter.Place[] DEFAULT_ADDRESSES_FR =
			new PlacesAutoCompleteAdapter.Place[] {
					new PlacesAutoCompleteAdapter.Place(49.009691,  2.5479239999999663, "CDG Charles De Gaulle Airport, Roissy-en-France, France",			"95700",	PlacesAutoCompleteAdapter.PlaceType.AIRPORT),
					new PlacesAutoCompleteAdapter.Place(48.730459,  2.369407000000024, "Aéroport de Paris-Orly, Orly, France",						"94390",	PlacesAutoCompleteAdapter.PlaceType.AIRPORT),
					new PlacesAutoCompleteAdapter.Place(48.844717,  2.373929999999973, "Gare de Lyon, Paris, France",								"75012",	PlacesAutoCompleteAdapter.PlaceType.TRAIN_STATION),
					new PlacesAutoCompleteAdapter.Place(48.880582,  2.3549880000000485, "Gare du Nord, Paris, France",								"75010",	PlacesAutoCompleteAdapter.PlaceType.TRAIN_STATION),
					new PlacesAutoCompleteAdapter.Place(48.876141,  2.3582830000000286, "Gare de l'Est, Paris, France",								"75010",	PlacesAutoCompleteAdapter.PlaceType.TRAIN_STATION),
					new PlacesAutoCompleteAdapter.Place(48.840754,  2.319470000000024, "Gare Montparnasse, Paris, France",							"75015",	PlacesAutoCompleteAdapter.PlaceType.TRAIN_STATION),
					new PlacesAutoCompleteAdapter.Place(48.842635,  2.3649689999999737, "Gare d'Austerlitz, Paris, France",							"75013",	PlacesAutoCompleteAdapter.PlaceType.TRAIN_STATION),
	};

	public static final PlacesAutoCompleteAdapter.Place[] DEFAULT_ADDRESSES_CI =
			new PlacesAutoCompleteAdapter.Place[] {
					new PlacesAutoCompleteAdapter.Place( 5.254879, -3.933015, "Aéroport International Felix Houphouet-Boigny, Abidjan, Côte d'Ivoire",	"Abidjan",	        PlacesAutoCompleteAdapter.PlaceType.AIRPORT),
					new PlacesAutoCompleteAdapter.Place( 5.254879, -3.933015, "Aéroport International Felix Houphouet-Boigny, Abidjan, Côte d'Ivoire",	"Abidjan",	        PlacesAutoCompleteAdapter.PlaceType.AIRPORT),
	};

	/**
	 * Keyed by lowercase two-letter country code. HashMap.get returns null for any code other than
	 * fr and ci.
	 */
	public static final HashMap<String, PlacesAutoCompleteAdapter.Place[]> DEFAULT_PLACES_BY_COUNTRY
			= new HashMap<String, PlacesAutoCompleteAdapter.Place[]>();
	static {
		DEFAULT_PLACES_BY_COUNTRY.put("fr", DEFAULT_ADDRESSES_FR);
		DEFAULT_PLACES_BY_COUNTRY.put("ci", DEFAULT_ADDRESSES_CI);
	}

	/**
	 * Vibration timings in milliseconds, alternating off and on: start at once, vibrate 750, pause
	 * 500, vibrate 750, then pause 2000.
	 */
	public static final long[] VIBRATE_PATTERN = { 0, 750, 500, 750, 2000 };

	/**
	 * Builds the name pin_ plus the lowercased type and looks it up at run time, so the type Start
	 * gives pin_start. getIdentifier returns 0 when no such drawable exists; the type is then
	 * logged and pin_start is used instead. A null type throws NullPointerException.
	 */
	public static int getInfoPinResourceIdByType(Context context, String type) {
		int resId = context.getResources().getIdentifier("pin_" + type.toLowerCase(), "drawable", context.getPackageName());
		if (0 == resId) {
			System.err.println("============================================= PIN NOT FOUND: " + type);
			resId = R.drawable.pin_start;
		}
		return resId;
	}

	/**
	 * In both boxes, index 0 is smaller than index 2 and index 1 is smaller than index 3, so the
	 * southwest corner holds the lower bounds.
	 */
	public static final double[] ZONE_FRANCE		    = new double[] {  42.35398, -4.60327, 50.90464,  8.02002 };	// southwest lat, southwest lon, northeast lat, northeast lon
	public static final double[] ZONE_COTEDIVOIRE		= new double[] {   4.29643, -8.64624, 10.74948, -2.43896 };	// southwest lat, southwest lon, northeast lat, northeast lon

	public static final String GCM_CLIENT_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * The # pattern drops a leading zero and DecimalFormat rounds half-even. So 0.5 becomes ".5"
	 * with PRICE_FORMAT_1 and ".50" with PRICE_FORMAT_2, 12.5 becomes "12" with PRICE_FORMAT_0,
	 * and 3.25 becomes "3.2" with DISTANCE_FORMAT.
	 */
	public static final DecimalFormat PRICE_FORMAT_0			= new DecimalFormat("#");
	public static final DecimalFormat PRICE_FORMAT_1			= new DecimalFormat("#.0");
	public static final DecimalFormat PRICE_FORMAT_2			= new DecimalFormat("#.00");
	public static final DecimalFormat DISTANCE_FORMAT		= new DecimalFormat("#.#");

}
