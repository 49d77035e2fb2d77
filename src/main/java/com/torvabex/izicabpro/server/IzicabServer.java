/*
 * Builds and sends each remote service call this file defines for the provider side of a ride
 * service. Every send or pay method packs its arguments into a flat array of alternating parameter
 * names and values, logs them, and passes them to inherited request helpers. With them go a
 * RequestType, a relative service path and, where a typed reply is expected, a response class or a
 * Gson collection type. The inherited serviceURL field is filled by obtainServiceUrl from a lookup
 * endpoint or restored from SharedPreferences. obtainServiceUrl uses the inherited
 * requestingServiceURL flag so that only one lookup is in flight at a time. Results come back
 * through the RequestWrapper given to each call, keyed by its RequestType.
 */
package com.torvabex.izicabpro.server;

import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torvabex.izicabpro.server.response.CheckUserResponse;
import com.torvabex.izicabpro.server.response.LoadJourneyResponse;
import com.torvabex.izicabpro.server.response.LoginResponse;
import com.torvabex.izicabpro.server.response.NewsResponse;
import com.torvabex.izicabpro.server.response.PayResaByAccountResponse;
import com.torvabex.izicabpro.server.response.ProviderResponse;
import com.torvabex.izicabpro.server.response.ReadAccountResponse;
import com.torvabex.izicabpro.server.response.RefreshResponse;
import com.torvabex.izicabpro.server.response.RegistrationResponse;
import com.torvabex.izicabpro.server.response.ReservationResponse;
import com.torvabex.izicabpro.server.response.ServicesResponse;
import com.torvabex.util.Log;
import com.torvabex.util.net.ObjectRequest;
import com.torvabex.util.net.RequestParameters;
import com.google.gson.reflect.TypeToken;
import com.bravotec.util.Collections;
import com.bravotec.util.Strings;

import java.lang.reflect.Type;
import java.util.List;

/**
 * This is how the Izicab Pro server is called.
 */
public class IzicabServer extends Server<RequestType> {

    /**
     * Class.toString prefixes "class ", so the tag is "class
     * com.torvabex.izicabpro.server.IzicabServer".
     */
    private static final String TAG = IzicabServer.class.toString();

    // Use to differentiate development and production system
    private boolean isProd;

    // Server requests subparts
    private static final String PROD_LOOKUP_URL = "https://api.cabservice.example/server/410/getCabProdUrl.php";
    /**
     * These are the two lookup endpoints. obtainServiceUrl picks PROD or DEV from isProd, and a
     * non-null lookupURL overrides either choice.
     */
    private static final String DEV_LOOKUP_URL = "https://api.cabservice.example/server/410/getCabDevUrl.php";
    // Set from the manifest meta-data com.torvabex.izicabpro.lookupUrl; replaces both when present.
    public static String lookupURL;

    /**
     * These and the following service constants are paths with no scheme or host. Each is passed
     * to an inherited helper together with its RequestType.
     */
    public static final String LOGIN_SERVICE = "auth/log";
    public static final String CHECK_USER_ACTIVATED_SERVICE = "auth/checkUserActivated";
    /**
     * This service is read as a JSON list: sendGetNewsRequest deserializes the reply as
     * List<NewsResponse>.
     */
    public static final String GET_NEWS_SERVICE = "info/infos";
    
    // User
    public static final String FORGOTTEN_PASSWORD_SERVICE = "account/passwordForgotten";

    /**
     * sendReadAccountRequest reads this account with userType fixed to "provider" and parses the
     * reply into ReadAccountResponse.
     */
    public static final String READ_ACCOUNT_SERVICE = "account/read";

    /**
     * Registration sends the phone number as the login and a fixed idDevice value. The reply is
     * parsed into RegistrationResponse.
     */
    public static final String REGISTER_SERVICE = "account/createPrivateUser";

    /**
     * Activation posts userId, appkey and the activation code through requestData, so no response
     * class is named here.
     */
    public static final String ACCOUNT_ACTIVATE_SERVICE = "account/activePrivateUser";

