/*
 * Registers the device for push messages in two steps on a background thread. It first obtains a
 * registration ID from GoogleCloudMessaging, then posts that ID with the given user ID as a
 * URL-encoded form to the bridge server's register-device endpoint. The outcome is gathered in a
 * RegisterResult inside doInBackground and passed to the caller's RegisterCallbackListener in
 * onPostExecute, which calls one of its two methods. The gcm instance is created on first use and
 * kept on this object for later calls.
 */
package info.calrerio.android.beewear;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class PushAPI {
    private static String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
    /**
     * The base is read from the system property beewear.bridge.base, with a built-in default, and
     * endpoint names are appended to it directly, so it must end with a slash.
     */
    private static String BRIDGE_SERVER_BASE_URL = System.getProperty("beewear.bridge.base", "https://bridge.example/services/wearswarm/");

    private Context context;
    /**
     * Created lazily inside the background task on the first register call, then reused by later
     * calls on the same PushAPI.
     */
    private GoogleCloudMessaging gcm;


    public PushAPI(Context c) {
        context = c;
    }

    /**
     * Returns at once; all network work runs in an AsyncTask, and the listener is called from
     * onPostExecute, which runs on the main thread.
     */
    public void register(final long fsq_user_id, final RegisterCallbackListener listener) {
        new AsyncTask<Void, Void, RegisterResult>() {
            @Override
            protected RegisterResult doInBackground(Void... params) {
                RegisterResult result = new RegisterResult();
                DefaultHttpClient http_client = null;

                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // This call blocks while it contacts the messaging service, which is why it
                    // sits in doInBackground; a null ID stops here without contacting the bridge
                    // server.
                    String registration_id = gcm.register(PushAPI.GCM_PROJECT_NUMBER);
                    if (registration_id == null) {
                        result.is_success = false;
                        result.error_str = "Can not register to GoogleCloudMessaging service.";
                    }
                    else {
                        result.registration_id = registration_id;
                        Log.d("info.calrerio.android.beewear", "PushAPI - Fetched the GCM Registration ID");

                        // Send the registration ID to the bridge server, so that it can push messages to this device
                        HttpPost request = new HttpPost(new URI(PushAPI.BRIDGE_SERVER_BASE_URL + "register-device"));
                        List<NameValuePair> req_params = new ArrayList<NameValuePair>();
                        // The user ID is sent as its decimal text, so 12345 becomes "12345".
                        req_params.add(new BasicNameValuePair("fsq_user_id", "" + fsq_user_id));
                        req_params.add(new BasicNameValuePair("gcm_regist_id", registration_id));
                        // Encoded as a UTF-8 form body, shaped like
                        // fsq_user_id=12345&gcm_regist_id=<id>.
                        request.setEntity(new UrlEncodedFormEntity(req_params, "UTF-8"));
                        http_client = new DefaultHttpClient();
                        HttpResponse response = http_client.execute(request);
                        // Only status 200 counts as success; any other code, including other 2xx
                        // codes, is reported as a failure.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            Log.d("info.calrerio.android.beewear", "PushAPI - Register to the bridge server: successed");
                            result.is_success = true;
                        }
                        else {
                            Log.d("info.calrerio.android.beewear", "PushAPI - Register to the bridge server: failed");
                            result.is_success = false;
                            // On failure the response body, read as UTF-8, becomes the error text;
                            // reading it can itself throw IOException, which the catch below
                            // handles.
                            result.error_str = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                        }
                    }
                }
                catch (IOException e) {
                    // IO failures from GCM registration, from sending the request or from reading
                    // the body all end here; registration_id may already be set, but with
                    // is_success false the listener only receives the error text.
                    Log.d("info.calrerio.android.beewear", "PushAPI - Register to the bridge server: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    result.is_success = false;
                    result.error_str = e.getLocalizedMessage();
                }
                catch (URISyntaxException e) {
                    // Raised when the base URL plus "register-device" does not form a valid URI.
                    Log.d("info.calrerio.android.beewear", "PushAPI - Register to the bridge server: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    result.is_success = false;
                    result.error_str = e.getLocalizedMessage();
                }
                finally {
                    // Released only once the response body has been read, and on errors too.
                    if (http_client != null) {
                        http_client.getConnectionManager().shutdown();
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(RegisterResult result) {
                // Exactly one listener method runs per completed task: the ID on success, or the
                // error text otherwise.
                if (result.is_success) {
                    listener.onRegisterSucceeded(result.registration_id);
                }
                else {
                    listener.onRegisterFailed(result.error_str);
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Carries the outcome from the background thread to onPostExecute; registration_id is only
     * passed on when is_success is true, and error_str can be null when an exception has no
     * message.
     */
    private class RegisterResult {
        public boolean is_success;
        public String registration_id;
        public String error_str;
    }

    public interface RegisterCallbackListener extends EventListener {
        public void onRegisterSucceeded(String registration_id);
        public void onRegisterFailed(String error_str);
    }
}
