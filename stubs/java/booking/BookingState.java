package booking;

/*
 * Stand-in for the data of the taxi booking server that the driver app talks to: drivers,
 * clients, reservations, news and the tariff. It is read from one seed file and then lives in
 * memory only; nothing is written back. Callers hold the object's lock while they use it.
 */

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

final class BookingState {

	static final class Tariff {
		String currency = "FCFA";
		int minorUnit = 0;
		double base, perKm, minimum;
	}

	static final class Car {
		String id, type = "", brand = "", model = "", numberplate = "";
		int seat = 4, luggage = 2;
	}

	static final class Preferences {
		String id;
		int confort;
		boolean wifi, babysit, magazine;
	}

	static final class Company {
		String id = "", name = "", address = "", details = "", beginDate = "", endDate = "", registernumber = "";
	}

	static final class Driver {
		String id, phone, password, email = "", name = "", lastname = "", address = "", city = "", postalcode = "";
		String country_code = "ci";
		int coverage_radius = 2000, delay_in_relation = 5000, delay_no_relation = 10000;
		boolean available;
		double lat, lng;
		Car car = new Car();
		Preferences preferences = new Preferences();
		Company company = new Company();
		// Run-time state, never read from the seed.
		transient String appkey, idDevice, relationStatus, cprId, resaId;
		transient boolean inRelation;

		String fullName() {
			return (name + " " + lastname).trim();
		}
	}

	static final class Client {
		String id, name = "", phone = "", email = "";
		double balance;
	}

	static final class Reservation {
		String id, clientId, driverId, resaStatus, tripdatetime = "", endTripdatetime = "", triptype = "transfer";
		String cartype = "", car = "", startposition = "", endposition = "", flight = "", comment = "";
		String contactname = "", contactphone = "", contactmail = "", ismanage = "", paymentmode = "", currency;
		Integer minorUnit;
		/** The price; null until a street client's ride is priced at loadJourney. */
		Double invoicing;
		int seat = 1, luggage;
		double startlat, startlng, endlat, endlng, amountpaid;
		boolean createdByProvider;
	}

	static final class News {
		String id = "", type = "", typeDetails = "", value = "", date = "", hour = "", link = "", img = "", imgSmall = "";
	}

	static final List<String> SEED_STATUSES = Arrays.asList(null, "toconfirm", "confirmed", "closed");

	Tariff tariff;
	List<Driver> drivers = new ArrayList<Driver>();
	List<Client> clients = new ArrayList<Client>();
	List<Reservation> reservations = new ArrayList<Reservation>();
	List<News> news = new ArrayList<News>();
	transient int nextCprId = 800;

	static BookingState load(String seedPath) throws IOException {
		BookingState s;
		try (Reader in = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
			s = new Gson().fromJson(in, BookingState.class);
		}
		if (s == null)
			throw new IOException("Empty seed file: " + seedPath);
		s.complete();
		return s;
	}

	/** Fills the defaults the app's parsers need and checks that the seed holds together. */
	private void complete() {
		if (tariff == null)
			tariff = new Tariff();
		for (Driver d : drivers) {
			check(d.id != null && d.phone != null && d.password != null, "a driver needs id, phone and password");
			d.car.id = nz(d.car.id, "car" + d.id);
			d.preferences.id = nz(d.preferences.id, "pref" + d.id);
		}
		for (Client c : clients)
			check(c.id != null && c.id.matches("\\d+"), "a client needs a numeric id");
		for (Reservation r : reservations) {
			check(r.id != null && r.id.matches("\\d+") && client(r.clientId) != null && r.invoicing != null,
					"reservation " + r.id + " needs a numeric id, a known client and a price");
			check(SEED_STATUSES.contains(r.resaStatus) && (r.resaStatus == null) == (r.driverId == null)
					&& (r.driverId == null || driver(r.driverId) != null),
					"reservation " + r.id + ": null, toconfirm, confirmed or closed, with a known driver unless null");
			Client c = client(r.clientId);
			r.contactname = nz(r.contactname, c.name);
			r.contactphone = nz(r.contactphone, c.phone);
			r.contactmail = nz(r.contactmail, c.email);
			r.currency = nz(r.currency, tariff.currency);
			if (r.minorUnit == null)
				r.minorUnit = tariff.minorUnit;
			if ("closed".equals(r.resaStatus))
				r.amountpaid = r.invoicing;
		}
	}

	Driver driver(String id) {
		return find(drivers, d -> d.id.equals(id));
	}

	Driver driverByAppkey(String appkey) {
		return find(drivers, d -> d.appkey != null && d.appkey.equals(appkey));
	}

	Client client(String id) {
		return find(clients, c -> c.id.equals(id));
	}

	Reservation reservation(String id) {
		return find(reservations, r -> r.id.equals(id));
	}

	private static <T> T find(List<T> list, Predicate<T> wanted) {
		for (T each : list)
			if (wanted.test(each))
				return each;
		return null;
	}

	String nextReservationId() {
		return Long.toString(1 + reservations.stream().mapToLong(r -> Long.parseLong(r.id)).max().orElse(100));
	}

	Client newClient(String name, String phone) {
		Client c = new Client();
		c.id = Long.toString(1 + clients.stream().mapToLong(each -> Long.parseLong(each.id)).max().orElse(0));
		c.name = name;
		c.phone = phone;
		clients.add(c);
		return c;
	}

	/** The tariff's price for a straight-line distance in metres, never under the minimum fare. */
	double price(double metres, int minorUnit) {
		return round(Math.max(tariff.minimum, tariff.base + tariff.perKm * metres / 1000), minorUnit);
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double round(double value, int decimals) {
		double f = Math.pow(10, Math.max(0, Math.min(decimals, 2)));
		return Math.round(value * f) / f;
	}

	private static void check(boolean ok, String problem) {
		if (!ok)
			throw new IllegalArgumentException("Seed: " + problem);
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	static String nz(String s, String fallback) {
		return s == null || s.isEmpty() ? fallback : s;
	}
}