    /**
     * Both update services send providerCarId. The car update adds vehicle details, and the
     * preference update adds four integer options.
     */
    public static final String UPDATE_PROVIDER_CAR_SERVICE = "account/updateProviderCar";
    public static final String UPDATE_PROVIDER_PREFERENCES_SERVICE = "account/updateProviderPref";

    // Providers
    public static final String GET_PROVIDERS_SERVICE = "map/getRefresh";
    /**
     * sendProviderAvailable parses the reply to this service into CheckUserResponse.
     */
    public static final String PROVIDER_AVAILABLE_SERVICE = "linkRelation/setProviderAvailable";

    // Reservations
    public static final String READ_AVAILABLE_RESERVATIONS_SERVICE = "reservation/readAll";
    /**
     * This service returns the reservations already assigned to this provider. It is read as a
     * list of ReservationResponse.
     */
    public static final String READ_MY_RESERVATIONS_SERVICE = "reservation/readAllMineProvider";
    /**
     * The past rides come back as a list of ReservationResponse, the same element type the two
     * current reservation reads use.
     */
    public static final String READ_MY_HISTORICAL_RESERVATIONS_SERVICE = "ride/getProviderHistoricalRide";

    // Reservations: createResaByProvider
    public static final String CREATE_RESA_BY_PROVIDER = "provider/createResaByProvider";
    
    public static final String GET_RESERVATION_APPKEY_SERVICE = "reservation/getResaAppkey";
    
    /**
     * The paths from here down are the reservation lifecycle steps (take, confirm or decline,
     * approach, onboard, pay, close). Each step is sent by its own method.
     */
    public static final String RESERVATION_CREATE_SERVICE = "reservation/create";
    public static final String RESERVATION_TAKE_SERVICE = "reservation/reservationSupported";
    public static final String RESERVATION_CONFIRM_SERVICE = "reservation/reservationConfirmed";
    public static final String RESERVATION_NOT_CONFIRM_SERVICE = "reservation/reservationNotConfirmed";
    public static final String RESERVATION_APPROACH_SERVICE = "linkRelation/providerResaApproach";
    /**
     * Of the linkRelation services, only this one is parsed into LoadJourneyResponse.
     */
    public static final String RESERVATION_LOAD_JOURNEY_SERVICE = "linkRelation/loadJourney";

    /**
     * sendReservationOnBoard posts only userId and appkey here, with no reservation id.
     */
    public static final String RESERVATION_ONBOARD_SERVICE = "linkRelation/setOnboardRelation";
    
    /**
     * This payment path is not used by any send method in this class.
     */
    public static final String RESERVATION_PAY_SERVICE = "paybox/resaPaid";
    
    public static final String RESERVATION_CLOSE_JOURNEY_SERVICE = "linkRelation/closeJourney";
    /**
     * sendCloseJourney posts to this path, and its reply is parsed as CheckUserResponse.
     */
    public static final String RESERVATION_CLOSE_JOURNEY_SERVICE_NEW = "linkRelation/closeJourneyNew";
    
    // Reservation formula price
    // Parameters : resaAppkey
    public static final String FORMULA_PRICE_SERVICE(String resaAppkey) {
        // The appkey is inserted into the path without encoding. For example, "R42" gives
        // "pricing/R42/getFormulaPrice", and a key that contains "/" adds extra path segments.
        return "pricing/" + resaAppkey + "/getFormulaPrice";
    }

    /**
     * sendTransfertToFreetrip posts userId, appkey and resaId here through requestData.
     */
    public static final String TRANSFERT_TO_FREETRIP = "linkRelation/transfertTofreetrip";
    // Position
    public static final String SET_POSITION_SERVICE = "map/setPosition";
    // Position and availability
    public static final String GET_REFRESH_SERVICE = "map/getRefresh";
    
    /**
     * PAY_RESA takes both reservation payments and prepaid top-ups, told apart by the
     * operationtype value "RESA" or "PREPAID". PAY_RESA_ONE_WAY is used only by
     * payResaAfterPrepaidAcc.
     */
    public static final String PAY_RESA = "paymentnew/create";
    public static final String PAY_RESA_ONE_WAY = "paymentnew/payResaAfterPrepaidAcc";

