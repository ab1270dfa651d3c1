package info.calrerio.android.beewear;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.widget.Toast;

import br.com.quarezo.models.Venue;

import java.util.ArrayList;
import java.util.List;

public class Helper {
	private Context context;

	public Helper(Context context) {
		this.context = context;
	}
	
	/* build URI to open store page for this App */
	public void startStorePage() {
		// If no activity handles the market scheme, startActivity throws, and the catch shows a
		// toast instead of crashing.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName()));
		try{
			this.context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.context, R.string.general_message_store_not_installed, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/* build URI to open a foursquare detail page for this venue */
	public void showVenueDetail(String venue_id) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://foursquare.com/venue/" + venue_id));
		this.context.startActivity(i);
	}
	
	
	/* check running status of background service */
	public boolean isServiceRunning() {
		ActivityManager activity_manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE means the list is not capped, so the service is found however many
		// others are running.
		List<ActivityManager.RunningServiceInfo> services = activity_manager.getRunningServices(Integer.MAX_VALUE);
		boolean is_running = false;

		// This matches only if VenueDetectorService sits in a Java package whose name equals the
		// application package name.
		String service_class_name = context.getApplicationContext().getPackageName() + ".VenueDetectorService";
		for(ActivityManager.RunningServiceInfo info : services) {
			if(info.service.getClassName().contentEquals(service_class_name)) {
				is_running = true;
				break;
			}
		}
		
		return is_running;
	}
	
	
	/* start background service */
	public void startBackgroundService() {
		// start service application level
		Intent i = new Intent(this.context.getApplicationContext(), VenueDetectorService.class);
		this.context.startService(i);
	}
	
	
	/* stop background service */
	public void stopBackgroundService() {
		// stop service 
		Intent i = new Intent(this.context.getApplicationContext(), VenueDetectorService.class);
		this.context.stopService(i);
	}
	
	/* ask service to send debug logs */
	public void startSendDebugLogs() {
		Intent i = new Intent(this.context.getApplicationContext(), VenueDetectorService.class);
		// The action string is the only thing that tells this start request apart from
		// startBackgroundService's.
		i.setAction("intent_action_send_logs");
		this.context.startService(i);
	}
	
	
	/* call service to start detect near venues and notification */
	public void execDetectAndNotifyNearVenuesOnService() {
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				Messenger service_messenger = new Messenger(service);
				// No replyTo is set, so the service sends no answer and nothing waits for one.
				Message msg = new Message();
				// command: detect and notify near venues
				msg.arg1 = VenueDetectorService.MESSAGE_ID_CMD_VENUE_DETECT;
				try {
					service_messenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				// unbind after execution.
				context.unbindService(this);
			}
			
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		
		Intent bind_intent = new Intent(this.context, VenueDetectorService.class);
		// bindService returns at once. The command is sent only later, in onServiceConnected, and
		// BIND_AUTO_CREATE creates the service if it is not running.
		this.context.bindService(bind_intent, connection, Context.BIND_AUTO_CREATE);
	}
	
	
	/**
	 * Fetch current location from VenueDetectorService via Service Messaging
	 * 
	 * @param handler receives the reply
	 * @return ServiceConnection to unbind once the reply has arrived
	 */
	public ServiceConnection fetchCurrentLocationFromService(Handler handler) {
		final Messenger client_messenger = new Messenger(handler);
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				Messenger service_messenger = new Messenger(service);
				Message msg = new Message();
				// command: fetch current location
				msg.arg1 = VenueDetectorService.MESSAGE_ID_CMD_FETCH_CURRENT_LOCATION;
				// The service replies through this Messenger, so the reply is handled on the
				// handler's thread.
				msg.replyTo = client_messenger;
				try {
					service_messenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				// not unbound here; the caller unbinds with the returned connection
			}
			
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		
		Intent bind_intent = new Intent(this.context, VenueDetectorService.class);
		this.context.bindService(bind_intent, connection, Context.BIND_AUTO_CREATE);

		// This returns before the connection is made. The caller must unbind it exactly once,
		// typically after the reply arrives.
		return connection;
	}
	
	
	/**
	 * Fetch logs from VenueDetectorService via Service Messaging
	 * 
	 * @param handler receives the reply
	 * @return ServiceConnection to unbind once the reply has arrived
	 * 
	 */
	public ServiceConnection fetchLogsFromService(Handler handler) {
		final Messenger client_messenger = new Messenger(handler);
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				Messenger service_messenger = new Messenger(service);
				Message msg = new Message();
				// command: fetch logs
				msg.arg1 = VenueDetectorService.MESSAGE_ID_CMD_FETCH_LOGS;
				msg.replyTo = client_messenger;
				try {
					service_messenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				// not unbound here; the caller unbinds with the returned connection
			}
			
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		
		Intent bind_intent = new Intent(this.context, VenueDetectorService.class);
		this.context.bindService(bind_intent, connection, Context.BIND_AUTO_CREATE);

		return connection;
	}
	
	
	/**
	 * For a given list of Venues(foursquare api), merge with saved status of the venues to get user's marked status.
	 * 
	 * @param venues
	 * @param data_store
	 * @param location
	 * @return ArrayList&lt;VenueData> merged list of venues
	 */
	public ArrayList<VenueData> mergeVenuesStatus(ArrayList<Venue> venues, DataStore data_store, Location location) {
		ArrayList<VenueData> venues_arraylist = new ArrayList<VenueData>();
		for(int i=0; i<venues.size(); i++) {
			VenueData venue = new VenueData(venues.get(i));
			VenueData venue_on_db = data_store.getVenue(venue.getId());
			// Only venues found in the store get a distance. The others keep whatever distance
			// VenueData sets by default.
			if(venue_on_db != null) {
				// if this venue exists in local database
				// copy the saved status from local database
				venue.setStatus(venue_on_db.getStatus());
				venue.setLastCheckedInAt(venue_on_db.getLastCheckedInAt());
				venue.setLastDismissedNotifyAt(venue_on_db.getLastDismissedNotifyAt());
				venue.setBroadcastRange(venue_on_db.getBroadcastRange());
				// set distance from current location
				double distance = Helper.calculateDistance(location.getLatitude(), location.getLongitude(), venue.getPositionLatitude(), venue.getPositionLongitude());
				venue.setDistance(distance);
			}
			venues_arraylist.add(venue);
		}
		
		return venues_arraylist;
	}
	
	
	/**
	 * For a given list of Venues(foursquare api), merge with venues saved on the device near the current location. <br>
	 * <ol>
	 * <li>merges venues status by {@link #mergeVenuesStatus} method</li>
	 * <li>puts venues saved on the device near the location first</li>
	 * <li>then fetched venues that were checked in before, then the rest</li>
	 * <li>remove the venues that are recently checked in and recently dismissed when condition matched</li>
	 * </ol>
	 * 
	 * @param venues
	 * @param data_store
	 * @param location(current location of the device when API called)
	 * @param local_find_range venues in the range can be viewed
	 * @param is_exclude_dismiss filter flag of venues which recently user dismissed notification
	 * @param is_exclude_checked_in filter flag of venues which recently user checked in
	 * 
	 * @return ArrayList&lt;VenueData> merged list of venues
	 */
	public ArrayList<VenueData> mergeNearVenues(ArrayList<Venue> venues, DataStore data_store, Location location, double local_find_range, boolean is_exclude_dismiss, boolean is_exclude_checked_in) {
		// get merged(remote and local DB) venue list
		ArrayList<VenueData> venues_arraylist = mergeVenuesStatus(venues, data_store, location);
		
		// venue list which various merges to
		ArrayList<VenueData> final_venue_list = new ArrayList<VenueData>();
		
		double current_lat =  location.getLatitude();
		double current_lng = location.getLongitude();
		
		// saved venues near the current location
		ArrayList<VenueData> near_venues_device = data_store.getNearVenues(current_lat, current_lng, local_find_range);
		
		// In this branch the exclude flags are not applied, and the fetched order is kept as is.
		if(near_venues_device.isEmpty() == true) {
			// no saved venues nearby: use the merged list as it is
			final_venue_list = venues_arraylist;
		}else{
			int near_venues_count = near_venues_device.size();

			// merge venues
			for(int i=0; i<near_venues_count; i++) {
				// These are the stored objects, so the distance is recomputed from the current
				// location and not taken from the store.
				VenueData venue = near_venues_device.get(i);
				// set distance from current location
				double distance = Helper.calculateDistance(current_lat, current_lng, venue.getPositionLatitude(), venue.getPositionLongitude());
				venue.setDistance(distance);
				
				// drop the same venue from the fetched list; the saved one is used instead
				for(VenueData venue_  : venues_arraylist) {
					if(venue.getId().contentEquals(venue_.getId())) {
						venues_arraylist.remove(venue_);
						break;
					}
				}
				
				// filter venues: recently dismissed or recently checked in
				if((is_exclude_checked_in && venue.getIsRecentlyCheckedInAt()) || 
						(is_exclude_dismiss && venue.getIsRecentlyDismissedNotify())) {
					// do nothing
				} else {
					final_venue_list.add(venue);	
				}
			}
			
			/*
			 * Remaining fetched venues: checked-in ones first, then the rest.
			 */
			ArrayList<VenueData> rest_venues_arraylist = new ArrayList<VenueData>();
			
			for(VenueData venue : venues_arraylist) {
				// filter venues: recently dismissed or recently checked in
				if((is_exclude_checked_in && venue.getIsRecentlyCheckedInAt()) || 
						(is_exclude_dismiss && venue.getIsRecentlyDismissedNotify())) {
					// do nothing
				} else {
					// venues checked in before go first
					if(venue.getLastCheckedInAt() != -1) {
						final_venue_list.add(venue);
					}else{
						// never checked in; put them on the rest
						rest_venues_arraylist.add(venue);
					}
				}
			}
			
			// others
			for(VenueData venue : rest_venues_arraylist) {
				// filter venues: recently dismissed or recently checked in
				if((is_exclude_checked_in && venue.getIsRecentlyCheckedInAt()) || 
						(is_exclude_dismiss && venue.getIsRecentlyDismissedNotify())) {
					// do nothing
				} else {
					final_venue_list.add(venue);
				}
			}
		}
		
		// The order is: stored nearby venues (in store order), then fetched venues that were
		// checked in before, then the rest. Fetched order is kept within each group.
		return final_venue_list;
	}
	
	
	
	/**
	 * Parcelable object to byte array
	 * @param obj
	 * @return
	 */
	public byte[] parcelObject(Parcelable obj) {
	    Parcel parcel = Parcel.obtain();
	    obj.writeToParcel(parcel, 0);
	    parcel.setDataPosition(0);
		// marshall copies the bytes out, so the parcel can be recycled afterwards. The bytes are
		// meant for unparcelLocationObject on the same platform, not for long-term storage.
		byte[] parceled = parcel.marshall();
		parcel.recycle();
		
		return parceled;
	}
	
	
	/**
	 * Byte array to Location object
	 * @param bytes
	 * @return
	 */
	public Location unparcelLocationObject(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
	    // unmarshall leaves the read position at the end. It must be rewound, or createFromParcel
	    // would read past the data. The bytes must come from a parcelled Location.
	    parcel.setDataPosition(0);
	    Location location = Location.CREATOR.createFromParcel(parcel);
	    
	    parcel.recycle();
	    return location;
	}
	
	
	/**
	 * calculate direction in degree (clock-wise. north is 0 degree)<br>
	 * @param latitude_a
	 * @param longitude_a
	 * @param latitude_b
	 * @param longitude_b
	 * @return integer of direction degree
	 */
	public static int calculateDirection(double latitude_a, double longitude_a, double latitude_b, double longitude_b) {
		// convert to radian
		double lat1 = Math.toRadians(latitude_a);
		double lat2 = Math.toRadians(latitude_b);
		double lng1 = Math.toRadians(longitude_a);
		double lng2 = Math.toRadians(longitude_b);

		// initial bearing from point a to point b
		double Y = Math.sin(lng2 - lng1) * Math.cos(lat2);
		double X = (Math.cos(lat1) * Math.sin(lat2))
	    - (Math.sin(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1));
		double deg = Math.toDegrees(Math.atan2(Y, X));
		// atan2 gives -180..180. Adding 360 and taking the remainder maps this to 0..360, e.g. -90
		// (west) becomes 270. Identical points give 0.
		double angle = (deg + 360) % 360;

		// The cast truncates, e.g. 359.7 becomes 359.
		return (int)(Math.abs(angle) + 0.0);
	}
	
	
	/**
	 * calculate distance between two points in meter (Hubeny's formula)
	 * @param latitude_a
	 * @param longitude_a
	 * @param latitude_b
	 * @param longitude_b
	 * @return
	 */
	public static double calculateDistance(double latitude_a, double longitude_a, double latitude_b, double longitude_b) {
		// Hubeny's formula treats the area as flat at the mean latitude, so it suits short
		// distances. The signs of the differences do not matter because they are squared.
		double lat_avg = deg2rad((latitude_b - latitude_a)/2 + latitude_a);
		double lat_diff = deg2rad(latitude_a - latitude_b);
		double lon_diff = deg2rad(longitude_a - longitude_b);

		// ellipsoid parameters
		double equatorial_radius = 6378137.0; // a(longer radius)
		
		// W^2 = 1 - e^2 * sin^2(lat_avg), e^2 = 0.00669438
		double cur_radius_temp = 1 - 0.00669438 * Math.pow(Math.sin(lat_avg), 2);
		// meridian curvature radius: a(1 - e^2) / W^3
		double meridian_curvature_radius = 6335439.327 / Math.sqrt(Math.pow(cur_radius_temp, 3));
		// C: Prime vertical, circle curvature radius
		double prime_vertical_circle_curvature_radius = equatorial_radius / Math.sqrt(cur_radius_temp);
	 
		double distance =
				Math.pow(meridian_curvature_radius * (lat_diff), 2) +
				Math.pow(Math.cos(lat_avg) * prime_vertical_circle_curvature_radius * (lon_diff), 2);

		return Math.sqrt(distance);
	}
	
	
	/**
	 * calculate new location(latitude, longitude) from current location and rotate direction & distance
	 * 
	 * @param latitude
	 * @param longitude
	 * @param distance in meter
	 * @param direction in degree. north is 0
	 * @return double array [latitude, longitude]
	 */
	public static double[] calculateMovedLocation(double latitude, double longitude, int distance, int direction) {
		// Calculate about Latitude
		// 1m along a meridian is 360/earth_circle degree
		double latitude_distance = distance * Math.cos(direction * Math.PI / 180);
		// earth circumference in meter
		double earth_circle = 40075098.366987474;
		// degree per meter
		double latitude_per_meter = 360 / earth_circle;
		// Example: 1000 m north gives 1000 * 360 / 40075098.37, about 0.008983 degrees.
		double latitude_delta = latitude_distance * latitude_per_meter;
		
		double new_latitude = latitude + latitude_delta;
	
		// calculate about longitude
		double longitude_distance = distance * Math.sin(direction * Math.PI / 180);
		// radius of the circle of the new_latitude
		double earth_radius_at_longitude = 6378150 * Math.cos(Math.PI * new_latitude / 180);
		// circumference at the new_latitude in meter
		double earth_circle_at_longitude = 2 * Math.PI * earth_radius_at_longitude;
		// degree per meter
		double longitude_per_meter = 360 / earth_circle_at_longitude;
		double longitude_delta = longitude_distance * longitude_per_meter;
		
		double new_longitude = longitude + longitude_delta;

		double[] return_value = {new_latitude, new_longitude};
		// Results are not normalized, so latitude can pass ±90 and longitude can pass ±180.
		return return_value;
	}
	
	
	/**
	 * Convert radian to degree
	 * 
	 * @param rad
	 * @return degree
	 */
	public static double rad2deg(double rad){
		return (180.0 / Math.PI * rad);
	}
	
	
	/**
	 * Convert degree to radian
	 * @param deg
	 * @return radian
	 */
	public static double deg2rad(double deg){
		return (Math.PI / 180.0 * deg);
	}
}
