/*
 * An empty class with no members. It has the same simple name as android.location.LocationManager.
 */
package com.torvabex.izicabpro;

public class LocationManager {
}
