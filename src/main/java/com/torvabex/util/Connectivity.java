/*
 * Turns the radio technology code from TelephonyManager.getNetworkType() into text: either a
 * technology name or a coarse generation label. The Context overload looks up the TelephonyManager
 * system service and hands it to the TelephonyManager overload, so both overloads return the same
 * strings. Both switches list the same fifteen named codes. Any other value, including
 * NETWORK_TYPE_UNKNOWN, yields "Unknown". Each call reads the current type again, so nothing is
 * cached and two calls can differ if the network changes in between.
 */
package com.torvabex.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Connectivity {

    /**
     * Returns one display name per technology. For example, NETWORK_TYPE_HSPAP gives "HSPA+" and
     * NETWORK_TYPE_EVDO_A gives "EVDO rev. A".
     */
    public static String getNetworkType(final TelephonyManager teleMan) {
        String str;
        switch (teleMan.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                str = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                str = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                str = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                str = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                str = "EVDO rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                str = "EVDO rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                str = "EVDO rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                str = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                str = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                str = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                str = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                str = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                str = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                str = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                str = "UMTS";
                break;
            // NETWORK_TYPE_UNKNOWN shares the default branch, so an explicit unknown and any
            // unlisted code produce the same "Unknown" text.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                str = "Unknown";
                break;
        }
        return str;
    }

    public static String getNetworkType(final Context context) {
        // getSystemService returns Object, hence the cast. The result is passed on without a
        // check, and the delegate calls getNetworkType() on it directly.
        TelephonyManager teleMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return getNetworkType(teleMan);
    }

    /**
     * Groups the same codes into generations. GPRS, EDGE, CDMA, 1xRTT and iDen give "2G". UMTS,
     * HSDPA, HSUPA, HSPA, HSPA+, the three EVDO revisions and eHRPD give "3G". LTE alone gives
     * "4G". There is no Context overload, so callers supply the TelephonyManager themselves.
     */
    public static String getNetworkGeneration(final TelephonyManager teleMan) {
        String str;
        switch (teleMan.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                str = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                str = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                str = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                str = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                str = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                str = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                str = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                str = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                str = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                str = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                str = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                str = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                str = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                str = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                str = "3G";
                break;
            // Same fallback as getNetworkType, so the two methods agree on "Unknown" for every
            // code neither of them lists.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                str = "Unknown";
                break;
        }
        return str;
    }

}
