/*
 * Serves the lookup paths and the /api/ services over the JDK HttpServer. exchange merges the form
 * fields of the query and the body into one map, picks the handler by the path after /api/, and
 * runs it while holding the lock on the shared BookingState, so the four pool threads never change
 * drivers or reservations at the same time. A handler's JsonElement is wrapped as status ok with
 * data, a Failure becomes its own status with its text, and a RuntimeException becomes a generic
 * error text. Most services first go through auth, which needs the userId and the appkey that
 * login last issued, so a client logs in before anything else and a new login replaces the
 * previous key. A reservation can move from unassigned through toconfirm, confirmed, waiting and
 * onboard to closed, and relation keeps the driver's inRelation, resaId and relationStatus in step
 * with it; pay and closeJourney depend on price, which fixes the invoice once from the driver's
 * position at that moment.
 */
package booking;

/*
 * Stand-in for the taxi booking server that the driver app talks to: the service-URL lookup and
 * every service under /api/ (login, session checks, availability, reservations, relation,
 * payment, closing, history, street clients, refresh and map, account, news). It works from its
 * own in-memory state, started from one seed file, and listens on 127.0.0.1 only. Every reply is
 * HTTP 200 with the envelope {"status":"ok","data":...} or {"status":"error"|"session","error":...}.
 */

import booking.BookingState.Client;
import booking.BookingState.Driver;
import booking.BookingState.Reservation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

public final class BookingServer {

	public static final String DEFAULT_SEED = "stubs/booking-seed.json";
	public static final String LOOKUP_PROD = "/server/410/getCabProdUrl.php";
	public static final String LOOKUP_DEV = "/server/410/getCabDevUrl.php";
	public static final String BASE_PATH = "/api/";
	/** Radius of the map's nearby-drivers query, in metres. */
	static final double NEARBY_METRES = 10000;

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final SecureRandom RANDOM = new SecureRandom();

	private interface Service {
		JsonElement call(Map<String, String> p) throws Failure;
	}

	/** An answer other than ok: status "error" or "session" with a text for the driver. */
	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final String status;

