package com.torvabex.izicabpro.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvabex.izicabpro.Constants;
import com.torvabex.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashSet;

/**
 * This class represents the global settings about the app.
 * It is a singleton.
 */
public class Settings {
    /** The settings class is a singleton */
    private static Settings instance = null;

    /* Logging tag. */
    private static final String TAG = Settings.class.toString();

    /** Position update period in data mode, in milliseconds. */
    public final int updatePositionPeriodInMsInDataMode = Constants.DATA_PERIOD;

    /** Position update period in SMS mode, in milliseconds. */
    public int updatePositionPeriodInMsInSMSMode = Constants.SMS_PERIOD_3;

    /** What is the current mode? SMS or data? */
    public boolean SMSTrackingMode = false;

    /** Current position update period, in milliseconds. */
    public int updatePositionPeriodInMs = updatePositionPeriodInMsInDataMode;

    public boolean hasSeenTutorial = false;

    /* Listeners are notified when the Settings change. */
    private HashSet<Settings.Listener> listeners;

    /** Listeners of the Settings are notified when they change. */
    public interface Listener {
        void settingsChanged (Settings settings);
    }

    /* Raw class used when Gson-ing. */
    public class Raw {
        public boolean SMSTrackingMode;
        public int updatePositionPeriodInMsInSMSMode;
        public boolean hasSeenTutorial = false;
    }

    private Settings(Context context) {
        listeners = new HashSet<Settings.Listener>();

        // Set up with SharedPreferences.
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The stored values overwrite the field defaults before the instance is returned.
        // updatePositionPeriodInMs is never stored, so it always starts at the data-mode period.
        loadSettingsFromPreferences(preferences);
    }

    /**
     * Only the Context passed on the first call is used; later calls return the same instance
     * whatever Context they pass.
     */
    public static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }

        return instance;
    }

    /**
     * Only the current period changes; SMSTrackingMode is left as it is. Listeners hear nothing
     * when the period already matches, so repeated calls with the same mode are silent.
     */
    public void setDataMode(boolean dataMode) {
        if (dataMode) {
            // Switching to data mode
            if (updatePositionPeriodInMs != updatePositionPeriodInMsInDataMode) {
                updatePositionPeriodInMs = updatePositionPeriodInMsInDataMode;
                notifySettingsChanged();
            }
        } else {
            // Switching to SMS mode
            if (updatePositionPeriodInMs != updatePositionPeriodInMsInSMSMode) {
                updatePositionPeriodInMs = updatePositionPeriodInMsInSMSMode;
                notifySettingsChanged();
            }
        }
    }

    public void setSMSTrackingModeOff() {
        SMSTrackingMode = false;
        notifySettingsChanged();
    }

    /**
     * The new SMS period reaches updatePositionPeriodInMs only at the next setDataMode(false).
     */
    public void setSMSTrackingModeOn(int trackingLocationUpdatePeriodInMsInSMSMode) {
        SMSTrackingMode = true;
        updatePositionPeriodInMsInSMSMode = trackingLocationUpdatePeriodInMsInSMSMode;
        notifySettingsChanged();
    }

    /**
     * As with setSMSTrackingModeOn, the current period is not changed here.
     */
    public void setUpdatePositionPeriodSMS(int updatePositionPeriodInMsInSMSMode) {
        this.updatePositionPeriodInMsInSMSMode = updatePositionPeriodInMsInSMSMode;
        notifySettingsChanged();
    }

    public Raw getRaw() {
        Raw settings = new Raw();
        settings.SMSTrackingMode = SMSTrackingMode;
        settings.updatePositionPeriodInMsInSMSMode = updatePositionPeriodInMsInSMSMode;
        settings.hasSeenTutorial = hasSeenTutorial;
        return settings;
    }
    /**
     * Unlike the setters, this does not notify listeners and leaves updatePositionPeriodInMs
     * untouched.
     */
    public void set(Raw settings) {
        SMSTrackingMode = settings.SMSTrackingMode;
        updatePositionPeriodInMsInSMSMode = settings.updatePositionPeriodInMsInSMSMode;
        hasSeenTutorial = settings.hasSeenTutorial;
    }

    /**
     * A missing key, JSON "null" or malformed text all leave the current values in place.
     */
    public void loadSettingsFromPreferences(SharedPreferences preferences) {
        String settingsTxt = preferences.getString("settings", null);
        Log.d(TAG, "userData from sharedPreferences: " + settingsTxt);
        if (settingsTxt != null) {
            Gson gson = new Gson();
            try {
                Settings.Raw settings = gson.fromJson(settingsTxt, Settings.Raw.class);
                if (settings != null) {
                    set(settings);
                }
            } catch (JsonSyntaxException x) {
                // Unreadable stored settings are ignored; the defaults stay.
            }
        }
    }

    /**
     * commit() writes synchronously before returning. The current period is not part of Raw, so it
     * is not saved.
     */
    public void writeSettingsToPreferences(SharedPreferences preferences) {
        Gson gson = new Gson();
        String settingsTxt = gson.toJson(getRaw());
        preferences.edit().putString("settings", settingsTxt).commit();
    }

    /**
     * Backed by a HashSet, so adding the same listener twice keeps one entry.
     */
    public void addListener (Settings.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener (Settings.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The notification order is not defined. A listener must not add or remove listeners in its
     * callback, because changing the set while iterating throws ConcurrentModificationException.
     */
    private void notifySettingsChanged() {
        // Notify listeners as required.
        for (Settings.Listener l : listeners) {
            l.settingsChanged(this);
        }
    }
}
