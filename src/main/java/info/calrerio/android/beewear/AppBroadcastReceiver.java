/*
 * Routes system broadcasts and app-defined action strings to VenueDetectorService. Boot and
 * own-package updates start the service only when the background-service preference is on, which
 * it is by default. Each other known action takes the shared static wake lock and then forwards
 * its action and extras to the service. The service side releases that lock through
 * releaseWakeLock. Unknown actions are only logged.
 */
package info.calrerio.android.beewear;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

/* --- NOTICE --------------------- */
// DO NOT RUN BACKGROUND HEAVY PROCESSES IN BROADCAST RECEIVER.
// RUN THEM IN "INTENT SERVICE" OR "BACKGROUND SERVICE" AND RELEASE BROADCAST RECEIVER.

public class AppBroadcastReceiver extends WakefulBroadcastReceiver {

	/**
	 * Set at the top of every onReceive, before getWakeLock or startVenueDetectorService read it.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {

		/** Common preparation processes of this method **/
		this.context = context;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// Start service on boot
			// Relative services should be managed in services, not broadcast receiver.
			if(prefs.getBoolean(this.context.getResources().getString(R.string.preference_item_background_service_key), true)) {
				// A null action starts the service with a bare intent carrying no action or
				// extras.
				startVenueDetectorService(null, null);
			}
		}
		else if(Intent.ACTION_PACKAGE_REPLACED.equals(action)
				&& intent.getDataString().equals("package:"+this.context.getPackageName())) {
			/** Start service on update **/
			if(prefs.getBoolean(this.context.getResources().getString(R.string.preference_item_background_service_key), true)) {
				// ACTION_PACKAGE_REPLACED is sent for any package; the data-string check above
				// limits this branch to this app's own update.
				startVenueDetectorService(null, null);
			}
		}
		else if("intent_alarm_update_venue_db".equals(action)) {
			// The lock is taken before the handoff so the CPU stays awake until the service calls
			// releaseWakeLock.
			getWakeLock();
			startVenueDetectorService(action, null);
		}
		else if("intent_action_location_request".equals(action)) {
			getWakeLock();
			startVenueDetectorService(action, intent.getExtras());
		}
		else if("intent_action_activity_recog_oneshot_request".equals(action)) {
			getWakeLock();
			startVenueDetectorService(action, intent.getExtras());
		}
		else if("intent_action_alarm_detect_and_notify_near_venues".equals(action)) {
			getWakeLock();
			startVenueDetectorService(action, intent.getExtras());
		}
		else if("intent_action_wearable_search_near_all_venues".equals(action)) {
			getWakeLock();
			startVenueDetectorService(action, intent.getExtras());
		}
		else if("intent_action_dismiss_suggest".equals(action)) {
			getWakeLock();
			startVenueDetectorService(action, intent.getExtras());
		}
		else if("intent_action_service_restart".equals(action)) {
			getWakeLock();
			startVenueDetectorService(action, intent.getExtras());
		}
		else if("intent_action_send_logs".equals(action)) {
			getWakeLock();
			startVenueDetectorService(action, intent.getExtras());
		}
		else if(Intent.ACTION_BATTERY_LOW.equals(action)) {
			getWakeLock();
			startVenueDetectorService(action, intent.getExtras());
		}
		else if(Intent.ACTION_BATTERY_OKAY.equals(action)) {
			getWakeLock();
			startVenueDetectorService(action, intent.getExtras());
		}
		else {
			// Includes the extras in the log to help identify unexpected senders.
			log_w("onReceive - Ignored: Action=" + action + ", Extras=" + bundle);
		}
	}

	/**
	 * Static, so releaseWakeLock can be called without this receiver instance. One reference
	 * counted lock: each broadcast acquires it once and each releaseWakeLock releases it once.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Creates the partial wake lock once and reuses it; a partial lock keeps the CPU running while
	 * the screen may be off. Each call adds one acquisition. Exceptions are only printed, so the
	 * service still starts without a lock.
	 */
	private void getWakeLock() {
		log_i("getWakeLock");
		PowerManager pm;
		try {
			pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
			if(wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"info.calrerio.android.beewear.wakelock");
			wakeLock.acquire();
		} catch(Exception e) { e.printStackTrace(); }
	}
	/**
	 * With reference counting, isHeld stays true until the releases match the acquisitions.
	 * Calling this when the lock is not held only logs a message.
	 */
	public static void releaseWakeLock() {
		if(wakeLock != null && wakeLock.isHeld()) {
			try {
				wakeLock.release();
				log_i("releaseWakeLock - Released");
			} catch(Exception e) { e.printStackTrace(); }
		}
		else {
			log_i("releaseWakeLock - Not held");
		}
	}

	/**
	 * Carries the broadcast's action and extras over to the service, dropping whichever is null.
	 */
	private void startVenueDetectorService(String action, Bundle bundle) {
		Intent i = new Intent(this.context, VenueDetectorService.class);
		if(action != null) {
			i.setAction(action);
		}
		if(bundle != null) {
			i.putExtras(bundle);
		}
		this.context.startService(i);
	}

	/**
	 * Every log line from this receiver is tagged "AppBroadcastReceiver".
	 */
	private static void log_d(String mes) { Logger.getInstance().log_d("AppBroadcastReceiver", mes); }
	private static void log_e(String mes) { Logger.getInstance().log_e("AppBroadcastReceiver", mes); }
	private static void log_i(String mes) { Logger.getInstance().log_i("AppBroadcastReceiver", mes); }
	private static void log_w(String mes) { Logger.getInstance().log_w("AppBroadcastReceiver", mes); }
}
