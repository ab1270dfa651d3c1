package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationClient;

import info.calrerio.android.beewear.MainActivity;
import info.calrerio.android.beewear.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Starts the app as its user would, on Robolectric (the phone) with the stand-ins of stubs/:
 * launch, Foursquare sign-in, the welcome page, then a position near Tokyo Station, and prints
 * what each screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		Device device = new Device();
		device.installPlayServices();
		System.out.println("Stand-in Foursquare and bridge server: " + server.url());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		device.settle();
		System.out.println("\n== Launch: the Foursquare sign-in page opens");
		String page = signInPage();
		System.out.println(page.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
		System.out.println("-- tapping Allow");
		allow(page);
		device.settle();

		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		show("First run: " + welcome.getClass().getSimpleName(), welcome);
		welcome.findViewById(info.calrerio.android.beewear.R.id.btn_welcome_ok).performClick();

		main.pause().resume();
		Location here = new Location("fused");
		here.setLatitude(35.681236);
		here.setLongitude(139.767125);
		here.setTime(System.currentTimeMillis());
		LocationClient.deliverLocation(device.getApp(), here);
		device.settle();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		device.settle();
		show("Venues near Tokyo Station", main.get());

		System.out.println("\n-- standing still: the service suggests the known venues nearby");
		ActivityRecognitionClient.deliverActivity(device.getApp(), DetectedActivity.STILL);
		device.settle();
		System.out.println("\n== Notifications");
		NotificationManager notifications = (NotificationManager) device.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			StringBuilder line = new StringBuilder("* " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
				line.append(" [" + notification.actions[i].title + "]");
			}
			System.out.println(line);
		}
	}

	/** The WebView of the sign-in dialog. */
	public static WebView signInWebView() {
		return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The page that the sign-in dialog's WebView loads. */
	public static String signInPage() throws Exception {
		return read(shadowOf(signInWebView()).getLastLoadedUrl());
	}

	/** Follows the page's Allow link, as the WebView would, and hands the redirect to the app. */
	public static void allow(String page) throws Exception {
		WebView webView = signInWebView();
		String base = shadowOf(webView).getLastLoadedUrl();
		String link = page.replaceAll("(?s).*href=\"([^\"]*allow=1)\".*", "$1").replace("&amp;", "&");
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(base), link).openConnection();
		// Redirects stay unfollowed so that the Location header, the callback URL, goes to the
		// app's WebViewClient instead of being loaded.
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}

	static String read(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		in.close();
		return text;
	}

	/** Prints the texts that the activity shows, the action bar and list rows included. */
	public static void show(String title, Activity activity) {
		System.out.println("\n== " + title);
		for (String line : screen(activity)) {
			System.out.println(line);
		}
	}

	/** The texts that the activity shows, list rows as "* " and their texts joined by " | ". */
	public static List<String> screen(Activity activity) {
		List<String> lines = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), lines, "");
		return lines;
	}

	private static void collect(View view, List<String> lines, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			lines.add(indent + "[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				List<String> row = new ArrayList<String>();
				collect(list.getAdapter().getView(i, null, list), row, "");
				lines.add(indent + "* " + String.join(" | ", row));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), lines, indent);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			lines.add(indent + ((TextView) view).getText());
		}
	}
}