    // Static object instance
    private static IzicabServer instance;
    
    /**
     * Set together with serviceURL from the lookup reply in obtainServiceUrl. Only serviceURL is
     * saved to and loaded from SharedPreferences, so these three stay null after a restore until a
     * lookup succeeds.
     */
    protected String billingURL;
    protected String addrHttpURL;
    protected String commonUrl;
    
    
    /** Get a new instance of IziCabServer
     * 
     * @param isProd true to use the production system, false for the development one
     * @return the created instance
     */
    public static IzicabServer getInstance(boolean isProd, RequestQueue requestQueue, ConnectionHandler connectionHandler) {
        // Each call builds a new object and replaces the static reference, so its URLs start out
        // unset. References taken from an earlier call keep the earlier object and its URLs.
        instance = new IzicabServer(isProd, requestQueue, connectionHandler);

        return instance;
    }

    /**
     * The constructor is protected, so outside the package and subclasses an instance comes from
     * getInstance.
     */
    protected IzicabServer(boolean isProd, RequestQueue requestQueue, ConnectionHandler connectionHandler) {
        // The queue and handler go to the base class. The requestQueue that obtainServiceUrl adds
        // to is the inherited field.
        super(requestQueue,connectionHandler);
        // isProd is read only when obtainServiceUrl picks a lookup endpoint. There is no setter,
        // so switching environments needs a new instance from getInstance.
        this.isProd = isProd;
    }

    public void sendLoginRequest(String login, String password, String deviceId,
            RequestWrapper<RequestType> requestWrapper) {
        // Only null is replaced by "web". An empty string is sent as it is.
        if (deviceId == null)
            deviceId = "web";

        // userType is fixed to "provider", so a login with these credentials always identifies as
        // a provider account.
        RequestParameters rp = new RequestParameters(new String[] { "login", login, "password", password,
                "userType", "provider", "idDevice", deviceId });
        // Only the login and the device id are logged; the password is left out.
        Log.d(TAG, "sendLoginRequest: login=" + login + ", idDevice=" + deviceId);
        requestObject(RequestType.LOGIN, LOGIN_SERVICE, rp, LoginResponse.class, requestWrapper);
    }

    public void sendCheckUserRequest(String userId, String appkey, String deviceId,
            RequestWrapper<RequestType> requestWrapper) {
    	// Define whether the user has been activated or not.
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey", appkey, "idDevice", deviceId });
        // Every parameter name and value is logged, joined by commas.
        Log.d(TAG, "sendCheckUserRequest: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestObject(RequestType.CHECK_USER_ACTIVATED, CHECK_USER_ACTIVATED_SERVICE, rp, CheckUserResponse.class,
                requestWrapper);
    }
    

