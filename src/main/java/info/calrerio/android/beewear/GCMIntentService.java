/*
 * Handles pushes from Google Cloud Messaging. It parses the JSON in the "message" extra with Gson.
 * For a "checkin" push it records the venue and a check-in history entry through DataStore, then
 * schedules an intent_action_dismiss_suggest broadcast to AppBroadcastReceiver. Send-error and
 * deleted messages are only logged. Intents run one at a time on the IntentService worker thread.
 */
package info.calrerio.android.beewear;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

public class GCMIntentService extends IntentService {
	/**
	 * Fixed request code, so each new alarm replaces the pending one instead of adding another.
	 */
	private final int PENDING_INTENT_REQCODE_DISMISS_SUGGEST = 1000;

	/**
	 * Gson fills these by field name from the pushed JSON; time becomes both last_checked_in_at
	 * and the history created_at.
	 */
	class PushedMessageVenue {
		public String id;
		public String name;
		public long time;
		public double latitude;
		public double longitude;
	}
	class PushedMessage {
		public String push_type;
		public PushedMessageVenue venue;
	}

	public GCMIntentService() {
		super("GCMIntentService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.d("info.calrerio.android.beewear", "GCMIntentService - messageType: " + messageType + ",body:"+extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.d("info.calrerio.android.beewear", "GCMIntentService - messageType: " + messageType + ",body:"+extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.d("info.calrerio.android.beewear", "GCMIntentService - messageType: " + messageType + ",body:"+extras.toString());

				PushedMessage message = null;
				String message_text = extras.getString("message");
				try {
					Gson gson = new Gson();
					message = gson.fromJson(message_text, PushedMessage.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (message != null &&
					message.push_type != null &&
					message.push_type.contentEquals("checkin")
					) {
					processCheckinPush(message);
				}
			}
		}
		// Reached on every path, including empty extras, other message types and JSON that fails
		// to parse.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	/**
	 * For a known venue only last_checked_in_at changes; an unknown venue is inserted with DEFAULT
	 * status and no dismissal time, broadcast range or icon. A recent history entry at another
	 * venue then gets CHECK_IN and this venue as its follow-up. A new CHECK_IN entry is saved
	 * unless the recent entry is already for this venue, so repeated pushes for one venue within
	 * the recent window add no rows.
	 */
	private void processCheckinPush(PushedMessage message) {
		PushedMessageVenue v = message.venue;
		if (v.id != null) {

			DataStore data_store = new DataStore(getApplicationContext());
			VenueData venue = data_store.getVenue(v.id);
			if (venue != null) {
				data_store.updateVenueLastCheckedInAt(v.id, v.time);
			} else {
				VenueData new_venue = new VenueData(
										v.id,
										v.name,
										VenueData.getStatusNumberFromStatusEnumValue(VenueData.STATUS.DEFAULT),
										v.time,
										0L,
										v.latitude,
										v.longitude,
										null,
										null
									);
				data_store.saveVenue(new_venue);
			}

			ActHistory recent_act_history = data_store.getRecentActHistory();
			if (recent_act_history != null && !recent_act_history.getVenueId().equals(v.id)) {
				Log.d("info.calrerio.android.beewear", "GCMIntentService - processCheckinPush - Found Recent act history: " + recent_act_history.getId());
				recent_act_history.setAfterAction(ActHistory.ACTION.CHECK_IN);
				recent_act_history.setAfterVenueId(v.id);
				data_store.saveActHistory(recent_act_history);
			} else {
				Log.d("info.calrerio.android.beewear", "GCMIntentService - processCheckinPush - Not found Recent act history");
			}
			if (recent_act_history == null || !recent_act_history.getVenueId().equals(v.id)) {
				ActHistory act_history = new ActHistory(
						v.id,
						v.time,
						ActHistory.ACTION.CHECK_IN,
						message.venue.latitude,
						message.venue.longitude
				);
				data_store.saveActHistory(act_history);
			}

			launchAlarmForDismissSuggest(v.id);
		}
	}
	@SuppressLint("NewApi")
	protected void launchAlarmForDismissSuggest(String venue_id) {
		Intent intent = new Intent(this, AppBroadcastReceiver.class);
		intent.setAction("intent_action_dismiss_suggest");
		intent.putExtra("VENUE_ID", venue_id);
		intent.putExtra("DISMISS_BY_USER", false);

		//PendingIntent.FLAG_CANCEL_CURRENTだとアラームが一つのみ登録できる。過去の要求をキャンセルする仕様
		PendingIntent pending_intent = PendingIntent.getBroadcast(this, PENDING_INTENT_REQCODE_DISMISS_SUGGEST, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pending_intent);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pending_intent);
		}
	}

}
