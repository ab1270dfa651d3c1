/*
 * Listens for messages from a paired wearable through the Play Services Wearable API. When the
 * message path is /cmd/nearvenues, it schedules a one-shot alarm half a second later. That alarm
 * broadcasts a near-venues search action to AppBroadcastReceiver. Every other message is only
 * logged.
 */
package info.calrerio.android.beewear;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class AppWearableListenerService extends WearableListenerService{
    
    /**
     * Fixed request code: together with FLAG_CANCEL_CURRENT, each new request replaces any alarm
     * still pending, so rapid requests collapse into one.
     */
    private static int PENDING_INTENT_REQCODE_WEARABLE_SEARCH_NEAR_VENUES = 110000;

    @Override
 	public void onMessageReceived(MessageEvent event) {
 		super.onMessageReceived(event);
 		log_d("onMessageReceived - " + event.toString());
 		
 		// Wearable が /cmd/nearvenues をリクエストしたら、alarm をセット
 		if (event.getPath().contentEquals("/cmd/nearvenues")) {
 			launchAlarmForWearableSearchNearVenues();
 		}
    
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void launchAlarmForWearableSearchNearVenues () {
        // AlarmManager に登録する intent を作成し、起動したい intent を引数にセット.
		Intent intent = new Intent(getApplicationContext(), AppBroadcastReceiver.class);
		intent.setAction("intent_action_wearable_search_near_all_venues"); // alarm セット用の action をセット
		PendingIntent pending_intent = PendingIntent.getBroadcast(getApplicationContext(), PENDING_INTENT_REQCODE_WEARABLE_SEARCH_NEAR_VENUES, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// 0.5秒後に alarm を発行
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// From KitKat on, plain set may be deferred or batched, so setExact keeps the 500 ms
		// delay. On older releases, set is already exact.
		if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) { // KITKAT or later
			// RTC_WAKEUP measures against wall-clock time and wakes the device if it is asleep.
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pending_intent);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pending_intent);
		}
    	
    }
    
    private static void log_d(String mes) {
		Logger.getInstance().log_d("AppWearableListenerService", mes);
	}
}
