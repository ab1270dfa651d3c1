/*
 * Builds the settings screen from R.xml.pref and keeps the background service in step with it.
 * Change listeners use Helper to start, stop or restart the service, and several info rows are
 * filled from the default SharedPreferences. A daemon Timer posts a status line to the UI thread
 * once a second. onCreate sets all of this up, and onDestroy cancels the timer. Clicking the
 * venue-updated row opens a confirmation dialog. Confirming it zeroes the stored fetch time,
 * broadcasts a venue-update request and closes the screen.
 */
package info.calrerio.android.beewear;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AppPreferenceActivity extends SherlockPreferenceActivity {
	/**
	 * One Helper is shared by every listener and by the timer's status check.
	 */
	private Helper helper;
	private Preference prefServiceStatus;
	/**
	 * The Handler is created in onCreate on the main thread, so Runnables posted to it run there,
	 * not on the Timer's thread.
	 */
	private Handler handler;
	/**
	 * Created in onCreate and cancelled in onDestroy; without the cancel, the task would keep
	 * firing after the screen is gone.
	 */
	private Timer mTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.pref);
		
		this.helper = new Helper(this);
		this.handler = new Handler();
 
		// バックグラウンドサービスの稼働のON/OFF
		CheckBoxPreference check_background_service = (CheckBoxPreference) findPreference(getResources().getString(R.string.preference_item_background_service_key));
        // Each branch checks isServiceRunning first, so the service is never started twice or
        // stopped while it is already stopped.
        check_background_service.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A CheckBoxPreference delivers its new value as a Boolean, so this cast and
				// unboxing hold.
				boolean b = (Boolean) newValue;
				if (b == true) {
					// サービスの開始
					if (!helper.isServiceRunning()) {
						helper.startBackgroundService();
					}
				} else {
					// サービスの停止
					if (helper.isServiceRunning()) {
						helper.stopBackgroundService();
					}
				}
				return true; // false なら値を保存しない
			}
		});

		// 近くの会場検索の範囲設定
		ListPreference  list_detect_range = (ListPreference) findPreference(getResources().getString(R.string.preference_item_venue_detect_range_key));
		list_detect_range.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A range change does not restart the service; it only triggers one detection pass
				// on the running service. If the service is stopped, only the value is stored.
				if (helper.isServiceRunning()) {
					// 近くの会場で通知
					helper.execDetectAndNotifyNearVenuesOnService();
				}
				return true; // value -> false なら値を保存しない
			}
		});
		
		// 近くの会場検索の精度設定
		ListPreference  list_detect_precision = (ListPreference) findPreference(getResources().getString(R.string.preference_item_venue_detect_precision_key));
		list_detect_precision.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A precision change restarts a running service by stopping and then starting it.
				// When the service is stopped, the value is just saved.
				if (helper.isServiceRunning()) {
					// サービス再起動
					helper.stopBackgroundService();
					helper.startBackgroundService();
				}
				return true; // value -> false なら値を保存しない
			}
		});

		// 行動頻度を考慮するか
		CheckBoxPreference check_consider_user_activity = (CheckBoxPreference) findPreference(getResources().getString(R.string.preference_item_consideration_user_activity_key));
		check_consider_user_activity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same restart-if-running rule as for precision.
				if (helper.isServiceRunning()) {
					// サービス再起動
					helper.stopBackgroundService();
					helper.startBackgroundService();
				}
				return true; // false なら値を保存しない
			}
		});
		
		// デバッグモードの設定
		CheckBoxPreference check_debug_mode = (CheckBoxPreference) findPreference(getResources().getString(R.string.preference_item_debug_mode_key));
		check_debug_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same restart-if-running rule as for precision.
				if (helper.isServiceRunning()) {
					// サービス再起動
					helper.stopBackgroundService();
					helper.startBackgroundService();
				}
				return true; // false なら値を保存しない
			}
		});
		// デバッグログ設定
		CheckBoxPreference check_logging_mode = (CheckBoxPreference) findPreference(getResources().getString(R.string.preference_item_debug_logging_key));
		check_logging_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same restart-if-running rule as for precision.
				if (helper.isServiceRunning()) {
					// サービス再起動
					helper.stopBackgroundService();
					helper.startBackgroundService();
				}
				return true; // false なら値を保存しない
			}
		});
		
		// 会場のキャッシュを更新する
		Preference venues_last_updated_at = findPreference(getResources().getString(R.string.preference_item_info_venues_last_updated_at_key));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A missing key reads as 0, which Date shows as the epoch instant, not as an empty
		// summary.
		long venues_fetched_at = preferences.getLong("VENUES_FETCHED_AT", 0);
		venues_last_updated_at.setSummary(new Date(venues_fetched_at).toLocaleString());
		
		Preference.OnPreferenceClickListener clear_venue_hash = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				resetVenuesHistories();
				// Returning false leaves the click marked as unhandled, so the preference's
				// default click handling can still run after the dialog is opened.
				return false;
			}
		};
		venues_last_updated_at.setOnPreferenceClickListener(clear_venue_hash);

		// プッシュで更新されるか否か
		Preference update_checkin_with_push = findPreference(getResources().getString(R.string.preference_item_info_gcm_push_key));
		String gcm_registration_id = preferences.getString("GCM_REGISTRATION_ID", null);
		// The summary only reflects whether a registration id is stored, not whether any push has
		// arrived.
		if (gcm_registration_id != null) {
			update_checkin_with_push.setSummary(R.string.general_message_update_checkin_state_with_push_enabled);
		} else {
			update_checkin_with_push.setSummary(R.string.general_message_update_checkin_state_with_push_disabled);
		}
		
		// 行動履歴の学習状況
		Preference act_history = findPreference(getResources().getString(R.string.preference_item_info_act_history_key));
		// An absent key and a stored 0 both show the "not yet" text. The -1 default below is never
		// used, because this branch runs only after the key was read as nonzero.
		if (preferences.getInt("ACT_HISTORY_NUM", 0) != 0) {
			// トレーニング終わっている
			act_history.setSummary(
						getResources().getString(R.string.general_message_num_of_item, preferences.getInt("ACT_HISTORY_NUM", -1)) + 
						" - " + getResources().getString(R.string.general_message_act_history_training)
					);
		} else {
			// トレーニング前
			act_history.setSummary(
						getResources().getString(R.string.general_message_not_yet) +
						" - " + getResources().getString(R.string.general_message_act_history_training)
					);
		}
		
		prefServiceStatus = findPreference(getResources().getString(R.string.preference_item_info_status_background_service_key));
		// Clears the summary from the XML so nothing stale shows before the first timer tick,
		// which comes one second in.
		prefServiceStatus.setSummary("");
		
		// 現在の状態
		mTimer = new Timer(true);
        mTimer.schedule(new TimerTask(){
            public void run() {       
                // TimerTask.run is on the timer thread, and preference views must be touched on
                // the UI thread, so the update is posted through the handler.
                handler.post(new Runnable(){
                    public void run() {              
                    	StringBuilder sb = new StringBuilder();
                		if (helper.isServiceRunning()) {
                			sb.append(getResources().getString(R.string.general_message_background_service_running));
                		} else {
                			sb.append(getResources().getString(R.string.general_message_background_service_not_running));
                		}
                		// The appended local time shows when the status was last checked, so a
                		// stalled timer is visible.
                		sb.append(" - " + new Date(System.currentTimeMillis()).toLocaleString());
                		prefServiceStatus.setSummary(sb.toString());
                    }
                });
            }
        }, 1000, 1000L);

	}

	@Override
	protected void onDestroy() {
		mTimer.cancel();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so each selection counts as consumed. Only the home (up)
		// button acts, and it closes the screen.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}
	
	/**
	 * Shows a cancelable confirmation dialog. Only the OK button has side effects; cancel and back
	 * just dismiss it.
	 */
	protected void resetVenuesHistories () {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.manually_update_venue_histories_confirm_title)
		.setMessage(R.string.manually_update_venue_histories_confirm_text)
		.setCancelable(true)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(getApplicationContext(), R.string.preference_message_updating_venue_histories, Toast.LENGTH_LONG).show();
				
				Context context = getApplicationContext();
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();
				// Writes 0, the same value that is read when the key is missing. commit is
				// synchronous, so the value is stored before the broadcast goes out.
				editor.putLong("VENUES_FETCHED_AT", 0);
				editor.commit();
				
				// 会場DBの更新を要求
				Intent i = new Intent(getApplicationContext(), AppBroadcastReceiver.class);
				// The receiver is addressed by class, and this action string tells it which
				// request this is.
				i.setAction("intent_alarm_update_venue_db");
				sendBroadcast(i);				
				
				// Closes the settings screen right after the request, so the old fetch time is not
				// left on display.
				finish();
			}
		}) 
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel
				dialog.dismiss();
			}
		}) 
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// cancel
				dialog.dismiss();
			}
		})
		.create();
		dialog.show();
	}

}
