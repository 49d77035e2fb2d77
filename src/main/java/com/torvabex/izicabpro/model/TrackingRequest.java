/*
 * Plain public fields hold a ride's comment, start and destination. Each coordinate is a boxed
 * Double, so it may be null.
 */
package com.torvabex.izicabpro.model;

/**
 * What TrackingData.setTrackingOn copies when tracking starts.
 */
public class TrackingRequest {

	public String comment;
	public Double startLatitude;
	public Double startLongitude;
	public String startAddress;
	public Double destinationLatitude;
	public Double destinationLongitude;
	public String destinationAddress;

}
