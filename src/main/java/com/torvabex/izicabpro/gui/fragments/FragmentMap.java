/*
 * Shows a Google map in which the camera target drives two things: reverse geocoding into the
 * address field, and rate-limited requests for nearby providers whose reply replaces the provider
 * markers. onCreateView wires the camera, marker, focus and button listeners, centers the map and
 * draws the user's pin. Background threads do the geocoding and post results back with
 * runOnUiThread, with isAdded checks on both sides. Cached provider, zone and info lists let
 * filterMap clear the map and redraw only the chosen layers. Each lifecycle call is forwarded to
 * the MapView.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.model.Position;
import com.torvabex.izicabpro.model.PrivateUserData;
import com.torvabex.izicabpro.model.TrackingData;
import com.torvabex.izicabpro.server.RequestType;
import com.torvabex.izicabpro.server.Server;
import com.torvabex.izicabpro.server.response.DirectionsResponse;
import com.torvabex.izicabpro.server.response.InfoResponse;
import com.torvabex.izicabpro.server.response.ProviderResponse;
import com.torvabex.izicabpro.server.response.ProviderResponse.Provider;
import com.torvabex.izicabpro.server.response.ZoneResponse;
import com.torvabex.util.GPSTracker;
import com.torvabex.util.Geo;
import com.torvabex.util.Log;
import com.torvabex.util.Map;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bravotec.util.CappedPeriodRunner;
import com.bravotec.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class FragmentMap extends Fragment implements PrivateUserData.Listener {

	/**
	 * Layers that filterMap keeps after clearing the map; ALL redraws every cached layer.
	 */
	public static enum MapFilter {
		ALL, AGENTS, ZONES, INFOS;
	}

	private final static String TAG = FragmentMap.class.toString();

	private MapView mapView;
	private GoogleMap map;
	private Marker privateUserMarker = null;

	private EditText addressEditText;
	private View reservationButton;

	/**
	 * When true at view creation and a destination is set, the map centers on destinationAddress
	 * instead of the device location; centerOnDestinationAddress sets it back to false five
	 * seconds later.
	 */
	private boolean geocompleteCalled = false;

	private Thread cancelGeocompleteModeThread;

	private LatLng currentMapCenterPosition;

	/**
	 * Holds either a Position or any other object whose toString() is geocoded as address text.
	 */
	private Object destinationAddress;

	/**
	 * Marker whose info window is open, so that a second click on it closes the window instead of
	 * reopening it.
	 */
	private Marker lastOpened = null;
	/**
	 * Markers drawn for the latest provider list, kept so that each new list removes the old ones
	 * first; rebuilt while holding this list's own monitor.
	 */
	private ArrayList<Marker> providerMarkers = new ArrayList<Marker>();
	private boolean lookingUpAddress = false;
	/**
	 * Latest provider list from the server, replaced under the fragment's lock and redrawn by
	 * filterMap.
	 */
	private ArrayList<Provider> providers = new ArrayList<>();
	private List<?> zones = new ArrayList<>();
	private List<?> infos = new ArrayList<>();
	/**
	 * Camera moves hand their provider requests to this runner, built with
	 * Constants.MAP_GET_PROVIDER_PERIOD, instead of calling the server directly.
	 */
	private CappedPeriodRunner getProviderRunner = new CappedPeriodRunner(Constants.MAP_GET_PROVIDER_PERIOD);
	/**
	 * Shared callback for every provider request; a result of any other type is ignored.
	 */
	private Server.DefaultRequestWrapper<RequestType> providerRequestWrapper = new Server.DefaultRequestWrapper<RequestType>() {
		@Override
		public void requestSuccess(RequestType requestType, Object result) {
			if(result instanceof ProviderResponse) {
				// Locks on the fragment, the same monitor as the synchronized updatePosition, so
				// the swap does not interleave with it.
				synchronized (FragmentMap.this) {
					providers = ((ProviderResponse) result).dataProvider;
				}
				// displayProviderList posts its own UI work, so this callback may run on any
				// thread.
				displayProviderList(providers);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.map, container, false);

		mapView = (MapView)rootView.findViewById(R.id.map_map);
		// The MapView must receive its lifecycle calls, starting here; the overrides further down
		// forward the rest.
		mapView.onCreate(savedInstanceState);

		map = mapView.getMap();

		// Set map padding according to dimentions set in R.dimen
		int bottomPadding = (int)getActivity().getResources().getDimension(R.dimen.map_bottom_padding);
		int topPadding = (int)getActivity().getResources().getDimension(R.dimen.map_top_padding);
		// Padding moves the camera target to the center of the area between the top and bottom
		// overlays, which is the position looked up on each move.
		map.setPadding(0, topPadding, 0, bottomPadding);

		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				LatLng pos = cameraPosition.target;

				Log.d(TAG, "++++++++++ map pos : "+pos);

				// Every camera change reaches updatePosition, including those caused by
				// animateCamera and moveCamera in this class.
				updatePosition(pos);

			}
		});

		addressEditText = (EditText)rootView.findViewById(R.id.map_location);

		addressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus asks the question, so leaving the field does nothing.
				if(hasFocus)
					((IzicabActivity)getActivity()).proposeYesNoAction(getString(R.string.map_question_launch_navigation_title), getString(R.string.map_question_launch_navigation_text), new Runnable() {
						@Override
						public void run() {
							launchNavigation();
						}
					});
			}
		});

		reservationButton = rootView.findViewById(R.id.map_reservation_imageview);

		reservationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				((IzicabActivity)getActivity()).proposeYesNoAction(getString(R.string.map_question_launch_navigation_title), getString(R.string.map_question_launch_navigation_text), new Runnable() {
					@Override
					public void run() {
						launchNavigation();
					}
				});
			}

		});

		/*
		 * Marker stuff
		 */

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning true in every branch consumes the click, so the map's default marker
				// behaviour never runs. Clicking the open marker again closes it and clears
				// lastOpened.
				if(lastOpened != null) {
					// Close the info window
					lastOpened.hideInfoWindow();
					// Is the marker the same marker that was already open
					if (lastOpened.equals(marker)) {
						lastOpened = null;
						return true;
					}
				}
				marker.showInfoWindow();
				lastOpened = marker;
				return true;
			}
		});


		Log.d(TAG, ">>>>>>>>>>>>>>>>> onCreateView : geocompleteCalled = "+geocompleteCalled);

		// Both conditions are needed, because centerOnDestinationAddress dereferences
		// destinationAddress.
		if(geocompleteCalled && destinationAddress != null) {
			centerOnDestinationAddress();
		} else {
			centerMapOnCurrentLocation();
		}

		initMapElements();

		return rootView;
	}


	protected void launchNavigation() {
		Location startLocation = ((IzicabActivity)getActivity()).getLastLocation();
		// Navigation goes from the last known location to the stored camera target, not to
		// whatever text the address field holds. Before the camera has reported a target there is
		// nowhere to go; without a location the route starts where the maps app finds the device.
		if(currentMapCenterPosition == null) return;
		// With a last location of 48.85,2.35 and a target of 48.86,2.34, the query is
		// saddr=48.85,2.35&daddr=48.86,2.34; without a location it is only daddr=48.86,2.34.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?"+(startLocation == null ? "" : "saddr="+startLocation.getLatitude()+","+startLocation.getLongitude()+"&")+"daddr="+currentMapCenterPosition.latitude+","+currentMapCenterPosition.longitude));
		startActivity(intent);
	}

	protected void centerMapOnCurrentLocation() {
		// The my-location layer is enabled even when there is no last fix; in that case the camera
		// stays where it is.
		map.setMyLocationEnabled(true);
		Location location = ((IzicabActivity)getActivity()).getLastLocation();
		if(location != null) {
			LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, Constants.DEFAULT_MAP_ZOOM));
		}
	}

	protected void centerOnDestinationAddress() {

		// Geocoding runs here, off the UI thread; only the camera move and the text update are
		// posted back.
		new Thread() {
			public void run() {

				final IzicabActivity activity = (IzicabActivity)getActivity(); 
				// The fragment may be detached by the time this thread runs, so it stops without
				// touching the map.
				if(activity == null || !isAdded()) return;

				Position destination = null;

				// A Position is passed to the Position constructor, and anything else through its
				// string form.
				if(destinationAddress instanceof Position)
					destination = new Position((Position)destinationAddress);
				else
					destination = new Position(destinationAddress.toString());
				// Geocoding outside main thread

				if(destination != null) {

					// After completion, the camera moves only if both coordinates were filled;
					// otherwise the map is left untouched.
					Geo.completePosition(getActivity(), destination);

					if(destination.latitude != null && destination.longitude != null) {

						final LatLng loc = new LatLng(destination.latitude, destination.longitude);
						final Position position = destination;

						activity.runOnUiThread(new Runnable() {
							public void run() {
								// moveCamera jumps without animation. The camera change it causes
								// then runs updatePosition, whose reverse geocode may later
								// replace the text set here.
								map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, Constants.DEFAULT_MAP_ZOOM));
								addressEditText.setText(position.address);
							}
						});
					}
				}

			}
		}.start();

		/*
		 * Cancel geocomplete mode five seconds later
		 */
		cancelGeocompleteModeThread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}

				if (cancelGeocompleteModeThread != null ) {
					Log.d(TAG, ">>>>>>>>>>>>>>>>> +5s => geocompleteCalled = false");
					geocompleteCalled = false;
				}

			}
		};

		cancelGeocompleteModeThread.start();
	}

	/*
	 * Event triggered by map movements, new position under pin
	 */
	protected synchronized void updatePosition(final LatLng pos) {
		// Taken here, on the UI thread: the threads below may run after the fragment is detached.
		final IzicabActivity activity = (IzicabActivity)getActivity();

		/*
		 * Address recovery from map position
		 */
		if (!lookingUpAddress) {
			// Only set when a lookup starts; launchNavigation uses this as its destination.
			currentMapCenterPosition = pos;
			Log.d(TAG, "Looking up address at " + pos + "...");
			new Thread() {
				public void run() {
					// Blocking geocoder call on this worker thread; a null result leaves the field
					// unchanged.
					String address = Geo.getAddressAsString(activity, pos.latitude, pos.longitude);
					Log.d(TAG, "Found address : " + address);
					if(address != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addressEditText.setText(address);
							}
						});
					}
				}
			}.start();
		}

		/*
		 * Update driver list on map
		 */

		getProviderRunner.run(new Runnable() {
			@Override
			public void run() {
				activity.requestProviders(pos, providerRequestWrapper);
			}
		});

	}

	/**
	 * First load: providers are requested without a position, then the user's pin is drawn.
	 */
	protected void initMapElements() {
		((IzicabActivity)getActivity()).requestProviders(providerRequestWrapper );
		updatePrivateUser();

	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		((IzicabActivity)getActivity()).getPrivateUserData().addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		((IzicabActivity)getActivity()).getPrivateUserData().removeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		mapView.onSaveInstanceState(bundle);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	/**
	 * Every provider gets the same driver pin; the provider argument does not change it.
	 */
	public BitmapDescriptor getProviderBitmapDescriptor(Provider provider) {
		return BitmapDescriptorFactory.fromResource(R.drawable.pin_driver_on);
	}

	public void displayProviderList(final ArrayList<Provider> providerList) {
		// Does nothing when detached or when no list is given.
		if(!isAdded() || providerList == null) return;

		Log.d(TAG, "displayProviderList: "+Strings.commaSeparate(providerList));

		((IzicabActivity)getActivity()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again because the fragment may detach before the posted runnable runs.
				if(isAdded()) {
					synchronized (providerMarkers) {
						// first remove previous markers
						for(Marker providerMarker : providerMarkers) {
							// Old markers are removed before new ones are added, so
							// providerMarkers always matches the drawn markers.
							providerMarker.remove();
						}
						providerMarkers.clear();
						// add new ones
						for (Provider provider : providerList) {
							// The anchor of 0.5, 0.5 centers the icon on the position. The title
							// upper-cases brand and model, for example "toyota" and "prius" become
							// "TOYOTA PRIUS".
							Marker providerMarker = map.addMarker(new MarkerOptions().position(new LatLng(provider.lat, provider.lng)).icon(getProviderBitmapDescriptor(provider)).anchor(0.5f, 0.5f).title(provider.brand.toUpperCase()+" "+provider.model.toUpperCase()));
							providerMarkers.add(providerMarker);
						}

					}

				}
			}
		});
	}

	public void displayZones(final List<?> zoneList) {
		if(isAdded()) {
			Log.d(TAG, "displayZones: "+Strings.commaSeparate(zoneList));

			final Activity activity = getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(isAdded()) {
						for(Object obj : zoneList) {
							if(obj instanceof ZoneResponse) {
								ZoneResponse zone = (ZoneResponse)obj;
								int color;
								// "high" and "medium" get their own colors; any other level,
								// including null, gets the low color.
								if("high".equals(zone.level)) {
									color = activity.getResources().getColor(R.color.zone_high_color);
								} else if("medium".equals(zone.level)) {
									color = activity.getResources().getColor(R.color.zone_medium_color);
								} else {
									color = activity.getResources().getColor(R.color.zone_low_color);
								}

								// Circles are not tracked, so only map.clear removes them;
								// filterMap clears the map before redrawing zones.
								mapView.getMap().addCircle(new CircleOptions()
										.center(new LatLng(zone.lat,zone.lng))
										.radius(zone.perimeter*1000)
										.fillColor(color)
										.strokeColor(Color.TRANSPARENT)
								);
							}
						}
					}

				}
			});



		}
	}

	public void displayInfos(final List<?> infoList) {
		if(isAdded()) {
			Log.d(TAG, "displayInfos: "+Strings.commaSeparate(infoList));
			final Activity activity = getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(isAdded()) {
						for(Object obj : infoList) {
							if(obj instanceof InfoResponse) {
								InfoResponse info = (InfoResponse)obj;
								// The icon is chosen by info type through
								// Constants.getInfoPinResourceIdByType.
								map.addMarker(new MarkerOptions().icon( getInfoBitmapDescriptor(info.type) )  .position(new LatLng(info.position.lat, info.position.lng)).title(info.name));
							}
						}
					}
				}
			});
		}
	}


	public void displayTrackingRoute(TrackingData trackingData) {
		// Draws nothing when tracking is off.
		if(isAdded() && trackingData.trackingOn) {
			Log.d(TAG, "showing tracking route");

			final IzicabActivity activity = (IzicabActivity)getActivity();

			// Live
			GPSTracker gpsTracker = GPSTracker.getInstance(activity);
			// Live route, from the GPS tracker's current fix to the end point, drawn in red. The
			// theoretical route below, from begin to end, is drawn in blue. The two replies are
			// asynchronous, so either line may appear first.
			activity.getGoogleAPIServer().sendGetDirectionsRequest(gpsTracker.getLatitude(), gpsTracker.getLongitude(), trackingData.endPosition.latitude, trackingData.endPosition.longitude, new Response.Listener<DirectionsResponse>() {

				@Override
				public void onResponse(DirectionsResponse response) {
					Log.d(TAG, "Success requesting directions: "+response);
					// Only the first route's overview polyline is drawn; a reply with no routes
					// draws nothing.
					if(response.routes != null && response.routes.size()>=1) {
						String encodedString = response.routes .get(0).overview_polyline.points;
						List<LatLng> polyLine = Map.decodePolyLine(encodedString);
						drawPolyLine(polyLine,5f,Color.RED);
					}
				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "Error requesting directions: "+error);
				}
			});

			// Theoretical
			activity.getGoogleAPIServer().sendGetDirectionsRequest(trackingData.beginPosition.latitude, trackingData.beginPosition.longitude, trackingData.endPosition.latitude, trackingData.endPosition.longitude, new Response.Listener<DirectionsResponse>() {

				@Override
				public void onResponse(DirectionsResponse response) {
					Log.d(TAG, "Success requesting directions: "+response);
					if(response.routes != null && response.routes.size()>=1) {
						String encodedString = response.routes .get(0).overview_polyline.points;
						List<LatLng> polyLine = Map.decodePolyLine(encodedString);
						drawPolyLine(polyLine,5f,Color.BLUE);
					}
				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "Error requesting directions: "+error);
				}
			});


			// Start and end pins are added at once, before either route reply arrives.
			this.map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_start)).position(new LatLng(trackingData.beginPosition.latitude, trackingData.beginPosition.longitude)).title("Start"));
			this.map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_end)).position(new LatLng(trackingData.endPosition.latitude, trackingData.endPosition.longitude)).title("Destination"));

		}

	}

	protected void drawPolyLine(final List<LatLng> polyLine,final  float width, final int color) {
		if(isAdded()) {
			((IzicabActivity)getActivity()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(isAdded()) {
						// A geodesic line follows the earth's curvature between points.
						PolylineOptions polylineOptions = new PolylineOptions().width(width).color(color).geodesic(true);
						// Each consecutive pair is added, so inner points appear twice: [A,B,C]
						// adds A,B,B,C. A list with fewer than two points gives an empty polyline.
						for (int z = 0; z < polyLine.size() - 1; z++) {
							LatLng src = polyLine.get(z);
							LatLng dest = polyLine.get(z + 1);
							polylineOptions.add(src,dest);
						}
						mapView.getMap().addPolyline(polylineOptions);
					}
				}
			});
		}
	}

	protected void filterMap(MapFilter mapFilter) {
		if(isAdded())  {
			// clear() removes every overlay, so the user's pin and the tracking route are drawn
			// again before the chosen layers are redrawn from the cached lists.
			map.clear();
			// clear() invalidated the old marker handle, so it is reset and updatePrivateUser adds
			// a fresh pin.
			privateUserMarker = null;
			updatePrivateUser();

			displayTrackingRoute(((IzicabActivity)getActivity()).getTrackingData());

			switch (mapFilter) {
			case ALL:	
				displayProviderList(providers);
				displayZones(zones);
				displayInfos(infos);
				break;
			case AGENTS: 
				displayProviderList(providers);
				break;
			case ZONES: 
				displayZones(zones);
				break;
			case INFOS:
				displayInfos(infos);	
				break;
			default:
				break;
			}

		}
	}

	private BitmapDescriptor getInfoBitmapDescriptor(String type) {
		// The pin resource for the given type is looked up in Constants with the activity as
		// context.
		return BitmapDescriptorFactory.fromResource( Constants.getInfoPinResourceIdByType(getActivity(),type));

	}

	@Override
	public void privateUserDataChanged(PrivateUserData privateUserData) {
		// Called by PrivateUserData only while this fragment is registered, between onResume and
		// onPause.
		updatePrivateUser();
	}

	public void updatePrivateUser() {
		PrivateUserData privateUserData = ((IzicabActivity)getActivity()).getPrivateUserData();
		

		// The first call adds the pin and later calls move it, so only one user pin exists until
		// the map is cleared.
		if(privateUserMarker == null) {
			privateUserMarker = map.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_start))
			.position( new LatLng(privateUserData.lat, privateUserData.lng) ).
			title("Start"));

		} else {
			privateUserMarker.setPosition( new LatLng(privateUserData.lat, privateUserData.lng)  );
		}
	}

}