    public void sendGetNewsRequest(String appkey, RequestWrapper<RequestType> requestWrapper) {
    	// Send an info request
    	RequestParameters rp = new RequestParameters(new String[] { "appkey", appkey });
        Log.d(TAG, "sendGetNewsRequest: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        // The anonymous TypeToken subclass keeps the generic List<NewsResponse> at runtime, which
        // a class literal cannot express. requestObjectByType receives that Type.
        Type collectionType = new TypeToken<List<NewsResponse>>(){}.getType();
        requestObjectByType(RequestType.GET_NEWS, GET_NEWS_SERVICE, rp, collectionType, requestWrapper);
    }
    
    
    public void obtainServiceUrl(final RequestType requestType, final RequestWrapper<RequestType> requestWrapper) {
        // If a URL is already known or a lookup is pending, the method returns without any
        // callback. The wrapper passed to that call then gets no beforeRequest, success or error
        // from it.
        if (serviceURL == null && !requestingServiceURL) {
            // The flag is set before the request is built, so a second call made before the reply
            // arrives finds it true and sends nothing.
            requestingServiceURL = true;

            String referenceURL;
            if (isProd)
                referenceURL = PROD_LOOKUP_URL;
            else
                referenceURL = DEV_LOOKUP_URL;
            // lookupURL wins whenever it is non-null. For example, isProd=false with lookupURL set
            // still posts to lookupURL, not to DEV_LOOKUP_URL.
            if (lookupURL != null)
                referenceURL = lookupURL;

            // beforeRequest runs only on the path where a lookup is actually sent.
            requestWrapper.beforeRequest(requestType);

            // This is a POST with no body parameters given, and its reply is deserialized straight
            // into ServicesResponse.
            ObjectRequest<ServicesResponse> request = new ObjectRequest<ServicesResponse>(Request.Method.POST,
                    referenceURL, ServicesResponse.class, // deserialized to classtype
                    new Response.Listener<ServicesResponse>() {
                        @Override
                        public void onResponse(ServicesResponse response) {
                            // The flag is cleared first in both listeners. After a success,
                            // serviceURL is normally set and later calls skip the lookup. After an
                            // error, serviceURL stays null and the next call sends the lookup
                            // again.
                            requestingServiceURL = false;
                            // The four URLs are copied from the reply as they are. If the reply
                            // has no services value, serviceURL stays null and the next
                            // obtainServiceUrl call looks it up again.
                            serviceURL = response.services;
                            billingURL = response.billing;
                            addrHttpURL = response.addrHttp;
                            commonUrl = response.common;
                            Log.d(TAG, "server urls: " + response);
                            // The caller's wrapper is told under its own requestType. Then
                            // notifySuccess reports the same response under
                            // RequestType.SERVICEURL.
                            requestWrapper.requestSuccess(requestType, response);
                            notifySuccess(RequestType.SERVICEURL, response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Clearing the flag while serviceURL is still unset lets a later
                            // obtainServiceUrl call retry the lookup.
                            requestingServiceURL = false;
                            Log.d(TAG, "error: " + error);
                            // Errors follow the same order as success: first the caller's wrapper
                            // under its requestType, then a notification under SERVICEURL.
                            requestWrapper.requestError(requestType, error);
                            notifyError(RequestType.SERVICEURL, error);
                        }
                    });

            Log.d(TAG, "Sending request to: " + referenceURL);
            // Adding the request to the Volley queue starts it asynchronously, so the method
            // returns before either listener runs.
            requestQueue.add(request);
        }
    }


    /**
     * Calls made through requestData name no response class here, unlike those sent through
     * requestObject.
     */
    public void sendForgottenPasswordRequest(String email, String phone,
            RequestWrapper<RequestType> requestWrapper) {
    	// The phone is placed before the email, the reverse of the argument order.
    	RequestParameters rp = new RequestParameters(new String[] { "phone", phone, "email", email });
        Log.d(TAG, "sendForgottenPasswordRequest: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestData(RequestType.FORGOTTEN_PASSWORD, FORGOTTEN_PASSWORD_SERVICE, rp,
                requestWrapper);
    }

    public void sendReadAccountRequest(String userId, String appKey,
            RequestWrapper<RequestType> requestWrapper) {
    	// userType is fixed to "provider" here, as in the login request.
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "userType",
                "provider", "appkey", appKey });
        Log.d(TAG, "sendReadAccountRequest: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestObject(RequestType.READ_ACCOUNT, READ_ACCOUNT_SERVICE, rp, ReadAccountResponse.class,
                requestWrapper);
    }

    public void sendRegistrationRequest(String lastName, String firstName, String phone, String email,
            String password, RequestWrapper<RequestType> requestWrapper) {
    	// The login parameter carries the phone argument, and idDevice is a fixed literal, not a
    	// device id from the caller.
    	RequestParameters rp = new RequestParameters(new String[] {"idDevice", "iZicab", "familyName", lastName,
                "name", firstName, "login", phone, "email", email, "password", password });
        // Only the phone and the email are logged; the password is left out.
        Log.d(TAG, "sendRegistrationRequest: login=" + phone + ", email=" + email);
        requestObject(RequestType.REGISTER, REGISTER_SERVICE, rp, RegistrationResponse.class,
                requestWrapper);
    }

