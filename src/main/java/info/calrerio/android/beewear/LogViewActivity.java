/*
 * Shows the service's in-memory log lines in a scrollable text view, coloured by level. onCreate
 * and the refresh menu item call fetchLogs, which binds to VenueDetectorService through Helper and
 * stores the returned connection in currentServiceConnection. When the reply arrives,
 * CallbackHandler unbinds that connection, renders the lines with showLogs and clears the field.
 * onDestroy unbinds any fetch still waiting for its reply.
 */
package info.calrerio.android.beewear;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class LogViewActivity extends SherlockActivity {
	/**
	 * Receives the service's reply on the activity's thread, because Helper wraps it in the
	 * Messenger set as replyTo.
	 */
	static class CallbackHandler extends Handler {
		private LogViewActivity activity;
		
		public CallbackHandler(LogViewActivity activity) {
			this.activity = activity;
		}

		public void handleMessage(Message msg) {
			// Unbinding comes before the switch, so the binding is released whatever message
			// arrives.
			ServiceConnection sc = activity.getCurrentServiceConnection();
			if(sc != null) {
				try {
					activity.unbindService(sc);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			Bundle bundle = msg.getData();
			
			switch(msg.what){
			case VenueDetectorService.MESSAGE_ID_CMD_FETCH_LOGS_REPLY:
				Log.d("com.example.beewear", "MainActivity - handleMessage - MESSAGE_ID_CMD_FETCH_LOGS_REPLY");
				// The reply carries the lines as a string array under "LOGS". If the bundle or the
				// array is missing, the view keeps its previous text.
				if(bundle != null && bundle.getStringArray("LOGS") != null) {
					activity.showLogs(bundle.getStringArray("LOGS"));
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
			// Clearing the field afterwards stops onDestroy from unbinding the same connection a
			// second time.
			activity.clearCurrentServiceConnection();
		}
	}
	
	/** A tag for Log output(DDMS) */
	private static final String LOG_TAG = "LogViewActivity";

	
	/** id of menu item preference */
	private static final int MENU_ID_REFRESH =  100;
	private static final int MENU_ID_SCROLL_BOTTOM =  101;
	
	
	/** preference */
	private SharedPreferences preferences;

	private Helper helper;

	private TextView tvLog;

	/** current service connection to fetch logs */
	private ServiceConnection currentServiceConnection;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logview);
		
		// show home icon on actionbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// get preference object.
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		this.tvLog = (TextView)findViewById(R.id.textView_log);
		helper = new Helper(this);
		
		fetchLogs();
	}

	/**
	 * Each call makes a new binding with a new handler, so every refresh costs one bind and one
	 * reply.
	 */
	public void fetchLogs() {
		// The connection is kept so that either the reply handler or onDestroy can unbind it.
		this.currentServiceConnection = helper.fetchLogsFromService(new CallbackHandler(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The preference defaults to true, so the background service is stopped only when the user
		// has switched it off.
		Log.d(LOG_TAG, "onPause");

		// stop background service depends on preference
		if(preferences.getBoolean(getResources().getString(R.string.preference_item_background_service_key), true) == false) {
			// stop background service
			helper.stopBackgroundService();
		} else {
			// background service is running
			// no action.
		}
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// A fetch still waiting for its reply is unbound here.
		if(currentServiceConnection != null) {
			try {
				unbindService(currentServiceConnection);
			}catch(Exception e) {
				e.printStackTrace();
			}
			clearCurrentServiceConnection();
		}
		super.onDestroy();
	}

	
	/**
	 * creates option menu on action bar
	 */
	public boolean onCreateOptionsMenu(Menu menu) {  
		super.onCreateOptionsMenu(menu);
				
		MenuItem item_pref = menu.add(Menu.NONE, MENU_ID_REFRESH, Menu.NONE, R.string.general_action_refresh);
		item_pref.setIcon(R.drawable.ic_action_refresh);
		item_pref.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		MenuItem item_scroll_bottom = menu.add(Menu.NONE, MENU_ID_SCROLL_BOTTOM, Menu.NONE, "Scroll to bottom");
		item_scroll_bottom.setIcon(R.drawable.ic_action_done);
		item_scroll_bottom.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean is_handled = false;

		switch (item.getItemId()) {
		case MENU_ID_REFRESH:
			fetchLogs();
			is_handled = true;
			break;
		case MENU_ID_SCROLL_BOTTOM:
			scrollToBottom();
			is_handled = true;
			break;
		case android.R.id.home:
			// up to parent activity
			finish();
			is_handled = true;
			break;
		default:
			is_handled = super.onOptionsItemSelected(item);
			break;
		}
		return is_handled;
	}

	
	public ServiceConnection getCurrentServiceConnection() {
		return currentServiceConnection;
	}

	public void clearCurrentServiceConnection() {
		this.currentServiceConnection = null;
	}

	public void showLogs(String[] logs_array) {
		StringBuilder mes = new StringBuilder();
		String l;
		// Logger formats each line as a level tag, then the time, thread id and text, for example
		// "[E]hh:mm:ss/12 Tag - msg". The level letter is therefore at index 1.
		for(int i=0; i<logs_array.length; i++) {
			l = logs_array[i];
			
			// Lines containing "onStartCommand" are bold green whatever their level. "[D]" lines
			// match none of the checks and stay uncoloured.
			if(l.indexOf("onStartCommand") != -1) {
				l = "<b><font color=\"green\">"+l+"</font></b>";
			}else if(l.indexOf("I") == 1) {
				l = "<font color=\"green\">"+l+"</font>";
			}else if(l.indexOf("E") == 1) {
				l = "<font color=\"red\">"+l+"</font>";
			}else if(l.indexOf("W") == 1) {
				l = "<font color=\"#FFA500\">"+l+"</font>";
			}
			
			mes.append("<p>"+l+"</p>\n");
		}
		// Each line is wrapped in a paragraph, so Html.fromHtml puts every log entry on its own
		// line.
		Spanned source = Html.fromHtml(mes.toString()) ;
		this.tvLog.setText(source);
	}
	
	/**
	 * Scrolls the ScrollView that wraps the log text, so the newest entries at the end come into
	 * view.
	 */
	public void scrollToBottom() {
		ScrollView sv = (ScrollView)findViewById(R.id.container_sv);
		sv.fullScroll(ScrollView.FOCUS_DOWN);
	}
}
