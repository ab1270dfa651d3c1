/*
 * Shows the bundled welcome page in a WebView and closes itself when the OK button or the action
 * bar's up arrow is pressed.
 */
package info.calrerio.android.beewear;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class WelcomeActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_welcome);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WebView	webview = (WebView) findViewById(R.id.webView_welcome);
		webview.loadUrl("file:///android_res/raw/welcome.html");

		Button btn = (Button) findViewById(R.id.btn_welcome_ok);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate just finishes this activity instead of navigating to a
		// parent; other items fall through to the superclass.
		case android.R.id.home:
			finish();
			result =  true;
			break;
		default:
			result =  super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
