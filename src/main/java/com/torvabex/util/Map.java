/*
 * Decodes a string in the encoded-polyline format into LatLng points. Each point is stored as
 * latitude and longitude deltas that are summed in units of 1e-5 degree.
 */
package com.torvabex.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Map {

    public static List<LatLng> decodePolyLine(final String poly) {
        int len = poly.length();
        int index = 0;
        List<LatLng> decoded = new ArrayList<LatLng>();
        int lat = 0;
        int lng = 0;
        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // Each character minus 63 carries five data bits, least significant chunk first. A
                // value of 0x20 or more means another chunk follows.
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit holds the sign: odd values are negative. For example, result 3 gives ~1
            // = -2, and result 4 gives 2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            // The running sums are absolute, so 3850000 becomes 38.5 degrees. A truncated string
            // makes charAt run past the end and throw StringIndexOutOfBoundsException.
            LatLng p = new LatLng(lat / 1E5, lng / 1E5);
            decoded.add(p);
        }
        return decoded;
    }

}
