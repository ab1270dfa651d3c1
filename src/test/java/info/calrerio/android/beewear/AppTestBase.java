package info.calrerio.android.beewear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;

import com.google.android.gms.location.LocationClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

import standin.Device;
import standin.StandInServer;

/**
 * The app on Robolectric with the stand-ins: a fresh stand-in server, the system around the app
 * (Device) and helpers to act as the user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String BLUE_HIVE = "4fa1b0c1e4b0a1c3d5e7f901";
	static final String RAMEN = "4fa1b0c1e4b0a1c3d5e7f902";
	static final String BOOKSTORE = "4fa1b0c1e4b0a1c3d5e7f903";
	static final String GYOZA = "4fa1b0c1e4b0a1c3d5e7f904";
	static final String TEMPLE = "4fa1b0c1e4b0a1c3d5e7f906";

	protected StandInServer server;
	protected Device device;
	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void setUpStandIns() throws Exception {
		server = StandInServer.start();
		device = new Device();
		app = device.getApp();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		device.installPlayServices();
		// The app keeps one database helper per process; each test is a new install.
		java.lang.reflect.Field helper = Class.forName(DataStore.class.getName() + "$DataStoreSQLiteOpenHelper").getDeclaredField("sSingleton");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			((android.database.sqlite.SQLiteOpenHelper) helper.get(null)).close();
		}
		helper.set(null, null);
	}

	/** As after an earlier sign-in and first run: the token and the version are stored. */
	protected void signedIn() {
		app.getSharedPreferences("br.com.quarezo", Context.MODE_PRIVATE).edit().putString("ACCESS_TOKEN", server.getToken()).commit();
		prefs.edit().putInt("BEFORE_VERSION", 1).commit();
	}

	/** Launches the main screen and lets it, and the service it starts, settle. */
	protected ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		device.settle();
		return main;
	}

	protected static Location location(double lat, double lng) {
		Location location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The device reports a position at Tokyo Station, and the main screen polls the service. */
	protected void arriveAtTokyoStation() {
		LocationClient.deliverLocation(app, location(35.681236, 139.767125));
		device.settle();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		device.settle();
	}

	/** The options menu as the action bar builds it. */
	protected static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	protected static void clickMenu(Activity activity, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(id));
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	protected List<String> notificationTexts() {
		List<String> texts = new ArrayList<String>();
		for (Notification n : notifications()) {
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return texts;
	}

	protected static List<String> ids(List<VenueData> venues) {
		List<String> ids = new ArrayList<String>();
		for (VenueData v : venues) {
			ids.add(v.getId());
		}
		return ids;
	}

	/** How many requests the stand-in server got that start with this, e.g. "GET /v2/venues/search". */
	protected int requests(String prefix) {
		int n = 0;
		for (String request : server.getRequests()) {
			n += request.startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	protected DataStore dataStore() {
		return new DataStore(app);
	}
}
