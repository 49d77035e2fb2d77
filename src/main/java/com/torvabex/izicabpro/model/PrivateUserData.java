/*
 * Holds the contact and location details of a single client as public fields and tells registered
 * listeners whenever set replaces them all at once.
 */
package com.torvabex.izicabpro.model;

import com.torvabex.util.Log;

import java.util.HashSet;

public class PrivateUserData {//Pour les données du client uniquement.
	private static final String TAG = PrivateUserData.class.toString();

	public interface Listener {
		public void privateUserDataChanged(PrivateUserData userData);
	}

	private static PrivateUserData instance;

    public String userId;
    public String name;
    public String phone;
    public String address;
    public double lat;
    public double lng;
    public double distance;

	private HashSet<Listener> listeners = new HashSet<Listener>();

	private void notifyPrivateUserDataChanged() {
		Log.d(TAG, "@@@@@@@@@ Notifying PrivateUserData changed");

		// Listeners run synchronously on the caller's thread, in HashSet order.
		for (Listener listener : listeners) {
			listener.privateUserDataChanged(this);
		}
	}

    /**
     * All seven fields are written before listeners run, so a listener never sees a partly updated
     * record.
     */
    public void set(String userId,String name,String phone,String address,double lat,double lng,double distance) {
        this.userId = userId;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.distance = distance;
        notifyPrivateUserDataChanged();
    }

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

}
