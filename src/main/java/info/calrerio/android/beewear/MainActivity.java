/*
 * Hosts the main venue screen. It checks Google Play services, asks for a Foursquare access token
 * and, once the token arrives, starts the background service, polls that service for the current
 * location on a repeating handler, and fills a venue list fragment. Each load runs in a fixed
 * order: stored venues near the location are read from a DataStore on a worker thread and added,
 * then a Foursquare venue search is merged with stored status and appended. The lifecycle
 * callbacks, the polling runnable, CallbackHandler and the async callbacks all share the current
 * location, the search query, the pending service connection and the loading flags.
 */
package info.calrerio.android.beewear;

import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import br.com.quarezo.EasyFoursquareAsync;
import br.com.quarezo.criterias.VenuesCriteria;
import br.com.quarezo.listeners.AccessTokenRequestListener;
import br.com.quarezo.listeners.FoursquareVenuesResquestListener;
import br.com.quarezo.models.Venue;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SupportErrorDialogFragment;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Switches among four layouts (splash, not-authorized, Play-services-missing and the main list)
 * according to the token and Play-services results.
 */
public class MainActivity extends SherlockFragmentActivity implements
		AccessTokenRequestListener,
		SearchView.OnQueryTextListener {
	private Logger logger = Logger.getInstance();
	private  EasyFoursquareAsync fsq;
	/**
	 * Stays null until onAccessGrant; onResume and onQueryTextSubmit treat null as not authorized
	 * and skip loading.
	 */
	private  String fsqAccessToken;

	/**
	 * Ids passed to menu.add and matched in onOptionsItemSelected, so each must be distinct.
	 */
	private static final int MENU_ID_ABOUT_APP = 0;
	private static final int MENU_ID_SEARCH = 1;
	private static final int MENU_ID_PREFERENCE = 2;
	private static final int MENU_ID_SHOW_LOGS = 3;
	private static final int MENU_ID_SEND_LOGS = 4;
	private static final int MENU_ID_DEBUG_CLEAR_ALL_VENUES_CHECKIN_AND_DISMISS = 5;
	private static final int MENU_ID_WELCOME = 6;

	/**
	 * Delay before the first run of the location polling runnable started in initVenuesList.
	 */
	private  static  final int LOCATION_UPDATE_CHECK_FIRST_MSEC = 100;
	/**
	 * Period between later polling runs: the first check runs at 100 ms, then every 5000 ms while
	 * isLocationUpdateCycleWorking stays true.
	 */
	private  static  final int LOCATION_UPDATE_CHECK_INTERVAL_MSEC = 5000;

	private  SharedPreferences preferences;
	private  boolean isDebugMode;
	private  boolean isLoggerEnable;
	/**
	 * Blocks overlapping loads. Set when loadNearAllVenuesList starts; cleared by the server
	 * callbacks and by onPause.
	 */
	private  boolean isLoading;

	private  VenuesListFragment fragment;
	private  Helper helper;
	/**
	 * Search keyword, or null for no filter. An empty submitted string is stored as null.
	 */
	private  String currentQuery;
	private  Location currentLocation;
	/**
	 * Non-null while a location request to the service is outstanding, so the poller does not
	 * start a second one; CallbackHandler clears it after each reply.
	 */
	private  ServiceConnection currentServiceConnection;
	/**
	 * Keeps the polling runnable rescheduling itself; onPause clears it, so the loop ends at its
	 * next run.
	 */
	private  boolean isLocationUpdateCycleWorking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// The splash stays until the token callbacks or the Play-services check replace the
		// layout.
		setContentView(R.layout.activity_main_splash);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		fragment = null;
		currentServiceConnection = null;
		currentLocation = null;
		currentQuery = null;
		isLocationUpdateCycleWorking = false;
		isLoading = false;

		fsqAccessToken = null;

        // Read only here, so the debug and logging menu items reflect these preferences as they
        // were when the activity was created.
        isDebugMode = preferences.getBoolean(getString(R.string.preference_item_debug_mode_key), false);
        isLoggerEnable = preferences.getBoolean(getString(R.string.preference_item_debug_logging_key), false);

        helper = new Helper(this);
        fsq = new EasyFoursquareAsync(this);
        // The token request starts only when Play services are available; otherwise the retry
        // button repeats both the check and the request.
        if( checkAvaiableGooglePlayService() == true ) {
            fsq.requestAccess(this);
        }
	}

	@Override
    protected void onPause() {
        super.onPause();
        log_d("onPause");

        // Resetting isLoading lets the next resume start a fresh load even if a server request was
        // still pending.
        isLoading = false;
        isLocationUpdateCycleWorking = false;

        // Unbinding is wrapped in try because it can throw; the reference is dropped either way.
        if ( currentServiceConnection != null ) {
            try {
                unbindService(currentServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentServiceConnection = null;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When the background-service preference is off, the service is stopped while the activity
        // is paused.
        if( preferences.getBoolean(getResources().getString(R.string.preference_item_background_service_key), true ) == false )  {
            helper.stopBackgroundService();
        }

    }

	@Override
	protected void onResume() {
		super.onResume();

        // Before a token exists there is no list layout, so nothing is loaded here; onAccessGrant
        // handles the first display.
        if( fsqAccessToken != null ) {
            if( preferences.getBoolean(getResources().getString(R.string.preference_item_background_service_key), true ) == false )  {
                helper.startBackgroundService();
            }
            // Restarts the location polling that onPause stopped. The load then returns early if
            // no location has been received yet.
            initVenuesList();
            loadNearAllVenuesList();

    		if( fragment != null ) {
    			fragment.applyPreferences();
    		}
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

	    // The SearchView is built on the action bar's themed context and installed below as the
	    // search item's action view.
	    SearchView  searchView = new SearchView( getSupportActionBar().getThemedContext() );

	    searchView.setOnQueryTextListener(this);
	    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Closing the search clears the filter and reloads the unfiltered list. Returning
				// false keeps the view's default close behaviour.
				currentQuery = null;
				loadNearAllVenuesList();

				return false;
			}
	    });
	    searchView.setQueryHint(getResources().getString(R.string.main_search_view_hint));

	    MenuItem item_search = menu.add(Menu.NONE, MENU_ID_SEARCH, Menu.NONE, R.string.general_action_search);
	    item_search.setIcon(R.drawable.ic_search);
	    item_search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    item_search.setActionView(searchView);

	    MenuItem item_pref = menu.add(Menu.NONE, MENU_ID_PREFERENCE, Menu.NONE, R.string.general_action_preference);
	    item_pref.setIcon(R.drawable.ic_settings);
	    item_pref.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

	    MenuItem item_about = menu.add(Menu.NONE, MENU_ID_ABOUT_APP, Menu.NONE, R.string.general_action_about_app);
	    item_about.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

	    MenuItem item_welcome = menu.add(Menu.NONE, MENU_ID_WELCOME, Menu.NONE, R.string.general_action_welcome_page );
        item_welcome.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

	    // These items depend on flags read in onCreate, so a preference change takes effect only
	    // in a new activity instance.
	    if( isDebugMode == true ) {
		    MenuItem item_clear_all_venues_stat = menu.add(Menu.NONE, MENU_ID_DEBUG_CLEAR_ALL_VENUES_CHECKIN_AND_DISMISS, Menu.NONE, R.string.general_action_clear_all_venues_status);
		    item_clear_all_venues_stat.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    }

	    if( isLoggerEnable == true ) {
            MenuItem item_show_logs = menu.add(Menu.NONE, MENU_ID_SHOW_LOGS, Menu.NONE, R.string.general_action_show_logs);
            item_show_logs.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		    MenuItem item_send_logs = menu.add(Menu.NONE, MENU_ID_SEND_LOGS, Menu.NONE, R.string.general_action_send_logs);
		    item_send_logs.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    }

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Every id, known or not, leads to a return value of true.
        switch (item.getItemId()) {
		case MENU_ID_ABOUT_APP:
			startAppInfoActivity();
			break;
		case MENU_ID_PREFERENCE:
			startPreferenceActivity();
			break;
		case MENU_ID_SHOW_LOGS:
			startLogViewActivity();
			break;
		case MENU_ID_WELCOME:
			startWelcomeActivity();
			break;
		case MENU_ID_DEBUG_CLEAR_ALL_VENUES_CHECKIN_AND_DISMISS:
			debugClearAllVenuesCheckinAndDismiss();
			break;
		case MENU_ID_SEND_LOGS:
			helper.startSendDebugLogs();
			break;
		}

		return true;
	}

	private void startPreferenceActivity() {
		Intent intent = new Intent( this, AppPreferenceActivity.class );
		startActivity(intent);
	}

	private void startAppInfoActivity() {
		Intent intent = new Intent( this, AppInfoActivity.class );
		startActivity(intent);
	}

	private  void startLogViewActivity() {
		Intent intent = new Intent( this, LogViewActivity.class );
		startActivity(intent);

	}

	private  void startWelcomeActivity() {
		Intent intent = new Intent( this, WelcomeActivity.class );
		startActivity(intent);

	}

	@Override
	public void onRequiredAuthenticate() {
		// Shows the sign-in screen; its button asks the Foursquare client for a token again.
		setContentView(R.layout.activity_main_not_authorized);

		Button btn_auth = (Button) this.findViewById(R.id.button_authenticate);

        // Captured because inside the anonymous listener this refers to the listener, not the
        // activity.
        final MainActivity activity = this;
	    btn_auth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                fsq.requestAccess(activity);
			}
		});
	}

	@Override
	public void onAccessGrant(String token) {
        fsqAccessToken = token;

        // Only shows a notice. Whether the service is started below depends on
        // helper.isServiceRunning(), not on this preference.
        if( preferences.getBoolean(getResources().getString(R.string.preference_item_background_service_key), true) == false ) {
            Toast.makeText(this, getResources().getString(R.string.general_message_background_service_not_running), Toast.LENGTH_SHORT ).show();
        }

        setContentView(R.layout.activity_main);

        if( helper.isServiceRunning() == false ) {
            helper.startBackgroundService();
        }

        // Stays 0 if the package lookup fails.
        int version_code = 0;
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES );
            version_code = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // BEFORE_VERSION holds the version code seen last, and -1 means none was stored. On first
        // run the code is stored and the welcome screen opens without initVenuesList; the list
        // starts later in onResume. Example: stored 3 and current 4 writes 4, then loads the list.
        int before_ver = preferences.getInt("BEFORE_VERSION", -1);

        if (before_ver == -1) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("BEFORE_VERSION", version_code);
            editor.commit();

            startActivity(new Intent(this, WelcomeActivity.class));
        } else {
            if( version_code != before_ver ) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("BEFORE_VERSION", version_code);
                editor.commit();
            }
            initVenuesList();
        }
	}

	@Override
	public void onError(String errorMsg) {
		// Any token error returns to the sign-in screen and shows the message in a long toast.
		onRequiredAuthenticate();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.general_message_this_error, errorMsg), Toast.LENGTH_LONG ).show();
	}

	@Override
	public boolean onQueryTextSubmit(String keyword) {

		// Both null and "" clear the filter, so submitting an empty box shows all nearby venues
		// again.
		if ( keyword == null || keyword.contentEquals("") == true ) {
			log_d("onQueryTextSubmit - Canceled");
			currentQuery = null;
		} else {
			log_d("onQueryTextSubmit - " + keyword);
			currentQuery = keyword;
		}

		// Without a token there is no list fragment to fill.
		if(  fsqAccessToken != null ) {
	        loadNearAllVenuesList();
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Returning false means typing alone never triggers a load; only a submit does.
		return false;
	}

	public void initVenuesList() {
		// The fragment comes from the activity_main layout, so this must run after onAccessGrant
		// has set that layout.
		fragment = (VenuesListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main);

		fragment.onLoadStarted();

        // Any earlier bind is released before a new polling cycle starts.
        if ( currentServiceConnection != null ) {
            try {
                unbindService(currentServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		// Created on the main thread, so the runnable runs there and can read and write the
		// activity fields directly.
		final Handler handler = new Handler();
		final CallbackHandler callback_handler = new CallbackHandler( this, fragment );

		isLocationUpdateCycleWorking = true;

		Runnable runnable = new Runnable() {
			public void run() {
				// A location request is made only when none is pending. For example, if a reply
				// takes 7 s, the 5 s run skips and the 10 s run asks again.
				if( fragment == null ) return;

				if ( currentServiceConnection == null ) {
					log_d("initVenuesList - fetchCurrentLocationFromService...");
					currentServiceConnection = helper.fetchCurrentLocationFromService(callback_handler);
				}

				// Each run schedules the next one, so the loop lasts until the flag is cleared.
				if( isLocationUpdateCycleWorking == true ) {
					handler.postDelayed(this, LOCATION_UPDATE_CHECK_INTERVAL_MSEC);
				}
			}
		};

		handler.postDelayed(runnable, LOCATION_UPDATE_CHECK_FIRST_MSEC );
	}

	/**
	 * Returns true only for SUCCESS. Otherwise it swaps in the not-installed layout with a retry
	 * button and, when Play services supplies a resolution dialog, shows it in a dialog fragment.
	 */
	public boolean checkAvaiableGooglePlayService() {
		boolean result = false;

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if ( resultCode == ConnectionResult.SUCCESS ) {
			result = true;
		} else {
			setContentView(R.layout.activity_main_not_installed_googleplay);
			Button retry_btn = (Button) findViewById(R.id.button_retry);
			final MainActivity activity = this;
			retry_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkAvaiableGooglePlayService() == true) {
						fsq.requestAccess(activity);
					}
				}
			});

			// Request code 0 is passed for the resolution dialog.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
			if (dialog != null) {
				SupportErrorDialogFragment errorFragment = SupportErrorDialogFragment.newInstance(dialog);
				errorFragment.show(getSupportFragmentManager(), "info.calrerio.android.beewear");
			}
		}
		return result;
	}


	/**
	 * Static, with weak references, so queued replies do not keep the activity or fragment alive.
	 */
	static class CallbackHandler extends Handler {
		private WeakReference<MainActivity> wActivity;
		private WeakReference<VenuesListFragment> wFragment;

		public CallbackHandler(MainActivity activity, VenuesListFragment fragment) {
			this.wActivity = new WeakReference<MainActivity>(activity);
			this.wFragment = new WeakReference<VenuesListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = wActivity.get();
			VenuesListFragment fragment = wFragment.get();
			// A reply that outlives the activity has nothing left to update.
			if (activity == null) return;

			// Each reply ends the bind. Every path through the switch then clears the stored
			// connection, so the next polling run can request again.
			ServiceConnection sc = activity.getCurrentServiceConnection();
			if ( sc != null ) {
				try {
					activity.unbindService(sc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The previous location is read before any update so the new fix can be compared with
			// it.
			Location current_location = activity.getCurrentLocation();

			Bundle bundle = msg.getData();
			switch (msg.what) {
                // Reply to the current location request
                case VenueDetectorService.MESSAGE_ID_CMD_FETCH_CURRENT_LOCATION_REPLY:

					// the service is updating the venue database
					if ( bundle != null && bundle.getInt("STATUS") == VenueDetectorService.SERVICE_STATUS_UPDATING_VENUE_LIST ) {

						// The list is left as is; only the subtitle changes, and the connection is
						// cleared so polling can retry.
						slog_d("handleMessage - FETCH_CURRENT_LOCATION_REPLY - Service is updating the venue list");

						activity.getSupportActionBar().setSubtitle(R.string.general_message_updating_venueshistory);
						// Clearing the connection lets the next polling run ask again.
						activity.clearCurrentServiceConnection();
						return;
					// the service stopped because the battery is low
					} else if ( bundle != null && bundle.getInt("STATUS") == VenueDetectorService.SERVICE_STATUS_BATTERY_LOW ) {

						slog_d("handleMessage - SERVICE_STATUS_BATTERY_LOW - Service is stopped because battery is low");

						activity.getSupportActionBar().setSubtitle(R.string.general_message_service_shutdown_low_battery);
						activity.clearCurrentServiceConnection();
						fragment.onLoadCompleted();

						return;
					} else if ( bundle != null && bundle.getByteArray("LOCATION") != null ) {
						// The location arrives as a marshalled Parcel. setDataPosition(0) is
						// needed after unmarshall so that CREATOR reads from the start; recycle
						// returns the Parcel to the pool.
						byte[] bytes = bundle.getByteArray("LOCATION");

						Parcel parcel = Parcel.obtain();
						parcel.unmarshall(bytes, 0, bytes.length);
						parcel.setDataPosition(0);

						Location l = Location.CREATOR.createFromParcel(parcel);
                		parcel.recycle();

						if ( l == null ) {

							slog_d("handleMessage - FETCH_CURRENT_LOCATION_REPLY - Location is null");

							activity.getSupportActionBar().setSubtitle(R.string.general_message_fetching_position);
							activity.clearCurrentServiceConnection();
							return;
						} else if ( current_location != null && l.getLatitude() == current_location.getLatitude() && l.getLongitude() == current_location.getLongitude() ) {

							// A fix with exactly the same latitude and longitude (compared as
							// doubles) causes no reload.
							slog_d("handleMessage - FETCH_CURRENT_LOCATION_REPLY - Location: Unchanged");
							activity.clearCurrentServiceConnection();
							return;
						} else {
							// If the list is empty, a new location triggers a full load; otherwise
							// only the subtitle changes, to the fix time as yyyy-MM-dd HH:mm:ss
							// followed by " (updated)".
							activity.setCurrentLocation(l);

							if( fragment != null && fragment.getNumOfVenues() <= 0 ) {
								activity.loadNearAllVenuesList();
							} else {
								try {
									// l.getTime() is milliseconds since the epoch, formatted in
									// the device's default time zone.
									String location_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(l.getTime()));
									activity.getSupportActionBar().setSubtitle(location_date + " (updated)");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							slog_d("handleMessage - FETCH_CURRENT_LOCATION_REPLY - Location: " + l.getLatitude() + ", " + l.getLongitude() );

							break;
						}
					} else {

						slog_d("handleMessage - FETCH_CURRENT_LOCATION_REPLY - Bundle is null");

						activity.getSupportActionBar().setSubtitle(R.string.general_message_fetching_position);
						activity.clearCurrentServiceConnection();
						return;
					}
				// Other message ids go to Handler's default handling and still reach the clear
				// below.
				default:
					super.handleMessage(msg);
					break;
			}
			// Reached only through the break paths, so a handled new location also frees the
			// poller.
			activity.clearCurrentServiceConnection();
		}
	}

	/**
	 * Accessors used by CallbackHandler for the pending connection and the last location.
	 */
	public ServiceConnection getCurrentServiceConnection() {
		return currentServiceConnection;
	}

	public void clearCurrentServiceConnection() {
		currentServiceConnection = null;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location l) {
		currentLocation = l;
	}

	/**
	 * Returns without loading when there is no location or fragment, or while a load is already
	 * running.
	 */
	public void loadNearAllVenuesList() {
		final Location location;
		if (currentLocation == null) {
			log_d("loadNearVenuesList - currentLocation is null");
			return;
		} else if(fragment == null) {
			log_d("loadNearVenuesList - Fragment is null");
        	return;
        } else if ( isLoading == true ) {
        	log_d("loadNearVenuesList - Already loading");
        	return;
        } else {
        	isLoading = true;
        	log_d("loadNearVenuesList - " + currentLocation);
        }

		// The location and query are captured here, so a location that arrives or a search
		// submitted during the load does not change this run.
		location = currentLocation;
		final String query = currentQuery;

		final DataStore data_store = new DataStore(getApplicationContext());

		fragment.onLoadStarted();
		getSupportActionBar().setSubtitle( R.string.general_message_fetching_near_venues );
		// The list is emptied once, before the device results and then the server results are
		// appended.
		fragment.clearVenues();

		// The range is stored as a string preference and parsed, so a non-numeric value makes
		// parseDouble throw NumberFormatException.
		double find_range = Double.parseDouble(preferences.getString(getResources().getString(R.string.preference_item_venue_detect_range_key),
				getResources().getString(R.string.preference_item_venue_detect_range_default)));
		// The server request starts only from onSuccess, after the stored venues have been added.
		loadNearAllVenuesListFromDevice(new AsyncProcessListener() {
			public void onSuccess() {
				loadNearAllVenuesListFromServer(location, query, data_store);
			}

			public void onFailure() { }
		}, location, query, find_range, data_store);

	}

	/**
	 * Reads stored venues off the main thread. Arguments pass through execute as an Object array
	 * that doInBackground casts by position, so both execute calls must keep that order.
	 */
	protected void loadNearAllVenuesListFromDevice(final AsyncProcessListener listener, final Location location, final String query, double find_range, final DataStore data_store) {
		AsyncTask<Object, Void, ArrayList<VenueData>> task = new AsyncTask<Object, Void, ArrayList<VenueData>>() {
			AsyncProcessListener listener;

			@Override
			protected ArrayList<VenueData> doInBackground(Object... params) {
				// The task's own listener field is assigned from params[0] so that onPostExecute
				// can reach it.
				listener = (AsyncProcessListener) params[0];
				Location location = (Location) params[1];
				String query = (String) params[2];
				// The double argument was autoboxed when passed, so it is read back as a Double.
				Double find_range = (Double) params[3];
				DataStore data_store = (DataStore) params[4];

				ArrayList<VenueData> venues = data_store.getNearVenues(
						location.getLatitude(),
						location.getLongitude(),
						find_range
						);

				if (query != null) {
					// Pattern.quote makes the keyword literal, and find matches any name
					// containing it, case-sensitively: "Cafe" matches "Blue Cafe" but not "blue
					// cafe". Venues with a null name are dropped.
					Pattern query_pattern = Pattern.compile(".*" + Pattern.quote(query) + ".*");
					ArrayList<VenueData> filtered = new ArrayList<VenueData>();
					for (final VenueData v : venues) {
						if (v.getName() != null) {
							Matcher m = query_pattern.matcher(v.getName());
							if (m.find() == true) {
								filtered.add(v);
							}
						}
					}
					venues = filtered;
				}

				// Each remaining venue gets its distance from the captured location, computed by
				// Helper.calculateDistance.
				for (int i = 0; i < venues.size(); i++) {
					final VenueData v = venues.get(i);
					double distance = Helper.calculateDistance(location.getLatitude(), location.getLongitude(), v.getPositionLatitude(), v.getPositionLongitude());
					v.setDistance(distance);
				}

				return venues;
			}

			@Override
			protected void onPostExecute(ArrayList<VenueData> venues) {
				super.onPostExecute(venues);

				log_d("loadNearAllVenuesListFromDevice - Complete - " + venues.size() + " venues");
				// onPostExecute runs on the main thread, so the fragment can be updated here.
				fragment.addVenues(venues);

				if (listener != null) listener.onSuccess();
			}
		};
		// API 10 and below use execute. Later versions use THREAD_POOL_EXECUTOR because their
		// default executor runs tasks one at a time.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.execute(listener, location, query, find_range, data_store);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listener, location, query, find_range, data_store);
		}
	}

	/**
	 * Requests at most 25 venues: within radius 10000 when a keyword is set, and within 1500
	 * otherwise.
	 */
	protected void loadNearAllVenuesListFromServer(final Location location, final String query, final DataStore data_store) {
		fragment.onLoadStarted();
		getSupportActionBar().setSubtitle(R.string.general_message_fetching_near_venues);

		VenuesCriteria criteria = new VenuesCriteria();
		criteria.setLocation(location);
		criteria.setQuantity(25);

		if (query != null) {
			log_d("loadNearVenuesList - Set a query: " + query);
			criteria.setQuery(query);
			criteria.setRadius(10000);
		} else {
			criteria.setRadius(1500);
		}

		final MainActivity activity = this;

		fsq.getVenuesNearby( new FoursquareVenuesResquestListener() {
			@Override
			public void onVenuesFetched(ArrayList<Venue> venues) {
				log_d("loadNearAllVenuesListFromServer - Fetched from WebAPI: " + venues.size() + " venues");

				ArrayList<VenueData> venue_list;
				// The helper merges the fetched venues with their stored status, and the result is
				// appended after the device results.
				venue_list = helper.mergeVenuesStatus(venues, data_store, location);

				try {
					// The subtitle shows currentLocation's time, which may be newer than the
					// captured location if a fix arrived during the request.
					String location_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(currentLocation.getTime()));
					getSupportActionBar().setSubtitle(location_date);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (fragment != null) {
					fragment.addVenues(venue_list);
					fragment.onLoadCompleted();
				}

				// isLoading is reset only here and in onError, so the next load can start only
				// after the server answers.
				isLoading = false;
			}

			@Override
			public void onError(String errorMsg) {
				try {
					getSupportActionBar().setSubtitle(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				isLoading = false;
				fragment.onLoadCompleted();
				Toast.makeText(activity, activity.getResources().getString(R.string.general_message_this_error, errorMsg), Toast.LENGTH_LONG ).show();
			}
		}, criteria);
	}

	/**
	 * Resets both stored timestamps of every venue to 0; it is reachable only from the debug menu
	 * item.
	 */
	protected void debugClearAllVenuesCheckinAndDismiss() {
        DataStore data_store = new DataStore(getApplicationContext());
        ArrayList<VenueData> venues = data_store.getVenues();

        for( int i = 0; i < venues.size(); i++ ) {
        	VenueData v = venues.get(i);

        	String id = v.getId();
        	data_store.updateVenueLastCheckedInAt(id, 0L);
        	data_store.updateVenueLastDismissedNotifyInAt(id, 0L);
        }

        Toast.makeText(getApplicationContext(), "Done", Toast.LENGTH_SHORT ).show();

	}

	/**
	 * Static so that CallbackHandler can log; unlike log_d, it ignores isLoggerEnable.
	 */
	private static void slog_d(String mes) {
		Logger logger = Logger.getInstance();
		logger.log_d("MainActivity", mes);
	}

	/**
	 * Instance loggers write only when logging was enabled in the preferences at onCreate.
	 */
	private void log_d(String mes) {
		if (isLoggerEnable == true) logger.log_d("MainActivity", mes);
	}
	private void log_e(String mes) {
		if (isLoggerEnable == true) logger.log_e("MainActivity", mes);
	}
	private void log_i(String mes) {
		if (isLoggerEnable == true) logger.log_i("MainActivity", mes);
	}
	private void log_w(String mes) {
		if (isLoggerEnable == true) logger.log_w("MainActivity", mes);
	}
}
