/*
 * Acts as the single hub of the app: it builds the model objects, opens the server and location
 * clients, registers for GCM pushes and turns server answers and model changes into screen changes
 * and dialogs. onCreate must run its steps in order: meta-data, then the model, then networking,
 * GCM and the user, and the Google API client last, since each step reads what the one before it
 * set. Server results come back either through requestSuccess/requestError, keyed by RequestType,
 * or through per-call request wrappers. Those update UserData, ReservationsData and
 * PrivateUserData, and UserData changes come back through userDataChanged, which picks the screen
 * and starts or stops fused location updates. Between onStart and onStop a Timer calls
 * requestRefresh at a fixed period with the best location it can find.
 */
package com.torvabex.izicabpro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.torvabex.izicabpro.gui.ScreenHandler;
import com.torvabex.izicabpro.gui.ScreenState;
import com.torvabex.izicabpro.model.Connection;
import com.torvabex.izicabpro.model.PrivateUserData;
import com.torvabex.izicabpro.model.ReservationData;
import com.torvabex.izicabpro.model.ReservationsData;
import com.torvabex.izicabpro.model.Settings;
import com.torvabex.izicabpro.model.State;
import com.torvabex.izicabpro.model.TrackingData;
import com.torvabex.izicabpro.model.TrackingRequest;
import com.torvabex.izicabpro.model.UserData;
import com.torvabex.izicabpro.server.ConnectionHandler;
import com.torvabex.izicabpro.server.GoogleAPIServer;
import com.torvabex.izicabpro.server.IzicabServer;
import com.torvabex.izicabpro.server.RequestType;
import com.torvabex.izicabpro.server.Server;
import com.torvabex.izicabpro.server.response.CheckUserResponse;
import com.torvabex.izicabpro.server.response.LoadJourneyResponse;
import com.torvabex.izicabpro.server.response.LoginResponse;
import com.torvabex.izicabpro.server.response.PayResaByAccountResponse;
import com.torvabex.izicabpro.server.response.ReadAccountResponse;
import com.torvabex.izicabpro.server.response.RefreshResponse;
import com.torvabex.izicabpro.server.response.RegistrationResponse;
import com.torvabex.util.Android;
import com.torvabex.util.GPSTracker;
import com.torvabex.util.Log;
import com.torvabex.util.net.ServerError;
import com.torvabex.util.net.SessionError;
import com.torvabex.util.net.VolleySingleton;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to the server, user data, tracking data, settings and connection objects. Settings,
 * connection and user data come from getInstance and are not owned by the activity, which is why
 * onDestroy removes this listener from each of them.
 */
