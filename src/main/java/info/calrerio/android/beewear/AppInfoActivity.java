/*
 * Shows the installed version name and a bundled license page. Its action bar has an up button
 * that closes the screen and an item that opens the store page through Helper.
 */
package info.calrerio.android.beewear;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class AppInfoActivity extends SherlockActivity {

	private Helper helper;
	/**
	 * Item id for the menu entry added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private final int MENU_ID_OPEN_APP_STORE = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden when this screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_appinfo);

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Common
		helper = new Helper(this);

		// Current version
		String version_name = null;
		try {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			// If the package lookup fails, version_name stays null and no version text is shown.
			version_name = packageInfo.versionName;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView tv_version = (TextView) findViewById(R.id.textView_appVersion);
		tv_version.setText(version_name);

		// Open source information
		WebView webView = (WebView)findViewById(R.id.webView_license);
		// Loads the page from the app's assets folder, not from the network.
		webView.loadUrl("file:///android_asset/license.html");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem item_open_store = menu.add(0, MENU_ID_OPEN_APP_STORE, Menu.NONE, R.string.general_action_rate_app);
		// Always shown in the action bar with its text label, not placed in the overflow menu.
		item_open_store.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up button finishes this activity, which returns to the previous screen.
				this.finish();
				ret = true;
				break;
			case MENU_ID_OPEN_APP_STORE:
				helper.startStorePage();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
}
