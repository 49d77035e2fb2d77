/*
 * Represents a place as an address plus optional coordinates and postal code; the constructors
 * fill progressively more fields, leaving the rest null.
 */
package com.torvabex.izicabpro.model;

public class Position {

    public Double latitude;
    public Double longitude;
    public String address;
    public String postalCode;

    public Position(String address) {
        this.address = address;
    }

    public Position(Double latitude, Double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public Position(Double latitude, Double longitude, String address, String postalCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.postalCode = postalCode;
    }

    public Position(Position pos) {
        // Copies field values into a new Position, so later changes to one do not affect the
        // other.
        this(pos.latitude, pos.longitude, pos.address, pos.postalCode);
    }

    public boolean hasLatLng() {
        return latitude != null && longitude != null;
    }

    public boolean isComplete() {
        // Stricter than hasLatLng: a position with coordinates but no postal code has a LatLng yet
        // is not complete.
        return latitude != null && longitude != null && postalCode != null;
    }

    @Override
    public String toString() {
        // The postal code is not included in this text.
        StringBuilder sb = new StringBuilder("Position(");
        sb.append(latitude);
        sb.append(", ");
        sb.append(longitude);
        sb.append(", ");
        sb.append(address);
        sb.append(")");
        return sb.toString();
    }
}
