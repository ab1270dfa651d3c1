/*
 * Drives the launch gates through the UI, one fresh install per test. A missing Play services
 * package shows a dialog and a retry button, a missing token opens the sign-in page, and a missing
 * stored version starts the welcome page.
 */
package info.calrerio.android.beewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StartApp;

/** Jobs 1 to 3: the Play services check, the Foursquare sign-in gate, the first run. */
public class LaunchJobsTest extends AppTestBase {

	@Test
	public void withoutPlayServicesTheRetryScreenAndDialogShowAndRetryChecksAgain() {
		// Removing the package is what makes the Play services check fail at launch.
		shadowOf(app.getPackageManager()).removePackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE);
		ActivityController<MainActivity> main = launch();
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Google Play services"));
		main.recreate();

		device.installPlayServices();
		main.get().findViewById(R.id.button_retry).performClick();
		// The sign-in URL begins with the test server's address, so the sign-in base setting
		// points there.
		assertTrue(shadowOf(StartApp.signInWebView()).getLastLoadedUrl().startsWith(server.url() + "oauth2/authenticate?client_id="));
	}

	@Test
	public void signInStoresTheTokenAndShowsTheMainScreen() throws Exception {
		ActivityController<MainActivity> main = launch();
		String page = StartApp.signInPage();
		assertTrue(page.contains("Allow beeWear to use your Foursquare account?"));
		StartApp.allow(page);
		device.settle();
		// The token lands in the file and key that EasyFoursquare reads.
		assertEquals(server.getToken(), app.getSharedPreferences("br.com.quarezo", Context.MODE_PRIVATE).getString("ACCESS_TOKEN", null));
		assertNotNull(main.get().findViewById(R.id.fragment_main));
	}

	@Test
	public void cancelledSignInAsksToAuthenticateAndAFailureToasts() {
		ActivityController<MainActivity> main = launch();
		// Cancelling the dialog is reported as needing authentication, which brings up the
		// authenticate button.
		ShadowDialog.getLatestDialog().cancel();
		device.settle();
		main.get().findViewById(R.id.button_authenticate).performClick();
		WebView webView = StartApp.signInWebView();
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("response_type=token"));

		// A load error fed to the WebView client ends in a toast of "Error: " plus the
		// description.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -6, "net::ERR_CONNECTION_REFUSED", shadowOf(webView).getLastLoadedUrl());
		assertEquals("Error: net::ERR_CONNECTION_REFUSED", ShadowToast.getTextOfLatestToast());
		main.get().findViewById(R.id.button_authenticate).performClick();
		// Each attempt builds a new WebView rather than reusing the failed one.
		assertNotSame(webView, StartApp.signInWebView());
	}

	@Test
	public void firstRunStoresTheVersionAndOpensTheWelcomePage() {
		signedIn();
		// signedIn stores the version, so removing it makes this launch a first run.
		prefs.edit().remove("BEFORE_VERSION").commit();
		ActivityController<MainActivity> main = launch();
		assertEquals(1, prefs.getInt("BEFORE_VERSION", -1));

		Intent next = shadowOf(main.get()).getNextStartedActivity();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		WebView page = (WebView) welcome.findViewById(R.id.webView_welcome);
		assertEquals("file:///android_res/raw/welcome.html", shadowOf(page).getLastLoadedUrl());
		welcome.findViewById(R.id.btn_welcome_ok).performClick();
		assertTrue(welcome.isFinishing());
	}
}