		Failure(String status, String text) {
			super(text);
			this.status = status;
		}
	}

	private final BookingState state;
	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, Service> services = new HashMap<String, Service>();

	private BookingServer(BookingState state, int port) throws IOException {
		this.state = state;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "booking-stand-in");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::exchange);
		services.put("auth/log", this::login);
		services.put("auth/checkUserActivated", this::checkUser);
		services.put("info/infos", this::news);
		services.put("account/passwordForgotten", this::passwordForgotten);
		services.put("account/read", this::readAccount);
		services.put("account/updateProviderCar", this::updateCar);
		services.put("account/updateProviderPref", this::updatePreferences);
		services.put("reservation/readAll", p -> list(auth(p), (d, r) -> r.driverId == null));
		services.put("reservation/readAllMineProvider",
				p -> list(auth(p), (d, r) -> d.id.equals(r.driverId) && !"closed".equals(r.resaStatus)));
		services.put("ride/getProviderHistoricalRide",
				p -> list(auth(p), (d, r) -> d.id.equals(r.driverId) && "closed".equals(r.resaStatus)));
		services.put("reservation/reservationSupported", this::take);
		services.put("reservation/reservationConfirmed", this::confirm);
		services.put("reservation/reservationNotConfirmed", this::notConfirm);
		services.put("linkRelation/providerResaApproach", this::approach);
		services.put("linkRelation/setProviderAvailable", this::setAvailable);
		services.put("linkRelation/setOnboardRelation", this::onboard);
		services.put("linkRelation/transfertTofreetrip", this::freeTrip);
		services.put("linkRelation/loadJourney", this::loadJourney);
		services.put("linkRelation/closeJourneyNew", this::closeJourney);
		services.put("paymentnew/payResaAfterPrepaidAcc", this::pay);
		services.put("provider/createResaByProvider", this::createStreetRide);
		services.put("map/getRefresh", this::refresh);
		http.start();
	}

	/** Starts a stand-in on 127.0.0.1 (port 0 = any free port) from the given seed file. */
	public static BookingServer start(int port, String seedPath) throws IOException {
		return new BookingServer(BookingState.load(seedPath), port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The base of the service paths, as the lookup answers it. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + BASE_PATH;
	}

	/** The full URL of the production lookup path. */
	public String lookupUrl() {
		return "http://127.0.0.1:" + port() + LOOKUP_PROD;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		BookingServer server = start(port, args.length > 1 ? args[1] : DEFAULT_SEED);
		System.out.println("Booking stand-in, lookup URL: " + server.lookupUrl() + " (services: " + server.baseUrl() + ")");
	}

	// ---------------------------------------------------------------- HTTP

	private void exchange(HttpExchange ex) throws IOException {
		JsonObject reply;
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			JsonElement data;
			if (path.equals(LOOKUP_PROD) || path.equals(LOOKUP_DEV)) {
				data = lookup(ex);
			} else {
				Service s = path.startsWith(BASE_PATH) ? services.get(path.substring(BASE_PATH.length())) : null;
				if (s == null)
					throw error("Service inconnu : " + path);
				synchronized (state) {
					data = s.call(p);
				}
			}
			reply = obj("status", "ok", "data", data);
		} catch (Failure f) {
			reply = obj("status", f.status, "error", f.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = obj("status", "error", "error", "Erreur interne du serveur, veuillez réessayer.");
		}
		byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The form fields of the body (and of the query string, if any). A repeated key keeps its last value. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0; )
				body.write(chunk, 0, n);
		}
		Map<String, String> p = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private JsonElement lookup(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || !host.matches("[A-Za-z0-9.\\-]+(:\\d+)?|\\[[0-9A-Fa-f:.]+\\](:\\d+)?"))
			host = "127.0.0.1:" + port();
		String root = "http://" + host + "/";
		return obj("services", root + BASE_PATH.substring(1), "billing", root + "billing/", "common", root + "common/",
				"addrHttp", root);
	}

	// ---------------------------------------------------------------- identity

	private JsonElement login(Map<String, String> p) throws Failure {
		String login = arg(p, "login"), password = arg(p, "password"), userType = arg(p, "userType");
		if (login == null || password == null)
			throw error("Veuillez saisir votre téléphone et votre mot de passe.");
		if (userType != null && !userType.equals("provider"))
			throw error("Cette application est réservée aux chauffeurs.");
		Driver d = null;
		for (Driver each : state.drivers)
			if (digits(each.phone).equals(digits(login)) && each.password.equals(password))
				d = each;
		if (d == null)
			throw error("Téléphone ou mot de passe incorrect.");
		d.appkey = token();
		d.idDevice = arg(p, "idDevice");
		return obj("id", d.id, "appkey", d.appkey, "name", d.fullName(), "email", d.email, "phone", d.phone,
				"address", d.address, "city", d.city, "postalcode", d.postalcode, "session_id", token(),
				"delay_in_relation", d.delay_in_relation, "delay_no_relation", d.delay_no_relation,
				"coverage_radius", d.coverage_radius, "from", from(d));
	}

	private JsonElement checkUser(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		String device = arg(p, "idDevice");
		if (device != null)
			d.idDevice = device;
		return stateOf(d);
	}

	/** The driver whose userId and appkey go together, else a session failure. */
	private Driver auth(Map<String, String> p) throws Failure {
		Driver d = state.driver(arg(p, "userId"));
		String appkey = arg(p, "appkey");
		if (d == null || appkey == null || !appkey.equals(d.appkey))
			throw session();
		return d;
	}

	private JsonElement passwordForgotten(Map<String, String> p) throws Failure {
		String phone = arg(p, "phone"), email = arg(p, "email");
		if (phone == null || email == null)
			throw error("Veuillez saisir votre téléphone et votre e-mail.");
		int found = 0;
		for (Driver d : state.drivers)
			if (digits(d.phone).equals(digits(phone)) && email.equalsIgnoreCase(BookingState.nz(d.email)))
				found++;
		if (found != 1)
			throw error("Aucun compte chauffeur ne correspond à ce téléphone et à cet e-mail.");
		return GSON.toJsonTree("Un e-mail pour choisir un nouveau mot de passe a été envoyé à " + email + ".");
	}

	// ---------------------------------------------------------------- account and news

	private JsonElement readAccount(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		BookingState.Company co = d.company;
		BookingState.Car car = d.car;
		BookingState.Preferences pref = d.preferences;
		return obj("provider", obj("registernumber", co.registernumber, "id", d.id),
				"beginDate", co.beginDate, "endDate", co.endDate, "companyName", co.name,
				"companyDetails", co.details, "companyAddress", co.address, "companyId", co.id,
				"securityCompanyId", "", "lastName", d.lastname, "firstName", d.name,
				"user", obj("postalcode", d.postalcode, "appkey", d.appkey, "email", d.email, "phone", d.phone,
						"city", d.city, "address", d.address, "lastname", d.lastname, "name", d.name, "id", d.id),
				"providerPref", obj("id", pref.id, "type", car.type, "confort", pref.confort, "premium", pref.confort,
						"magazine", pref.magazine, "wifi", pref.wifi, "babysit", pref.babysit, "numberplate", car.numberplate),
				"providerCar", obj("id", car.id, "numberplate", car.numberplate, "type", car.type, "brand", car.brand,
						"model", car.model, "seat", car.seat, "luggage", car.luggage));
	}

	private JsonElement updateCar(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		BookingState.Car car = d.car;
		String carId = arg(p, "providerCarId");
		if (carId != null && !carId.equals(car.id))
			throw error("Ce véhicule n'est pas le vôtre.");
		int seat = count(p, "seat", car.seat, 1, 7, "Le nombre de places doit être compris entre 1 et 7.");
		int luggage = count(p, "luggage", car.luggage, 0, 6, "Le nombre de bagages doit être compris entre 0 et 6.");
		car.type = BookingState.nz(arg(p, "carType"), car.type);
		car.brand = BookingState.nz(arg(p, "brand"), car.brand);
		car.model = BookingState.nz(arg(p, "model"), car.model);
		car.numberplate = BookingState.nz(arg(p, "numberPlate"), car.numberplate);
		car.seat = seat;
		car.luggage = luggage;
		return GSON.toJsonTree("Les informations du véhicule ont été enregistrées.");
	}

	private JsonElement updatePreferences(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		BookingState.Preferences pref = d.preferences;
		String prefId = arg(p, "providerCarId");
		if (prefId != null && !prefId.equals(pref.id))
			throw error("Ces préférences ne sont pas les vôtres.");
		boolean confort = flag(p, "confort", pref.confort == 1), wifi = flag(p, "wifi", pref.wifi);
		boolean babysit = flag(p, "babysit", pref.babysit), magazine = flag(p, "magazine", pref.magazine);
		pref.confort = confort ? 1 : 0;
		pref.wifi = wifi;
		pref.babysit = babysit;
		pref.magazine = magazine;
		return GSON.toJsonTree("Vos préférences ont été enregistrées.");
	}

	private JsonElement news(Map<String, String> p) throws Failure {
		if (state.driverByAppkey(arg(p, "appkey")) == null)
			throw session();
		return GSON.toJsonTree(state.news);
	}

	// ---------------------------------------------------------------- reservations

	private JsonElement list(Driver d, BiPredicate<Driver, Reservation> wanted) {
		JsonArray out = new JsonArray();
		for (Reservation r : state.reservations)
			if (wanted.test(d, r))
				out.add(json(r));
		return out;
	}

	private JsonElement take(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		Reservation r = reservation(p);
		if (d.id.equals(r.driverId))
			throw error("Cette réservation vous est déjà attribuée.");
		if (r.driverId != null)
			throw error("Cette réservation a déjà été prise par un autre chauffeur.");
		r.driverId = d.id;
		r.resaStatus = "toconfirm";
		return GSON.toJsonTree("Réservation prise en charge.");
	}

	private JsonElement confirm(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		Reservation r = mine(d, p);
		if (!"toconfirm".equals(r.resaStatus) && !"waiting".equals(r.resaStatus))
			throw wrongState(r, "Seule une réservation à confirmer peut être confirmée.");
		if (r.id.equals(d.resaId))
			relation(d, null);
		r.resaStatus = "confirmed";
		return GSON.toJsonTree("Réservation confirmée.");
	}

	private JsonElement notConfirm(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		Reservation r = mine(d, p);
		if (!"toconfirm".equals(r.resaStatus) && !"confirmed".equals(r.resaStatus))
			throw wrongState(r, "Seule une réservation à confirmer ou confirmée peut être refusée.");
		r.driverId = null;
		r.resaStatus = null;
		return GSON.toJsonTree("Réservation rendue aux autres chauffeurs.");
	}

	private JsonElement approach(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		Reservation r = mine(d, p);
		if (!"confirmed".equals(r.resaStatus))
			throw wrongState(r, "Confirmez-la avant de partir chercher le client.");
		if (d.inRelation)
			throw error("Vous avez déjà une course en cours.");
		position(d, p);
		r.resaStatus = "waiting";
		relation(d, r);
		return GSON.toJsonTree("Le client est prévenu de votre arrivée.");
	}

	private JsonElement createStreetRide(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		if (d.inRelation)
			throw error("Vous avez déjà une course en cours.");
		String phone = arg(p, "phone");
		if (phone == null)
			throw error("Le téléphone du client est obligatoire.");
		Double lat = number(p, "lat"), lng = number(p, "lng");
		if (lat == null || lng == null || (lat == 0 && lng == 0))
			throw error("Position inconnue : impossible de créer la course.");
		d.lat = lat;
		d.lng = lng;
		Client c = state.newClient(BookingState.nz(arg(p, "name"), "Client de rue"), phone);
		Reservation r = new Reservation();
		r.id = state.nextReservationId();
		r.clientId = c.id;
		r.contactname = c.name;
		r.contactphone = phone;
		r.driverId = d.id;
		r.resaStatus = "waiting";
		r.createdByProvider = true;
		r.tripdatetime = now();
		r.triptype = "street";
		r.cartype = d.car.type;
		r.car = (d.car.brand + " " + d.car.model).trim();
		r.startlat = lat;
		r.startlng = lng;
		r.startposition = BookingState.nz(arg(p, "address"), "Position actuelle");
		r.currency = state.tariff.currency;
		r.minorUnit = state.tariff.minorUnit;
		state.reservations.add(r);
		relation(d, r);
		return obj("resaId", r.id, "msg", "Réservation créée avec succès.");
	}

	// ---------------------------------------------------------------- relation

	private JsonElement setAvailable(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		if (!d.inRelation)
			d.available = !d.available;
		return stateOf(d);
	}

	private JsonElement onboard(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		if (!d.inRelation || !"waiting".equals(d.relationStatus))
			throw error("Aucun client ne vous attend : impossible de le passer à bord.");
		state.reservation(d.resaId).resaStatus = "onboard";
		d.relationStatus = "onboard";
		return stateOf(d);
	}

	private JsonElement freeTrip(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		Reservation r = mine(d, p);
		if (!r.id.equals(d.resaId) || !"onboard".equals(r.resaStatus))
			throw error("La course libre n'est possible que pour la course en cours, client à bord.");
		if ("freetrip".equals(r.ismanage))
			throw error("Cette course est déjà en course libre.");
		r.ismanage = "freetrip";
		return GSON.toJsonTree("Vous êtes passé en course libre.");
	}

	private JsonElement loadJourney(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		Reservation r = onboardRide(d);
		double price = price(r, d);
		double balance = r.createdByProvider ? 0 : state.client(r.clientId).balance;
		return obj("resaId", r.id, "billingStatus", due(r) > 0 ? "0" : "1", "invoicing", (float) price,
				"balance", money(balance), "amountpaid", money(r.amountpaid), "amountresa", money(price),
				"iscreatedbyprovider", r.createdByProvider ? "1" : "0",
				"paymentMode", BookingState.nz(r.paymentmode, r.createdByProvider ? "CASH" : "ACC"));
	}

	private JsonElement pay(Map<String, String> p) throws Failure {
		Driver d = state.driverByAppkey(arg(p, "appkey"));
		String receiver = arg(p, "user_receiverId");
		if (d == null || (receiver != null && !receiver.equals(d.id)))
			throw session();
		Reservation r = mine(d, p);
		if (!"onboard".equals(r.resaStatus))
			throw error("Le paiement n'est possible qu'une fois le client à bord.");
		String clientId = arg(p, "userId");
		if (clientId != null && !clientId.equals(r.clientId))
			throw error("Ce client ne correspond pas à la réservation.");
		Client c = state.client(r.clientId);
		price(r, d);
		double due = due(r);
		if (due <= 0)
			throw error("Cette course est déjà réglée.");
		String mode = BookingState.nz(arg(p, "modepaiement")).toUpperCase(Locale.ROOT);
		String msg;
		double change = 0;
		if (mode.equals("CASH")) {
			Double amount = number(p, "amountpaid");
			amount = amount == null ? 0 : BookingState.round(amount, r.minorUnit);
			if (amount <= 0)
				throw error("Montant invalide : saisissez la somme reçue du client.");
			change = Math.max(0, amount - due);
			r.amountpaid += amount - change;
			msg = "Paiement en espèces de " + money(amount, r) + " enregistré.";
		} else if (mode.equals("ACC")) {
			double taken = r.createdByProvider ? 0 : Math.min(due, c.balance);
			if (taken <= 0)
				throw error("Le compte prépayé du client est vide : encaissez la course en espèces.");
			c.balance = BookingState.round(c.balance - taken, 2);
			r.amountpaid += taken;
			msg = money(taken, r) + " débités du compte prépayé du client.";
		} else {
			throw error("Mode de paiement inconnu : " + mode + ".");
		}
		r.paymentmode = mode;
		double rest = due(r);
		msg += rest > 0 ? " Reste à payer : " + money(rest, r) + "." : " La course est réglée.";
		if (change > 0)
			msg += " Monnaie à rendre : " + money(change, r) + ".";
		return obj("msg", msg, "billingstatus", rest > 0 ? "0" : "1", "isOk", true);
	}

	private JsonElement closeJourney(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		String id = arg(p, "resaId");
		if (d.inRelation && id != null && !id.equals(d.resaId))
			throw error("Cette réservation n'est pas votre course en cours.");
		Reservation r = onboardRide(d);
		price(r, d);
		if (due(r) > 0)
			throw error("La course n'est pas encore payée : il reste " + money(due(r), r) + " à encaisser.");
		position(d, p);
		if (r.endposition == null || r.endposition.isEmpty()) {
			r.endposition = BookingState.nz(arg(p, "address"), "Position de fin de course");
			r.endlat = d.lat;
			r.endlng = d.lng;
		}
		r.endTripdatetime = now();
		r.resaStatus = "closed";
		relation(d, null);
		d.available = true;
		return stateOf(d);
	}

	private JsonElement refresh(Map<String, String> p) throws Failure {
		Driver d = auth(p);
		if (!p.containsKey("resaId"))
			return nearby(d, p);
		position(d, p);
		JsonObject o = stateOf(d);
		if (d.inRelation) {
			Reservation r = state.reservation(d.resaId);
			o.add("dataPrivateUser", obj("userId", r.clientId, "name", r.contactname, "phone", r.contactphone,
					"address", r.startposition, "lat", r.startlat, "lng", r.startlng,
					"distance", Math.round(BookingState.distance(d.lat, d.lng, r.startlat, r.startlng))));
		}
		o.add("dataProvider", obj("status", d.inRelation ? d.relationStatus : d.available ? "available" : "off",
				"providerId", d.id, "lat", d.lat, "lng", d.lng));
		return o;
	}

	/** The map's query: the other available drivers near the given point, nearest first. */
	private JsonElement nearby(Driver me, Map<String, String> p) {
		Double lat = number(p, "lat"), lng = number(p, "lng");
		double at = lat != null ? lat : me.lat, ng = lng != null ? lng : me.lng;
		JsonArray list = new JsonArray();
		for (Driver d : state.drivers.stream().filter(d -> d != me && d.available)
				.filter(d -> BookingState.distance(at, ng, d.lat, d.lng) <= NEARBY_METRES)
				.sorted(Comparator.comparingDouble(d -> BookingState.distance(at, ng, d.lat, d.lng)))
				.collect(Collectors.toList()))
			list.add(obj("providerId", d.id, "lat", d.lat, "lng", d.lng,
					"distance", Math.round(BookingState.distance(at, ng, d.lat, d.lng)), "type", d.car.type,
					"phone", d.phone, "nearer", list.size() == 0 ? "1" : "0", "familyName", d.lastname, "rating", "",
					"token", "", "confort", Integer.toString(d.preferences.confort), "brand", d.car.brand,
					"model", d.car.model));
		return obj("dataPrivateUser", obj("userId", me.id, "lat", at, "lng", ng), "dataProvider", list);
	}

	// ---------------------------------------------------------------- helpers

	/** Puts the driver in relation with the reservation, client waiting; a null reservation ends the relation. */
	private void relation(Driver d, Reservation r) {
		d.inRelation = r != null;
		d.relationStatus = r != null ? "waiting" : null;
		d.cprId = r != null ? Integer.toString(state.nextCprId++) : null;
		d.resaId = r != null ? r.id : null;
		d.available |= r != null;
	}

	private Reservation onboardRide(Driver d) throws Failure {
		if (!d.inRelation)
			throw error("Vous n'avez aucune course en cours.");
		if (!"onboard".equals(d.relationStatus))
			throw error("Le client n'est pas encore à bord.");
		return state.reservation(d.resaId);
	}

	/** The price of the ride; a street client's ride is priced once, from pick-up to the driver's last position. */
	private double price(Reservation r, Driver d) {
		if (r.invoicing == null)
			r.invoicing = state.price(BookingState.distance(r.startlat, r.startlng, d.lat, d.lng), r.minorUnit);
		return r.invoicing;
	}

	private static double due(Reservation r) {
		return r.invoicing == null ? 1 : BookingState.round(r.invoicing - r.amountpaid, 2);
	}

	private Reservation reservation(Map<String, String> p) throws Failure {
		String id = arg(p, "resaId");
		if (id == null)
			throw error("Réservation non précisée.");
		Reservation r = state.reservation(id);
		if (r == null)
			throw error("Réservation introuvable : " + id + ".");
		return r;
	}

	private Reservation mine(Driver d, Map<String, String> p) throws Failure {
		Reservation r = reservation(p);
		if (!d.id.equals(r.driverId))
			throw error("Cette réservation ne vous est pas attribuée.");
		return r;
	}

	private static Failure wrongState(Reservation r, String hint) {
		String st = r.resaStatus == null ? "" : r.resaStatus;
		String label = st.equals("toconfirm") ? "à confirmer" : st.equals("confirmed") ? "confirmée"
				: st.equals("waiting") ? "client en attente" : st.equals("onboard") ? "client à bord"
				: st.equals("closed") ? "terminée" : st.isEmpty() ? "libre" : st;
		return error("Action impossible : la réservation " + r.id + " est « " + label + " ». " + hint);
	}

	/** A reservation in the ReservationResponse shape; id, positions, triptype and ismanage are never null. */
	private JsonObject json(Reservation r) {
		Client c = state.client(r.clientId);
		Driver d = r.driverId == null ? null : state.driver(r.driverId);
		return obj("id", r.id, "currency", r.currency, "userclient", c.name, "userclientId", r.clientId,
				"paymentmode", r.paymentmode, "status", BookingState.nz(r.resaStatus, "available"), "resaStatus", r.resaStatus,
				"billingStatus", r.invoicing != null && due(r) <= 0 ? 1 : 0, "invoicing", r.invoicing == null ? 0f : r.invoicing,
				"tripdatetime", r.tripdatetime, "endTripdatetime", r.endTripdatetime, "triptype", BookingState.nz(r.triptype, "transfer"),
				"car", r.car, "cartype", r.cartype, "ismanage", BookingState.nz(r.ismanage), "contactname", r.contactname,
				"contactphone", r.contactphone, "contactmail", r.contactmail, "flight", r.flight,
				"comment", r.comment, "fees", "", "minorUnit", r.minorUnit, "luggage", r.luggage, "seat", r.seat,
				"startlat", r.startlat, "startlng", r.startlng, "startposition", BookingState.nz(r.startposition),
				"endposition", BookingState.nz(r.endposition), "endlat", r.endlat, "endlng", r.endlng,
				"providername", d == null ? "" : d.fullName(), "providerphone", d == null ? "" : d.phone,
				"iscreatedbyprovider", r.createdByProvider ? "1" : "0");
	}

	/** The driver's state, in the shape both CheckUserResponse and RefreshResponse read. */
	private static JsonObject stateOf(Driver d) {
		return obj("isAvailable", d.available, "inrelation", d.inRelation, "relationstatus", d.relationStatus,
				"cprId", d.cprId, "resaId", d.resaId, "countryCode", d.country_code, "from", from(d));
	}

	private static JsonObject from(Driver d) {
		boolean fr = "fr".equalsIgnoreCase(d.country_code);
		return obj("ip", "127.0.0.1", "state", "", "country", fr ? "France" : "Côte d'Ivoire",
				"country_code", BookingState.nz(d.country_code, "ci"), "city", BookingState.nz(d.city),
				"continent", fr ? "Europe" : "Afrique", "continent_code", fr ? "EU" : "AF");
	}

	/** Stores a usable position sent by the app (no fix is sent as 0.0, 0.0). */
	private static void position(Driver d, Map<String, String> p) {
		Double lat = number(p, "lat"), lng = number(p, "lng");
		if (lat != null && lng != null && !(lat == 0 && lng == 0)) {
			d.lat = lat;
			d.lng = lng;
		}
	}

	/** A form value, with a missing key, "" and "null" all read as null. */
	private static String arg(Map<String, String> p, String key) {
		String v = p.containsKey(key) ? p.get(key).trim() : "";
		return v.isEmpty() || v.equals("null") ? null : v;
	}

	private static Double number(Map<String, String> p, String key) {
		String v = arg(p, key);
		try {
			Double d = v == null ? null : Double.valueOf(v.replaceAll("\\s", ""));
			return d == null || d.isNaN() || d.isInfinite() ? null : d;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int count(Map<String, String> p, String key, int current, int min, int max, String text)
			throws Failure {
		Double n = number(p, key);
		if (arg(p, key) == null)
			return current;
		if (n == null || n != Math.rint(n) || n < min || n > max)
			throw error(text);
		return n.intValue();
	}

	private static boolean flag(Map<String, String> p, String key, boolean current) throws Failure {
		String v = arg(p, key);
		if (v == null)
			return current;
		if (v.equals("1") || v.equalsIgnoreCase("true"))
			return true;
		if (v.equals("0") || v.equalsIgnoreCase("false"))
			return false;
		throw error("Valeur invalide pour « " + key + " » : " + v + ".");
	}

	private static String money(double amount) {
		if (amount <= 0)
			return "0";
		return BigDecimal.valueOf(BookingState.round(amount, 2)).stripTrailingZeros().toPlainString();
	}

	private static String money(double amount, Reservation r) {
		return money(amount) + " " + r.currency;
	}

	private static String digits(String phone) {
		return phone == null ? "" : phone.replaceAll("[^0-9+]", "");
	}

	private static String token() {
		return String.format("%032x", new BigInteger(128, RANDOM));
	}

	private static String now() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(new Date());
	}

	private static JsonObject obj(Object... keyValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2)
			o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
		return o;
	}

	private static Failure error(String text) {
		return new Failure("error", text);
	}

	private static Failure session() {
		return new Failure("session", "Votre session a expiré, veuillez vous reconnecter.");
	}
}