    /**
     * The activation code goes through requestData together with userId and appkey.
     */
    public void sendAccountActivationRequest(String userId, String appKey, String code,
            RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey",
                appKey, "code", code });
        Log.d(TAG, "sendAccountActivationRequest: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestData(RequestType.ACCOUNT_ACTIVATE, ACCOUNT_ACTIVATE_SERVICE, rp,
                requestWrapper);
    }

    /**
     * The three reservation reads send the same userId and appkey pair and expect a JSON list of
     * ReservationResponse. Only the RequestType and the path differ between them.
     */
    public void sendReadAllMyReservationsRequest(String userId, String appKey,
            RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey",
                appKey });
        Log.d(TAG, "sendReadAllMyReservationsRequest: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        // The anonymous TypeToken keeps List<ReservationResponse> as a runtime Type for
        // requestObjectByType.
        Type collectionType = new TypeToken<List<ReservationResponse>>() {
        }.getType();
        requestObjectByType(RequestType.READ_MY_RESERVATIONS, READ_MY_RESERVATIONS_SERVICE,
                rp, collectionType, requestWrapper);
    }

    public void sendReadAllAvailableReservationsRequest(String userId, String appKey,
            RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey",
                appKey });
        Log.d(TAG, "sendReadAllMyReservationsRequest: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        Type collectionType = new TypeToken<List<ReservationResponse>>() {
        }.getType();
        requestObjectByType(RequestType.READ_AVAILABLE_RESERVATIONS, READ_AVAILABLE_RESERVATIONS_SERVICE,
                rp, collectionType, requestWrapper);
    }
    
    /**
     * The historical rides come from a ride service path, but the reply uses the same element type
     * as the reservation reads.
     */
    public void sendReadAllMyHistoricalReservationsRequest(String userId, String appKey,
    		RequestWrapper<RequestType> requestWrapper ) {
        RequestParameters rp = new RequestParameters(new String[]{"userId", userId, "appkey", appKey});
        Log.d(TAG, "sendReadAllMyHistoricalReservationsRequest: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        Type collectionType = new TypeToken<List<ReservationResponse>>() {
        }.getType();
        requestObjectByType(RequestType.READ_MY_HISTORICAL_RESERVATIONS, READ_MY_HISTORICAL_RESERVATIONS_SERVICE,
                rp, collectionType, requestWrapper);
    }

    public void sendGetProvidersRequest(String userId, String appKey, double lat,
            double lng, RequestWrapper<RequestType> requestWrapper) {
    	// Double.toString writes the coordinates. For example, 48.8566 becomes "48.8566", while
    	// magnitudes below 0.001 come out in exponent form, such as 0.0001 becoming "1.0E-4".
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey",
                appKey, "lat", Double.toString(lat), "lng", Double.toString(lng)  });
        Log.d(TAG, "sendGetProvidersRequest: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestObject(RequestType.GET_PROVIDERS, GET_PROVIDERS_SERVICE, rp, ProviderResponse.class,
                requestWrapper);
    }

    /**
     * This posts to the same path as GET_PROVIDERS_SERVICE. It also sends resaId and parses the
     * reply as RefreshResponse, not ProviderResponse.
     */
    public void sendGetRefresh(String userId, String appKey, String reservationId,
                          double lat, double lng, RequestWrapper<RequestType> requestWrapper) {
        RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey",
                appKey, "resaId", reservationId, "lat", Double.toString(lat), "lng", Double.toString(lng) });
        Log.d(TAG, "sendGetRefresh: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestObject(RequestType.GET_REFRESH, GET_REFRESH_SERVICE, rp, RefreshResponse.class,
                requestWrapper);
    }
    
    /**
     * Only the provider's coordinates and identity are sent here, with no reservation id.
     */
    public void sendSetPosition(String userId, String appKey, double lat, double lng,
            RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey",
                appKey, "lat", Double.toString(lat), "lng", Double.toString(lng)  });
        Log.d(TAG, "sendSetPosition: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestData(RequestType.SET_POSITION, SET_POSITION_SERVICE, rp, requestWrapper);
    }

    public void sendUpdateProviderCar(String userId, String appKey, String providerCarId, String carType,
            String brand, String model, String numberPlate, int seat,
            int luggage, RequestWrapper<RequestType> requestWrapper) {
    	// seat and luggage are sent as decimal strings; for example, 4 becomes "4".
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey", appKey,
                "providerCarId", providerCarId, "carType", carType, "brand", brand,
                "model", model, "numberPlate", numberPlate, "seat", Integer.toString(seat),
                "luggage", Integer.toString(luggage)});
        Log.d(TAG, "sendUpdateProviderCar: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestData(RequestType.UPDATE_PROVIDER_CAR, UPDATE_PROVIDER_CAR_SERVICE, rp,
                requestWrapper);
    }

    public void sendUpdateProviderPreferences(String userId, String appKey, String providerCarId,
                                    int confort, int babysit, int magazine, int wifi, RequestWrapper<RequestType> requestWrapper) {
    	// The four preference values are sent as decimal strings in this fixed order, after
    	// providerCarId.
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey", appKey,
                "providerCarId", providerCarId, "confort", Integer.toString(confort),
                "babysit", Integer.toString(babysit), "magazine", Integer.toString(magazine),
                "wifi", Integer.toString(wifi) });
        Log.d(TAG, "sendUpdateProviderPreferences: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestData(RequestType.UPDATE_PROVIDER_PREFERENCES, UPDATE_PROVIDER_PREFERENCES_SERVICE,
                rp, requestWrapper);
    }

    /**
     * The reply is parsed as CheckUserResponse, the same class used for the user check, onboard
     * and close journey calls.
     */
    public void sendProviderAvailable(String userId, String appKey, RequestWrapper<RequestType> requestWrapper){
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey",appKey });
        Log.d(TAG, "sendProviderAvailable: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestObject(RequestType.PROVIDER_AVAILABLE, PROVIDER_AVAILABLE_SERVICE, rp,
                CheckUserResponse.class, requestWrapper);
    }

    /**
     * Taking a reservation also sends the provider's phone, next to the reservation id.
     */
    public void sendReservationTake(String userId, String appKey, String reservationId, String phone,
                                    RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey",
                appKey, "resaId", reservationId, "phone", phone });
        Log.d(TAG, "sendReservationTake: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestData(RequestType.RESERVATION_TAKE, RESERVATION_TAKE_SERVICE, rp, requestWrapper);
    }

    public void sendReservationConfirm(String userId, String appKey, String reservationId,
            RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey",
                appKey, "resaId", reservationId });
        Log.d(TAG, "sendReservationConfirm: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestData(RequestType.RESERVATION_CONFIRM, RESERVATION_CONFIRM_SERVICE, rp,
                requestWrapper);
    }

    public void sendReservationNotConfirm(String userId, String appKey, String reservationId,
            RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey",
                appKey, "resaId", reservationId });
        Log.d(TAG, "sendReservationNotConfirm: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestData(RequestType.RESERVATION_NOT_CONFIRM, RESERVATION_NOT_CONFIRM_SERVICE, rp,
                requestWrapper);
    }

    /**
     * Approach sends the provider's current coordinates for the given reservation.
     */
    public void sendReservationApproach(String userId, String appKey, String reservationId,
            double lat, double lng, RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey",
                appKey, "resaId", reservationId, "lat", Double.toString(lat), "lng", Double.toString(lng)});
        Log.d(TAG, "sendReservationApproach: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestData(RequestType.RESERVATION_APPROACH, RESERVATION_APPROACH_SERVICE, rp,
                requestWrapper);
    }

    /**
     * appkey is the first argument here, unlike the userId-first order of the other methods, so
     * positional callers must take care not to swap them.
     */
    public void sendCreateResaByProvider(String appkey, String userId, String name, String phone, String address,
                                        double lat, double lng, RequestWrapper<RequestType> requestWrapper) {
        // The customer's name, phone and address go with the coordinates. No reservation id is
        // sent, because this call creates the reservation.
        RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey", appkey,
                "address", address, "name", name, "phone", phone, "lat", Double.toString(lat), "lng", Double.toString(lng)});
        Log.d(TAG, "sendCreateResaByProvider: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestData(RequestType.CREATE_RESA_BY_PROVIDER, CREATE_RESA_BY_PROVIDER, rp,
                requestWrapper);
    }
    
    public void sendReservationOnBoard(String userId, String appKey, final RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey", appKey});
        Log.d(TAG, "sendReservationOnBoard: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestObject(RequestType.RESERVATION_ONBOARD, RESERVATION_ONBOARD_SERVICE, rp, CheckUserResponse.class,
                requestWrapper);
    }
    
    /**
     * The reservation id goes as resaId, and the call uses requestData with the
     * TRANSFERTTOFREETRIP type.
     */
    public void sendTransfertToFreetrip(String userId,String appKey, String reservationId, RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey", appKey, "resaId", reservationId});
        Log.d(TAG, "sendTransfertToFreetrip: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestData(RequestType.TRANSFERTTOFREETRIP, TRANSFERT_TO_FREETRIP, rp, requestWrapper);
    }
    
    /**
     * Only userId and appkey are sent. The reply is parsed into LoadJourneyResponse.
     */
    public void sendLoadJourney(String userId, String appKey,
            RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey", appKey});
        Log.d(TAG, "sendLoadJourney: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestObject(RequestType.RESERVATION_LOAD_JOURNEY, RESERVATION_LOAD_JOURNEY_SERVICE, rp, LoadJourneyResponse.class,
                requestWrapper);
    }

    // Payment

    /**
     * Pay a reservation with the specific amount, after the prepaid account.
     * 
     * @param appkey Client appkey
     * @param mail customer mail
     * @param userId User id
     * @param resaId Reservation id
     * @param modePayment Payment mode
     * @param amountpaid Amount to be paid
     * @param currency_apkey Appkey of the currency
     * @param user_receiverId Id of the receiver of the payment
     * @param requestWrapper request wrapper
     */
    public void payResaAfterPrepaidAcc(String appkey, String mail, String userId, String resaId,
            String modePayment, String amountpaid,
            String currency_apkey, String user_receiverId,
            RequestWrapper<RequestType> requestWrapper) {
    	// The single amountpaid value is sent twice, as amountpaid and as old_amount. status is
    	// fixed to "unpaid", and resaId goes under its own key.
    	RequestParameters rp = new RequestParameters(new String[] { "appkey", appkey, "contactMail", mail, "userId", userId,
                "modepaiement", modePayment, "resaId", resaId,
                "amountpaid", amountpaid, "old_amount", amountpaid,
                "currency_appkey", currency_apkey,"user_receiverId",user_receiverId,
                "status", "unpaid" });
        Log.d(TAG, "serverACCOUNTPAY: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        // This is the only method that uses PAY_RESA_AFTER_PREPAID and PAY_RESA_ONE_WAY.
        requestObject(RequestType.PAY_RESA_AFTER_PREPAID, PAY_RESA_ONE_WAY, rp, PayResaByAccountResponse.class, requestWrapper);
    }

    /**
     * Pay a reservation through the account.
     * 
     * @param appkey Client appkey
     * @param mail customer mail
     * @param userId User id
     * @param resaId Reservation id
     * @param modePayment Payment mode
     * @param requestWrapper request wrapper
     */
    public void sendPayResa(String appkey, String mail, String userId, String resaId,
            String modePayment,
            RequestWrapper<RequestType> requestWrapper) {
    	// The reservation id is sent under the key resaArray, with operationtype "RESA" and no
    	// amount.
    	RequestParameters rp = new RequestParameters(new String[] { "appkey", appkey, "contactMail", mail, "userId", userId,
                "modepaiement", modePayment, "operationtype","RESA" ,
                "resaArray", resaId, "status", "unpaid" });
        Log.d(TAG, "serverACCOUNTPAY: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestObject(RequestType.PAY_RESA_BY_ACCOUNT, PAY_RESA, rp, PayResaByAccountResponse.class, requestWrapper);
    }

    /**
     * This overload adds amountpaid but keeps the same RequestType and path. A handler keyed only
     * on the type therefore cannot tell the two overloads apart.
     */
    public void sendPayResa(String appkey, String mail, String userId, String resaId,
            String modePayment, String amountpaid,
            RequestWrapper<RequestType> requestWrapper) {
    	RequestParameters rp = new RequestParameters(new String[] { "appkey", appkey, "contactMail", mail, "userId", userId,
                "modepaiement", modePayment, "operationtype","RESA" ,
                "resaArray", resaId,"amountpaid",amountpaid, "status", "unpaid" });
        Log.d(TAG, "serverACCOUNTPAY: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestObject(RequestType.PAY_RESA_BY_ACCOUNT, PAY_RESA, rp, PayResaByAccountResponse.class, requestWrapper);
    }

    /**
     * Add money to the prepaid account.
     * @param appkey Client appkey
     * @param mail customer mail
     * @param userId User id
     * @param modePayment Payment mode
     * @param amountpaid Paid amount
     * @param currency_apkey Appkey of the currency
     * @param user_receiverId Id of the receiver of the payment
     * @param requestWrapper request wrapper
     */
    public void sendPrepaidAccountCASH(String appkey, String mail, String userId,
                                           String modePayment, String amountpaid,
                                           String currency_apkey, String user_receiverId,
                                           RequestWrapper<RequestType> requestWrapper) {
    	// No reservation is sent, and operationtype is "PREPAID". The call is still reported as
    	// PAY_RESA_BY_ACCOUNT, so handlers see top-ups under the same type as reservation
    	// payments.
    	RequestParameters rp = new RequestParameters(new String[] { "appkey", appkey, "contactMail", mail,
                "userId", userId, "modepaiement", modePayment, "operationtype", "PREPAID",
                "amountpaid", amountpaid, "old_amount", amountpaid,
                "currency_appkey", currency_apkey,"user_receiverId",user_receiverId,
                "status", "unpaid" });
        Log.d(TAG, "serverACCOUNTPAY: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestObject(RequestType.PAY_RESA_BY_ACCOUNT, PAY_RESA, rp, PayResaByAccountResponse.class, requestWrapper);
    }

    /**
     * lat and lng are boxed Double values that Double.toString unboxes, so a null coordinate
     * throws NullPointerException before anything is queued. The payment mode key here is
     * paymentMode, not modepaiement.
     */
    public void sendCloseJourney(String userId, String appkey, String resaId,String modePayment, Double lat, Double lng, String address,
            RequestWrapper<RequestType> requestWrapper){
    	// Besides the closing coordinates, the drop-off address is sent as given.
    	RequestParameters rp = new RequestParameters(new String[] { "userId", userId, "appkey", appkey, "resaId", resaId,
                "paymentMode", modePayment, "lat",  Double.toString(lat), "lng",  Double.toString(lng),
                "address", address});
        Log.d(TAG, "sendCloseJourney: " + Strings.commaSeparate(Collections.arrayList(rp.getAsArray())));
        requestObject(RequestType.RESERVATION_CLOSE_JOURNEY, RESERVATION_CLOSE_JOURNEY_SERVICE_NEW,
                rp, CheckUserResponse.class, requestWrapper);
    }


    public void writeServiceURLToPreferences(SharedPreferences sharedPreferences) {
        // commit() writes synchronously on the calling thread. A null serviceURL passed to
        // putString removes the key, so saving before any lookup clears a stored value.
        sharedPreferences.edit().putString("serviceURL", serviceURL).commit();
    }

    public void loadServiceURLFromPreferences(SharedPreferences sharedPreferences) {
        // A missing key yields null, which leaves obtainServiceUrl free to run the lookup.
        String url = sharedPreferences.getString("serviceURL", null);
        Log.d(TAG, "serviceURL from sharedPreferences: " + url);
        // Only serviceURL is restored. billingURL, addrHttpURL and commonUrl keep whatever values
        // they already had.
        this.serviceURL = url;
    }

}
