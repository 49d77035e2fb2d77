/*
 * Keeps the signed-in user's profile and live state in one shared instance, built on the first
 * getInstance call and preloaded from SharedPreferences. Local registration steps and server
 * responses (login, account read, state updates) write the public fields through setters, and each
 * setter ends by handing this same instance to every registered Listener. For persistence, getRaw
 * copies the stored fields into a Raw, which is written as JSON under the "userData" key.
 * loadUserDataFromPreferences parses that JSON back and applies it through set. Nothing is saved
 * automatically: a caller must call writeUserDataToPreferences after changing fields.
 */
package com.torvabex.izicabpro.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.server.response.LoginResponse;
import com.torvabex.izicabpro.server.response.ReadAccountResponse;
import com.torvabex.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashSet;

/**
 * This class represents the user data.
 * It is a singleton.
 */
public class UserData {
    /** The UserData class is a singleton */
    private static UserData instance = null;

    /* Logging tag. */
    private static final String TAG = UserData.class.toString();

    public Long userId;
    public String name;
    public String address;
    public String email;
    public String phone;
    public String companyName;
    public String companyAddress;
    public String companyDetails;
    public String userType;
    public String appKey;
    public String beginDate;
    public String endDate;
    /**
     * Cleared by setUserRegistrationInfo and logout; set true by setInfo and activate, and
     * restored from storage by set.
     */
    public boolean activated = false;
    /**
     * Never stored in Raw: set and logout make it false, and only setInfo, activate and
     * validateUserId make it true, so a restored user stays unvalidated until one of those runs.
     */
    public boolean valid = false;
    public String token;
    public String countryCode;
    public boolean isAvailable;
    public boolean inRelation;
    public String relationStatus;
    public String cprId;
    public Integer coverage_radius;
    public Integer delay_in_relation;
    public Integer delay_no_relation;
    /**
     * Has no Raw counterpart, so it is lost on restart; only setStateInfo writes it, and logout
     * leaves it as is.
     */
    public String currentResa;


    /* Listeners are notified when the UserData changes. */
    private HashSet<Listener> listeners;

    /** Listeners of the UserData are notified when they change. */
    public interface Listener {
        void userDataChanged(UserData userData);
    }

    /* Raw class used when Gson-ing. */
    public class Raw {
        public Long userId;
        public String  name;
        public String phone;
        public String address;
        public String email;
        public String beginDate;
        public String endDate;
        public String userType;
        public String companyName;
        public String companyAddress;
        public String companyDetails;
        public String token;
        public String appKey;
        public boolean activated;
        public String countryCode;
        public boolean isAvailable;
        public boolean inRelation;
        public String relationStatus;
        public String cprId;
        public Integer coverage_radius;
        public Integer delay_in_relation;
        public Integer delay_no_relation;
        public boolean hasSeenTutorial = false;
    }

    private UserData(Context context) {
        // Must be created before loading, because a successful load calls set, which notifies and
        // would otherwise iterate a null set.
        listeners = new HashSet<Listener>();

        // Set up with SharedPreferences.
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        loadUserDataFromPreferences(preferences);
    }

    /**
     * Only the first context matters; later calls return the existing instance whatever context
     * they pass.
     */
    public static UserData getInstance(Context context) {
        if (instance == null) {
            instance = new UserData(context);
        }

        return instance;
    }

    public void setUserId(Long id) {
        userId = id;
        notifyUserDataChanged();
    }

    /**
     * Resets activated but leaves valid as it was; the remaining profile fields keep their earlier
     * values.
     */
    public void setUserRegistrationInfo(Long id, String appKey, String name, String phone, String email) {
        Log.d(TAG, "setUserRegistrationInfo("+id);
        userId = id;
        this.appKey = appKey;
        this.name = name;
        this.phone = phone;
        this.email = email;

        activated = false;
        notifyUserDataChanged();
    }


    public void setInfo(Long id, String name, String email, String phone, String userType,
                        String countryCode, String appKey, Integer coverage_radius,
                        Integer delay_in_relation, Integer delay_no_relation) {
        // Fill the right fields of this object with the required information.
        this.userId = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.userType = userType;

        this.appKey = appKey;
        this.countryCode = countryCode;
        activated = true;
        valid = true;

        this.coverage_radius = coverage_radius;
        this.delay_in_relation = delay_in_relation;
        this.delay_no_relation = delay_no_relation;

        notifyUserDataChanged();
    }

    public void setStateInfo(boolean isAvailable, boolean inRelation, String relationStatus,
                             String cprId, String currentResa) {
        Log.d(TAG, "###########################\u00a0setStateInfo isAvailable="+isAvailable+" inRelation="+inRelation+" relationStatus="+relationStatus+" cprId="+cprId);
        this.isAvailable = isAvailable;
        this.inRelation = inRelation;
        this.relationStatus = relationStatus;
        this.cprId = cprId;

        this.currentResa = currentResa;

        notifyUserDataChanged();
    }

