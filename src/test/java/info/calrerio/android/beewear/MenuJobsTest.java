/*
 * Drives the app's menu screens under Robolectric. Each test signs in, launches the main activity,
 * clicks a menu item by its id, and checks the screen or side effect that follows. The open helper
 * follows a menu click to the activity it starts and builds that activity from the started intent,
 * so later steps act on a live screen. Settings are driven through the preference list by
 * position, and their summaries are read back as strings. The app, prefs, device, server and
 * dataStore members are inherited from AppTestBase, and device.settle follows each action before
 * anything is checked.
 */
package info.calrerio.android.beewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/** Jobs 9 to 12: About, Settings, the log viewer and sending logs, clearing venue states. */
public class MenuJobsTest extends AppTestBase {

	/**
	 * Clicks the menu item, then asserts that the next activity the main screen started has the
	 * given class. getNextStartedActivity yields null when nothing was started, so a menu item
	 * that opens no activity fails here with a NullPointerException. The activity is then built
	 * from that same intent and taken through setup, so it sees the extras the app put in.
	 */
	private <T extends android.app.Activity> T open(ActivityController<MainActivity> main, int menuId, Class<T> type) {
		clickMenu(main.get(), menuId);
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, next).setup().get();
		device.settle();
		return activity;
	}

	@Test
	public void aboutShowsTheVersionAndLicenceAndRateOpensTheStoreOrToasts() throws Exception {
		signedIn();
		AppInfoActivity about = open(launch(), 0, AppInfoActivity.class);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.textView_appVersion)).getText().toString());
		assertEquals("file:///android_asset/license.html", shadowOf((WebView) about.findViewById(R.id.webView_license)).getLastLoadedUrl());

		// With activity checking on, starting an intent that no activity resolves fails, as on a
		// device without a store. The first Rate click therefore ends in the toast.
		shadowOf(app).checkActivities(true);
		clickMenu(about, 100);
		assertEquals("No app store is installed", ShadowToast.getTextOfLatestToast());

		// Registering a resolver for the market URI lets the second Rate click start an activity,
		// and the started intent must carry exactly that URI.
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=info.calrerio.android.beewear"));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new android.content.pm.ActivityInfo();
		storeApp.activityInfo.packageName = "com.android.vending";
		storeApp.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
		clickMenu(about, 100);
		assertEquals(store.getData(), shadowOf(about).getNextStartedActivity().getData());
	}

	/**
	 * Finds the preference's row by identity in the list adapter and clicks that position. If the
	 * key is not on the list, nothing is clicked. The loop does not stop at the first match.
	 */
	private void click(AppPreferenceActivity settings, int keyId) {
		Preference preference = settings.findPreference(app.getString(keyId));
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		device.settle();
	}

	/**
	 * String.valueOf turns a missing summary into the text null, so an unset summary fails the
	 * asserts with a readable value instead of throwing.
	 */
	private String summary(AppPreferenceActivity settings, int keyId) {
		return String.valueOf(settings.findPreference(app.getString(keyId)).getSummary());
	}

	@Test
	public void settingsControlTheServiceShowItsInfoAndResetTheVenueHistories() throws Exception {
		signedIn();
		ActivityController<MainActivity> main = launch();
		// The main screen's first poll binds the service, so that no bind meets the stop below.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		device.settle();
		AppPreferenceActivity settings = open(main, 2, AppPreferenceActivity.class);
		// The last-updated summary is the fetch stamp rendered with Date.toLocaleString, so it
		// follows the default locale and time zone.
		assertEquals(new Date(prefs.getLong("VENUES_FETCHED_AT", 0)).toLocaleString(), summary(settings, R.string.preference_item_info_venues_last_updated_at_key));
		assertEquals("Check-ins are updated by push", summary(settings, R.string.preference_item_info_gcm_push_key));
		assertEquals("Not yet - act history training", summary(settings, R.string.preference_item_info_act_history_key));
		// Real time has to pass before the looper is drained, because the background-service
		// status summary is only expected after this wait.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(summary(settings, R.string.preference_item_info_status_background_service_key).startsWith("The background service is running - "));

		// The background-service switch is clicked twice. The first click stops the service, and
		// the second starts an instance that the precision change below must replace.
		click(settings, R.string.preference_item_background_service_key);
		assertNull(device.getService(VenueDetectorService.class));
		click(settings, R.string.preference_item_background_service_key);
		VenueDetectorService started = device.getService(VenueDetectorService.class);
		// Choosing the third precision item stores hi_precision and restarts the service, so a
		// different instance is running afterwards.
		click(settings, R.string.preference_item_venue_detect_precision_key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		device.settle();
		assertEquals("hi_precision", prefs.getString(app.getString(R.string.preference_item_venue_detect_precision_key), null));
		assertNotNull(device.getService(VenueDetectorService.class));
		assertNotSame(started, device.getService(VenueDetectorService.class));

		long fetchedAt = prefs.getLong("VENUES_FETCHED_AT", 0);
		// Sleeping a few milliseconds makes a new fetch stamp strictly greater than the old one,
		// even at millisecond clock resolution.
		Thread.sleep(5);
		// Clicking the last-updated entry asks for confirmation. Accepting it closes the settings
		// screen and moves the fetch stamp forward.
		click(settings, R.string.preference_item_info_venues_last_updated_at_key);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertTrue(settings.isFinishing());
		assertTrue(prefs.getLong("VENUES_FETCHED_AT", 0) > fetchedAt);

		// After destroy, a blanked status summary must stay blank through another wait, which
		// shows the periodic status update does not outlive the activity.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(settings);
		shadowOf(Looper.getMainLooper()).idle();
		settings.findPreference(app.getString(R.string.preference_item_info_status_background_service_key)).setSummary("");
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", summary(settings, R.string.preference_item_info_status_background_service_key));
	}

	@Test
	public void logViewerColoursTheServiceLogsAndSendLogsMailsTheFile() throws Exception {
		signedIn();
		// Debug logging is switched on before launch so that the service and receiver lines reach
		// the log.
		prefs.edit().putBoolean(app.getString(R.string.preference_item_debug_logging_key), true).commit();
		ActivityController<MainActivity> main = launch();
		Logger.getInstance().log_e("LogTest", "something failed");
		// Another app's update, addressed to the receiver: Robolectric matches manifest receivers by action alone.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other"), app, AppBroadcastReceiver.class));
		device.settle();
		LogViewActivity logs = open(main, 3, LogViewActivity.class);
		Spanned text = (Spanned) ((TextView) logs.findViewById(R.id.textView_log)).getText();
		assertTrue(text.toString().contains("VenueDetectorService - onStartCommand"));
		// Spans are looked up at the first character of each line to read the colour the viewer
		// gave it. An error line is red, and an ignored broadcast line gets a different colour.
		int failed = text.toString().indexOf("LogTest - something failed");
		ForegroundColorSpan[] colours = text.getSpans(failed, failed + 1, ForegroundColorSpan.class);
		assertEquals(Color.RED, colours[0].getForegroundColor());
		int ignored = text.toString().indexOf("AppBroadcastReceiver - onReceive - Ignored");
		assertEquals(0xFFFFA500, text.getSpans(ignored, ignored + 1, ForegroundColorSpan.class)[0].getForegroundColor());

		// A line logged after the viewer opened only appears once the viewer's refresh item is
		// clicked.
		Logger.getInstance().log_i("LogTest", "after refresh");
		clickMenu(logs, 100);
		device.settle();
		assertTrue(((TextView) logs.findViewById(R.id.textView_log)).getText().toString().contains("LogTest - after refresh"));

		// The main screen's send-logs item writes the log to log_beewear.txt in the app's files
		// directory before starting the mail intent, so the file already holds the latest line.
		clickMenu(main.get(), 4);
		device.settle();
		String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "log_beewear.txt").toPath()), "UTF-8");
		assertTrue(saved.contains("LogTest - after refresh"));
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri stream = (Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("log_beewear.txt", stream.getLastPathSegment());
		// The file stays private; the mail app reads it through a granted content URI.
		assertEquals("content", stream.getScheme());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void debugClearSetsEveryVenuesCheckInAndDismissTimesToZero() {
		signedIn();
		// Debug mode is switched on to expose the clear item. Non-zero check-in and dismiss times
		// are then set on two venues so the reset is visible.
		prefs.edit().putBoolean(app.getString(R.string.preference_item_debug_mode_key), true).commit();
		ActivityController<MainActivity> main = launch();
		dataStore().updateVenueLastCheckedInAt(BLUE_HIVE, System.currentTimeMillis());
		dataStore().updateVenueLastDismissedNotifyInAt(RAMEN, System.currentTimeMillis());
		clickMenu(main.get(), 5);
		for (VenueData venue : dataStore().getVenues()) {
			assertEquals(0, venue.getLastCheckedInAt());
			assertEquals(0, venue.getLastDismissedNotifyAt());
		}
		// Clearing resets the times but keeps all four venues.
		assertEquals(4, dataStore().getVenues().size());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
	}
}
