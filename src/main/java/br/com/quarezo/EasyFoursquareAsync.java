package br.com.quarezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.quarezo.criterias.VenuesCriteria;
import br.com.quarezo.listeners.AccessTokenRequestListener;
import br.com.quarezo.listeners.FoursquareVenuesResquestListener;
import br.com.quarezo.models.Venue;

import java.util.ArrayList;

/**
 * Foursquare client for an activity: signs the user in through Foursquare's OAuth token flow in a
 * WebView dialog, and searches venues off the UI thread.
 */
public class EasyFoursquareAsync {
	/** The sign-in base URL and the app's client id are settings, like the API base URL. */
	static final String OAUTH_BASE_URL = System.getProperty("foursquare.oauth.base", "https://foursquare.com/oauth2/");
	static final String CLIENT_ID = System.getProperty("foursquare.client.id", "YOUR_FOURSQUARE_CLIENT_ID");
	static final String CALLBACK_URL = "beewear://foursquare-callback";

	private Activity activity;

	public EasyFoursquareAsync(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A stored token is granted at once. Otherwise the sign-in page opens; its token is stored and
	 * granted, a denial or a closed dialog asks for authentication, and a failure is an error.
	 */
	public void requestAccess(final AccessTokenRequestListener listener) {
		String token = EasyFoursquare.getAccessToken(activity);
		if (token != null) {
			listener.onAccessGrant(token);
			return;
		}
		final Dialog dialog = new Dialog(activity);
		WebView webView = new WebView(activity);
		dialog.setContentView(webView);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				listener.onRequiredAuthenticate();
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				dialog.dismiss();
				// The token comes in the fragment, an error in the query.
				Uri uri = Uri.parse(url.replace('#', '?'));
				String access_token = uri.getQueryParameter("access_token");
				String error = uri.getQueryParameter("error");
				if (access_token != null) {
					EasyFoursquare.saveAccessToken(activity, access_token);
					listener.onAccessGrant(access_token);
				} else if ("access_denied".equals(error)) {
					listener.onRequiredAuthenticate();
				} else {
					listener.onError(error);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				dialog.dismiss();
				listener.onError(description);
			}
		});
		webView.loadUrl(OAUTH_BASE_URL + "authenticate?client_id=" + Uri.encode(CLIENT_ID)
				+ "&response_type=token&redirect_uri=" + Uri.encode(CALLBACK_URL));
		dialog.show();
	}

	public void getVenuesNearby(final FoursquareVenuesResquestListener listener, VenuesCriteria criteria) {
		final EasyFoursquare fsq = new EasyFoursquare(activity);
		new AsyncTask<VenuesCriteria, Void, ArrayList<Venue>>() {
			@Override
			protected ArrayList<Venue> doInBackground(VenuesCriteria... criterias) {
				return fsq.getVenuesNearby(criterias[0]);
			}

			@Override
			protected void onPostExecute(ArrayList<Venue> venues) {
				if (venues != null) {
					listener.onVenuesFetched(venues);
				} else {
					listener.onError(fsq.getLastError());
				}
			}
		}.execute(criteria);
	}
}