    /**
     * Always marks the data unvalidated, whatever was stored, and leaves userType and currentResa
     * unchanged.
     */
    public void set(Raw raw) {
        userId = raw.userId;
        name = raw.name;
        phone = raw.phone;
        address = raw.address;
        email = raw.email;
        beginDate = raw.beginDate;
        endDate = raw.endDate;
        companyName = raw.companyName;
        companyAddress = raw.companyAddress;
        companyDetails = raw.companyDetails;
        token = raw.token;
        appKey = raw.appKey;
        activated = raw.activated;
        countryCode = raw.countryCode;
        // Restored data is not validated yet.
        valid = false;

        coverage_radius = raw.coverage_radius;
        delay_in_relation = raw.delay_in_relation;
        delay_no_relation = raw.delay_no_relation;

        isAvailable = raw.isAvailable;
        inRelation = raw.inRelation;
        relationStatus = raw.relationStatus;

        cprId = raw.cprId;

        notifyUserDataChanged();
    }

    public void activate () {
        activated = true;
        valid = true;
        notifyUserDataChanged();
    }

    public void validateUserId() {
        valid = true;
        notifyUserDataChanged();
    }

    public Raw getRaw() {
        Raw raw = new Raw();
        raw.userId = userId;
        raw.name = name;
        raw.phone = phone;
        raw.address = address;
        raw.email = email;
        raw.beginDate = beginDate;
        raw.endDate = endDate;
        raw.companyName = companyName;
        raw.companyAddress = companyAddress;
        raw.companyDetails = companyDetails;
        raw.token = token;
        raw.appKey = appKey;
        raw.activated = activated;
        raw.isAvailable = isAvailable;
        raw.inRelation = inRelation;
        raw.relationStatus = relationStatus;
        raw.cprId = cprId;
        raw.countryCode = countryCode;
        raw.coverage_radius = coverage_radius;
        raw.delay_in_relation = delay_in_relation;
        raw.delay_no_relation = delay_no_relation;

        return raw;
    }

    public void loadUserDataFromPreferences(SharedPreferences preferences) {
        // A missing key yields null and the stored state is skipped, keeping field defaults.
        String userDataTxt = preferences.getString("userData", null);
        Log.d(TAG, ">>>>> userData from sharedPreferences: " + (userDataTxt != null));
        if (userDataTxt != null) {
            Gson gson = new Gson();
            try {
                UserData.Raw userData = gson.fromJson(userDataTxt, UserData.Raw.class);
                // Gson returns null for the JSON literal null, so that case is skipped too;
                // malformed text throws JsonSyntaxException and is swallowed below.
                if (userData != null) {
                    set(userData);
                }
            } catch (JsonSyntaxException x) {
                // Unreadable stored user data is ignored.
            }
        }
    }

    public void setUserDataFromLoginResponse(LoginResponse loginResponse) {
        Long idLong = null;
        try {
            // A numeric id such as "42" becomes 42L; a non-numeric or null id leaves idLong null,
            // so userId becomes null.
            idLong = Long.parseLong(loginResponse.id);
        } catch (NumberFormatException x) {}

        // The user type is always "provider" here; loginResponse.from must be non-null or this
        // throws before any field changes.
        setInfo(idLong, loginResponse.name, loginResponse.email, loginResponse.phone, "provider",
                loginResponse.from.country_code, loginResponse.appkey, loginResponse.coverage_radius,
                loginResponse.delay_in_relation, loginResponse.delay_no_relation);

        // setInfo has already notified, so listeners are called twice for each login.
        notifyUserDataChanged();
    }

    public void setAccountDetails(ReadAccountResponse readAccountResponse) {
        // Only contact and company details change; name, userId and state fields are untouched.
        // readAccountResponse.user must be non-null.
        phone = readAccountResponse.user.phone;
        address = readAccountResponse.user.address;
        email = readAccountResponse.user.email;
        beginDate = readAccountResponse.beginDate;
        endDate = readAccountResponse.endDate;
        companyName = readAccountResponse.companyName;
        companyAddress = readAccountResponse.companyAddress;
        companyDetails = readAccountResponse.companyDetails;

        notifyUserDataChanged();
    }

    public void writeUserDataToPreferences(SharedPreferences preferences) {
        Gson gson = new Gson();
        String userDataTxt = gson.toJson(getRaw());
        Log.d(TAG, "<<<<< userData to sharedPreferences");
        // commit writes synchronously and its success flag is ignored here.
        preferences.edit().putString("userData", userDataTxt).commit();
    }

    public void logout() {
        userId = null;
        name = null;
        address = null;
        email = null;
        beginDate = null;
        endDate = null;
        companyName = null;
        companyAddress = null;
        companyDetails = null;
        coverage_radius = null;
        // The two delays get fixed values rather than null: 10000 when not in a relation, 5000
        // when in one.
        delay_no_relation = 10000;
        delay_in_relation = 5000;

        // phone, token, countryCode, userType and currentResa survive logout; nothing is written
        // to preferences here, so the stored copy keeps the old user until
        // writeUserDataToPreferences runs.
        appKey = null;
        activated = false;
        valid = false;

        isAvailable = false;
        inRelation = false;
        relationStatus = null;
        cprId = null;

        notifyUserDataChanged();
    }

    public void addListener (Listener listener) {
        listeners.add(listener);
    }

    public void removeListener (Listener listener) {
        listeners.remove(listener);
    }

    /**
     * HashSet order is unspecified, and a listener that adds or removes listeners during the
     * callback makes the iteration throw ConcurrentModificationException.
     */
    private void notifyUserDataChanged() {
        Log.d(TAG, "@@@@@@@@@ Notifying UserData changed");
        // Notify listeners as required.
        for (Listener l : listeners) {
            l.userDataChanged(this);
        }
    }
}
