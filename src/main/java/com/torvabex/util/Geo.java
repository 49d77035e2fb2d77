/*
 * Wraps android.location.Geocoder for forward lookups (address text to coordinates) and reverse
 * lookups (coordinates to address). Each lookup asks for at most one match and returns the first
 * one or null. completePosition builds on the forward lookup to fill in a Position's missing
 * coordinates and postal code in place. getAddressAsString builds on the reverse lookup to produce
 * a single line of text. An IOException from the geocoder is swallowed and treated the same as no
 * result.
 */
package com.torvabex.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.torvabex.izicabpro.model.Position;

import java.io.IOException;
import java.util.List;

public class Geo {

    public static final String TAG = Geo.class.toString();

    /**
     * Returns null both when the geocoder finds nothing and when it throws IOException, so callers
     * cannot tell the two cases apart.
     */
    public static Address getPosition(final Context context, final String address) {
        try {
            List<Address> existingPositions = new Geocoder(context).getFromLocationName(address, 1);
            if (existingPositions != null && existingPositions.size() >= 1) {
                Log.d(TAG, "getPosition(" + address + ") returned: " + existingPositions.get(0));
                return existingPositions.get(0);
            } else {
                Log.d(TAG, "getPosition(" + address + ") returned no results.");
                return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static void completePosition(final Context context, final Position position) {
        // Only a position that reports itself incomplete triggers a lookup. When the lookup yields
        // null the position is left untouched, so callers should check isComplete() again
        // afterwards.
        if (!position.isComplete()) {
            Address realPosition = getPosition(context, position.address);
            if (realPosition != null) {
                position.latitude = realPosition.getLatitude();
                position.longitude = realPosition.getLongitude();
                position.postalCode = realPosition.getPostalCode();
            }
        }
    }

    /**
     * Reverse lookup with the same contract as getPosition: the first match, or null on no match
     * or IOException.
     */
    public static Address getAddress(Context context, double latitude, double longitude) {
        try {
            Geocoder geocoder = new Geocoder(context);
            List<Address> existingAddresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (existingAddresses != null && existingAddresses.size() >= 1) {
                Log.d(TAG, "getPosition(" + latitude + ", " + longitude + ") returned: " + existingAddresses.get(0));
                return existingAddresses.get(0);
            } else {
                Log.d(TAG, "getPosition(" + latitude + ", " + longitude + ") returned no results.");
                return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Joins the reverse match's address lines with single spaces, so lines "12 High St" and
     * "Leeds" become "12 High St Leeds". No match gives an empty string rather than null.
     */
    public static String getAddressAsString(Context context, double latitude, double longitude) {
        Address address = getAddress(context, latitude, longitude);
        if (address == null) {
            return "";
        }
        StringBuffer addressString = new StringBuffer();
        // getMaxAddressLineIndex() is the index of the last line, inclusive
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line != null) {
                if (i > 0) {
                    addressString.append(" ");
                }
                addressString.append(line);
            }
        }
        return addressString.toString();
    }

}
