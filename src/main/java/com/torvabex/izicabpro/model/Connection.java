/*
 * Tracks device connectivity for the whole app through a single shared instance created with a
 * Context. The constructor reads the current network state, registers a telephony listener for
 * service-state changes, and starts a thread that rechecks the active network every second. Both
 * paths update the public state fields and call notifyConnectionChanged, which tells registered
 * listeners only after the first service-state callback has run; connectivity changes are reported
 * from the monitor thread.
 */
package com.torvabex.izicabpro.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.torvabex.util.Connectivity;
import com.torvabex.util.Log;
import com.bravotec.util.Equality;

import java.util.HashSet;

public class Connection {
	private static final String TAG = Connection.class.toString();
	
	public static final HashSet<String> MOBILE_DATA = new HashSet<String>(); 
	static {
		MOBILE_DATA.add("2G");
		MOBILE_DATA.add("3G");
		MOBILE_DATA.add("4G");
        MOBILE_DATA.add("?");
	}

	public static final String WIFI = "WiFi";
	public static final String NO_CONNECTION = "none";
	public static final String SMS = "SMS";

	public enum Notification { STABLE, DATA_ON, DATA_OFF, GSM_ON, GSM_OFF };
	
	public interface Listener {
		public void connectionChanged(Connection connection, Notification notification);
	};

	private static Connection instance;
	/**
	 * Returns null until getInstance(Context) has been called once.
	 */
	public static Connection getInstance() {
		return instance;
	}
	public static Connection getInstance(Context ctx) {
		if (instance == null) {
			instance = new Connection(ctx);
		}
		return instance;
	}
	/**
	 * All initial notifications from sensors should be ignored.
	 */
	private static boolean initialized = false;
	
	private Thread connectionThread;
	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;
	
	public boolean wifiOn = false;
	public boolean mobileDataOn = false;
	public boolean telephoneNetworkOn = false;
	public boolean connected = false;
	public String mobileDataNetwork = "unknown";

	/**
	 * One of WIFI, a generation string from Connectivity, "?", SMS or NO_CONNECTION, chosen in
	 * checkConnectivity.
	 */
	public String connectionLabel = NO_CONNECTION;

	/**
	 * For debugging purposes only. Stop the daemon after how many seconds? 0 means run till death;
	 */
	public long debugDaemonDurationInS = 0;

	private HashSet<Listener> listeners = new HashSet<Listener>();

	private Connection(Context ctx) {
		connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Runs before the telephony listener exists, so telephoneNetworkOn is still false here and
		// the label can only be WiFi, mobile or none.
		checkConnectivity();
		telephonyManager.listen(new PhoneStateListener() {
			@Override 
			public void onServiceStateChanged(ServiceState serviceState) {
				boolean oldTelephoneNetworkOn = telephoneNetworkOn;
				// Only STATE_IN_SERVICE counts as on; out of service, emergency-only and power-off
				// all read as off.
				telephoneNetworkOn = serviceState.getState() == ServiceState.STATE_IN_SERVICE;

                Notification notification;

                // Like checkConnectivity, the kind of notification reflects only the on/off
                // transition; a repeated callback with the same state sends STABLE.
                if (oldTelephoneNetworkOn && !telephoneNetworkOn) {
                    notification = Notification.GSM_OFF;
                } else if (!oldTelephoneNetworkOn && telephoneNetworkOn) {
                    notification = Notification.GSM_ON;
                } else {
                    notification = Notification.STABLE;
                }

				notifyConnectionChanged(notification);
				initialized = true;
			}
		},PhoneStateListener.LISTEN_SERVICE_STATE);

		startConnectionMonitorThread();
	}

	public boolean hasData() {
		// Queries the system each time instead of returning the cached connected flag.
		return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
	}

    public boolean hasSMSSendingCapability() {
        // Uses the cached service-state flag, so it reads false until the telephony listener has
        // reported in-service.
        return telephoneNetworkOn;
    }


    public synchronized void addListener(Listener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Synchronized with addListener and removeListener, so registrations from other threads wait
	 * until a notification round finishes.
	 */
	private synchronized void notifyConnectionChanged(Notification notification) {
		if (initialized) {
			for (Listener listener : listeners) {
				listener.connectionChanged(this, notification);
			}
		}
	}
	
	protected void startConnectionMonitorThread() {
		connectionThread = new Thread() {
			public long startTime = 0;
			public long currentTime = 0;

			@Override
			public void run() {
				startTime = System.currentTimeMillis();
				// Sleeps before each check, so the first poll happens about a second after start;
				// an interrupt is printed and polling continues.
				do {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					currentTime = System.currentTimeMillis();
					checkConnectivity();
				} while (debugDaemonDurationInS <= 0 || currentTime - startTime < debugDaemonDurationInS * 1000);
			}
		};
		connectionThread.start();
		Log.d(TAG, "Tracking thread started.");
	}
	
	protected void checkConnectivity() {
		NetworkInfo aNetwork = connectivityManager.getActiveNetworkInfo();
		
		boolean oldConnectedState = connected;
		boolean oldWifiOn = wifiOn;
		boolean oldMobileDataOn = mobileDataOn;
		String oldMobileDataNetwork = mobileDataNetwork;
		String oldConnectionLabel = connectionLabel;

		// isConnectedOrConnecting means a network still coming up already counts as connected.
		connected = aNetwork != null && aNetwork.isConnectedOrConnecting();
		String generationStr = "";

		if (connected) {
			wifiOn = aNetwork.getType() == ConnectivityManager.TYPE_WIFI;
			mobileDataOn = aNetwork.getType() == ConnectivityManager.TYPE_MOBILE; 
			mobileDataNetwork = aNetwork.getSubtypeName();
            generationStr = Connectivity.getNetworkGeneration(telephonyManager);
		} else {
			wifiOn = false;
			mobileDataOn = false;
			mobileDataNetwork = "unknown";
		}

		telephonyManager.getDataState();
		connectionLabel = NO_CONNECTION;
        // Label precedence is WiFi, then mobile data, then SMS when only the telephone network is
        // in service, otherwise none.
        if (wifiOn) {
            connectionLabel = WIFI;
        } else if (mobileDataOn) {
            // Connectivity's "Unknown" generation is shown as "?", matching the entry in
            // MOBILE_DATA.
            if ("Unknown".equals(generationStr)) {
                connectionLabel = "?";
            } else {
                connectionLabel = generationStr;
            }
        }
        else if (telephoneNetworkOn) {
            connectionLabel = SMS;
        }
		
		Notification notification;
		
		// The notification type reflects only the connected transition; switching from WiFi to 4G
		// while staying connected changes wifiOn and the label and is reported as STABLE.
		if (oldConnectedState && !connected ) {
			notification = Notification.DATA_OFF;
		} else if (!oldConnectedState && connected ) {
			notification = Notification.DATA_ON;
		} else {
			notification = Notification.STABLE;
		}
		// Listeners are called only when at least one tracked field differs, so an unchanged poll
		// every second sends nothing.
		if (!Equality.equal(oldConnectedState, connected)
                || !Equality.equal(oldWifiOn, wifiOn) 
				|| !Equality.equal(oldMobileDataOn, mobileDataOn) 
				|| !Equality.equal(oldMobileDataNetwork, mobileDataNetwork) 
				|| !Equality.equal(oldConnectionLabel, connectionLabel)
				) {
			notifyConnectionChanged(notification);
		}
	}
	
}