public class IzicabActivity
        extends FragmentActivity
        implements Server.Listener<RequestType>
        , UserData.Listener
        , TrackingData.Listener
        , Settings.Listener
        , Connection.Listener
{
    /**
     * Class.toString gives "class " followed by the fully qualified class name, so every log line
     * from this activity carries that longer tag.
     */
    private static final String TAG = IzicabActivity.class.toString();

    // screen handler
    private ScreenHandler screenHandler;

    //===============================================
    // model
    //===============================================

    // data model
    private State state;
    /**
     * Every change reported through settingsChanged is written back to shared preferences.
     */
    private Settings settings;
    private UserData userData;
    /**
     * Starts empty and is filled only when a refresh response carries a dataPrivateUser block (see
     * afterGetRefresh).
     */
    private PrivateUserData privateUserData;
    /**
     * Holds two lists, the available reservations and this user's own; getReservationData and
     * getCurrentResaId search both, available first.
     */
    private ReservationsData reservationsData;
    private TrackingData trackingData;
    private TrackingRequest trackingRequest;

    // connectivity
    private Connection connection;

    // network handling
    private RequestQueue requestQueue;
    /**
     * Stays null until initNetworking. Listeners registered in initModel can be called before
     * that, which is why connectionChanged and userDataChanged test it for null.
     */
    private IzicabServer server;
    private GoogleAPIServer googleAPIServer;

    // location handling
    private com.google.android.gms.location.LocationListener locationListener;
    /**
     * Built and connected at the end of onCreate and disconnected in onDestroy.
     * startLocationUpdates does nothing until it reports connected.
     */
    private GoogleApiClient googleApiClient;
    private GPSTracker gpsTracker;
    /**
     * Assigned in onStart. onResume, onPause, onStop and getLocation use it, and all of them run
     * after onStart.
     */
    private android.location.LocationManager lm;
    /**
     * A new instance is created in each onStart. onResume registers it with the GPS and network
     * providers, and onPause and onStop remove it.
     */
    private LocationListener myLocationListener;
    /**
     * The last fallback of getLocation. getLocation writes back what it returns, and when both
     * providers fail it writes this same value back, so getLocation alone never resets it to null.
     */
    private Location myLocation;
    public boolean isGPSActivated = false;
    /**
     * Refresh period in milliseconds for the Timer. It comes from the user's delay_in_relation or
     * delay_no_relation, with 100000 (100 seconds) when no value is available.
     */
    private Integer delay;
    private Timer timer;
    /**
     * True from onResume to onPause. onCreate also sets it true only around the first
     * showMain/showLoggedOut calls and then back to false.
     */
    private boolean isVisible = false;
    /**
     * Guards the fused location registration so that at most one listener is registered. Both
     * methods that read it are synchronized on the activity.
     */
    private boolean locationUpdating = false;
    /**
     * Manifest meta-data value, "prod" when absent and "dev" when the package lookup fails. Only
     * the exact string "prod" selects the production server in initNetworking.
     */
    private Object appMode;
    /**
     * Read from meta-data only outside "prod" and copied into the connection by initModel, so
     * initMetaData has to run before initModel.
     */
    private long debugDaemonDurationInS = 0;

    /**
     * Shown or hidden only through showNoConnectionBanner and hideNoConnectionBanner, which post
     * to the UI thread.
     */
    private View noConnectionBanner;

    // threads
    private Thread trackingThread = null;
    private Thread updatePositionThread = null;

    // alerts
    private SparseArray<AlertDialog> alertDialogsByMessageId = new SparseArray<AlertDialog>();

    // refreshes reservations and status after a reservation action
    Server.DefaultRequestWrapper<RequestType> reservationWrapper = new Server.DefaultRequestWrapper<RequestType>()
    {
        @Override
        public void requestSuccess(RequestType requestType, Object result)
        {
            // The action's result is only logged; the two refresh calls reload both reservation
            // lists and the status from the server.
            Log.d(TAG, "###### onReservationAction - return from request = " + result);
            Log.d(TAG, "###### onReservationAction - will request resa & refresh");
            refreshReservations();
            requestRefresh();
        }

        @Override
        public void requestError(RequestType requestType, Object error)
        {
            Log.d(TAG, "###### onReservationAction - error return from request = " + error);
            Log.d(TAG, "###### onReservationAction - will request resa & refresh");
            // On failure the error is shown first and the same two refreshes still run, so the
            // lists reflect what the server actually holds after the failed action.
            errorMessage(error.toString());
            refreshReservations();
            requestRefresh();
        }
    };

    // refreshes reservations and status after claiming a reservation, then informs the user
    Server.DefaultRequestWrapper<RequestType> claimReservationWrapper = new Server.DefaultRequestWrapper<RequestType>()
    {
        @Override
        public void requestSuccess(RequestType requestType, Object result)
        {
            Log.d(TAG, "###### onReservationAction - return from request = " + result);
            Log.d(TAG, "###### onReservationAction - will request resa & refresh");
            refreshReservations();
            requestRefresh();
            // The confirmation appears right after the refresh requests are queued, without
            // waiting for their answers.
            message(getString(R.string.reservation_claimed_title), getString(R.string.reservation_claimed_text));
        }

        @Override
        public void requestError(RequestType requestType, Object error)
        {
            Log.d(TAG, "###### onReservationAction - error return from request = " + error);
            Log.d(TAG, "###### onReservationAction - will request resa & refresh");
            errorMessage(error.toString());
            refreshReservations();
            requestRefresh();
        }
    };

    //================================================================================
    // Methods
    //================================================================================

    //================================================================================
    // activity overrides
    //================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "**** onCreate");
        // Logs each extra of the launching intent. handleIntent later reads the same extras
        // through getIntent.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            for (String key : extras.keySet())
                Log.d(TAG, "**** " + key + ":" + extras.get(key));
        } else
            Log.d(TAG, "**** no intent extras");

        // init layout
        setContentView(R.layout.activity_izicab);

        // prepare screen handler
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        noConnectionBanner = rootView.findViewById(R.id.no_connection_textview);
        FragmentManager fragmentManager = getSupportFragmentManager();
        screenHandler = new ScreenHandler(fragmentManager, rootView);

        // init dialog
        this.progressDialog = new ProgressDialog(this);

        // init Google Maps
        MapsInitializer.initialize(this);

        // get volume bound to the notification stream
        this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

        // init assets
        Assets.init(this);

        // init model
        initMetaData();
        // initModel reads the debug duration set by initMetaData. initNetworking, initGCM and
        // initUser read the connection, appMode and user data that these two calls set.
        initModel();

        if (connection.hasData())
            hideNoConnectionBanner();

        // init networking and start receiving GCM messages
        initNetworking();
        initGCM();

        // init top bar
        initTopBar();

        // isVisible is true only around these two screen calls and is false again until onResume
        // sets it.
        this.isVisible = true;
        this.screenHandler.showMain();
        this.screenHandler.showLoggedOut();
        this.isVisible = false;

        // init user and location
        initUser();
        // initUser runs before the Google API client exists. The client connects asynchronously,
        // and location updates start from its onConnected callback.
        initLocationManager();
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Location updates are stopped before the GCM receiver is released. The listeners this
        // activity added to the process-wide singletons go with it, and so does its client.
        stopLocationUpdates();
        destroyGCM();
        settings.removeListener(this);
        connection.removeListener(this);
        userData.removeListener(this);
        googleApiClient.disconnect();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Location updates are removed only when a permission is held, since registration in
            // onResume needed one.
            lm.removeUpdates(myLocationListener);
            this.isVisible = false;

            Log.d(TAG, "+++++++++++ isVisible= " + isVisible);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls in afterLogin, afterUserValid and
        // initUser see the new extras. handleIntent clears it again once processed.
        this.setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d(TAG, "**** onResume");

        // Recomputes the period, but the Timer running since onStart keeps the period it was
        // given. The new value only takes effect at the next onStart.
        if (this.getUserData() != null)
            if (this.getUserData().inRelation)
                delay = this.getUserData().delay_in_relation;
            else
                delay = this.getUserData().delay_no_relation;
        else
            delay = 100000;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Arguments are minimum time 5 ms and minimum distance 100 m, so a provider reports
            // again only after the device has moved about 100 metres.
            lm.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 5, 100, myLocationListener);
            lm.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 5, 100, myLocationListener);
            Log.d(TAG, "Location updates :" + lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER));
        }

        this.isVisible = true;
        Log.d(TAG, "+++++++++++ isVisible= " + isVisible);
        Log.d(TAG, "+++++++++++ screen = " + this.screenHandler.getScreen() + " user= " + this.state.user);
        this.screenHandler.showDesiredScreenIfNeeded();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Unlike onResume, the null check comes after the user branch, so a null value taken from
        // UserData also falls back to 100000 ms.
        if (this.getUserData() != null)
            if (this.getUserData().inRelation)
                delay = this.getUserData().delay_in_relation;
            else
                delay = this.getUserData().delay_no_relation;
        if (delay == null)
            delay = 100000;

        // Assigned before the timer starts: its first refresh, at once, reads lm in getLocation.
        lm = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                requestRefresh();
            }
        };
        long delay_refresh = 0;
        timer = new Timer();
        // The period must be a positive int. An Integer that is null here would throw
        // NullPointerException on unboxing, and zero or a negative value would make
        // scheduleAtFixedRate throw IllegalArgumentException. The task runs on the Timer's own
        // background thread, not the UI thread. Each onStart schedules a new Timer and onStop
        // cancels it. The period is read once here, so later changes to delay do not alter a
        // timer that is already running.
        timer.scheduleAtFixedRate(task, delay_refresh, delay);

        // Created after the Timer starts and registered by onResume, which follows onStart. onStop
        // has already removed the previous instance.
        myLocationListener = new LocationListener(IzicabActivity.this);
    }

    @Override
    protected void onStop(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Removes the providers registered in onResume; the permission check mirrors the one
            // that guarded that registration.
            lm.removeUpdates(myLocationListener);
        }
        // Cancelling stops all future refreshes. A requestRefresh already running on the Timer
        // thread finishes, and onStart builds a new Timer next time.
        timer.cancel();
        super.onStop();
    }

    //================================================================================
    // getters / setters
    //================================================================================

    public ScreenHandler getScreenHandler()
    {
        return screenHandler;
    }

    public IzicabServer getServer()
    {
        return server;
    }

    public UserData getUserData()
    {
        return userData;
    }

    public PrivateUserData getPrivateUserData()
    {
        return privateUserData;
    }

    public ReservationsData getReservationsData()
    {
        return reservationsData;
    }
    // Return the reservation data of the user
    public ReservationData getReservationData(String resaId)
    {
        // Searches available reservations first and then the user's own. The first id match wins,
        // so an id present in both lists resolves to the available entry. A null id or no match
        // returns null.
        ReservationData reservationData = null;
        if (resaId != null)
        {
            if (reservationsData.reservationsAvailable != null)
            {
                for (ReservationData reservation : reservationsData.reservationsAvailable)
                    if (reservation.id.equals(resaId))
                    {
                        reservationData = reservation;
                        break;
                    }
            }
            if (reservationData == null)
            {
                if (reservationsData.reservationsMine != null)
                {
                    for (ReservationData reservation : reservationsData.reservationsMine)
                        if (reservation.id.equals(resaId))
                        {
                            reservationData = reservation;
                            break;
                        }
                }
            }
        }
        return reservationData;
    }

    /**
     * Returns the id of the first reservation whose status is "onboard", searching available
     * reservations before the user's own, or null when none is onboard. requestRefresh uses it
     * while the user is in relation.
     */
    public String getCurrentResaId()
    {
        // look in available reservations
        if (reservationsData.reservationsAvailable != null)
        {
            for (ReservationData reservation : reservationsData.reservationsAvailable)
            {
                if (reservation.resaStatus != null && "onboard".equals(reservation.resaStatus))
                    return reservation.id;
            }
        }
        // look in my reservations
        if (reservationsData.reservationsMine != null)
        {
            for (ReservationData reservation : reservationsData.reservationsMine)
            {
                if ("onboard".equals(reservation.resaStatus))
                    return reservation.id;
            }
        }
        return null;
    }

    public TrackingData getTrackingData()
    {
        return trackingData;
    }

    public Settings getSettings()
    {
        return this.settings;
    }

    public Connection getConnection()
    {
        return this.connection;
    }

    public GoogleAPIServer getGoogleAPIServer() { return this.googleAPIServer; }

    public Location getLastLocation() {
        Location location = null;
        try {
            // Reads the fused provider's cached fix. Any exception, for example while the client
            // is not yet connected, is logged and null is returned, so callers must handle null.
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } catch (Exception e) {
            Log.w(TAG, "Couldn't get location: " + e);
        }
        return location;
    }

    //================================================================================
    // behaviour overrides
    //================================================================================

    @Override
    public void onBackPressed()
    {
        // try to go back with screen handler
        if (!this.screenHandler.back()) {

            // not handled: default behaviour
            if (this.screenHandler.getDepth() == 0) {
                moveTaskToBack(true);
            }
            else
                super.onBackPressed();
        }   // else: screen handler managed to move to previous screen
    }

    //================================================================================
    // initialization
    //================================================================================

    protected void handleIntent(Intent intent)
    {
        if (intent == null)
            Log.d(TAG, "*** handleIntent : intent is null");
        else
        {
            // Reads the extras a push notification puts on the intent. "action" is only logged;
            // notifType chooses the dialog, and playSound is false when the extra is missing.
            Bundle bundle = intent.getExtras();
            if (bundle == null)
                Log.d(TAG, "*** handleIntent : intent extras is null");
            else
            {
                String action = bundle.getString("action");
                String message = bundle.getString("message");
                String notifType = bundle.getString("notifType");
                final String resaId = bundle.getString("resaId");
                boolean playSound = bundle.getBoolean("playSound");

                Log.d(TAG, "*** handleIntent action : " + action + " " + notifType);

                // play notification sound if requested
                if (playSound)
                    Assets.playSound(Assets.notifInfoSound, 1);

                // if screen is off --> vibrate the phone
                if (Android.isScreenOff(this))
                {
                    Log.d(TAG, "*** screen is off: vibrate");
                    vibrate();
                }

                // A "resaPrec" push with a resaId offers yes or no, sending a confirm or a
                // not-confirm for that reservation. Both go through reservationWrapper, which
                // refreshes the lists and status afterwards. Without a resaId no dialog is shown.
                if ("resaPrec".equals(notifType))
                {
                    if (resaId != null)
                        proposeYesNoAction(getString(R.string.gcm_resa_prec_title), message, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        server.sendReservationConfirm(Long.toString(userData.userId), userData.appKey, resaId, reservationWrapper);
                                    }
                                },
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        server.sendReservationNotConfirm(Long.toString(userData.userId), userData.appKey, resaId, reservationWrapper);
                                    }
                                }
                        );
                }
                else if ("mer".equals(notifType))
                {
                    // A "mer" push offers to open the user's reservations after reloading them;
                    // "no" only closes the dialog.
                    proposeYesNoAction(getString(R.string.gcm_mer_title), message, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshReservations();
                            screenHandler.showMyReservations();
                        }
                    });
                }
                else
                {
                    // default message
                    messageFollowedByAction(getString(R.string.push_message_title), message, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        }
                    });
                }

                // avoid having the same notification and message processed every time the activity is brought back to focus
                setIntent(null);
            }
        }
    }

    protected void initMetaData()
    {
        try {
            // Reads the manifest meta-data of this package. Every value is read as an Object and
            // converted with toString.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            this.appMode = ai.metaData.get("com.torvabex.izicabpro.appMode");
            if (this.appMode == null)
                this.appMode = "prod";
            Object lookupUrl = ai.metaData.get("com.torvabex.izicabpro.lookupUrl");
            // Overrides the static lookup URL before initNetworking creates the server, which is
            // the order onCreate keeps.
            if (lookupUrl != null)
                IzicabServer.lookupURL = lookupUrl.toString();
            if (!this.appMode.equals("prod"))
            {
                // Only non-production builds read the debug duration. A missing value becomes "0",
                // so the field stays 0.
                Object debugDaemonDurationInS = ai.metaData.get("com.torvabex.izicabpro.debugDaemonDurationInS");
                if (debugDaemonDurationInS == null)
                    debugDaemonDurationInS = "0";
                this.debugDaemonDurationInS = Long.parseLong(debugDaemonDurationInS.toString());
            }
            Object metaObj = ai.metaData.get("com.torvabex.izicabpro.logLevel");
            String level;
            if (metaObj == null)
                level = "WARNING";
            else
                level = metaObj.toString();
            // A missing logLevel means WARNING. An unrecognised value such as "INFO" leaves
            // Log.level unchanged.
            if ("ERROR".equals(level))
                Log.level = Log.Level.ERROR;
            else if ("WARNING".equals(level))
                Log.level = Log.Level.WARNING;
            else if ("VERBOSE".equals(level))
                Log.level = Log.Level.VERBOSE;
            else if ("DEBUG".equals(level))
                Log.level = Log.Level.DEBUG;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the package cannot be found, the mode falls back to "dev", so initNetworking
            // picks the non-production server and the log level stays unchanged.
            this.appMode = "dev";
        }
    }

    protected void initModel()
    {
        // init application state
        state = new State();

        // init settings
        settings = Settings.getInstance(this);
        settings.addListener(this);

        // init connectivity
        connection = Connection.getInstance(this);
        connection.addListener(this);
        connection.debugDaemonDurationInS = this.debugDaemonDurationInS;

        // init user data
        userData = UserData.getInstance(this);
        userData.addListener(this);
        // Derives the user state from stored data. No userId gives USER_UNKNOWN. An id without the
        // valid flag gives USER_KNOWN. A valid id gives USER_VALID and also picks the refresh
        // delay, the in-relation value when inRelation is set.
        if (userData.userId == null)
            state.user = State.User.USER_UNKNOWN;
        else
        {
            if (!userData.valid)
                state.user = State.User.USER_KNOWN;
            else {
                state.user = State.User.USER_VALID;
                if (userData.inRelation)
                    delay = userData.delay_in_relation;
                else
                    delay = userData.delay_no_relation;
            }
        }
        // Built fresh for each activity. The lists fill from the server through
        // afterReadMyReservations and afterReadAvailableReservations.
        reservationsData = new ReservationsData(this);
        privateUserData = new PrivateUserData();

        // init tracking data
        trackingData = new TrackingData();
        trackingData.addListener(this);

    }

    protected void initNetworking()
    {
        // get request queue
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // init server and listen to requests
        boolean isProd = "prod".equals(this.appMode);
        // Lets the server ask for connectivity. hasConnection answers from the same Connection
        // object this activity listens to, and onNoConnection does nothing here.
        ConnectionHandler connectionHandler = new ConnectionHandler()
        {
            @Override
            public void onNoConnection()
            {
            }

            @Override
            public boolean hasConnection()
            {
                return connection.hasData();
            }
        };
        server = IzicabServer.getInstance(isProd, requestQueue, connectionHandler);
        // Registering here routes RequestType-keyed results into requestSuccess and requestError
        // below.
        server.addListener(this);

        // get service URL if a data connection is available
        if (connection.hasData())
            server.obtainServiceUrl(RequestType.SERVICEURL, new WaitingRequestWrapper(this, getString(R.string.wait_connection_text))
            {
                @Override
                public void requestSuccess(RequestType requestType, Object result)
                {
                    // super dismisses this wrapper's wait message before the URL is written to
                    // preferences.
                    super.requestSuccess(requestType, result);
                    SharedPreferences sP = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
                    server.writeServiceURLToPreferences(sP);
                }
            });

        // init Google api server
        googleAPIServer = new GoogleAPIServer(requestQueue, connectionHandler);
    }

    //return user Country
    public String getCountryCode()
    {
        return userData.countryCode;
    }

    ////********** GCM
    //================================================================================
    // GCM
    //================================================================================

    protected void initGCM()
    {
        // GCM registration starts here only when no token is stored. connectionChanged and
        // afterLogin start it later if GCMIntentService reports that registration has not
        // completed.
        if (userData.token == null)
            startGCM();
    }

    protected void startGCM()
    {
        Log.d(TAG, "@@@@@@ start GCM");
        // The registration id is later taken from GCMIntentService.regId by attemptLogin and
        // checkUserActivated.
        GCMRegistrar.register(getApplicationContext(), Constants.GCM_CLIENT_SENDER_ID);
    }

    protected void stopGCM()
    {
        Log.d(TAG, "@@@@@@ stop GCM");
        // Called from logout, so a logged-out device stops receiving pushes.
        GCMRegistrar.unregister(getApplicationContext());
    }

    protected void destroyGCM()
    {
        try
        {
            // Exceptions are logged and swallowed so the rest of onDestroy still runs.
            GCMRegistrar.onDestroy(this);
        }
        catch (Exception exc)
        {
            Log.w(TAG, "caught exception while running GCMRegistrat.onDestroy: " + exc);
        }
    }

    /**
     * Ties one request to one entry of the shared wait dialog. The id is taken when the wrapper is
     * built. beforeRequest adds the message and success or error removes it. Subclasses that
     * override the callbacks call super first so the entry goes away. Example: wrappers 3 and 4
     * pending show both messages; when 3 answers, only message 4 remains.
     */
    public static class WaitingRequestWrapper implements Server.RequestWrapper<RequestType>
    {
        protected String waitMessage;
        protected IzicabActivity activity;
        protected int id;

        public WaitingRequestWrapper(IzicabActivity activity, String waitMessage)
        {
            this.waitMessage = waitMessage;
            this.activity = activity;
            // Needs the activity's progressDialog, which onCreate creates, because
            // getWaitMessageId locks on it.
            this.id = activity.getWaitMessageId();
        }

        @Override
        public void beforeRequest(RequestType requestType)
        {
            activity.showWaitDialog(id, waitMessage);
        }

        @Override
        public void requestSuccess(RequestType requestType, Object result)
        {
            activity.dismissWaitDialog(id);
        }

        @Override
        public void requestError(RequestType requestType, Object error)
        {
            activity.dismissWaitDialog(id);
        }
    }

    protected Server.RequestWrapper<RequestType> makeWaitDialogWrapper(String txt)
    {
        return new WaitingRequestWrapper(this, txt);
    }

    /**
     * For a wait message already shown under an id from getWaitMessageId. beforeRequest shows
     * nothing, and either outcome removes that id from the dialog.
     */
    protected Server.RequestWrapper<RequestType> makeDismissWaitDialogWrapper(final int id)
    {
        return new Server.RequestWrapper<RequestType>()
        {
            @Override
            public void beforeRequest(RequestType requestType)
            {
            }

            @Override
            public void requestSuccess(RequestType requestType, Object result)
            {
                dismissWaitDialog(id);
            }

            @Override
            public void requestError(RequestType requestType, Object error)
            {
                dismissWaitDialog(id);
            }
        };
    }

    protected void initTopBar()
    {
    }

    ////********** INIT
    //================================================================================
    // init
    //================================================================================

    //initialise User on the activity
    public void initUser()
    {
        // Offline, a user already known locally is promoted to USER_VALID without a server check.
        // The main screen and the pending intent are then handled only when the current screen is
        // LOGIN. With data, the state is left for afterServiceURL or userDataChanged to settle.
        if ((!connection.hasData()) && (state.user == State.User.USER_KNOWN))
        {
            state.user = State.User.USER_VALID;
            //set up the screen
            if (screenHandler.getScreen() == ScreenState.Screen.LOGIN)
            {
                login();
                handleIntent(getIntent());
            }
        }
    }

    //Initalise the Google API client for the activity
    public void initLocationManager()
    {
        // Connection callbacks tie location updates to the client's state: they start on connect,
        // stop on suspension and simply log on failure.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.d(TAG, "****** GoogleApiClient connected! ******");
                        // startLocationUpdates still requires a valid user, so connecting before
                        // login starts nothing.
                        startLocationUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        stopLocationUpdates();
                        Log.d(TAG, "GoogleApiClient connection has been suspend");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
                {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult)
                    {
                        Log.d(TAG, "GoogleApiClient connection has failed");
                    }
                })
                .build();
        // connect returns at once. Until onConnected, startLocationUpdates only logs that the
        // client is not connected.
        googleApiClient.connect();
    }

    ////********** SETTINGS LISTENER
    //================================================================================
    // settings access
    //================================================================================

    public void setHasSeenTutorial(boolean isChecked)
    {
        // Preferences are written only when the value actually changes; setting the same value
        // again writes nothing.
        if (settings.hasSeenTutorial != isChecked)
        {
            settings.hasSeenTutorial = isChecked;
            Log.d(TAG, "############## WRITING TO SHARED PREFS hasSeenTutorial=" + settings.hasSeenTutorial);

            SharedPreferences sP = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            settings.writeSettingsToPreferences(sP);

            Log.d(TAG, "############## WROTE TO SHARED PREFS hasSeenTutorial=" + settings.hasSeenTutorial);
        }
    }

    ////********** INTER ACTIVITY METHODS
    //================================================================================
    // Server.Listener<RequestType>
    //================================================================================

    @Override
    public void requestSuccess(RequestType requestType, Object result)
    {
        // LOGIN and CHECK_USER_ACTIVATED also reload the reservation lists after the user data is
        // updated. Requests read through per-call wrappers, such as the reservation reads, fall to
        // default here.
        Log.d(TAG, "request success:" + requestType + "/" + result);
        switch (requestType)
        {
            case REGISTER:
                afterRegister(result);
                break;

            case ACCOUNT_ACTIVATE:
                afterAccountActivation(result);
                break;

            case SERVICEURL:
                afterServiceURL();
                break;

            case LOGIN:
                afterLogin(result);
                refreshReservations();

                break;

            case CHECK_USER_ACTIVATED:
                afterUserValid(result);
                refreshReservations();

                break;

            case READ_ACCOUNT:
                afterReadAccount(result);
                break;

            case GET_REFRESH:
                afterGetRefresh(result);
                break;

            case PROVIDER_AVAILABLE:
            case RESERVATION_ONBOARD:
            case RESERVATION_CLOSE_JOURNEY:
                // These three types share one handler, which acts only when the result is a
                // CheckUserResponse.
                handleStateInfo(result);
                break;

            // requests with no specific processing
            default:
                break;
        }
    }

    @Override
    public void requestError(RequestType requestType, Object error)
    {
        // A SessionError on any request type shows a message and logs out when OK is pressed. The
        // per-type handling below applies only to other errors.
        Log.d(TAG, "request error:" + requestType + "/" + error);
        // session error
        if (error instanceof SessionError)
            messageFollowedByAction(getString(R.string.error_session_title),
                    getString(R.string.error_session_text), new Runnable() {
                @Override
                public void run() {
                    logout();
                }
            });
        else {
            switch (requestType) {
                case REGISTER:
                    errorMessage(getString(R.string.error_register) + ": " + error);
                    break;

                case ACCOUNT_ACTIVATE:
                    // The error is shown on its own, without a prefix; a null error shows the text
                    // "null".
                    errorMessage("" + error);
                    break;

                case SERVICEURL:
                    errorMessage(getString(R.string.error_network) + ": " + error);
                    break;

                case LOGIN:
                    errorMessageFromServer(error);
                    break;

                case CHECK_USER_ACTIVATED:
                    // A failed activation check logs out at once, with no message.
                    logout();
                    break;

                // requests without specific processing
                default:
                    break;
            }
        }
    }

    ////************ USER DATA LISTENER
    //================================================================================
    // UserData.Listener
    //================================================================================

    @Override
    public void userDataChanged(UserData userData)
    {
        // Called whenever the user data changes. It sets the user state, moves between login,
        // logged-out and main screens, and then sets the screen, refresh delay and location
        // updates from availability.
        Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ userDataChanged userId=" + userData.userId + " isAvailable=" + userData.isAvailable + " inRelation=" + userData.inRelation);
        if (userData.userId == null)
        {
            state.user = State.User.USER_UNKNOWN;
            // return to login screen if needed
            screenHandler.showLoggedOut();
        }
        else
        {
            if (!userData.valid)
            {
                state.user = State.User.USER_KNOWN;
                // A known but not yet valid user who is activated goes to the login screen. The
                // server is asked to check activation only when the server exists, is reachable
                // and data is available.
                if (userData.activated) {
                    screenHandler.showLogin();
                    if (server != null && server.isReachable())
                        if (connection != null && connection.hasData())
                            this.checkUserActivated();
                }
            }
            else
            {
                state.user = State.User.USER_VALID;
                // A user who just became valid leaves any of the three pre-login screens for the
                // main screen; other screens are left as they are.
                if ((this.screenHandler.getScreen() == ScreenState.Screen.LOGIN)
                    || (this.screenHandler.getScreen() == ScreenState.Screen.LOGGED_OUT)
                    || (this.screenHandler.getScreen() == ScreenState.Screen.REGISTER_ACTIVATION))
                    login();
            }
        }

        if (userData.userId != null)
        {
            // set the screen state depending on user availability
            if (userData.isAvailable || userData.inRelation) {
                Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ CONNECTED showMain: " + (screenHandler.getScreen() == ScreenState.Screen.DISCONNECTED));
                if (this.screenHandler.getScreen() == ScreenState.Screen.DISCONNECTED)
                    this.screenHandler.showMain();
                this.delay = userData.delay_in_relation;
                this.startLocationUpdates();
            }
            else
            {
                this.delay = userData.delay_no_relation;
                this.screenHandler.showDisconnected();
                this.stopLocationUpdates();
            }

        }
    }

    ////************ TRACKING DATA LISTENER
    //================================================================================
    // TrackingData.Listener
    //================================================================================

    @Override
    public void trackingDataChanged(TrackingData trackingData)
    {
    }

    ////************ SETTINGS LISTENER
    //================================================================================
    // Settings.Listener
    //================================================================================

    @Override
    public void settingsChanged(Settings settings)
    {
        // save settings in local data store
        SharedPreferences sP = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Persists every change, then recomputes the data mode from the current connection.
        settings.writeSettingsToPreferences(sP);

        // update data mode based on connections
        settings.setDataMode(connection.hasData());
    }

    public void hideNoConnectionBanner()
    {
        // runOnUiThread runs the change immediately when already on the UI thread and posts it
        // otherwise, so both banner methods can be called from any thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                noConnectionBanner.setVisibility(View.GONE);
            }
        });
    }

    public void showNoConnectionBanner()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                noConnectionBanner.setVisibility(View.VISIBLE);
            }
        });
    }

    ////************ CONNECTION LISTENER
    //================================================================================
    // Connection.Listener
    //================================================================================

    @Override
    public void connectionChanged(Connection connection, Connection.Notification notification)
    {
        Log.d(TAG, "Connection changed: " + connection.hasData());

        // if a server connection is available and we don't have a service URL yet
        // --> request it
        if (this.server != null && !this.server.hasServiceURL() && connection.hasData())
            this.server.obtainServiceUrl(RequestType.SERVICEURL, new WaitingRequestWrapper(this, getString(R.string.wait_connection_text)));

        // Maps the connection to three states. With data it is CONNECTION_DATA and the banner is
        // hidden. Without data it is CONNECTION_GSM if SMS can be sent, otherwise CONNECTION_NONE.
        // Example: losing data on a phone that can send SMS shows the banner and sets
        // CONNECTION_GSM.
        if (connection.hasData()) {
            this.state.connection = State.Connection.CONNECTION_DATA;
            hideNoConnectionBanner();
        }
        else
        {
            showNoConnectionBanner();
            // check if we can send text messages
            if (connection.hasSMSSendingCapability())
                this.state.connection = State.Connection.CONNECTION_GSM;
            else
                this.state.connection = State.Connection.CONNECTION_NONE;
        }
        // update data mode and GCM registration for a valid user
        if (state.user == State.User.USER_VALID)
        {
            // For a valid user, the data mode follows the connection, and GCM registration is
            // retried while GCMIntentService reports it has not completed.
            settings.setDataMode(connection.hasData());

            if (!GCMIntentService.registered)
                this.startGCM();
        }
    }

    /**
     * Next id handed out by getWaitMessageId; it only grows.
     */
    private int progressMessageIndex = 0;
    /**
     * Text currently shown in the wait dialog, one pending message per line.
     */
    private String progressMessage = "";
    /**
     * Pending wait messages keyed by id. The dialog stays open while this holds any entry.
     */
    private SparseArray<String> progressMessages = new SparseArray<String>();
    /**
     * One dialog shared by all wait messages; it is also the lock for the three fields above.
     */
    private ProgressDialog progressDialog;

    //================================================================================
    // dialog methods
    //================================================================================


    public void message(final String title, final String message)
    {
        runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  // Dialogs are skipped while the activity is finishing, so no window is attached
                  // to an activity that is going away.
                  if (!isFinishing()) {
                      new AlertDialog.Builder(IzicabActivity.this).setTitle(title).setMessage(message)
                              .setPositiveButton(getString(R.string.general_confirm), new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                  }
                              })
                              .create().show();
                  }
              }
          }

        );
    }

    /**
     * Alert the user with a message, then run the given action if they press "OK".
     *
     * @param title   The title for the alert dialog.
     * @param message The alert message.
     * @param action  The action to run.
     */
    public void messageFollowedByAction(final String title, final String message, final Runnable action)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    new AlertDialog.Builder(IzicabActivity.this).setTitle(title).setMessage(message)
                            .setPositiveButton(getString(R.string.general_confirm), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which)
                                {
                                    // A null action is allowed here and simply closes the dialog.
                                    if (action != null)
                                        action.run();
                                }
                            })
                            .create().show();
                }
            }
        });
    }

    /**
     * Keeps at most one dialog per messageId. A dialog already stored under the id is dismissed
     * and removed before the new one is built on the UI thread. The new one is stored only if the
     * slot is still empty, and OK frees the slot. Example: two calls with id 7 leave only the
     * second dialog showing.
     */
    public void uniqueMessage(final int messageId, final String title, final String message)
    {
        synchronized (alertDialogsByMessageId)
        {
            AlertDialog dialogOfId = alertDialogsByMessageId.get(messageId);
            if (dialogOfId != null)
            {
                dialogOfId.dismiss();
                alertDialogsByMessageId.remove(messageId);
            }
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    AlertDialog dialog = new AlertDialog.Builder(IzicabActivity.this)
                            .setTitle(title).setMessage(message).setPositiveButton(getString(R.string.general_confirm), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    alertDialogsByMessageId.remove(messageId);
                                }
                            }).create();
                    dialog.show();

                    synchronized (alertDialogsByMessageId)
                    {
                        AlertDialog dialogOfId = alertDialogsByMessageId.get(messageId);
                        if (dialogOfId == null)
                            alertDialogsByMessageId.put(messageId, dialog);
                    }

                }
            }
        });
    }

    public void errorMessageFromServer(Object error)
    {
        // ServerError and SessionError carry text worth showing; any other object, including null,
        // gets the generic server message.
        if ((error instanceof ServerError) || (error instanceof SessionError))
            errorMessage(error.toString());
        else
            errorMessage(getString(R.string.error_server_generic));
    }

    //alert a error message in a dialog window
    public void errorMessage(String message)
    {
        // The error, warning and info helpers all pass the same warning title to message.
        message(getString(R.string.general_warning), message);
    }

    //alert a warning message in a dialog window
    public void warningMessage(String message)
    {
        message(getString(R.string.general_warning), message);
    }

    //alert an info message in a dialog window
    public void infoMessage(String message)
    {
        message(getString(R.string.general_warning), message);
    }

    ////********** PROGRESS DIALOG
    //================================================================================
    // progress dialog methods
    //================================================================================

    public int getWaitMessageId()
    {
        int id;
        // Ids start at 0 and are unique within this activity because the increment happens under
        // the dialog lock.
        synchronized (progressDialog)
        {
            id = progressMessageIndex++;
        }
        return id;
    }

    public void showWaitDialog(final int id, final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    synchronized (progressDialog) {
                        // Messages are appended one per line in call order. Example: "Login" then
                        // "Loading" shows "Login\nLoading". The dialog is not cancelable, so only
                        // dismissWaitDialog closes it.
                        if (progressMessage.isEmpty())
                            progressMessage = message;
                        else
                            progressMessage += "\n" + message;
                        progressMessages.put(id, message);
                        progressDialog.setMessage(progressMessage);
                        if (!progressDialog.isShowing()) {
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }
                }
            }
        });
    }

    public void dismissWaitDialog(final int id)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    synchronized (progressDialog) {
                        // Removing the last pending id closes the dialog and clears the text.
                        // Otherwise the text is rebuilt from the remaining entries in ascending id
                        // order, which SparseArray keeps. Example: pending 2, 5, 9; dismissing 5
                        // leaves the messages of 2 and 9. An unknown id changes nothing unless no
                        // entries remain.
                        progressMessages.remove(id);
                        if (progressMessages.size() == 0) {
                            progressDialog.dismiss();
                            progressMessage = "";
                        } else {
                            progressMessage = "";
                            for (int i = 0; i < progressMessages.size(); i++) {
                                String message = progressMessages.valueAt(i);
                                if (i > 0)
                                    progressMessage += "\n";
                                progressMessage += message;
                            }
                            progressDialog.setMessage(progressMessage);
                        }
                    }
                }
            }
        });
    }

    public void uniqueProposeAction(final int messageId, final String title, final String message, final Runnable action)
    {
        // Uses the confirm and cancel labels for the two buttons.
        uniqueProposeAction(messageId, title, message, getString(R.string.general_confirm), getString(R.string.general_cancel), action);
    }

    /**
     * Same one-dialog-per-id rule as uniqueMessage. The positive button frees the slot and then
     * runs action, which must not be null. The negative button only frees the slot.
     */
    public void uniqueProposeAction(final int messageId, final String title, final String message,
                                    final String okLabel, final String koLabel,
                                    final Runnable action)
    {
        synchronized (alertDialogsByMessageId)
        {
            AlertDialog dialogOfId = alertDialogsByMessageId.get(messageId);
            if (dialogOfId != null)
            {
                dialogOfId.dismiss();
                alertDialogsByMessageId.remove(messageId);
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(IzicabActivity.this).setTitle(title).setMessage(message)
                        .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialogsByMessageId.remove(messageId);
                                action.run();
                            }
                        })
                        .setNegativeButton(koLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialogsByMessageId.remove(messageId);
                            }
                        }).create();
                dialog.show();

                synchronized (alertDialogsByMessageId)
                {
                    AlertDialog dialogOfId = alertDialogsByMessageId.get(messageId);
                    if (dialogOfId == null)
                        alertDialogsByMessageId.put(messageId, dialog);
                }
            }
        });
    }

    public void proposeAction(final String question, final String description, final Runnable action)
    {
        proposeAction(question, description, getString(R.string.general_confirm), getString(R.string.general_cancel), action);
    }

    public void proposeYesNoAction(final String question, final String description, final Runnable action)
    {
        proposeAction(question, description, getString(R.string.general_yes), getString(R.string.general_no), action);
    }

    public void proposeYesNoAction(final String question, final String description, final Runnable actionYes, final Runnable actionNo)
    {
        proposeAction(question, description, getString(R.string.general_yes), getString(R.string.general_no), actionYes, actionNo);
    }

    /**
     * The negative button only closes the dialog; action must not be null, since it is run
     * directly.
     */
    public void proposeAction(final String question, final String description,
                              final String okLabel, final String koLabel,
                              final Runnable action)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(IzicabActivity.this).setTitle(question).setMessage(description)
                        .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                action.run();
                            }
                        })
                        .setNegativeButton(koLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create().show();
            }
        });
    }

    /**
     * Both actions are run directly, so neither may be null; callers with nothing to do on one
     * side use the five-argument overload.
     */
    public void proposeAction(final String question, final String description,
                              final String okLabel, final String koLabel,
                              final Runnable actionPositive, final Runnable actionNegative)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(IzicabActivity.this).setTitle(question).setMessage(description)
                        .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                actionPositive.run();
                            }
                        })
                        .setNegativeButton(koLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                actionNegative.run();
                            }
                        })
                        .create().show();
            }
        });
    }

    ////**********THE VIBRATES
    public void vibrate()
    {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once.
        v.vibrate(Constants.VIBRATE_PATTERN, -1);
    }

    // run the given runnable after the given delay
    public void runLater(Runnable runnable, int delayInMs)
    {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(runnable, delayInMs);
    }

    //================================================================================
    // request-dependent post software behaviours
    //================================================================================

    /**
     * Called after having received the service URL
     */
    public void afterServiceURL()
    {
        // if user was known before service URL was captured --> check activation of account
        // (but only if user was not already declared valid meanwhile)
        if (userData.userId != null && !userData.valid)
            checkUserActivated();
    }

     /* Attempt a login with the credentials, which also handles the registration ID
     *
     * @param phone    the user's phone.
     * @param password the password.
     */
    public void attemptLogin(String phone, String password)
    {
        Log.d(TAG, "attempt login:" + phone);
        // if GCM was not finished when we pressed the "Send" button, try to get the registration ID now
        // otherwise, we have no choice but wait for GCM to send us the registration ID
        if (GCMIntentService.regId != null)
            userData.token = GCMIntentService.regId;

        // if we have data connection --> try to login directly
        if (this.assertDataConnection())
        {
            userData.phone = phone;
            server.sendLoginRequest(phone,
                    password,
                    userData.token,
                    makeWaitDialogWrapper(getString(R.string.wait_login_text)));
        }
    }

     //Get the user data after he's been logged in successfully
     public void afterLogin(Object result)
     {
         //Get the response from the server after loggin in successfully and map the data
         if (result instanceof LoginResponse) {
             // A LoginResponse with an id fills and persists the user data, restarts GCM if
             // needed, starts location updates and handles any pending notification intent.
             // requestSuccess then reloads the reservations. Any other result type is ignored.
             LoginResponse loginResponse = (LoginResponse) result;
             if (loginResponse.id != null) {
                 Log.d(TAG, "got user data:" + loginResponse);
                 userData.setUserDataFromLoginResponse(loginResponse);

                 // store user data into preferences
                 SharedPreferences sP = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
                 userData.writeUserDataToPreferences(sP);

                 if (!GCMIntentService.registered)
                     this.startGCM();

                 startLocationUpdates();
                 handleIntent(getIntent());
             }
             else
             {
                 Log.e(TAG, "Loging out: userId from login response was null!");
                 // A response without an id is treated as a failed login.
                 this.logout();
             }
         }
     }


    //Get the data related to the user after registering successfuly
    public void afterRegister(Object result)
    {
        try
        {
            if (result instanceof RegistrationResponse)
            {
                RegistrationResponse registrationResponse = (RegistrationResponse) result;
                // The server sends the id as text. Example: "42" gives 42; "abc" or a null id
                // throws NumberFormatException, which shows the format error and leaves the user
                // id unset.
                long userId = Long.parseLong(registrationResponse.userId);

                userData.setUserId(userId);
            }
        }
        catch (NumberFormatException nfe)
        {
            errorMessage(getString(R.string.error_incorrect_userId_format));
        }
    }

    //Get the data related to the user's account after the account is activated
    public void afterAccountActivation(Object result)
    {
        // The result is not read; receiving success is enough to mark the account activated and
        // persist it.
        userData.activate();

        // store user data into preferences
        SharedPreferences sP = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        userData.writeUserDataToPreferences(sP);
    }

    public void requestForgottenPassword(String telephone)
    {
        // Inflated without a parent, since AlertDialog.setView attaches it.
        View forgottenPasswordLayout = LayoutInflater.from(this).inflate(R.layout.forgotten_password_dialog, null);

        final EditText telephoneEditText = (EditText)forgottenPasswordLayout.findViewById(R.id.forgotten_password_telephone_editText);
        telephoneEditText.setText(telephone);
        final EditText emailEditText = (EditText)forgottenPasswordLayout.findViewById(R.id.forgotten_password_email_editText);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.forgotten_password_title))
                .setMessage(getString(R.string.forgotten_password_text))
                .setView(forgottenPasswordLayout)
                .setPositiveButton(getString(R.string.general_confirm), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = emailEditText.getText().toString();
                        // Only an empty address or one without '@' is rejected; "a@" passes. The
                        // dialog closes after the click either way, so a rejected address means
                        // opening it again.
                        if (email.isEmpty() || !email.contains("@"))
                        {
                            errorMessage(getString(R.string.forgotten_password_bad_email_text));
                        }
                        else
                        {
                            // Read at click time, so any edit to the prefilled phone number is
                            // what gets sent.
                            String telephone = telephoneEditText.getText().toString();
                            server.sendForgottenPasswordRequest(email, telephone, new WaitingRequestWrapper(IzicabActivity.this, getString(R.string.wait_forgotten_password))
                            {
                                @Override
                                public void requestSuccess(RequestType requestType, Object result)
                                {
                                    super.requestSuccess(requestType, result);
                                    message(getString(R.string.forgotten_password_success_title), getString(R.string.forgotten_password_success_text));
                                }

                                @Override
                                public void requestError(RequestType requestType, Object error)
                                {
                                    super.requestError(requestType, error);
                                    errorMessageFromServer(error);
                                }
                            });
                        }
                    }
                })
                .create();

        dialog.show();
    }

    public void requestCloseJourney(String resaId, String paymentMode)
    {
        // Sent only with both user id and app key. The location comes from getLocation (network,
        // then GPS, then the cached fix), and the address from the geocoder.
        if (userData.userId != null && userData.appKey != null)
        {
            String address = "";
            Location location = getLocation();
            if(location != null) {
                address = getAddressFromLocation(location);
            }

            // Without a fix the close is reported at 0.0, 0.0, as the approach is.
            server.sendCloseJourney(Long.toString(userData.userId), userData.appKey, resaId, paymentMode, location == null ? 0.0 : location.getLatitude(), location == null ? 0.0 : location.getLongitude(), address,
                    new WaitingRequestWrapper(this, getString(R.string.wait_closing_journey)) {
                        @Override
                        public void requestSuccess(RequestType requestType, Object result) {
                            super.requestSuccess(requestType, result);
                            message(getString(R.string.reservation_closed_title), getString(R.string.reservation_closed_text));
                            // On success the user sees a message and lands on the list of their
                            // reservations.
                            screenHandler.showMyReservations();
                        }

                        @Override
                        public void requestError(RequestType requestType, Object error) {
                            super.requestError(requestType, error);
                            Log.d(TAG, "sendCloseJourney Error: " + error.toString());
                            errorMessageFromServer(error);

                        }
                    });
        }
    }

    /**
     * Check whether the current user has been validated by the server.
     */
    public void checkUserActivated()
    {
        // A registration id that arrived later replaces the stored token.
        if (GCMIntentService.regId != null)
            userData.token = GCMIntentService.regId;

        if (userData.token == null)
        {
            Log.d(TAG, "Can't check user. Token is null.");
            errorMessage(getString(R.string.error_missing_GCM_registration_id));
        }
        else
        {
            Log.d(TAG, "Checking user " + userData.userId);

            // if we have data connection, try to send the confirm request
            if (assertDataConnection())
                server.sendCheckUserRequest(userData.userId.toString(), userData.appKey, userData.token, makeWaitDialogWrapper(getString(R.string.wait_check_user_text)));
        }
    }

    /**
     * Called after the server has declared the user valid
     */
    public void afterUserValid(Object result)
    {
        // The user is marked valid whatever the result type. State info is applied only when the
        // result is a CheckUserResponse.
        userData.validateUserId();
        Log.d(TAG, "userId " + userData.userId + " valid.");
        Log.d(TAG, "*********************** afterUserValid : " + result);
        if (result instanceof CheckUserResponse)
        {
            CheckUserResponse checkUserResponse = (CheckUserResponse) result;
            userData.setStateInfo(checkUserResponse.isAvailable, checkUserResponse.inrelation, checkUserResponse.relationstatus, checkUserResponse.cprId, checkUserResponse.resaId);
        }
        // Any notification that was waiting for validation is handled now, and location updates
        // start as the user is now valid.
        handleIntent(getIntent());
        startLocationUpdates();
    }

    //Get the data related to the user's account after the account
    public void afterReadAccount(Object result)
    {
        if (result instanceof ReadAccountResponse)
        {
            ReadAccountResponse readAccountResponse = (ReadAccountResponse) result;
            // Stores the account details, then persists the whole user data to preferences.
            userData.setAccountDetails(readAccountResponse);

            // store user data to preferences
            SharedPreferences sP = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            userData.writeUserDataToPreferences(sP);
        }
    }

    public void afterGetRefresh(Object result) {
        // Applies availability and relation state from each refresh. Private user data is replaced
        // only when the response includes it; otherwise the previous values stay.
        if (result instanceof RefreshResponse) {
            RefreshResponse refreshResponse = (RefreshResponse) result;
            userData.setStateInfo(refreshResponse.isAvailable, refreshResponse.inrelation, refreshResponse.relationstatus, refreshResponse.cprId, refreshResponse.resaId);
            if (refreshResponse.dataPrivateUser != null) {
                RefreshResponse.DataPrivateUser dataPrivateUser = refreshResponse.dataPrivateUser;
                privateUserData.set(dataPrivateUser.userId, dataPrivateUser.name, dataPrivateUser.phone, dataPrivateUser.address, dataPrivateUser.lat, dataPrivateUser.lng,dataPrivateUser.distance);
            }
        }
    }
    // get data related to the user reservation
    public void afterReadMyReservations(Object result)
    {
        // Accepts any List from the server and stores it as the user's reservations, then persists
        // both lists.
        if (result instanceof List) {
            reservationsData.setMineFromReservationResponses((List) result);
            Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~~~ reservationsData.mine set - " + ((List) result).size() + " / " + reservationsData.reservationsMine.size() + " items.");
            // store user data to preferences
            SharedPreferences sP = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            reservationsData.writeReservationsDataToPreferences(sP);
        }
    }

    public void afterReadAvailableReservations(Object result)
    {
        if (result instanceof List) {
            reservationsData.setAvailableFromReservationResponses((List)result);
            Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~~~ reservationsData.available set - " + ((List) result).size() + " / " + reservationsData.reservationsMine.size() + " items.");
            // store user data to preferences
            SharedPreferences sP = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            reservationsData.writeReservationsDataToPreferences(sP);
        }
    }

    public void handleStateInfo(Object result) {
        Log.d(TAG, "########***********####### handleStateInfo: " + result);
        // Only a CheckUserResponse changes the user state; other result types are only logged.
        if (result instanceof CheckUserResponse) {
            CheckUserResponse resp = (CheckUserResponse) result;
            userData.setStateInfo(resp.isAvailable, resp.inrelation, resp.relationstatus, resp.cprId, resp.resaId);
        }
    }

    //================================================================================
    // specific actions
    //================================================================================
    /**
     * Log in.
     */
    public void login()
    {
        // Only switches to the main screen. Authentication is done by attemptLogin and the LOGIN
        // response.
        this.screenHandler.showMain();
    }

    /**
     * Log out.
     */
    public void logout()
    {
        Log.d(TAG, "loging out...");

        // The logged-out user data is written before location updates stop and GCM unregisters, so
        // a restart finds the logged-out state.
        userData.logout();

        SharedPreferences sP = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        userData.writeUserDataToPreferences(sP);

        Log.d(TAG, "logout. Wrote phone to preferences: " + userData.phone);

        stopLocationUpdates();
        this.stopGCM();
    }

    /**
     * Takes a View so it can serve as an android:onClick handler, as onRefresh, onConnection and
     * onStateButton also do.
     */
    public void onHome(View v)
    {
        screenHandler.showMain();
    }

    public void onRefresh(View v) {
        refreshReservations();
    }
    /**
     * Propose to send an alert if the user confirms by pressing a button on a dialog.
     */
    public void proposeAlert()
    {
        // An alert is offered with data, or with SMS capability while SMS tracking mode is on.
        // Otherwise the warning says why. Example: SMS capable but mode off gives the SMS mode
        // warning; no SMS capability gives the cannot-send warning.
        if (this.connection.hasData() || ((this.connection.hasSMSSendingCapability()) && (settings.SMSTrackingMode)))
            proposeAction(
                    this.getString(R.string.general_confirmation),
                    getString(R.string.sos_button_confirm_text),
                    new Runnable() {
                        @Override
                        public void run() {
                            sendAlert();
                        }
                    }
            );
        else
        {
            if (!this.connection.hasSMSSendingCapability())
                warningMessage(
                        getString(R.string.warning_cannot_send_alert_text)
                );
            else
                warningMessage(
                        getString(R.string.warning_alert_requires_sms_mode_text)
                );
        }
    }

    /**
     * Check an alert request and report when no alert can be sent.
     */
    public void sendAlert()
    {
        // A null userId is only logged. With no data and no SMS capability the user sees an error;
        // in any other case nothing more happens here.
        if (userData.userId == null)
            Log.w(TAG, "Alert requested but userId is null!");
        else if (!connection.hasData() && !connection.hasSMSSendingCapability())
            errorMessage(getString(R.string.error_cannot_send_alert));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    ////********** SERVER CALLS
    //================================================================================
    // server calls
    //================================================================================

    public void requestRegistration(String name, String firstName, String phone, String email, String password, Server.RequestWrapper<RequestType> requestWrapper)
    {
        server.sendRegistrationRequest(name, firstName, phone, email, password, requestWrapper);
    }

    public void requestAccountActivation(String code, Server.RequestWrapper<RequestType> requestWrapper)
    {
        // Activation needs both the stored id and app key; without them the user gets an error and
        // nothing is sent.
        if (userData.userId != null && userData.appKey != null)
            server.sendAccountActivationRequest(userData.userId.toString(), userData.appKey, code, requestWrapper);
        else
            errorMessage(getString(R.string.error_missing_data_for_activation));
    }

    public void requestMyReservations(Server.RequestWrapper<RequestType> requestWrapper)
    {
        // Without an id or key the wrapper is never handed to the server, so none of its callbacks
        // run and no wait message appears. The same holds for the read requests below.
        if (userData.appKey != null && userData.userId != null)
            server.sendReadAllMyReservationsRequest(userData.userId.toString(), userData.appKey, requestWrapper);
    }

    public void requestAvailableReservations(Server.RequestWrapper<RequestType> requestWrapper)
    {
        if (userData.appKey != null && userData.userId != null)
            server.sendReadAllAvailableReservationsRequest(userData.userId.toString(), userData.appKey, requestWrapper);
    }

    public void requestMyHistoricalReservations(Server.RequestWrapper<RequestType> requestWrapper)
    {
        if (userData.appKey != null && userData.userId != null)
            server.sendReadAllMyHistoricalReservationsRequest(userData.userId.toString(), userData.appKey, requestWrapper);
    }

    public void requestNews(Server.RequestWrapper<RequestType> requestWrapper)
    {
        // The news request carries only the app key, although both values are checked.
        if (userData.appKey != null && userData.userId != null)
            server.sendGetNewsRequest(userData.appKey, requestWrapper);
    }


    public void requestReadAccount(Server.RequestWrapper<RequestType> requestWrapper)
    {
        if (userData.appKey != null && userData.userId != null)
            server.sendReadAccountRequest(userData.userId.toString(), userData.appKey,  requestWrapper);
    }

    public void requestUpdateProviderCar(String providerCarId, String carType, String carBrand, String carModel, String carPlate, int carNbSeats, int carNbLuggages, Server.RequestWrapper<RequestType> requestWrapper)
    {
        if (userData.appKey != null && userData.userId != null)
            server.sendUpdateProviderCar(userData.userId.toString(), userData.appKey,  providerCarId, carType, carBrand, carModel, carPlate, carNbSeats, carNbLuggages, requestWrapper);
    }

    public void requestUpdateProviderPreferences(String providerCarId, boolean prefConfort, boolean prefBabySeats, boolean prefMagazines, boolean prefWifi, Server.RequestWrapper<RequestType> requestWrapper)
    {
        // The server takes the flags as integers: true becomes 1 and false 0.
        if (userData.appKey != null && userData.userId != null)
            server.sendUpdateProviderPreferences(userData.userId.toString(), userData.appKey,  providerCarId, prefConfort?1:0, prefBabySeats?1:0, prefMagazines?1:0, prefWifi?1:0, requestWrapper);
    }

    public void requestProviders(Server.DefaultRequestWrapper<RequestType> requestWrapper) {
        // Uses the fused provider's last fix; when that is null no request is sent.
        requestProviders(this.getLastLocation(), requestWrapper);

    }

    public void requestProviders(Location location, Server.DefaultRequestWrapper<RequestType> requestWrapper) {

        if (location != null && userData.appKey != null && userData.userId != null)
            server.sendGetProvidersRequest(userData.userId.toString(), userData.appKey,  location.getLatitude(), location.getLongitude(), requestWrapper);

    }
    /**
     * Same request from a map coordinate instead of a Location.
     */
    public void requestProviders(LatLng location, Server.DefaultRequestWrapper<RequestType> requestWrapper)
    {
        if (location != null && userData.appKey != null && userData.userId != null)
            server.sendGetProvidersRequest(userData.userId.toString(), userData.appKey, location.latitude, location.longitude, requestWrapper);
    }

    public void requestDisconnect()
    {
        // Long.toString unboxes userId, so a null id throws NullPointerException. With a null
        // wrapper, the only handling here is the PROVIDER_AVAILABLE case of requestSuccess.
        server.sendProviderAvailable(Long.toString(userData.userId), userData.appKey, null);
    }

    public void requestConnect()
    {
        // Sends the same request as requestDisconnect; the request carries no target state, so the
        // new availability comes from the server's answer.
        server.sendProviderAvailable(Long.toString(userData.userId), userData.appKey, null);
    }

   //Show journey details
    public void loadJourney(){
        // Queues a status refresh, then asks for the current journey. On success the reservations
        // are reloaded and the answer chooses the next screen.
        requestRefresh();
        server.sendLoadJourney(Long.toString(userData.userId), userData.appKey,
                new Server.DefaultRequestWrapper<RequestType>()
                {
                    @Override
                    public void requestSuccess(RequestType requestType, Object result)
                    {
                        refreshReservations();
                        if(result instanceof LoadJourneyResponse)
                        {
                            // Billing status "0" opens the payment screen, with accountAvailable 0
                            // when the balance string is exactly "0" and 1 otherwise. Example:
                            // balance "15" gives 1. Any other billing status opens the close
                            // screen for that reservation.
                            if(((LoadJourneyResponse) result).billingStatus.equals("0")) {
                                int accountAvailable = ((LoadJourneyResponse) result).balance.equals("0")?0:1;
                                screenHandler.showClosePayment(((LoadJourneyResponse) result).invoicing, ((LoadJourneyResponse) result).billingStatus, accountAvailable, ((LoadJourneyResponse) result).resaId,
                                        ((LoadJourneyResponse) result).balance, ((LoadJourneyResponse) result).amountpaid, ((LoadJourneyResponse) result).amountresa, ((LoadJourneyResponse) result).iscreatedbyprovider);


                            }else{
                                screenHandler.showCloseNew(((LoadJourneyResponse) result).resaId);
                            }

                        }
                    }
                    @Override
                    public void requestError(RequestType requestType, Object error)
                    {
                        errorMessage(error.toString());
                        refreshReservations();
                    }
                });
    }

    // close payment
    public void closePayment(String resaId, String invoicemode, String amountPaid){
        // The payment request is queued first; the soft keyboard is then hidden using the decor
        // view's window token.
        payResaAfterPrepaidAcc(resaId, invoicemode, amountPaid);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

    }

    // close resa payed with account
    public void payResaAfterPrepaidAcc(final String resaId,final String invoicemode, String amountpaid){
        if (userData.appKey != null) {
            // resaId must be in one of the loaded lists, because the reservation's fields are read
            // directly to build the request.
            final ReservationData reservationData = getReservationData(resaId);
            server.payResaAfterPrepaidAcc(userData.appKey,reservationData.contactMail,reservationData.userclientId,reservationData.id,invoicemode,amountpaid, userData.appKey, Long.toString(userData.userId), new WaitingRequestWrapper(this, getString(R.string.wait_payment_text)) {
                @Override
                public void requestSuccess(RequestType requestType, Object result) {
                    super.requestSuccess(requestType, result);
                    PayResaByAccountResponse resp = (PayResaByAccountResponse) result;
                    Log.d(TAG, ">>>>>>>>>> PAYRESABYACCOUNT : " + resp.msg);
                    activity.message("Infos", resp.msg);
                    // Billing status "1" means settled and opens the close screen; otherwise the
                    // journey is loaded again, which shows the payment screen again.
                    if ("1".equals(resp.billingstatus)) {
                        screenHandler.showCloseNew(reservationData.id);
                    } else {
                       loadJourney();
                    }
                }


                @Override
                public void requestError(RequestType requestType, Object error) {
                    super.requestError(requestType, error);
                    Log.d(TAG, ">>>>>>>>>> PAYRESABYACCOUNT : " + error);
                }
            });

        }

    }
// close resa payed without account
    public void payResa(final String resaId,final String invoicemode ){
        if (userData.appKey != null) {
            final ReservationData reservationData = getReservationData(resaId);
            // This variant sends no amount. After the server's message the journey is reloaded so
            // the next screen follows the new billing status.
            server.sendPayResa(userData.appKey,reservationData.contactMail,reservationData.userclientId,reservationData.id, invoicemode, new WaitingRequestWrapper(this, getString(R.string.wait_payment_text)) {
                @Override
                public void requestSuccess(RequestType requestType, Object result) {
                    super.requestSuccess(requestType, result);
                    PayResaByAccountResponse resp = (PayResaByAccountResponse) result;
                    Log.d(TAG, ">>>>>>>>>> PAYRESABYACCOUNT : " + resp.msg);
                    activity.message("Infos", resp.msg);
                    loadJourney();
                }


                @Override
                public void requestError(RequestType requestType, Object error) {
                    super.requestError(requestType, error);
                    Log.d(TAG, ">>>>>>>>>> PAYRESABYACCOUNT : " + error);
                }
            });

        }

    }

    // credit the client's prepaid account in cash, then pay the reservation with the account
    public void prepaidAccountbyCASH(final String resaId,final String invoicemode, String amountpaid ) {
        if (userData.appKey != null) {
            final ReservationData reservationData = getReservationData(resaId);
            // Two steps: the client's account is credited with the given invoice mode and amount,
            // and on success the reservation is paid from the account with mode "ACC". Each step
            // shows its own wait message.
            server.sendPrepaidAccountCASH(userData.appKey,reservationData.contactMail,reservationData.userclientId,invoicemode,amountpaid,userData.appKey,userData.userId.toString(), new WaitingRequestWrapper(this, getString(R.string.wait_payment_text)) {
                @Override
                public void requestSuccess(RequestType requestType, Object result) {
                    super.requestSuccess(requestType, result);
                    PayResaByAccountResponse resp = (PayResaByAccountResponse) result;
                    Log.d(TAG, ">>>>>>>>>> PAYRESABYACCOUNT : " + resp.msg);
                    activity.message("Infos", resp.msg);
                    payResa(resaId,"ACC");
                }
                @Override
                public void requestError(RequestType requestType, Object error) {
                    super.requestError(requestType, error);
                    Log.d(TAG, ">>>>>>>>>> PAYRESABYACCOUNT : " + error);
                }
            });

        }

    }

    // close resa payed with Cash without account created
    public void payResaByCASH(final String resaId,final String invoicemode, String amountpaid ){
        if (userData.appKey != null) {
            final ReservationData reservationData = getReservationData(resaId);
            // Same flow as payResa, with the paid amount added to the request.
            server.sendPayResa(userData.appKey,reservationData.contactMail,reservationData.userclientId,reservationData.id, invoicemode, amountpaid, new WaitingRequestWrapper(this, getString(R.string.wait_payment_text)) {
                @Override
                public void requestSuccess(RequestType requestType, Object result) {
                    super.requestSuccess(requestType, result);
                    PayResaByAccountResponse resp = (PayResaByAccountResponse) result;
                    Log.d(TAG, ">>>>>>>>>> PAYRESABYACCOUNT : " + resp.msg);
                    activity.message("Infos", resp.msg);
                    loadJourney();
                }


                @Override
                public void requestError(RequestType requestType, Object error) {
                    super.requestError(requestType, error);
                    Log.d(TAG, ">>>>>>>>>> PAYRESABYACCOUNT : " + error);
                }
            });

        }

    }

    // put drivers in connected or disconnected state
    public void onConnection(View v) {
        // Unlike requestDisconnect, this checks for an id and key first and sends nothing without
        // them.
        if (userData.userId != null && userData.appKey != null)
            server.sendProviderAvailable(Long.toString(userData.userId), userData.appKey, null);
    }
   // Taking client on board
    public void onStateButton(View v) {
            Log.d(TAG,"%%%%%%%%%%%%%%% State Button pressed");
            Server.DefaultRequestWrapper<RequestType> statusWrapper = new Server.DefaultRequestWrapper<RequestType>() {
                @Override
                public void requestSuccess(RequestType requestType, Object result) {
                     refreshReservations();

                }

                @Override
                public void requestError(RequestType requestType, Object error) {
                    errorMessage(error.toString());
                    refreshReservations();
                }
            };
            // Not in relation, the button toggles availability. In relation, "waiting" takes the
            // client on board and "onboard" loads the journey for closing. Any other relation
            // status does nothing. statusWrapper is used only for the on-board request.
            if (!userData.inRelation) {
                if (userData.isAvailable) {
                    Log.d(TAG, "%%%%%%%%%%%%%%% Disconnect");
                    requestDisconnect();
                } else {
                    Log.d(TAG, "%%%%%%%%%%%%%%% Connect");
                    requestConnect();
                }
            } else if ("waiting".equals(userData.relationStatus))
            {
                Log.d(TAG, "%%%%%%%%%%%%%%% Take client on board");
                server.sendReservationOnBoard(Long.toString(userData.userId), userData.appKey, statusWrapper);
            }else if ("onboard".equals(userData.relationStatus))
            {
                Log.d(TAG, "%%%%%%%%%%%%%%% Close Journey");
                loadJourney();
            }
    }

    public void onDisconnection() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ DISCONNECT");
        requestDisconnect();
    }

    // process available actions when clicking on a reservation in a reservation list
    // and refresh the reservations in my account
    public void onReservationAction(final ReservationData reservation) {
        if (reservation != null)
        {
            Log.d(TAG, "onReservationAction - resaStatus =" + reservation.resaStatus);
            // Branches are tested top down and the first match wins. No status means a claim after
            // a yes; "waiting" and "toconfirm" confirm; "confirmed" reports an approach. Any other
            // status becomes a free trip only while the user is on board. Example: status "done"
            // with relation "onboard" goes to transfertToFreetrip.
            if (reservation.resaStatus == null) {
                Log.d(TAG, "------------- Claim reservation " + reservation.id);
                proposeYesNoAction(getString(R.string.reservation_claimed_title), getString(R.string.reservation_question_take_text)
                        , new Runnable() {
                            @Override
                            public void run() {
                                server.sendReservationTake(Long.toString(userData.userId), userData.appKey, reservation.id, userData.phone, claimReservationWrapper);
                            }
                        }
                );


            }
            else if ("waiting".equals(reservation.resaStatus))  {
                Log.d(TAG, "------------- Confirm reservation " + reservation.id);
                server.sendReservationConfirm(Long.toString(userData.userId), userData.appKey, reservation.id, reservationWrapper);
            }
            else if ("waiting".equals(reservation.resaStatus) && "waiting".equals(userData.relationStatus)) {
                Log.d(TAG, "------------- Confirm reservation " + reservation.id);
                server.sendReservationConfirm(Long.toString(userData.userId), userData.appKey, reservation.id, reservationWrapper);
            }
            else if ("toconfirm".equals(reservation.resaStatus)) {
                Log.d(TAG, "------------- Confirm reservation " + reservation.id);
                server.sendReservationConfirm(Long.toString(userData.userId), userData.appKey, reservation.id, reservationWrapper);
            }
            else if ("confirmed".equals(reservation.resaStatus)) {
                Log.d(TAG, "------------- Reservation - approaching" + reservation.id);
                // The approach uses the fused provider's last fix, and sends 0.0, 0.0 when there
                // is none.
                Location location = getLastLocation();
                double lat = 0.0;
                double lng = 0.0;
                if(location != null) {
                     lat = location.getLatitude();
                     lng = location.getLongitude();
                }
                server.sendReservationApproach(Long.toString(userData.userId), userData.appKey, reservation.id,lat, lng, reservationWrapper);
            }

            else if ("onboard".equals(userData.relationStatus)) {
                Log.d(TAG, "------------- Confirm free trip " + reservation.id);
                transfertToFreetrip(reservation.id.toString());
            }

        }
    }

    // create reservation by provider
    public void createResaByProvider(String clientName, String clientPhone){
        String address = "";
        android.location.LocationManager lm = getLM();
        Location location = getLocation();
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
        }
        if (location == null && (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            location = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
            location = getLocation();
        }

        if(location != null) {
            address = getAddressFromLocation(location);
        }

        if (userData.appKey != null) {
            // Without a fix 0.0, 0.0 is sent, as for an approach; the server's answer tells the driver.
            server.sendCreateResaByProvider(userData.appKey,Long.toString(userData.userId),clientName,clientPhone,address,location == null ? 0.0 : location.getLatitude(), location == null ? 0.0 : location.getLongitude(),new WaitingRequestWrapper(this, "Création de la Reservation en cours") {
                @Override
                public void requestSuccess(RequestType requestType, Object result) {
                    super.requestSuccess(requestType, result);
                    // send a message when the reservation has been created successfully
                    message("Infos", "Reservation créée avec succès");
                }

                @Override
                public void requestError(RequestType requestType, Object error) {
                    super.requestError(requestType, error);
                    errorMessageFromServer(error);
                }
            });
            // hide keyboard after validation
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            // refresh the status
            requestRefresh();
            // refresh the reservations
            refreshReservations();
            // show my reservations
            screenHandler.showMyReservations();
        }
    }

    //Get the formated address of the location specified
    public String getAddressFromLocation(Location location){

        // Returned unchanged when the geocoder finds nothing or throws IOException.
        String addressText = "Current position";
        // Gets address from Longitude and Latitude
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());

        try {
            // At most one result is asked for. String concatenation turns a missing part into the
            // text "null".
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // only the first address is used

            if(!addresses.isEmpty()) {
                Address address = addresses.get(0);
                addressText = address.getFeatureName() + " " + address.getSubLocality() + " " + address.getLocality();
            }
        } catch (IOException ex) {
            Log.d("Contact Location Lookup Failed", ex.getMessage());
        }

        return addressText;
    }

    // Transform the type of the reservation to free trip
    public void transfertToFreetrip(String id) {
        Log.d(TAG, "------------- Reservation - change status to freetrip" + id);
        // The message is shown as soon as the request is queued, not after the answer;
        // refreshReservations(id) then reopens the reservation's detail.
        server.sendTransfertToFreetrip(getUserData().userId.toString(),getUserData().appKey.toString(),id,new WaitingRequestWrapper(this, "Action en cours"));
        // send a message
        message("Infos", "Vous êtes passé en course libre");
        // refresh the status
        refreshReservations(id);
    }

    // get the reservations from the server
    public void refreshReservations() {
        // Two reads run side by side, each with its own wait message. Only the user's own list
        // triggers a status refresh when it arrives, and only a failed read of the available list
        // shows an error.
        requestMyReservations(new WaitingRequestWrapper(this, getString(R.string.wait_my_reservations_text)) {
            @Override
            public void requestSuccess(RequestType requestType, Object result) {
                super.requestSuccess(requestType, result);
                afterReadMyReservations(result);
                requestRefresh();
            }

            @Override
            public void requestError(RequestType requestType, Object error) {
                super.requestError(requestType, error);
            }
        });
        requestAvailableReservations(new WaitingRequestWrapper(this, getString(R.string.wait_my_reservations_text)) {
            @Override
            public void requestSuccess(RequestType requestType, Object result) {
                super.requestSuccess(requestType, result);
                afterReadAvailableReservations(result);
            }

            @Override
            public void requestError(RequestType requestType, Object error) {
                super.requestError(requestType, error);
                activity.errorMessage(activity.getString(R.string.error_request));
            }
        });
    }

    // get the reservations from the server after a reservation action has been done selected
    public void refreshReservations(final String resaId) {
        // Once the user's list arrives, the reservation is looked up in both lists and its detail
        // shown. The available list may still hold older data, since its read runs in parallel,
        // and the lookup can return null.
        requestMyReservations(new WaitingRequestWrapper(this, getString(R.string.wait_my_reservations_text)) {
            @Override
            public void requestSuccess(RequestType requestType, Object result) {
                super.requestSuccess(requestType, result);
                afterReadMyReservations(result);
                ReservationData reservationData = getReservationData(resaId);
                getScreenHandler().showReservationDetail(reservationData);
            }
            @Override
            public void requestError(RequestType requestType, Object error) {
                super.requestError(requestType, error);
                activity.errorMessage(activity.getString(R.string.error_request_my_reservations));
             }
        });
        requestAvailableReservations(new WaitingRequestWrapper(this, getString(R.string.wait_my_reservations_text)) {
            @Override
            public void requestSuccess(RequestType requestType, Object result) {
                super.requestSuccess(requestType, result);
                activity.afterReadAvailableReservations(result);
            }

            @Override
            public void requestError(RequestType requestType, Object error) {
                super.requestError(requestType, error);
                activity.errorMessage(activity.getString(R.string.error_request));
            }
        });
    }

    // Make sure to have a connection, show a message if not
    public boolean assertDataConnection()
    {
        // Shows the no-data error itself, so callers only need to skip their request when false is
        // returned.
        boolean result = true;
        //Make sure we have a data connection
        //Show dialog if we don't
        if (!this.connection.hasData())
        {
            errorMessage(getString(R.string.error_no_data_connection));
            result = false;
        }

        return result;
    }

    private boolean servicesConnected()
    {
        return true;
    }


    public void handleStatus(String status, boolean connect) {

    }


    // launch an refresh call to the server
    public void requestRefresh() {
        // Runs on the Timer thread as well as from server callbacks. Outside a relation the
        // reservation id is "0". In relation it is the current onboard id, or null when none is
        // onboard.
        Location location = getLocation();
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  Line 1 onLocationChanged " + location);
        String resaId;
        if (userData.inRelation)
            resaId = this.getCurrentResaId();
        else
            resaId = "0";
        // Sent only with credentials and a location whose latitude and longitude are both
        // non-zero. Example: a fix at latitude 0 is skipped for this round and retried on the next
        // Timer tick.
        if (location != null && userData.appKey != null && userData.userId != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
            server.sendGetRefresh(userData.userId.toString(), userData.appKey, resaId, location.getLatitude(), location.getLongitude(), refreshRequestWrapper);
        }
    }

    // Handles the responses to refresh requests
       private final Server.DefaultRequestWrapper refreshRequestWrapper = new Server.DefaultRequestWrapper()
       {
            @Override
            public void requestSuccess(final Object requestType, final Object result)
            {
                if (result instanceof RefreshResponse) {
                    RefreshResponse refreshResponse = (RefreshResponse)result;
                      }
                }
    };

    // Start doing location updates
    public synchronized void startLocationUpdates()
    {
        // Starts only for a valid user, while not already updating, with a connected client and a
        // location permission; otherwise nothing is registered. The flag is set only after the
        // registration call.
        if(userData.valid && !locationUpdating)
        {
            // ensure we have google api client set
            if (googleApiClient.isConnected())
            {

                Log.d(TAG, "$$$$$$$$$$$$$$$$$$$$$$ starLocationUpdates");

                LocationRequest locationRequest = new LocationRequest();
                // The period, fastest period and minimum displacement come from Constants;
                // balanced power accuracy favours battery over precision.
                locationRequest.setInterval(Constants.UPDATE_LOCATION_PERIOD); //How long the interval is
                locationRequest.setFastestInterval(Constants.FASTEST_UPDATE_LOCATION_PERIOD); //How fast we can go if we can
                locationRequest.setSmallestDisplacement(Constants.UPDATE_LOCATION_MIN_DISPLACEMENT); //How far the user has to move before we update their location
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                // A new listener replaces the field on each start; stopLocationUpdates removes
                // whichever listener was last registered.
                locationListener = new com.google.android.gms.location.LocationListener()
                {
                    @Override
                    public void onLocationChanged(Location location)
                    {
                        if (userData.inRelation)
                            getCurrentResaId();
                    }
                };
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                    locationUpdating = true;
                }
            }
            else
                Log.d(TAG, "starLocationUpdates : can't start, googleApiClient is not connected.");
        }
    }

    public synchronized void stopLocationUpdates()
    {
        // Repeated calls do nothing while not updating. The flag is cleared before the removal
        // call, so a later start registers afresh.
        if (locationUpdating)
        {
            Log.d(TAG, "$$$$$$$$$$$$$$$$$$$$$$ stopLocationUpdates");

            locationUpdating = false;
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
        }
    }
    public void checkLocation()
    {
    }
    public boolean isVisible() {
        return isVisible;
    }
    //return the android location manager
    public android.location.LocationManager getLM() {
        // Null until the first onStart assigns it.
        return this.lm;
    }

    // set the actual user position
    public void setLocation(Location location){
        this.myLocation = location;
    }
    //return the actual user position
    public Location getLocation(){
        // Tries the network provider's last fix, then GPS, then the cached fix, and stores the
        // result as the new cached fix. Example: no network fix but a GPS fix returns the GPS one
        // and caches it. Without a permission it returns the cached fix. lm must be set, which
        // onStart does.
        android.location.LocationManager lm = this.getLM();
        Location location = null;
        // Get the best position available by first trying the network provider
        // if the network provider is not available try to get the position from the GPS sensor
        // if the GPS location is not available try to use the last set position
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
        }
        if (location == null && (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            location = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
        }
        if(location == null){
            location = this.myLocation;
         }
         setLocation(location);

        return location;
    }

    /**
     * Plain flag read and written through the two accessors below; nothing in this activity
     * changes it.
     */
    private boolean isNear = false;
    public boolean getIsNear() {
        return isNear;
    }
    /**
     * Takes a Boolean, so passing null throws NullPointerException when it is unboxed.
     */
    public void setIsNear(Boolean isNear) {
        this.isNear = isNear;
    }

}
