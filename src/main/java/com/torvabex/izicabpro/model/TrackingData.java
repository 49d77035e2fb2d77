package com.torvabex.izicabpro.model;

import com.torvabex.izicabpro.server.response.TrackingStatusResponse;

import java.util.HashSet;

/**
 * This represents the data received from the server about the current or requested tracking.
 */
public class TrackingData {

    public boolean trackingOn = false;

    public String id;
    public String type;

    public String comment;
    public String creationDate;
    public String userName;
    public String phone;
    public String status;
    public String beginDate;
    public String endDate;

    public Position position;
    public Position beginPosition;
    public Position endPosition;

    /* Listeners are notified when the TrackingData changes. */
    private HashSet<Listener> listeners;

    /** Listeners of the TrackingData are notified when it changes. */
    public interface Listener {
        void trackingDataChanged(TrackingData trackingData);
    }

    public TrackingData () {
        listeners = new HashSet<Listener>();
    }

    /**
     * Only the flag is cleared; the other fields keep the last tracking's values.
     */
    public void setTrackingOff () {
        trackingOn = false;
        notifyTrackingDataChanged();
    }

    /**
     * pos must not be null. A NullPointerException here would leave setTrackingOn half applied,
     * with no notification sent.
     */
    private Position toPosition(TrackingStatusResponse.Position pos) {
        return new Position(pos.lat, pos.lng, pos.address);
    }

    public void setTrackingOn (TrackingStatusResponse trackingStatus) {
        // Fill the right fields of this object with the required information.
        trackingOn = true;
        id = trackingStatus.id;
        type = trackingStatus.type;
        comment = trackingStatus.comment;
        creationDate = trackingStatus.creationDate;
        userName = trackingStatus.userName;
        phone = trackingStatus.phone;
        status = trackingStatus.status;
        beginDate = trackingStatus.beginDate;
        endDate = trackingStatus.endDate;
        position = toPosition(trackingStatus.position);
        beginPosition = toPosition(trackingStatus.beginPosition);
        endPosition = toPosition(trackingStatus.endPosition);
        notifyTrackingDataChanged();
    }

    /**
     * Only the request fields are overwritten. type, the dates, userName, phone and position keep
     * any earlier values. The status "open" is set locally, not taken from the server.
     */
    public void setTrackingOn (TrackingRequest trackingRequest, String id) {
        // Fill the right fields of this object with the required information.
        trackingOn = true;
        comment = trackingRequest.comment;
        this.id = id;
        status = "open";
        // The current position is not set here.
        beginPosition = new Position(trackingRequest.startLatitude, trackingRequest.startLongitude, trackingRequest.startAddress);
        endPosition = new Position(trackingRequest.destinationLatitude, trackingRequest.destinationLongitude, trackingRequest.destinationAddress);
        notifyTrackingDataChanged();
    }

    public void addListener (Listener listener) {
        listeners.add(listener);
    }

    public void removeListener (Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The order is not defined, and listeners must not change the set from within their callback.
     */
    private void notifyTrackingDataChanged() {
        // Notify listeners as required.
        for (Listener l : listeners) {
            l.trackingDataChanged(this);
        }
    }
}
