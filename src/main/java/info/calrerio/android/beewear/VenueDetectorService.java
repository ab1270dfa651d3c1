package info.calrerio.android.beewear;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.util.SparseArray;
import android.widget.Toast;

import br.com.quarezo.EasyFoursquare;
import br.com.quarezo.criterias.CheckInCriteria;
import br.com.quarezo.criterias.VenuesCriteria;
import br.com.quarezo.listeners.AccessTokenRequestListener;
import br.com.quarezo.models.Checkin;
import br.com.quarezo.models.PhotoItem;
import br.com.quarezo.models.Photos;
import br.com.quarezo.models.PhotosGroup;
import br.com.quarezo.models.User;
import br.com.quarezo.models.Venue;
import br.com.quarezo.models.Venues;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The same instance serves start intents (it returns START_STICKY) and bound clients; onBind hands
 * out the RequestHandler Messenger, so bound clients reach it only through messages.
 */
public class VenueDetectorService extends Service {

    /**
     * Command codes a bound client puts in Message.arg1; RequestHandler answers with the paired
     * *_REPLY code in Message.what, not in arg1.
     */
    public static final int MESSAGE_ID_CMD_VENUE_DETECT = 100;
    public static final int MESSAGE_ID_CMD_FETCH_CURRENT_LOCATION = 101;
    public static final int MESSAGE_ID_CMD_FETCH_CURRENT_LOCATION_REPLY = 102;
    public static final int MESSAGE_ID_CMD_FETCH_LOGS = 103;
    public static final int MESSAGE_ID_CMD_FETCH_LOGS_REPLY = 104;
    /**
     * Status values from getStatus, also sent under the STATUS key of a location reply;
     * BATTERY_LOW wins over UPDATING_VENUE_LIST when both hold.
     */
    public static final int SERVICE_STATUS_DEFAULT = 200;
    public static final int SERVICE_STATUS_UPDATING_VENUE_LIST = 201;
    public static final int SERVICE_STATUS_BATTERY_LOW = 202;

    /**
     * Action strings that choose a branch in processStartIntentAction. The alarm, location and
     * activity actions are set on broadcasts aimed at AppBroadcastReceiver, while the check-in,
     * exclude and dismiss actions are set on PendingIntents that start this service directly from
     * notification buttons and swipes.
     */
    public static final String INTENT_ACTION_CHECKIN = "intent_action_checkin";
    public static final String INTENT_ACTION_EXCLUDE_SUGGEST = "intent_action_exclude_suggest";
    public static final String INTENT_ACTION_DISMISS_SUGGEST = "intent_action_dismiss_suggest";
    public static final String INTENT_ACTION_ALARM_FOR_UPDATE_VENUE_DB = "intent_alarm_update_venue_db";
    public static final String INTENT_ACTION_ALARM_FOR_DETECT_AND_NOTIFY_NEAR_VENUES = "intent_action_alarm_detect_and_notify_near_venues";
    public static final String INTENT_ACTION_WEARABLE_SEARCH_NEAR_ALL_VENUES = "intent_action_wearable_search_near_all_venues";
    public static final String INTENT_ACTION_LOCATION_REQUEST = "intent_action_location_request";
    public static final String INTENT_ACTION_ACTIVITY_RECOG_ONESHOT_REQUEST = "intent_action_activity_recog_oneshot_request";
    public static final String INTENT_ACTION_SERVICE_RESTART = "intent_action_service_restart";
    public static final String INTENT_ACTION_SEND_DEBUG_LOGS = "intent_action_send_logs";

    private SharedPreferences preferences;
    /**
     * Shared image loader; notifyVenues loads the first venue's photo through it synchronously in
     * a background task, with the options built in onCreate.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions;
    private DataStore dataStore;
    private Helper helper;
    private boolean isLoggerEnable = false;
    private boolean isDebugMode = false;

    /**
     * Client for the venue service; null until the first onStartCommand outside low battery
     * creates it, and its being non-null is what marks the service as already set up.
     */
    protected EasyFoursquare fsq;
    /**
     * Venue shown in the phone-only summary notification, or null when no summary is showing;
     * notifyVenues compares its id with the first target venue so the same summary is not posted
     * again.
     */
    private NotifiedItem notifiedSummaryItem;
    /**
     * Ties one posted per-venue notification to its venue.
     */
    static class NotifiedItem {
        public VenueData venue;
    }
    /**
     * Map from notification id to the venue notified under it. Ids come from put(NotifiedItem) in
     * rising order, so per-venue notifications use a small id range far below the fixed summary,
     * general and ongoing ids.
     */
    static class NotifiedItems extends SparseArray<NotifiedItem> {
        private int lastNotifiedId = -1;

        public NotifiedItems() {}

        /**
         * Linear scan over every entry, skipping items without a venue; returns the first
         * notification id whose venue id matches, or -1. With entries {0: A, 1: B}, asking for B
         * gives 1 and asking for C gives -1.
         */
        public int getNotificationIdByVenueId(String venue_id) {
            for (int i = 0; i < this.size(); i++) {
                int key = this.keyAt(i);
                NotifiedItem item = this.get(key);
                if (item.venue == null) { continue; }
                if (item.venue.getId().equals(venue_id)) { return key; }
            }
            return -1;
        }
        /**
         * Returns null when the venue is not tracked; -1 works as the not-found marker because put
         * never hands out a negative id.
         */
        public NotifiedItem getByVenueId(String venue_id) {
            int notification_id = getNotificationIdByVenueId(venue_id);
            if (notification_id != -1) {
                return this.get(notification_id);
            }
            return null;
        }
        /**
         * Allocates the next id: the first put into an empty map gets 0, later ones 1, 2, 3 and so
         * on, and the counter starts over at 0 after Integer.MAX_VALUE. Since emptiness resets the
         * counter, once every entry is removed the next venue reuses id 0. The two-argument put
         * inside is SparseArray's own, so this overload only adds the counter.
         */
        public int put(NotifiedItem notifiedItem) {
            if (this.size() == 0 || this.lastNotifiedId == Integer.MAX_VALUE) {
                this.lastNotifiedId = 0;
            } else {
                this.lastNotifiedId++;
            }
            this.put(this.lastNotifiedId, notifiedItem);
            return this.lastNotifiedId;
        }
        /**
         * Last id handed out, or -1 before any put.
         */
        public int getLastNotifiedId() { return this.lastNotifiedId; }
    }
    /**
     * Per-venue grouped notifications now posted, so a venue found again is not reposted and
     * dismissals can find the id to cancel.
     */
    private NotifiedItems notifiedWearableItems;

    /**
     * Most recent request built by launchLocationRequest; replaced whole on every relaunch.
     */
    private LocationRequest locationRequest;
    /**
     * Location client plus the PendingIntent its updates go through: a broadcast to
     * AppBroadcastReceiver with INTENT_ACTION_LOCATION_REQUEST that returns here as a start
     * intent.
     */
    private LocationClient locationClient;
    private PendingIntent locationPendingIntent;
    /**
     * Activity recognition client and the broadcast PendingIntent for its results; requests are
     * made one at a time by launchActivityRecogOneshotRequest and removed when a result arrives.
     */
    private ActivityRecognitionClient activityRecogClient;
    private PendingIntent activityRecogPendingIntent;
    /**
     * Wearable API client; googleApiClientListener holds the callback of the latest
     * initGoogleApiClient call until the connection succeeds.
     */
    private GoogleApiClient googleApiClient;
    private AsyncProcessListener googleApiClientListener;
    /**
     * Request codes that keep this service's PendingIntents apart. The check-in and exclude codes
     * are bases that a notification id is added to: notification 0 gets 10 and 20, notification 3
     * gets 13 and 23. Extras are not part of PendingIntent identity, so without these offsets
     * FLAG_UPDATE_CURRENT would make every notification share one intent carrying the last
     * VENUE_ID.
     */
    private final int PENDING_INTENT_REQCODE_LOCATION_REQUEST = 30;
    private final int PENDING_INTENT_REQCODE_ACTIVITY_RECOG_REQUEST = 40;
    private final int PENDING_INTENT_REQCODE_ALARM_FOR_RESTARTING_SERVICE = 50;
    private final int PENDING_INTENT_REQCODE_ALARM_FOR_DETECT_NOTIFY_NEAR_VENUES = 60;
    private final int PENDING_INTENT_REQCODE_CONTENT_INTENT = 1;
    private final int PENDING_INTENT_REQCODE_DELETE_INTENT = 2;
    private final int PENDING_INTENT_REQCODE_ALL_DELETE_INTENT = 3;
    private final int PENDING_INTENT_REQCODE_BASE_ACTION_CHECKIN = 10;
    private final int PENDING_INTENT_REQCODE_BASE_EXCLUDE_SUGGEST = 20;
    private final int PENDING_INTENT_REQCODE_ALARM_FOR_UPDATE_VENUE_DB = 100;
    /**
     * Fixed notification ids: one summary for the suggestion group, one for feedback messages, one
     * ongoing notice while the venue list updates. The access-error branch in onStartCommand also
     * posts under the summary id.
     */
    private final int SUMMARY_NOTIFICATION_ID = 10000000;
    private final int GENERAL_NOTIFICATION_ID = 10000010;
    private final int ONGOING_NOTIFICATION_ID = 10000020;
    private final String NOTIFICATION_GROUP_KEY_NEAR_VENUES = "group_key_near_venues";
    /**
     * At most this many venues come out of one detectNearKnownVenues call.
     */
    private final int VENUE_SUGGEST_MAX_LIMIT_NUM = 3;
    /**
     * Non-still activity results after which no further recognition is requested for the waiting
     * venues; onLocationChanged resets the count on every fix.
     */
    private final int ACTIVITY_RECOG_UNGOOD_COUNT_MAX_LIMIT = 15;
    /**
     * Detection interval in milliseconds passed with each activity recognition request.
     */
    private final int USER_ACTIVITY_DELAY_ONESHOT_UPDATE = 4000; // msec
    /**
     * 60*60*48*1000 = 172,800,000 ms, which still fits in an int; updateVenueDatabase skips
     * fetching while the last fetch is younger than this.
     */
    private final int VENUE_FETCH_EXPIRES = 60 * 60 * 48 * 1000; // 48 hours, msec
    /**
     * A last known fix must be younger than this, 3,600,000 ms, for initLocationClient to adopt it
     * as the current location.
     */
    private final int INITIAL_USE_THRESHOLD_LAST_LOCATION = 60 * 60 * 1000; // 60min, msec
    /**
     * Age limit of 1,200,000 ms for using currentLocation as the position of a dismissal when the
     * intent carries none.
     */
    private final int NOTIFICATION_ACTION_DEFAULT_USE_THRESHOLD_LAST_LOCATION = 60 * 20 * 1000; // 20min, msec
    /**
     * Repeat interval of the venue-database alarm; a firing only fetches when the 48 hour and
     * night-hour checks in updateVenueDatabase both pass.
     */
    private final long ALARM_MANAGER_INTERVAL_UPDATE_VENUE_DB = 1000 * 60 * 60; // 1hour, msec
    /**
     * Earlier fixes kept for averaging; onLocationChanged trims the list to this many before
     * appending the new fix, so it can briefly hold four.
     */
    private final int RECENT_LOCATIONS_LIMIT = 3;
    /**
     * A speed above this between beforeLocation and a new fix marks the new fix as a jump to
     * ignore.
     */
    private final int LOCATION_THRESHOLD_VALID_SPEED_KM_PER_HOUR = 90;
    /**
     * A rejected fix still becomes beforeLocation when it lies within this many meters of the
     * average of recent fixes.
     */
    private final double LOCATION_INVALID_CORRECT_THRESHOLD_DISTANCE_METER = 2000; // 2km
    /**
     * Mobility prediction settings: the search walks along the heading up to 5000 in steps of half
     * the 40 probe range, travel times are scaled to 70%, a shortened interval must be at least 10
     * s and a lengthened one at most 600 s, and prediction is skipped below an average of 1 km/h.
     */
    private final int MOBILITY_PREDICTION_FIND_MAX_METER = 5000; // 5km
    private final int MOBILITY_PREDICTION_FIND_RANGE_EACH_METER_AT_LINE = 40;
    private final int MOBILITY_PREDICTION_LENGTHEN_INTERVAL_MAXIMUM_TRAVEL_SEC = 10 * 60; // 10min
    private final int MOBILITY_PREDICTION_SHORTEN_INTERVAL_MINIMUM_TRAVEL_SEC = 10; // 10sec
    private final double MOBILITY_PREDICTION_VALID_MINIMUM_RECENT_AVERAGE_SPEED_KM_PER_HOUR = 1.0;
    private final double MOBILITY_PREDICTION_LOCATION_UPDATE_INTERVAL_MARGIN_TRAVEL_TIME_COEFFICIENT = 0.7; // 70%
    /**
     * Active mode lasts 30 s after the latest requestActiveUpdateMode call and asks for fixes as
     * often as every 20 s.
     */
    private final long ACTIVE_UPDATE_MODE_EXPIRES_MSEC = 30 * 1000; // 30sec
    private final int LOCATION_REQUEST_INTERVAL_SEC_WHEN_ACTIVE_UPDATE_MODE = 20; // 20sec

    /**
     * Classifier trained from pairs of consecutive check-ins; trainBayesAfterContexts retrains it
     * from the whole stored history.
     */
    private BayesAfterContexts bayesAfterContexts;

    /**
     * Recent fixes, oldest first, used for the jump-check average and for the speed and heading in
     * mobility prediction.
     */
    private LinkedList<Location> recentLocations;
    /**
     * Latest fix received, whether accepted or not; the Messenger location reply and the 10 second
     * detect alarm both read it.
     */
    private Location currentLocation;
    /**
     * Fix that the next movement check measures against. It advances only when a fix is fully
     * handled (no venues, immediate notification, or a still or tilting result) or when a rejected
     * fix lies near the recent average; onUserActivityChanged treats currentLocation ==
     * beforeLocation as already handled.
     */
    private Location beforeLocation;
    /**
     * Time of the latest active-mode request, or -1 when active mode is off.
     */
    private long lastActiveModeRequestedAt;
    /**
     * While true, every action except the two battery ones is dropped and the service stops
     * itself.
     */
    private boolean isBatteryLow;
    /**
     * Venues found for the current fix that wait for an activity result before being notified;
     * null when nothing waits.
     */
    private ArrayList<VenueData> currentDetectedVenues;
    /**
     * Fastest interval in seconds of the request now running; compared with predicted travel times
     * and with the active-mode value.
     */
    private int currentLocationRequestIntervalSec;
    /**
     * Default fastest interval in seconds for the chosen precision mode; recomputed on every
     * launchLocationRequest call.
     */
    private int defaultLocationRequestIntervalSec;
    /**
     * Consecutive non-still activity results seen for the waiting venues.
     */
    private int activityRecogUngoodCount;
    /**
     * Turns away a second updateVenueDatabase run while one is in flight, and feeds getStatus.
     */
    private boolean isUpdatingVenueList;

    /**
     * Binder returned by onBind; RequestHandler keeps only a weak reference back to the service.
     */
    protected Messenger serviceMessenger = new Messenger(new RequestHandler(this));
    private Logger logger = Logger.getInstance();

    /**
     * Only builds state; connecting clients and requesting access wait for onStartCommand.
     */
    @Override
    public void onCreate() {
        log_d("onCreate");
        this.dataStore = new DataStore(this.getApplicationContext());
        this.helper = new Helper(this.getApplicationContext());
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Photos are stretched exactly to the target size and cached in memory and on disk, so
        // notifying the same venue again can be served from the cache.
        this.imageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .build();
        this.locationPendingIntent = null;
        this.activityRecogPendingIntent = null;
        this.googleApiClient = null;
        this.googleApiClientListener = null;
        this.recentLocations = new LinkedList<Location>();
        this.currentLocation = null;
        this.beforeLocation = null;
        this.lastActiveModeRequestedAt = -1;
        // The low-battery check applies only when the shut-down-on-low-battery preference (default
        // on) is set; otherwise the service never starts out as low.
        if (this.preferences.getBoolean(getResources().getString(R.string.preference_item_service_shutdown_when_low_battery_key), true)) {
            this.isBatteryLow = isCheckBatteryLow();
        } else {
            this.isBatteryLow = false;
        }
        this.currentDetectedVenues = new ArrayList<VenueData>();
        this.currentLocationRequestIntervalSec = 0;
        this.defaultLocationRequestIntervalSec = 0;
        this.activityRecogUngoodCount = 0;
        this.isUpdatingVenueList = false;

        this.fsq = null;
        this.notifiedSummaryItem = null;
        this.notifiedWearableItems = new NotifiedItems();
        this.bayesAfterContexts = new BayesAfterContexts();
        this.logger = Logger.getInstance();
        this.isDebugMode = this.preferences.getBoolean(getResources().getString(R.string.preference_item_debug_mode_key), false);
        this.isLoggerEnable = this.preferences.getBoolean(getResources().getString(R.string.preference_item_debug_logging_key), false);
        // The tracking map starts empty here, so notifications left by an earlier process could
        // never be matched and cancelled later; clearing them all keeps the screen in step with
        // the map.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        notificationManager.cancelAll();
    }

    /**
     * Returns START_STICKY, so after being killed the service is restarted with a null intent,
     * which ends in the no-action branch below.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log_d("onStartCommand");
        // A set-up service (client present) or one low on battery skips setup; when not low it
        // only reconnects clients that dropped. Low on battery and not yet set up, setup is
        // skipped entirely and the service stops itself further down.
        if (this.isBatteryLow || this.fsq != null) {
            if (!this.isBatteryLow) {
                if (this.locationClient == null || !this.locationClient.isConnected()) {
                    log_w("onStartCommand - locationClient is invalid");
                    this.initLocationClient();
                }
                if (this.activityRecogClient == null || !this.activityRecogClient.isConnected()) {
                    log_w("onStartCommand - activityRecogClient is invalid");
                    this.initActivityRecogClient();
                }
            }
        } else {
            // First start: log the version, train the model from stored histories, create the
            // client and ask for access. Everything else waits until access is granted.
            this.logger = Logger.getInstance();
            log_d("onStartCommand - Initializing");
            if (isLoggerEnable) {
                PackageInfo info;
                String version_name = null;
                int version_code = -1;
                try {
                    PackageManager pm = this.getPackageManager();
                    info = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
                    version_name = info.versionName;
                    version_code = info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {}
                if (version_name != null) {
                    this.log_d("onStartCommand - Version = " + version_name + "(" + version_code + ")");
                }
            }
            this.trainBayesAfterContexts();
            this.fsq = new EasyFoursquare(this.getApplicationContext());
            // On grant, push registration and a blocking venue update run in the background; the
            // Play services clients connect only afterwards on the main thread, so location fixes
            // start arriving after the venue update attempt has finished.
            this.fsq.requestAccess(new AccessTokenRequestListener() {
                @SuppressLint("NewApi")
                @Override
                public void onAccessGrant(String accessToken) {
                    log_d("onHandleIntent - 4sq OnAccessGrant");
                    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void[] objects) {
                            log_d("onHandleIntent - Async task running...");
                            registerGCMAndBridgeServer();
                            // A null listener makes updateVenueDatabase wait for its own task,
                            // which is what holds onPostExecute back until the fetch attempt is
                            // over.
                            updateVenueDatabase(null);
                            return true;
                        }
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            log_d("onHandleIntent - Async task done.");
                            initLocationClient();
                            initActivityRecogClient();
                            initGoogleApiClient(null);
                        }
                    };
                    // From Honeycomb on, plain execute runs AsyncTasks one after another on a
                    // single thread; the pool executor lets this task run beside the others. Older
                    // releases already run execute in parallel. The same pattern recurs for every
                    // task in this class.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        task.execute();
                    } else {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                // Without access the service has no venue data, so the user is told authentication
                // is needed; the message uses the summary notification id.
                @Override
                public void onError(String errorMsg) {
                    log_d("onHandleIntent - 4sq OnError");
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getResources().getString(R.string.general_message_require_auth_title))
                            .setContentText(getResources().getString(R.string.general_message_require_auth_text));
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    notificationManager.notify(SUMMARY_NOTIFICATION_ID, notificationBuilder.build());
                }
                @Override public void onRequiredAuthenticate() {}
            });
            // The hourly update alarm is armed only when background operation (default on) is
            // enabled.
            boolean is_service_enabled = this.preferences.getBoolean(getString(R.string.preference_item_background_service_key), true);
            if (is_service_enabled) {
                this.launchIntervalAlarmForUpdateVenueDatabase();
            }
        }
        // Every start, first or later, then dispatches its action.
        if (intent != null && intent.getAction() != null) {
            processStartIntentAction(intent);
        } else {
            log_d("onStartCommand - Not specified action");
        }
        // Checked again after dispatch because a battery action may have just set the flag.
        if (this.isBatteryLow) {
            log_i("onStartCommand - Stop self; because battery is low");
            this.stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Location updates are removed before disconnecting, activity updates with the stored
     * PendingIntent; only connected clients are touched, then the hourly alarm is cancelled and
     * the stores released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log_d("onDestroy");
        this.disconnectLocationClient();
        if (this.activityRecogClient != null && this.activityRecogClient.isConnected()) {
            try {
                this.activityRecogClient.removeActivityUpdates(this.activityRecogPendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.activityRecogClient.disconnect();
            this.activityRecogClient = null;
        }
        if (this.googleApiClient != null && this.googleApiClient.isConnected()) {
            this.googleApiClient.disconnect();
            this.googleApiClient = null;
        }
        this.cancelIntervalAlarmForUpdateVenueDatabase();
        this.fsq = null;
        this.dataStore = null;
        this.bayesAfterContexts = null;
    }

    /**
     * Bound clients get the Messenger binder; RequestHandler describes the message protocol.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return this.serviceMessenger.getBinder();
    }

    /**
     * Dispatches a start intent by action and returns whether the action was known. The battery
     * actions come before the low-battery gate so they are handled even while low; every later
     * action is dropped while the battery is low. Branches end by calling
     * AppBroadcastReceiver.releaseWakeLock, either at once or through the listener when their
     * asynchronous work finishes.
     */
    public boolean processStartIntentAction(Intent intent) {
        boolean is_handled;
        final String action = intent.getAction();
        if (INTENT_ACTION_LOCATION_REQUEST.equals(action)) {
            log_i("processStartIntentAction - Action: INTENT_ACTION_LOCATION_REQUEST");
            // Deferred work for the previous fix is cancelled first, so a queued detect alarm or
            // activity result cannot act on an older position.
            this.cancelAlarmForDetectAndNotifyNearVenues();
            this.cancelActivityRecogOneshotRequest();
            // The location client attaches the fix to the broadcast under this key.
            Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
            onLocationChanged(location, new AsyncProcessListener() {
                @Override
                public void onSuccess() { AppBroadcastReceiver.releaseWakeLock(); }
                @Override
                public void onFailure() { AppBroadcastReceiver.releaseWakeLock(); }
            });
            is_handled = true;
        } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
            log_i("processStartIntentAction - Action: ACTION_BATTERY_OKAY");
            this.isBatteryLow = false;
            AppBroadcastReceiver.releaseWakeLock();
            is_handled = true;
        } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            log_i("processStartIntentAction - Action: ACTION_BATTERY_LOW");
            // With the shut-down preference off, a low-battery broadcast is noted but the service
            // keeps running.
            if (this.preferences.getBoolean(getResources().getString(R.string.preference_item_service_shutdown_when_low_battery_key), true)) {
                this.isBatteryLow = true;
                // A null venue id clears every tracked notification, and false keeps these from
                // being recorded as user dismissals.
                this.dismissNotificationByVenueId(null, false, null);
                AppBroadcastReceiver.releaseWakeLock();
                this.stopSelf();
            } else {
                this.isBatteryLow = false;
                AppBroadcastReceiver.releaseWakeLock();
            }
            is_handled = true;
        } else if (this.isBatteryLow) {
            log_i("processStartIntentAction - Canceled; Because battery is low");
            this.stopSelf();
            AppBroadcastReceiver.releaseWakeLock();
            is_handled = true;
        } else if (INTENT_ACTION_ALARM_FOR_UPDATE_VENUE_DB.equals(action)) {
            log_i("processStartIntentAction - Action: INTENT_ACTION_ALARM_FOR_UPDATE_VENUE_DB");
            try {
                this.updateVenueDatabase(new AsyncProcessListener() {
                    @Override
                    public void onSuccess() { AppBroadcastReceiver.releaseWakeLock(); }
                    @Override
                    public void onFailure() { AppBroadcastReceiver.releaseWakeLock(); }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            is_handled = true;
        } else if (INTENT_ACTION_ACTIVITY_RECOG_ONESHOT_REQUEST.equals(action)) {
            log_i("processStartIntentAction - Action: INTENT_ACTION_ACTIVITY_RECOG_REQUEST");
            this.cancelActivityRecogOneshotRequest();
            // Only the most probable activity decides; its confidence is not checked.
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity most_probable_act = result.getMostProbableActivity();
            int activity_type = most_probable_act.getType();
            this.onUserActivityChanged(activity_type, new AsyncProcessListener() {
                @Override
                public void onSuccess() { AppBroadcastReceiver.releaseWakeLock(); }
                @Override
                public void onFailure() { AppBroadcastReceiver.releaseWakeLock(); }
            });
            is_handled = true;
        } else if (INTENT_ACTION_CHECKIN.equals(action)) {
            log_i("processStartIntentAction - Action: INTENT_ACTION_CHECKIN");
            // Check-in, exclude and dismiss all pause the detect alarm and activity request, do
            // their work, then arm a fresh detect alarm 10 s ahead, so detection runs again on
            // currentLocation after the user's choice and detectNearKnownVenues filters out the
            // venue just handled.
            this.cancelAlarmForDetectAndNotifyNearVenues();
            this.cancelActivityRecogOneshotRequest();
            String venue_id = intent.getStringExtra("VENUE_ID");
            // The fix from notification time travels with the action as parcel bytes, so the
            // check-in uses where the user was notified rather than where the device is now. The
            // actions built in this class set no CHECKIN_BROADCAST, which leaves the range to the
            // preference inside checkin.
            byte[] bytes = intent.getByteArrayExtra("CHECKIN_LOCATION");
            Location location = helper.unparcelLocationObject(bytes);
            String broadcast = intent.getStringExtra("CHECKIN_BROADCAST");
            this.checkin(venue_id, location, broadcast);
            this.launchAlarmForDetectAndNotifyNearVenues();
            AppBroadcastReceiver.releaseWakeLock();
            is_handled = true;
        } else if (INTENT_ACTION_EXCLUDE_SUGGEST.equals(action)) {
            log_i("processStartIntentAction - Action: INTENT_ACTION_EXCLUDE_SUGGEST");
            this.cancelAlarmForDetectAndNotifyNearVenues();
            this.cancelActivityRecogOneshotRequest();
            String venue_id = intent.getStringExtra("VENUE_ID");
            this.excludeSuggestVenue(venue_id);
            this.launchAlarmForDetectAndNotifyNearVenues();
            AppBroadcastReceiver.releaseWakeLock();
            is_handled = true;
        } else if (INTENT_ACTION_DISMISS_SUGGEST.equals(action)) {
            log_i("processStartIntentAction - Action: INTENT_ACTION_DISMISS_SUGGEST");
            this.cancelAlarmForDetectAndNotifyNearVenues();
            this.cancelActivityRecogOneshotRequest();
            String venue_id = intent.getStringExtra("VENUE_ID");
            Location location = null;
            // Position for the DISMISS history: the NOTIFIED_LOCATION extra when present, else
            // currentLocation when it is under 20 minutes old. Example: a fix taken 15 minutes ago
            // is used; one 25 minutes old gives null, and no positioned DISMISS history is saved.
            if (intent.getByteArrayExtra("NOTIFIED_LOCATION") != null) {
                byte[] bytes = intent.getByteArrayExtra("NOTIFIED_LOCATION");
                location = helper.unparcelLocationObject(bytes);
            } else if (this.currentLocation != null && System.currentTimeMillis() - NOTIFICATION_ACTION_DEFAULT_USE_THRESHOLD_LAST_LOCATION < this.currentLocation.getTime()) {
                location = this.currentLocation;
            }
            // Without the extra, a dismissal counts as the user's. The delete intent of per-venue
            // notifications carries no VENUE_ID, so swiping one of them dismisses every tracked
            // venue.
            boolean is_by_user = intent.getBooleanExtra("DISMISS_BY_USER", true);
            this.dismissNotificationByVenueId(venue_id, is_by_user, location);
            this.launchAlarmForDetectAndNotifyNearVenues();
            AppBroadcastReceiver.releaseWakeLock();
            is_handled = true;
        } else if (INTENT_ACTION_ALARM_FOR_DETECT_AND_NOTIFY_NEAR_VENUES.equals(action)) {
            log_i("processStartIntentAction - Action: INTENT_ACTION_ALARM_FOR_DETECT_AND_NOTIFY_NEAR_VENUES");
            this.detectAndNotifyNearKnownVenues(new AsyncProcessListener() {
                @Override
                public void onSuccess() { AppBroadcastReceiver.releaseWakeLock(); }
                @Override
                public void onFailure() { AppBroadcastReceiver.releaseWakeLock(); }
            });
            is_handled = true;
        } else if (INTENT_ACTION_WEARABLE_SEARCH_NEAR_ALL_VENUES.equals(action)) {
            log_i("processStartIntentAction - Action: INTENT_ACTION_WEARABLE_SEARCH_NEAR_VENUES");
            this.searchAndNotifyNearAllVenues(new AsyncProcessListener() {
                @Override
                public void onSuccess() { AppBroadcastReceiver.releaseWakeLock(); }
                @Override
                public void onFailure() { AppBroadcastReceiver.releaseWakeLock(); }
            });
            is_handled = true;
        } else if (INTENT_ACTION_SERVICE_RESTART.equals(action)) {
            log_i("processStartIntentAction - Action: INTENT_ACTION_SERVICE_RESTART");
            AppBroadcastReceiver.releaseWakeLock();
            is_handled = true;
        } else if (INTENT_ACTION_SEND_DEBUG_LOGS.equals(action)) {
            log_i("processStartIntentAction - Action: INTENT_ACTION_SEND_DEBUG_LOGS");
            this.sendDebugLogs(new AsyncProcessListener() {
                @Override
                public void onSuccess() { AppBroadcastReceiver.releaseWakeLock(); }
                @Override
                public void onFailure() { AppBroadcastReceiver.releaseWakeLock(); }
            });
            is_handled = true;
        } else {
            log_w("processStartIntentAction - Action: UNKNOWN");
            AppBroadcastReceiver.releaseWakeLock();
            is_handled = false;
        }
        return is_handled;
    }

    /**
     * Battery-low status wins over an update in progress; otherwise the default is returned.
     */
    public int getStatus() {
        int status = SERVICE_STATUS_DEFAULT;
        if (isBatteryLow) {
            status = SERVICE_STATUS_BATTERY_LOW;
        } else if (isUpdatingVenueList) {
            status = SERVICE_STATUS_UPDATING_VENUE_LIST;
        }
        return status;
    }

    /**
     * Null before any fix arrives or a last known fix is adopted.
     */
    public Location getLastLocation() {
        return this.currentLocation;
    }

    /**
     * Buffered lines from the shared logger, used by the FETCH_LOGS reply.
     */
    public String[] getLogs() { return this.logger.getLogs(); }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * intent without registering anything. The raw EXTRA_LEVEL is compared as it is, not turned
     * into a percentage with EXTRA_SCALE; a missing level reads as -1 and counts as not low.
     */
    public boolean isCheckBatteryLow() {
        boolean is_low = false;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent battery = this.getApplicationContext().registerReceiver(null, ifilter);
        if (battery != null) {
            try {
                int battery_lv = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                if (battery_lv != -1 && battery_lv <= 15) {
                    is_low = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return is_low;
    }

    /**
     * Reads the detect-range preference, stored as a string, as a double and delegates. A null fix
     * gives null rather than an empty list, which detectAndNotifyNearKnownVenues reports as
     * failure.
     */
    public ArrayList<VenueData> detectNearKnownVenues(Location location) {
        if (location == null) { return null; }
        double venue_find_range = Double.parseDouble(
                this.preferences.getString(
                        getResources().getString(R.string.preference_item_venue_detect_range_key),
                        getResources().getString(R.string.preference_item_venue_detect_range_default)));
        this.log_d("detectNearKnownVenues: Find range = " + venue_find_range);
        return detectNearKnownVenues(location.getLatitude(), location.getLongitude(), venue_find_range);
    }
    /**
     * Builds the suggestion list in three stages: venues the model expects after the most recent
     * act history come first, then the remaining near venues the per-venue classifier accepts,
     * then the first three not ignored, recently checked in or recently dismissed are kept with
     * their distance set. Order matters because the first entry gets the photo and the summary
     * notification. Returns an empty list when nothing is near or nothing survives.
     */
    public ArrayList<VenueData> detectNearKnownVenues(double latitude, double longitude, double venue_find_range) {
        // Get near known venues on the database
        ArrayList<VenueData> near_venues = this.dataStore.getNearVenues(latitude, longitude, venue_find_range);
        ArrayList<VenueData> target_venues;
        if (near_venues.isEmpty()) {
            target_venues = near_venues;
        } else {
            this.log_d("detectNearKnownVenues: Near venues on database of device = " + near_venues.size() + ", range = " + (venue_find_range * 10) + "m");
            this.log_d("detectNearKnownVenues: Classify venue of recent act-history...");
            int i, j;
            ArrayList<VenueData> filtered_venues = new ArrayList<VenueData>();
            ActHistory recent_act_history = this.dataStore.getRecentActHistory();
            // With no act history at all, only the per-venue classifier picks venues.
            if (recent_act_history != null) {
                filtered_venues = classifyAndFilterAfterVenue(recent_act_history, near_venues);
            }
            this.log_d("detectNearKnownVenues: Num of selected venues by recent act-history = " + filtered_venues.size());
            this.log_d("detectNearKnownVenues: Classify rest venues...");
            // The inner loop is a linear membership test by id against the venues already picked.
            for (i = 0; i < near_venues.size(); i++) {
                VenueData candidate = near_venues.get(i);
                boolean is_inserted = false;
                for (j = 0; j < filtered_venues.size(); j++) {
                    if (candidate.getId().equals(filtered_venues.get(j).getId())) {
                        is_inserted = true;
                    }
                }
                if (!is_inserted) {
                    if (this.classifyVenue(candidate.getId(), near_venues)) {
                        filtered_venues.add(candidate);
                        this.log_d("detectNearKnownVenues: Rest bayes selected = " + candidate.getName() + " (" + candidate.getId() + ")");
                    } else {
                        this.log_d("detectNearKnownVenues: Rest bayes NOT selected = " + candidate.getName() + " (" + candidate.getId() + ")");
                    }
                }
            }
            this.log_d("detectNearKnownVenues: Filtered venues = " + filtered_venues.size());
            target_venues = new ArrayList<VenueData>();
            // i walks all candidates and j counts kept ones; the loop stops at three kept or when
            // candidates run out. Example: with five filtered venues where the second is IGNORE,
            // the first, third and fourth are kept.
            for (i = 0, j = 0; i < filtered_venues.size() && j < VENUE_SUGGEST_MAX_LIMIT_NUM; i++) {
                VenueData candidate = filtered_venues.get(i);
                if (candidate.getStatus() != VenueData.STATUS.IGNORE
                        && !candidate.getIsRecentlyCheckedInAt()
                        && !candidate.getIsRecentlyDismissedNotify()) {
                    this.log_d("detectNearKnownVenues: Final selected(" + (j + 1) + "/" + VENUE_SUGGEST_MAX_LIMIT_NUM + ") = " + candidate.getName() + " (" + candidate.getId() + ")");
                    // Distance is measured from the query point, which for mobility-prediction
                    // probes is the moved point, not the device.
                    double distance = Helper.calculateDistance(latitude, longitude, candidate.getPositionLatitude(), candidate.getPositionLongitude());
                    candidate.setDistance(distance);
                    target_venues.add(candidate);
                    j++;
                }
            }
            this.log_d("detectNearKnownVenues: Final selected venues = " + target_venues.size());
            // The working lists are cleared to drop their references; the returned list stays
            // intact when it has entries.
            if (target_venues.isEmpty()) {
                near_venues.clear();
                filtered_venues.clear();
                target_venues.clear();
            } else {
                near_venues.clear();
                filtered_venues.clear();
            }
        }
        return target_venues;
    }

    /**
     * Uses the latest fix, which is how the 10 second alarm after a notification action finds its
     * position.
     */
    public void detectAndNotifyNearKnownVenues(AsyncProcessListener listener) {
        this.detectAndNotifyNearKnownVenues(this.currentLocation, listener);
    }
    /**
     * A missing fix counts as success so the wake lock is released quietly; a null list is
     * failure, an empty one success, and any venues found are notified as suggestions.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void detectAndNotifyNearKnownVenues(Location location, AsyncProcessListener listener) {
        if (location == null) { listener.onSuccess(); return; }
        ArrayList<VenueData> venues = this.detectNearKnownVenues(location);
        if (venues == null) {
            listener.onFailure();
            return;
        } else if (venues.isEmpty()) {
            listener.onSuccess();
            return;
        }
        notifyVenues(venues, listener, location, true);
    }

    protected void searchAndNotifyNearAllVenues(AsyncProcessListener listener) {
        this.searchAndNotifyNearAllVenues(this.currentLocation, listener);
    }

    /**
     * Asks the client for up to 10 venues within radius 1500 of the fix on a background thread,
     * merges them with known venues within the local detect range, and posts them as
     * non-suggestions: high priority, distance and address text, no exclude action and no summary.
     * A null fix posts an error notice and fails at once.
     */
    protected void searchAndNotifyNearAllVenues(final Location location, final AsyncProcessListener listener) {
        log_d("searchAndNotifyNearAllVenues");
        if (location == null) {
            log_d("searchAndNotifyNearAllVenues - Canceled; Location is null");
            this.launchFeedbackNotification(getString(R.string.general_message_error), getString(R.string.general_message_not_received_location));
            listener.onFailure();
            return;
        }
        VenuesCriteria criteria = new VenuesCriteria();
        criteria.setLocation(location);
        criteria.setQuantity(10);
        criteria.setRadius(1500);
        AsyncTask task = new AsyncTask<Object, Void, ArrayList<VenueData>>() {
            @Override
            protected ArrayList<VenueData> doInBackground(Object... params) {
                VenuesCriteria criteria = (VenuesCriteria) params[0];
                log_d("searchAndNotifyNearAllVenues - Fetching...");
                ArrayList<Venue> venues = fsq.getVenuesNearby(criteria);
                ArrayList<VenueData> filtered_venues;
                if (venues == null) {
                    log_d("searchAndNotifyNearAllVenues - On error;");
                    return null;
                }
                log_d("searchAndNotifyNearAllVenues - getVenuesNear by 4sq: " + venues.size() + " venues");
                double local_find_range = Double.parseDouble(
                        preferences.getString(
                                getResources().getString(R.string.preference_item_venue_detect_range_key),
                                getResources().getString(R.string.preference_item_venue_detect_range_default)));
                // Merging is centred on currentLocation; through the one-argument overload that is
                // the same fix as the query.
                filtered_venues = helper.mergeNearVenues(venues, dataStore, currentLocation, local_find_range, true, true);
                return filtered_venues;
            }
            @Override
            protected void onPostExecute(ArrayList<VenueData> venues) {
                super.onPostExecute(venues);
                // Sent before the result is looked at, so the wearable hears back on success, on
                // an empty result and on error alike; the send outcome itself is ignored.
                sendMessageToWearable("/cmd/nearvenues/callback", new AsyncProcessListener() {
                    @Override
                    public void onSuccess() {}
                    @Override
                    public void onFailure() {}
                });
                if (venues == null) {
                    launchFeedbackNotification(getString(R.string.general_message_error), getString(R.string.general_message_not_received_location));
                    listener.onFailure();
                } else if (venues.isEmpty()) {
                    launchFeedbackNotification(getString(R.string.general_message_not_found_near_venues), null);
                    listener.onSuccess();
                } else {
                    notifyVenues(venues, listener, location, false);
                }
            }
        };
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.execute(criteria);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, criteria);
        }
    }

    /**
     * Sends a message without payload on the given path to connected wearable nodes, connecting
     * the wearable client first when it is not connected. The task is built up front and started
     * from the connection callback, or at once when already connected. Node lookup and sending
     * block on await, which is why they run in doInBackground. Nodes are tried in turn and the
     * first successful send ends the loop, so only one node receives the message.
     */
    protected void sendMessageToWearable(final String message_path, final AsyncProcessListener listener) {
        final AsyncTask task = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] params) {
                GoogleApiClient googleApiClient = (GoogleApiClient) params[0];
                Collection<String> node_ids = getWearableNodes();
                if (node_ids == null || node_ids.isEmpty()) {
                    log_d("sendMessageToWearable - Node not found");
                    return false;
                }
                for (String node_id : node_ids) {
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleApiClient, node_id, message_path, null).await();
                    if (result.getStatus().isSuccess()) {
                        log_d("sendMessageToWearable - Sent: " + result.getStatus());
                        return true;
                    }
                    log_d("sendMessageToWearable - Send error: " + result.getStatus());
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        };
        // The task starts from the connection callback; a failed connection hands onFailure
        // straight to the caller's listener.
        if (this.googleApiClient == null || !this.googleApiClient.isConnected()) {
            this.initGoogleApiClient(new AsyncProcessListener() {
                @Override
                public void onSuccess() {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        task.execute(googleApiClient);
                    } else {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, googleApiClient);
                    }
                }
                @Override
                public void onFailure() { listener.onFailure(); }
            });
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                task.execute(this.googleApiClient);
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.googleApiClient);
            }
        }
    }

    /**
     * Posts one grouped notification per venue not already tracked and, for suggestions, a
     * phone-only group summary for the first venue. The first venue's photo is fetched and decoded
     * in the background; posting happens in onPostExecute on the main thread. The given list is
     * cleared at the end, so callers must not reuse it. The listener fails only on a null or empty
     * list and otherwise succeeds once posting is done.
     */
    protected void notifyVenues(final ArrayList<VenueData> target_venues, final AsyncProcessListener listener, final Location location, final boolean is_suggest) {
        if (target_venues == null || target_venues.size() == 0) {
            log_w("notifyVenues - Target venues is empty or null");
            listener.onFailure();
            return;
        }
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void[] voids) {
                Bitmap venue_bitmap = null;
                // Only the first venue's photo is loaded; it becomes that venue's large icon and
                // the summary's big picture.
                URL venue_image_url = fetchVenuePhotoUrl(target_venues.get(0).getId());
                if (venue_image_url != null) {
                    venue_bitmap = imageLoader.loadImageSync(venue_image_url.toString(), imageOptions);
                }
                return venue_bitmap;
            }
            @Override
            protected void onPostExecute(Bitmap venue_bitmap) {
                if (isLoggerEnable) {
                    log_d("notifyVenues - Debug - notifiedWearableItems: ");
                    for (int i = 0; i < notifiedWearableItems.size(); i++) {
                        int key = notifiedWearableItems.keyAt(i);
                        NotifiedItem item = notifiedWearableItems.get(key);
                        String venue_id;
                        if (item == null) {
                            venue_id = "Item is null";
                        } else if (item.venue == null) {
                            venue_id = "Venue of item is null";
                        } else {
                            venue_id = item.venue.getId();
                        }
                        log_d("notifyVenues -   * NotifiedItem: key(Notif-Id) = " + key + ", venue-id = " + venue_id);
                    }
                }
                // Skip already notified venues & append new venues
                for (int i = 0; i < target_venues.size(); i++) {
                    VenueData venue = target_venues.get(i);
                    // Venues already tracked are skipped so a repeated detection does not repost
                    // them; a new venue takes the next id from notifiedWearableItems.
                    if (notifiedWearableItems.getByVenueId(venue.getId()) == null) {
                        NotifiedItem notified = new NotifiedItem();
                        notified.venue = venue;
                        int notification_id = notifiedWearableItems.put(notified);
                        log_d("notifyVenues - Generate notification for wearable: " + (i + 1) + "/" + target_venues.size() + ": " + venue.getName() + " (" + venue.getId() + "), Notif-id = " + notification_id);
                        String notify_title;
                        String notify_text;
                        // Suggestions show a fixed title with the venue name; search results show
                        // the name, then the distance followed by " m" and, when known, the
                        // address.
                        if (is_suggest) {
                            notify_title = getString(R.string.general_message_found_known_venue_title);
                            notify_text = venue.getName();
                        } else {
                            notify_title = venue.getName();
                            if (venue.getAddress() == null) {
                                notify_text = venue.getDistance() + " m";
                            } else {
                                notify_text = venue.getDistance() + " m" + " - " + venue.getAddress();
                            }
                        }
                        if (isDebugMode) {
                            notify_text = notify_text + " - " + venue.getId();
                        }
                        // The sort key is the list position as text, so within the group venues
                        // keep the detection order; only the first one gets the large icon.
                        NotificationCompat.Builder notif_builder = new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(notify_title)
                                .setContentText(notify_text)
                                .setGroup(NOTIFICATION_GROUP_KEY_NEAR_VENUES)
                                .setSortKey(i + "");
                        if (is_suggest) {
                            notif_builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        } else {
                            notif_builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        }
                        if (venue_bitmap != null && i == 0) {
                            log_d("notifyVenues - Append venue image");
                            notif_builder.setLargeIcon(venue_bitmap);
                        }
                        // The check-in button's request code is this notification id plus 10, so
                        // each venue's button carries its own venue id and fix.
                        notif_builder.addAction(R.drawable.ic_action_done,
                                getResources().getString(R.string.general_action_check_in_this_venue, venue.getName()),
                                getActionCheckinPendingIntent(getApplicationContext(), notification_id, venue, location));
                        if (is_suggest) {
                            notif_builder.addAction(R.drawable.ic_action_delete,
                                    getResources().getString(R.string.general_action_do_not_suggest_this_venue, venue.getName()),
                                    getActionExcludeSuggestPendingIntent(getApplicationContext(), notification_id, venue)
                            );
                        }
                        // All per-venue notifications share one delete PendingIntent without a
                        // venue id, so removing any of them dismisses every tracked venue as a
                        // user dismissal.
                        Intent delete_intent = new Intent(getApplicationContext(), VenueDetectorService.class);
                        delete_intent.setAction(INTENT_ACTION_DISMISS_SUGGEST);
                        notif_builder.setDeleteIntent(PendingIntent.getService(getApplicationContext(), PENDING_INTENT_REQCODE_ALL_DELETE_INTENT, delete_intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        NotificationManagerCompat notifyManager = NotificationManagerCompat.from(getApplicationContext());
                        notifyManager.notify(notification_id, notif_builder.build());
                    } else {
                        log_d("notifyVenues - Generate notification for wearable [SKIP]: " + (i + 1) + "/" + target_venues.size() + ": " + venue.getName() + " (" + venue.getId() + ")");
                    }
                }

                // The summary is rebuilt only for suggestions and only when its venue changes; if
                // the first venue already has the summary, nothing is reposted and the phone does
                // not alert again.
                if (is_suggest
                        && (notifiedSummaryItem == null || !notifiedSummaryItem.venue.getId().contentEquals(target_venues.get(0).getId()))) {
                    VenueData venue = target_venues.get(0);
                    log_d("notifyVenues - Generate summary notification: " + venue.getName() + " (" + venue.getId() + "), " + venue.getDistance() + "m" );
                    notifiedSummaryItem = new NotifiedItem();
                    notifiedSummaryItem.venue = venue;
                    String summary_notf_title = getResources().getString(R.string.general_message_found_known_venue_title);
                    String summary_notf_text = venue.getName();
                    String broadcast_range;
                    if (venue.getBroadcastRange() != null) {
                        broadcast_range = venue.getBroadcastRange();
                        String[] broadcast_range_entries = getResources().getStringArray(R.array.preference_item_checkin_broadcast_range_entries);
                        String[] broadcast_range_entriesvalue = getResources().getStringArray(R.array.preference_item_checkin_broadcast_range_entriesvalue);
                        // Maps the stored broadcast value to its display label by index in the two
                        // parallel arrays; with no match the text stays as the bare venue name.
                        for (int i = 0; i < broadcast_range_entriesvalue.length; i++) {
                            if (broadcast_range_entriesvalue[i].contentEquals(broadcast_range)) {
                                summary_notf_text = summary_notf_text + " (" + broadcast_range_entries[i] + ")";
                                break;
                            }
                        }
                    }
                    NotificationCompat.Builder notif_builder = new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(summary_notf_title)
                            .setContentText(summary_notf_text)
                            .setTicker(getResources().getString(R.string.general_message_found_known_venue_title) + " - " + venue.getName())
                            .setGroup(NOTIFICATION_GROUP_KEY_NEAR_VENUES)
                            .setGroupSummary(true);

                    // Vibration and light are separate opt-in preferences, default off; with both
                    // off the defaults value stays 0.
                    int notif_defaults_value = 0;
                    if (preferences.getBoolean(getResources().getString(R.string.preference_item_venue_detect_notify_vibration_key), false)) {
                        notif_defaults_value |= Notification.DEFAULT_VIBRATE;
                    }
                    if (preferences.getBoolean(getResources().getString(R.string.preference_item_venue_detect_notify_light_key), false)) {
                        notif_defaults_value |= Notification.DEFAULT_LIGHTS;
                    }
                    notif_builder.setDefaults(notif_defaults_value);

                    Intent content_intent = new Intent(getApplicationContext(), MainActivity.class);
                    notif_builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), PENDING_INTENT_REQCODE_CONTENT_INTENT, content_intent, PendingIntent.FLAG_UPDATE_CURRENT));

                    // The summary's delete intent carries its venue id, so swiping the summary
                    // dismisses that venue; when that venue also has a per-venue notification,
                    // dismissNotificationByVenueId then clears the rest of the group as well.
                    Intent delete_intent = new Intent(getApplicationContext(), VenueDetectorService.class);
                    delete_intent.setAction(INTENT_ACTION_DISMISS_SUGGEST);
                    delete_intent.putExtra("VENUE_ID", venue.getId());
                    delete_intent.putExtra("IS_SUMMARY_NOTIFICATION", true);
                    notif_builder.setDeleteIntent(PendingIntent.getService(getApplicationContext(), PENDING_INTENT_REQCODE_DELETE_INTENT, delete_intent, PendingIntent.FLAG_UPDATE_CURRENT));

                    if (venue_bitmap != null) {
                        log_d("notifyVenues - Append venue image to summary notification");
                        NotificationCompat.BigPictureStyle big_picture_style = new NotificationCompat.BigPictureStyle(notif_builder);
                        big_picture_style.bigPicture(venue_bitmap);
                        big_picture_style.setBigContentTitle(summary_notf_title);
                        big_picture_style.setSummaryText(summary_notf_text);
                    }

                    // Summary buttons use the summary id plus the bases, 10000010 for check-in and
                    // 10000020 for exclude, far from the per-venue codes.
                    PendingIntent action_exclude_suggest_pending_intent = getActionExcludeSuggestPendingIntent(getApplicationContext(), SUMMARY_NOTIFICATION_ID, venue);
                    notif_builder.addAction(R.drawable.ic_action_delete, getResources().getString(R.string.general_action_do_not_suggest), action_exclude_suggest_pending_intent);

                    PendingIntent action_checkin_pending_intent = getActionCheckinPendingIntent(getApplicationContext(), SUMMARY_NOTIFICATION_ID, venue, location);
                    notif_builder.addAction(R.drawable.ic_action_done, getResources().getString(R.string.general_action_check_in), action_checkin_pending_intent);

                    // サマリー通知はモバイル端末のみに表示し、ウェアラブルにはアクションを出さない
                    NotificationCompat.WearableExtender wearable_extender = new NotificationCompat.WearableExtender();
                    wearable_extender.clearActions();

                    notif_builder.setLocalOnly(true);
                    notif_builder.extend(wearable_extender);
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    notificationManager.notify(SUMMARY_NOTIFICATION_ID, notif_builder.build());
                } else {
                    log_d("notifyVenues - Generate summary notification [SKIP]");
                }
                // Clearing here is why onUserActivityChanged passes a clone of its list.
                target_venues.clear();
                log_d("notifyVenues - Done");
                listener.onSuccess();
            }
        };
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds and connects a new location client when Play services are available; the rest happens
     * in callbacks. On connection it adopts the client's last fix if under an hour old and starts
     * periodic updates. A disconnection builds a fresh client, and a failed connection only posts
     * an error notice. Returns false after an error notice when Play services are unavailable.
     */
    protected boolean initLocationClient() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
        if (result == ConnectionResult.SUCCESS) {
            log_d("initLocationClient - Checking for Google Play service: Available");
            log_d("initLocationClient - Connecting...");
            this.locationClient = new LocationClient(
                    this.getApplicationContext(),
                    new GooglePlayServicesClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            log_d("initLocationClient - On-connected to GooglePlay service (for LocationClient)");
                            // If the field no longer holds a connected client when this runs, the
                            // service arms a restart 10 s ahead and stops, so the next start
                            // connects from scratch.
                            if (locationClient == null || !locationClient.isConnected()) {
                                log_w("initLocationClient - Location client is null or not connected; Launch an alarm for restarting the service");
                                launchAlarmForRestartingService();
                                stopSelf();
                            } else {
                                // Debug mode switches the client to mock mode, so fixes come from
                                // a mock provider instead of real positioning.
                                if (isDebugMode) {
                                    try {
                                        locationClient.setMockMode(true);
                                        log_i("initLocationClient - Start mock location mode.");
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                // 前回の位置情報として、最後の位置情報があれば current として採用する
                                // 指定日時以前のものは場所が変わっている可能性も高いので除外する
                                Location loc = locationClient.getLastLocation();
                                // Example: a last fix 40 minutes old is adopted; one 90 minutes
                                // old is only logged.
                                if (loc != null && (System.currentTimeMillis() - INITIAL_USE_THRESHOLD_LAST_LOCATION) <= loc.getTime()) {
                                    log_d("initLocationClient - Set the last location to as current location");
                                    currentLocation = loc;
                                } else if (loc != null) {
                                    log_d("initLocationClient - The last location is old - location-date: " + (new Date(loc.getTime())));
                                } else {
                                    log_d("initLocationClient - The last location is null");
                                }
                                // 位置情報の定期リクエストを開始
                                launchLocationRequest();
                            }
                        }
                        @Override
                        public void onDisconnected() {
                            log_w("initLocationClient - Disconnected from GooglePlay service.");
                            // 切断された場合、再接続
                            initLocationClient();
                        }
                    },
                    new GooglePlayServicesClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            log_e("initLocationClient - Can not connect to GooglePlay service.");
                            launchFeedbackNotification(getString(R.string.general_message_error),
                                    getString(R.string.general_message_error_google_play_service_connection_failed));
                        }
                    });
            this.locationClient.connect();
            return true;
        }
        log_e("initLocationClient - Checking for Google Play service: UNAVAILABLE");
        launchFeedbackNotification(getString(R.string.general_message_error),
                getString(R.string.general_message_error_google_play_service_inavailable));
        return false;
    }

    /**
     * Does nothing unless connected; updates are removed first because the location client only
     * accepts calls while connected.
     */
    protected void disconnectLocationClient() {
        if (this.locationClient == null || !this.locationClient.isConnected()) { return; }
        this.cancelLocationRequest();
        log_d("disconnectLocationClient - Disconnecting...");
        this.locationClient.disconnect();
        this.locationClient = null;
    }

    /**
     * Connects a new activity recognition client; no updates are requested here, only per location
     * fix through launchActivityRecogOneshotRequest. Unlike initLocationClient, an unavailable
     * Play services only returns false, without a notice.
     */
    protected boolean initActivityRecogClient() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
        if (result == ConnectionResult.SUCCESS) {
            log_d("initActivityRecogClient - Connecting...");
            this.activityRecogClient = new ActivityRecognitionClient(
                    this.getApplicationContext(),
                    new GooglePlayServicesClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            log_d("initActivityRecogClient - On-connected to GooglePlay service (for ActivityRecogClient)");
                            if (activityRecogClient == null) {
                                initActivityRecogClient();
                            }
                        }
                        @Override
                        public void onDisconnected() {
                            log_w("initActivityRecogClient - Disconnected from GooglePlay service.");
                            // 切断された場合、再接続
                            initActivityRecogClient();
                        }
                    },
                    new GooglePlayServicesClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            log_e("initActivityRecogClient - Can not connect to GooglePlay service.");
                            launchFeedbackNotification(getString(R.string.general_message_error),
                                    getString(R.string.general_message_error_google_play_service_connection_failed));
                        }
                    });
            this.activityRecogClient.connect();
            return true;
        }
        return false;
    }

    /**
     * Builds and connects a new wearable client on every call, replacing the field. Only the
     * listener of the latest call is kept, so an earlier caller still waiting is not called back.
     * A failed connection calls onFailure but keeps the listener set.
     */
    protected void initGoogleApiClient(AsyncProcessListener listener) {
        log_d("initGoogleApiClient - Connecting...");
        if (this.googleApiClientListener != null) {
            log_d("initGoogleApiClient - Delete old listener");
            this.googleApiClientListener = null;
        }
        this.googleApiClientListener = listener;
        this.googleApiClient = new GoogleApiClient.Builder(this.getApplicationContext())
                .addApi(Wearable.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        log_d("initGoogleApiClient - Connected");
                        if (googleApiClientListener != null) {
                            googleApiClientListener.onSuccess();
                            // A reconnection must not run the same task again.
                            googleApiClientListener = null;
                        }
                    }
                    @Override
                    public void onConnectionSuspended(int i) {
                        log_w("initGoogleApiClient - Connection suspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        log_e("initGoogleApiClient - Connection failed");
                        if (googleApiClientListener != null) {
                            googleApiClientListener.onFailure();
                        }
                    }
                })
                .build();
        this.googleApiClient.connect();
    }

    /**
     * Registers for push only once: a stored GCM_REGISTRATION_ID skips everything. The user id
     * comes from a blocking client call, which is why this runs inside onStartCommand's background
     * task. The id is saved only on success, so a failure is retried at the next setup.
     */
    protected void registerGCMAndBridgeServer() {
        log_d("registerGCMAndBridgeServer");
        // Is already GCM registered ?
        if (this.preferences.getString("GCM_REGISTRATION_ID", null) != null) {
            return;
        }
        // Get user-id
        User user = this.fsq.getUserInfo();
        long fsq_user_id = user.getId();
        // Register to GCM
        PushAPI push_api = new PushAPI(this.getApplicationContext());
        push_api.register(fsq_user_id, new PushAPI.RegisterCallbackListener() {

            @Override
            public void onRegisterSucceeded(String registration_id) {
                // Save registration-id
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("GCM_REGISTRATION_ID", registration_id);
                editor.commit();
                log_d("registerGCMAndBridgeServer - onRegisterSucceeded");
            }

            @Override
            public void onRegisterFailed(String result) {
                log_d("registerGCMAndBridgeServer - onRegisterFailed: " + result);
            }
        });
    }

    /**
     * Inexact repeating wake-up alarm whose first trigger is now, then roughly every hour; each
     * firing reaches processStartIntentAction through AppBroadcastReceiver.
     */
    protected void launchIntervalAlarmForUpdateVenueDatabase() {
        log_d("launchIntervalAlarmForUpdateVenueDatabase");
        Intent intent = new Intent(this.getApplicationContext(), AppBroadcastReceiver.class);
        intent.setAction(INTENT_ACTION_ALARM_FOR_UPDATE_VENUE_DB);
        PendingIntent pending_intent = PendingIntent.getBroadcast(
                this.getApplicationContext(),
                PENDING_INTENT_REQCODE_ALARM_FOR_UPDATE_VENUE_DB,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), ALARM_MANAGER_INTERVAL_UPDATE_VENUE_DB, pending_intent);
    }

    /**
     * Builds a PendingIntent with the same receiver, action and request code as the launcher;
     * AlarmManager.cancel matches alarms by filterEquals, so this removes the repeating alarm.
     */
    protected void cancelIntervalAlarmForUpdateVenueDatabase() {
        log_d("cancelIntervalAlarmForUpdateVenueDatabase");
        Intent intent = new Intent(this.getApplicationContext(), AppBroadcastReceiver.class);
        intent.setAction(INTENT_ACTION_ALARM_FOR_UPDATE_VENUE_DB);
        PendingIntent pending_intent = PendingIntent.getBroadcast(
                this.getApplicationContext(),
                PENDING_INTENT_REQCODE_ALARM_FOR_UPDATE_VENUE_DB,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        try {
            am.cancel(pending_intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot detect alarm 10 s ahead. From KitKat on, set() may be deferred, so setExact keeps
     * the delay close to 10 s.
     */
    @SuppressLint("NewApi")
    protected void launchAlarmForDetectAndNotifyNearVenues() {
        Intent intent = new Intent(this.getApplicationContext(), AppBroadcastReceiver.class);
        intent.setAction(INTENT_ACTION_ALARM_FOR_DETECT_AND_NOTIFY_NEAR_VENUES);
        PendingIntent pending_intent = PendingIntent.getBroadcast(
                this.getApplicationContext(),
                PENDING_INTENT_REQCODE_ALARM_FOR_DETECT_NOTIFY_NEAR_VENUES,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), pending_intent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), pending_intent);
        }
    }

    @SuppressLint("NewApi")
    protected void cancelAlarmForDetectAndNotifyNearVenues() {
        Intent intent = new Intent(this.getApplicationContext(), AppBroadcastReceiver.class);
        intent.setAction(INTENT_ACTION_ALARM_FOR_DETECT_AND_NOTIFY_NEAR_VENUES);
        PendingIntent pending_intent = PendingIntent.getBroadcast(
                this.getApplicationContext(),
                PENDING_INTENT_REQCODE_ALARM_FOR_DETECT_NOTIFY_NEAR_VENUES,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending_intent);
    }

    /**
     * Same 10 s one-shot pattern, firing INTENT_ACTION_SERVICE_RESTART, which
     * processStartIntentAction only acknowledges once the service runs again.
     */
    @SuppressLint("NewApi")
    protected void launchAlarmForRestartingService() {
        Intent intent = new Intent(this.getApplicationContext(), AppBroadcastReceiver.class);
        intent.setAction(INTENT_ACTION_SERVICE_RESTART);
        PendingIntent pending_intent = PendingIntent.getBroadcast(
                this.getApplicationContext(),
                PENDING_INTENT_REQCODE_ALARM_FOR_RESTARTING_SERVICE,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), pending_intent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), pending_intent);
        }
    }

    /**
     * Entering active mode restarts updates so launchLocationRequest picks the 20 s interval;
     * while already active it only extends the 30 s window. Example: requests at 0 s and 25 s keep
     * the mode on until 55 s.
     */
    protected void requestActiveUpdateMode() {
        if (!isActiveUpdateMode()) {
            log_d("requestActiveUpdateMode - Start the active update mode");
            this.lastActiveModeRequestedAt = System.currentTimeMillis();
            this.cancelLocationRequest();
            this.launchLocationRequest();
        } else {
            this.lastActiveModeRequestedAt = System.currentTimeMillis();
        }
    }

    /**
     * True from a request until 30 s later, inclusive; -1 means off.
     */
    protected boolean isActiveUpdateMode() {
        return lastActiveModeRequestedAt != -1
                && System.currentTimeMillis() - ACTIVE_UPDATE_MODE_EXPIRES_MSEC <= this.lastActiveModeRequestedAt;
    }

    /**
     * -1 asks for the precision mode's default fastest interval.
     */
    protected void launchLocationRequest() {
        launchLocationRequest(-1);
    }

    /**
     * Picks priority and interval from the precision preference, then the fastest interval: 20 s
     * in active mode, else the given seconds, else the mode default for -1. no_power uses 30 min
     * with a 10 min default; hi_precision 5 min with 30 s; anything else is balanced at 10 min,
     * with an 8 min default once fixes exist and mobility prediction is on, else 3 min. The
     * request is registered only while the client is connected; otherwise it is just stored.
     */
    protected void launchLocationRequest(int specify_fastest_interval) {
        if (this.locationClient == null) { return; }
        int priority;
        long interval;
        int fastest_interval;
        String precision_mode = this.preferences.getString(
                getResources().getString(R.string.preference_item_venue_detect_precision_key),
                getResources().getString(R.string.preference_item_venue_detect_precision_default));

        if (precision_mode.contentEquals("no_power")) {
            priority = LocationRequest.PRIORITY_NO_POWER;
            interval = 1000 * 60 * 30; // 30min
            this.defaultLocationRequestIntervalSec = 10 * 60; // 10min
        } else if (precision_mode.contentEquals("hi_precision")) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            interval = 1000 * 60 * 5; // 5min
            this.defaultLocationRequestIntervalSec = 30; // 30sec
        } else {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            interval = 1000 * 60 * 10; // 10min
            // Prediction retunes the interval itself, so the balanced default starts longer when
            // prediction can run.
            if (this.recentLocations.size() > 0
                    && preferences.getBoolean(getString(R.string.preference_item_mobility_prediction_key), false)) {
                this.defaultLocationRequestIntervalSec = 8 * 60; // 8min
            } else {
                this.defaultLocationRequestIntervalSec = 3 * 60; // 3min
            }
        }

        // Active mode overrides whatever interval the caller asked for.
        if (isActiveUpdateMode()) {
            specify_fastest_interval = LOCATION_REQUEST_INTERVAL_SEC_WHEN_ACTIVE_UPDATE_MODE;
        }
        if (specify_fastest_interval == -1) {
            this.currentLocationRequestIntervalSec = this.defaultLocationRequestIntervalSec;
            fastest_interval = this.defaultLocationRequestIntervalSec * 1000; // msec
        } else {
            this.currentLocationRequestIntervalSec = specify_fastest_interval;
            fastest_interval = specify_fastest_interval * 1000; // msec
        }
        log_d("launchLocationRequest() - priority: " + priority);
        log_d("launchLocationRequest() - interval: " + (interval / 1000 / 60) + " min");
        log_d("launchLocationRequest() - fastest_interval: " + (fastest_interval / 1000) + " sec");
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setPriority(priority);
        this.locationRequest.setInterval(interval);
        this.locationRequest.setFastestInterval(fastest_interval);
        if (this.locationClient.isConnected()) {
            Intent intent = new Intent(this.getApplicationContext(), AppBroadcastReceiver.class);
            intent.setAction(INTENT_ACTION_LOCATION_REQUEST);
            this.locationPendingIntent = PendingIntent.getBroadcast(
                    this.getApplicationContext(),
                    PENDING_INTENT_REQCODE_LOCATION_REQUEST,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            this.locationClient.requestLocationUpdates(this.locationRequest, this.locationPendingIntent);
        }
    }

    /**
     * Removes updates by the stored PendingIntent or, when none is stored, by an equal one rebuilt
     * from the same receiver, action and request code, which still matches a request registered
     * before the field was set. Errors are only printed.
     */
    protected void cancelLocationRequest() {
        if (this.locationClient == null) { return; }
        if (this.locationPendingIntent != null) {
            log_d("cancelLocationRequest - Remove the location updates (Using current)");
            try {
                this.locationClient.removeLocationUpdates(this.locationPendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            log_d("cancelLocationRequest - Remove the location updates (Using dummy)");
            try {
                Intent intent = new Intent(this.getApplicationContext(), AppBroadcastReceiver.class);
                intent.setAction(INTENT_ACTION_LOCATION_REQUEST);
                PendingIntent pi = PendingIntent.getBroadcast(
                        this.getApplicationContext(),
                        PENDING_INTENT_REQCODE_LOCATION_REQUEST,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                this.locationClient.removeLocationUpdates(pi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any pending activity request with a new one; processStartIntentAction removes the
     * request before handling its result, which makes each call a one-shot.
     */
    protected void launchActivityRecogOneshotRequest() {
        if (!(this.activityRecogClient != null && this.activityRecogClient.isConnected())) { return; }
        log_d("launchActivityRecogOneshotRequest - Request activity updates");
        if (this.activityRecogPendingIntent != null) {
            try {
                this.activityRecogClient.removeActivityUpdates(this.activityRecogPendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(this.getApplicationContext(), AppBroadcastReceiver.class);
        intent.setAction(INTENT_ACTION_ACTIVITY_RECOG_ONESHOT_REQUEST);
        this.activityRecogPendingIntent = PendingIntent.getBroadcast(
                this.getApplicationContext(),
                PENDING_INTENT_REQCODE_ACTIVITY_RECOG_REQUEST,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        this.activityRecogClient.requestActivityUpdates(USER_ACTIVITY_DELAY_ONESHOT_UPDATE, this.activityRecogPendingIntent);
    }

    /**
     * Mirrors cancelLocationRequest for activity updates, rebuilding an equal PendingIntent when
     * none is stored; a null client only logs.
     */
    protected void cancelActivityRecogOneshotRequest() {
        if (this.activityRecogClient == null) {
            log_w("cancelActivityRecogOneshotRequest - activityRecogClient is null");
            return;
        }
        if (this.activityRecogPendingIntent != null) {
            log_d("cancelActivityRecogOneshotRequest - Remove the activity updates (Using current)");
            try {
                this.activityRecogClient.removeActivityUpdates(this.activityRecogPendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            log_d("cancelActivityRecogOneshotRequest - Remove the activity updates (Using dummy)");
            try {
                Intent intent = new Intent(this.getApplicationContext(), AppBroadcastReceiver.class);
                intent.setAction(INTENT_ACTION_ACTIVITY_RECOG_ONESHOT_REQUEST);
                PendingIntent pi = PendingIntent.getBroadcast(
                        this.getApplicationContext(),
                        PENDING_INTENT_REQCODE_ACTIVITY_RECOG_REQUEST,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                this.activityRecogClient.removeActivityUpdates(pi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All feedback messages share one id, so a newer message replaces the previous one; high
     * priority and auto-cancel, and a null text leaves only the title.
     */
    protected void launchFeedbackNotification(String notify_title, String notify_text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext());
        builder.setTicker(notify_title);
        builder.setContentTitle(notify_title);
        if (notify_text != null) {
            builder.setContentText(notify_text);
        }
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        notificationManager.notify(GENERAL_NOTIFICATION_ID, builder.build());
    }

    /**
     * Ongoing notice under its own id; updateVenueDatabase cancels it when its fetch task ends.
     */
    protected void launchOngoingNotification(String notify_title, String notify_text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext());
        builder.setTicker(notify_title);
        builder.setContentTitle(notify_title);
        builder.setContentText(notify_text);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setOngoing(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        notificationManager.notify(ONGOING_NOTIFICATION_ID, builder.build());
    }

    /**
     * Handles one fix: store it, end expired active mode, update recent fixes, reject jumps,
     * detect near venues, optionally retune the request interval by mobility prediction, then
     * notify at once or defer to activity recognition. The listener succeeds for an ignored jump
     * and, through notifyVenues, for an immediate notification; deferral and the no-venue case
     * report onFailure, which the location branch treats the same way.
     */
    protected void onLocationChanged(Location location, AsyncProcessListener listener) {
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        log_d("onLocationChanged: lat=" + latitude + ", lng=" + longitude + ", current interval = " + this.currentLocationRequestIntervalSec);
        this.currentLocation = location;
        // Stop the expired active update mode
        if (!this.isActiveUpdateMode() && this.lastActiveModeRequestedAt != -1) {
            // Active mode has expired but the 20 s request may still be running: only then is the
            // default restored, so an interval chosen by prediction stays in place.
            if (this.currentLocationRequestIntervalSec == this.LOCATION_REQUEST_INTERVAL_SEC_WHEN_ACTIVE_UPDATE_MODE) {
                // Restore location-request interval
                log_i("onLocationChanged: Stop the active update mode");
                this.lastActiveModeRequestedAt = -1;
                this.cancelLocationRequest();
                this.launchLocationRequest();
            }
        }
        if (this.recentLocations == null) {
            this.recentLocations = new LinkedList<Location>();
        }
        double avg_recent_lat = 0;
        double avg_recent_lng = 0;
        if (!this.recentLocations.isEmpty()) {
            // Trim to three before averaging, so the average covers at most the three fixes before
            // this one; the new fix is appended afterwards and the list can hold four. Example:
            // with A, B, C, D stored, A is dropped and the average uses B, C and D.
            while (this.RECENT_LOCATIONS_LIMIT < this.recentLocations.size()) {
                this.recentLocations.poll();
            }
            int recent_locations_num = this.recentLocations.size();
            for (int i = 0; i < recent_locations_num; i++) {
                Location recent = this.recentLocations.get(i);
                avg_recent_lat += recent.getLatitude();
                avg_recent_lng += recent.getLongitude();
            }
            avg_recent_lat = avg_recent_lat / recent_locations_num;
            avg_recent_lng = avg_recent_lng / recent_locations_num;
        }
        // The fix joins the recent list before validation, so even a rejected jump feeds later
        // averages and speeds.
        this.recentLocations.offer(location);
        log_d("onLocationChanged: recentLocations = " + this.recentLocations.size());

        // Movement validation
        if (this.beforeLocation == null) {
            log_d("onLocationChanged: Before location is null");
        } else {
            log_d("onLocationChanged: Before location = " + this.beforeLocation.getLatitude() + ", " + this.beforeLocation.getLongitude());
            double location_distance_diff_meter = Helper.calculateDistance(this.beforeLocation.getLatitude(), this.beforeLocation.getLongitude(), location.getLatitude(), location.getLongitude());
            log_d("onLocationChanged: distance from before location = " + location_distance_diff_meter + " m");
            double location_time_diff_sec = (location.getTime() - this.beforeLocation.getTime()) / 1000.0;
            double location_time_diff_min = location_time_diff_sec / 60.0;
            log_d("onLocationChanged: Diff time from before location = " + location_time_diff_min + " min (" + location_time_diff_sec + " sec)");
            // Speed in km/h from meters and seconds. Example: 3000 m in 60 s is 3 km over 1/60 h,
            // 180 km/h, above 90, so the fix is ignored; 500 m in 60 s is 30 km/h and passes.
            double speed_km_per_hour = (location_distance_diff_meter / 1000.0) / (location_time_diff_min / 60.0);
            log_d("onLocationChanged: KM/h of distance from before location = " + speed_km_per_hour + " km/h");
            if (LOCATION_THRESHOLD_VALID_SPEED_KM_PER_HOUR < speed_km_per_hour) {
                log_d("onLocationChanged: Ignored (Invalid movement)");
                // Zero averages mean there were no earlier fixes to compare with.
                if (avg_recent_lat != 0 && avg_recent_lng != 0){
                    // 直近の位置の平均から距離的に近ければ正しいデータである可能性が高いので、before location を更新する
                    if (Helper.calculateDistance(location.getLatitude(), location.getLongitude(), avg_recent_lat, avg_recent_lng) <= LOCATION_INVALID_CORRECT_THRESHOLD_DISTANCE_METER) {
                        this.beforeLocation = location;
                        log_d("onLocationChanged: But correct the before location by current location: dist = " + Helper.calculateDistance(location.getLatitude(), location.getLongitude(), avg_recent_lat, avg_recent_lng) + "m");
                    }
                }
                // An ignored fix is not an error, so the listener succeeds and no detection runs.
                listener.onSuccess();
                return;
            }
        }

        // With background operation off (default on), handling stops here, before detection.
        if (!this.preferences.getBoolean(getResources().getString(R.string.preference_item_background_service_key), true)) {
            // バックグラウンド自動稼動が無効な場合は、判定にも移行しない
            listener.onFailure();
            return;
        }

        // Detect near venues
        ArrayList<VenueData> venues = this.detectNearKnownVenues(location);

        // Mobility prediction - location-request interval control
        // Find further neighbor venue
        // And
        //   If the expected travel time to the further known venue is short, then shorten request interval
        //   If it is long enough, then lengthen request interval
        boolean is_enable_moving_prediction = this.preferences.getBoolean(getString(R.string.preference_item_mobility_prediction_key), false);
        // Prediction pauses in active mode so it does not replace the 20 s interval.
        if (this.isActiveUpdateMode() && is_enable_moving_prediction) {
            log_d("onLocationChanged - Moving prediction is disable, because now is active update mode");
        } else if (is_enable_moving_prediction) {
            int i;
            VenueData far_venue = null;
            double ave_speed_km_per_hour = 0;
            // Speed and heading need at least two fixes; each consecutive pair adds its speed and
            // heading to the averages.
            if (2 <= this.recentLocations.size()) {
                int num_valid_recent_locations = 0;
                DirectionAverager d_ave = new DirectionAverager();
                double before_lat = this.recentLocations.get(0).getLatitude();
                double before_lng = this.recentLocations.get(0).getLongitude();
                double before_time = this.recentLocations.get(0).getTime();
                for (i = 1; i < this.recentLocations.size(); i++) {
                    try {
                        double lat = this.recentLocations.get(i).getLatitude();
                        double lng = this.recentLocations.get(i).getLongitude();
                        long time = this.recentLocations.get(i).getTime();
                        double distance_diff_meter = Helper.calculateDistance(before_lat, before_lng, lat, lng);
                        double time_diff_min = ((time - before_time) / 1000.0) / 60.0;
                        double speed_km_per_hour = (distance_diff_meter / 1000.0) / (time_diff_min / 60.0);
                        ave_speed_km_per_hour += speed_km_per_hour;
                        // 方向を計算
                        int direction = Helper.calculateDirection(before_lat, before_lng, lat, lng);
                        log_d("onLocationChanged:   * recentLocations(" + i + "&" + (i - 1) + "): Calculated direction = " + direction + ", Speed = " + speed_km_per_hour + "km/h");
                        d_ave.setRotate(direction);
                        num_valid_recent_locations++;
                        before_lat = lat;
                        before_lng = lng;
                        before_time = time;
                    } catch (Exception e) {
                        e.printStackTrace();
                        log_e(e.toString());
                    }
                }
                // 移動方向の調査
                float average_direction = d_ave.rounding(d_ave.getRotate());
                log_d("onLocationChanged: Average direction = " + average_direction);
                // 遅すぎれば無効
                ave_speed_km_per_hour = ave_speed_km_per_hour / num_valid_recent_locations;
                // Average speed over the pairs; below 1 km/h the device is treated as not
                // travelling and no search is made.
                if (MOBILITY_PREDICTION_VALID_MINIMUM_RECENT_AVERAGE_SPEED_KM_PER_HOUR <= ave_speed_km_per_hour) {
                    log_d("onLocationChanged: KM/h of average speed = " + ave_speed_km_per_hour + " km/h (Valid)");
                    // Destination 探索
                    for (i = 0; i < MOBILITY_PREDICTION_FIND_MAX_METER; i += MOBILITY_PREDICTION_FIND_RANGE_EACH_METER_AT_LINE / 2) {
                        // Walks the heading from the current fix in steps of 20 (half of 40) up to
                        // 5000, probing with detectNearKnownVenues and a range of 40, and stops at
                        // the first probe that returns a venue, so at most 250 probes. Probes
                        // apply the full suggestion filtering, so ignored or recently handled
                        // venues are passed over.
                        double[] moved = Helper.calculateMovedLocation(location.getLatitude(), location.getLongitude(), i, (int) average_direction);
                        double moved_lat = moved[0];
                        double moved_lng = moved[1];
                        ArrayList<VenueData> far_venues = this.detectNearKnownVenues(moved_lat, moved_lng, MOBILITY_PREDICTION_FIND_RANGE_EACH_METER_AT_LINE);
                        if (far_venues != null && !far_venues.isEmpty()) {
                            far_venue = far_venues.get(0);
                            break;
                        }
                    }
                } else {
                    log_d("onLocationChanged: KM/h of average speed = " + ave_speed_km_per_hour + " km/h (Invalid)");
                }
            }
            int travel_sec_to_far_venue = 0;
            if (far_venue != null) {
                far_venue.setDistance(Helper.calculateDistance(location.getLatitude(), location.getLongitude(), far_venue.getPositionLatitude(), far_venue.getPositionLongitude()));
                double distance_km = (far_venue.getDistance() / 1000.0);
                // Expected seconds = km / (km/h) * 3600, then scaled to 70% as margin. Example:
                // 300 m at 5 km/h is 216 s, scaled to 151 s; 1 km at 5 km/h is 720 s, scaled to
                // 504 s.
                travel_sec_to_far_venue = (int) ((distance_km / ave_speed_km_per_hour) * 60 * 60);
                log_i("onLocationChanged: Detected far known venue: " + far_venue.getName() + " (" + far_venue.getId() +
                        "), Distance = " + far_venue.getDistance() + "m, Expected travel time = " + travel_sec_to_far_venue + " s");
                // マージンを適度に取る
                travel_sec_to_far_venue = (int) (travel_sec_to_far_venue * MOBILITY_PREDICTION_LOCATION_UPDATE_INTERVAL_MARGIN_TRAVEL_TIME_COEFFICIENT);
            }
            // Shorten when 10 ≤ t < current interval; lengthen when current < t ≤ 600. Example
            // with a current 480 s: 151 s shortens to 151, 504 s lengthens to 504, while 700 s and
            // 5 s are only logged. With no venue found, a non-default interval goes back to the
            // default.
            if (travel_sec_to_far_venue > 0
                    && MOBILITY_PREDICTION_SHORTEN_INTERVAL_MINIMUM_TRAVEL_SEC <= travel_sec_to_far_venue
                    && travel_sec_to_far_venue < this.currentLocationRequestIntervalSec) {
                log_i("onLocationChanged: Shorten location request interval = " + travel_sec_to_far_venue + "s");
                this.cancelLocationRequest();
                this.launchLocationRequest(travel_sec_to_far_venue);
            } else if (travel_sec_to_far_venue > 0
                    && this.currentLocationRequestIntervalSec < travel_sec_to_far_venue
                    && travel_sec_to_far_venue <= MOBILITY_PREDICTION_LENGTHEN_INTERVAL_MAXIMUM_TRAVEL_SEC) {
                log_i("onLocationChanged: Lengthen location request interval = " + travel_sec_to_far_venue + "s");
                this.cancelLocationRequest();
                this.launchLocationRequest(travel_sec_to_far_venue);
            } else if (travel_sec_to_far_venue > 0) {
                log_i("onLocationChanged: Found far known venue, but invalid: " + travel_sec_to_far_venue + "sec");
            } else {
                log_i("onLocationChanged: Not found far known venue");
                if (this.currentLocationRequestIntervalSec != this.defaultLocationRequestIntervalSec) {
                    log_i("onLocationChanged: Reset location request interval = " + this.defaultLocationRequestIntervalSec + "s");
                    this.cancelLocationRequest();
                    this.launchLocationRequest(this.defaultLocationRequestIntervalSec);
                }
            }
        }

        // Notify near venues to user (at notifyVenues method)
        this.activityRecogUngoodCount = 0;
        // A new fix restarts the activity retry budget and drops any venues still waiting from the
        // previous fix.
        this.currentDetectedVenues = null;
        if (venues.isEmpty() || venues == null) {
            log_d("onLocationChanged: Not found near known venues");
            // 次回の movement validation のために beforeLocation を更新しとく
            this.beforeLocation = this.currentLocation;
            listener.onFailure();
            return;
        } else {
            // Activity recognition is on by default and makes notification wait for a still or
            // tilting result; with it off, venues are notified right away and the fix counts as
            // handled.
            boolean is_enable_user_activity_recog = this.preferences.getBoolean(getResources().getString(R.string.preference_item_consideration_user_activity_key), true);
            if (!is_enable_user_activity_recog) {
                this.notifyVenues(venues, listener, location, true);
                // 次回の movement validation のために beforeLocation を更新しとく
                this.beforeLocation = this.currentLocation;
                return;
            }
            log_d("onLocationChanged: Set the currentDetectedVenues(" + venues.size() + ") for lazy processing");
            // Deferred: the venues wait here and beforeLocation stays behind, which tells
            // onUserActivityChanged this fix is still unhandled.
            this.currentDetectedVenues = venues;
            // 通知はユーザーの行動認識の結果を待ってから行う
            this.launchActivityRecogOneshotRequest();
            // Nothing has been notified yet, so this reports failure; the wake lock is released
            // and work resumes when the activity result arrives.
            listener.onFailure();
        }
    }

    /**
     * Decides whether the venues waiting from the last fix get notified. Still or tilting means
     * the user has stopped, so the venues are notified and the fix marked handled. Any other
     * activity requests one more result, up to 15 per fix. Every path except the notification
     * reports onFailure.
     */
    protected void onUserActivityChanged(final int activity_type, final AsyncProcessListener listener) {
        String activity_type_text;
        switch (activity_type) {
            case DetectedActivity.IN_VEHICLE: activity_type_text = "IN_VEHICLE"; break;
            case DetectedActivity.STILL: activity_type_text = "STILL"; break;
            case DetectedActivity.TILTING: activity_type_text = "TILTING"; break;
            default:
                activity_type_text = "OTHER (" + activity_type + ")";
                break;
        }
        log_d("onUserActivityChanged: " + activity_type_text);

        boolean is_enable_user_activity_recog = this.preferences.getBoolean(getResources().getString(R.string.preference_item_consideration_user_activity_key), true);
        if (!is_enable_user_activity_recog) {
            listener.onFailure();
            return;
        }
        // Already processed for the current location
        if (this.currentLocation == this.beforeLocation) {
            // beforeLocation is set to the very object held in currentLocation once a fix is
            // handled, so this reference check ignores late results for it.
            listener.onFailure();
            return;
        }
        if (activity_type == DetectedActivity.STILL
                || activity_type == DetectedActivity.TILTING) {
            this.log_d("onUserActivityChanged - Delayed processing from onLocationChanged");
            this.activityRecogUngoodCount = 0;
            this.beforeLocation = this.currentLocation;
            if (this.currentDetectedVenues != null) {
                // A clone is passed because notifyVenues clears its list; the field is then
                // emptied so the same venues are not notified twice.
                notifyVenues((ArrayList<VenueData>) this.currentDetectedVenues.clone(), listener, this.currentLocation, true);
                this.currentDetectedVenues = null;
                return;
            } else {
                log_w("onUserActivityChanged - Canceled; currentDetectedVenues is null");
            }
        } else {
            // Example: after the 15th non-still result since the fix the count is 15 and no more
            // requests are made; the venues keep waiting until the next fix replaces them.
            if (this.ACTIVITY_RECOG_UNGOOD_COUNT_MAX_LIMIT <= this.activityRecogUngoodCount) {
                this.log_i("onUserActivityChanged - Canceled; Reached to ACTIVITY_RECOG_UNGOOD_COUNT_MAX_LIMIT");
            } else if (this.currentDetectedVenues == null) {
                this.log_w("onUserActivityChanged - Canceled; currentDetectedVenues is null");
            } else {
                this.activityRecogUngoodCount++;
                this.launchActivityRecogOneshotRequest();
            }
        }
        listener.onFailure();
    }

    /**
     * Refreshes the venue table from the user's venue history at most every 48 hours and, once
     * venues exist, only between 01:00 and 06:59 local time. Fetched venues that already exist get
     * their position averaged with stored check-in positions and keep their status and timestamps.
     * With a listener it returns at once and reports through the listener; with null it waits for
     * its task, blocking the caller, which onStartCommand does from a background task.
     */
    protected void updateVenueDatabase(final AsyncProcessListener listener) {
        log_d("updateVenueDatabase");
        if (this.isUpdatingVenueList) {
            log_d("updateVenueDatabase - Canceled; Already updating...");
            if (listener != null) {
                listener.onFailure();
            }
            return;
        }
        ArrayList<VenueData> c_venues = this.dataStore.getVenues();
        int num_of_venues = c_venues.size();
        long time_now = System.currentTimeMillis();
        long venues_fetched_at = this.preferences.getLong("VENUES_FETCHED_AT", 0);
        // Is fetched in 48 hours ?
        if (0 < venues_fetched_at && time_now - venues_fetched_at < VENUE_FETCH_EXPIRES) {
            // Example: fetched 30 hours ago, skip; 50 hours ago, go on to the hour check. A stored
            // 0 means never fetched and always passes.
            log_d("updateVenueDatabase - Skip... Num of venues: " + num_of_venues);
            this.isUpdatingVenueList = false;
            if (listener != null) {
                listener.onFailure();
            }
            return;
        }
        log_d("updateVenueDatabase - VENUES_FETCHED_AT: " + venues_fetched_at + ", " + (time_now - venues_fetched_at));
        // 既にベニューがある場合、更新を許す時間帯は 1 時から 7 時までとする
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time_now);
        int time_now_hour = cal.get(Calendar.HOUR_OF_DAY);
        // The night window applies only when venues exist and a fetch has happened; a first fill
        // runs at any hour. Example: at 03:00 the update goes ahead, at 07:00 or 00:30 it is
        // cancelled.
        if (0 < venues_fetched_at && num_of_venues > 0) {
            if (time_now_hour < 1 || 7 <= time_now_hour) {
                log_d("updateVenueDatabase - Canceled; Because hour of now: " + time_now_hour);
                this.isUpdatingVenueList = false;
                if (listener != null) {
                    listener.onFailure();
                }
                return;
            }
        }
        // Set before the task starts so a second call during the fetch is turned away.
        this.isUpdatingVenueList = true;
        this.launchOngoingNotification(getString(R.string.general_message_updating_venueshistory),
                getString(R.string.general_message_updating_venueshistory_note));
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void[] objects) {
                long time_now = System.currentTimeMillis();
                log_d("updateVenueDatabase - Fetching...");
                ArrayList<Venues> fetched_venues = null;
                try {
                    fetched_venues = fsq.getVenuesHistory();
                } catch (Exception e) {
                    log_e("updateVenueDatabase - Fetch error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                if (fetched_venues == null || fetched_venues.isEmpty()) {
                    log_d("updateVenueDatabase - Fetched venues is null or empty");
                    return false;
                }
                log_d("updateVenueDatabase - Fetched " + fetched_venues.size() + " venues");
                ArrayList<VenueData> venues = new ArrayList<VenueData>();
                for (int i = 0; i < fetched_venues.size(); i++) {
                    VenueData venue = new VenueData(fetched_venues.get(i));
                    VenueData old_venue = dataStore.getVenue(venue.id);
                    if (old_venue != null) {
                        log_d("updateVenueDatabase - " + venue.getName() + " (" + venue.getId() + ") - Update");
                        // Averages the fetched position with each stored check-in position that is
                        // non-zero in both coordinates, using BigDecimal and six decimal places
                        // rounded half up. Example: fetched latitude 35.0 with check-ins at 35.1
                        // and 35.2 gives 105.3 / 3 = 35.100000.
                        int ave_num = 1;
                        BigDecimal sum_lat = new BigDecimal(venue.getPositionLatitude());
                        BigDecimal sum_lng = new BigDecimal(venue.getPositionLongitude());
                        ArrayList<ActHistory> venue_act_histories = dataStore.getActHistoriesByVenueId(venue.getId());
                        for (ActHistory act : venue_act_histories) {
                            if (act.getAction() == ActHistory.ACTION.CHECK_IN) {
                                if (act.getPositionLatitude().doubleValue() != 0.0 && act.getPositionLongitude().doubleValue() != 0.0) {
                                    log_d("updateVenueDatabase -   * history position = " + act.getPositionLatitude() + ", " + act.getPositionLongitude());
                                    ave_num++;
                                    sum_lat = sum_lat.add(new BigDecimal(act.getPositionLatitude()));
                                    sum_lng = sum_lng.add(new BigDecimal(act.getPositionLongitude()));
                                } else {
                                    log_d("updateVenueDatabase -   * history position (ignored) = " + act.getPositionLatitude() + ", " + act.getPositionLongitude());
                                }
                            }
                        }
                        if (1 < ave_num) {
                            log_d("updateVenueDatabase -   * position = " + venue.getPositionLatitude() + ", " + venue.getPositionLongitude());
                            double ave_lat = Double.parseDouble(sum_lat.divide(new BigDecimal(ave_num), 6, BigDecimal.ROUND_HALF_UP).toString());
                            double ave_lng = Double.parseDouble(sum_lng.divide(new BigDecimal(ave_num), 6, BigDecimal.ROUND_HALF_UP).toString());
                            if (!Double.isInfinite(ave_lat) && !Double.isInfinite(ave_lng)) {
                                venue.setPositionLatitude(ave_lat);
                                venue.setPositionLongitude(ave_lng);
                                log_d("updateVenueDatabase -   * Average positions (" + (ave_num - 1) + "+1) = " + ave_lat + ", " + ave_lng);
                            } else {
                                log_d("updateVenueDatabase -   * Invalid average positions (" + (ave_num - 1) + "+1) = " + ave_lat + ", " + ave_lng);
                            }
                        }
                        // Values kept only on the device are carried over, since the fetched
                        // record is what gets saved.
                        venue.setStatus(old_venue.getStatus());
                        venue.setLastCheckedInAt(old_venue.getLastCheckedInAt());
                        venue.setLastDismissedNotifyAt(old_venue.getLastDismissedNotifyAt());
                    } else {
                        log_d("updateVenueDatabase - " + venue.getName() + " (" + venue.getId() + ") - New");
                        // A venue new to the device starts as never checked in.
                        venue.setLastCheckedInAt(0);
                    }
                    venues.add(venue);
                }
                log_d("updateVenueDatabase - Upsert database...");
                dataStore.saveVenues(venues);
                log_d("updateVenueDatabase - Updated.");

                // The fetch time is saved only after a successful save; an empty or failed fetch
                // leaves it unchanged, so the next alarm tries again.
                log_d("updateVenueDatabase - Saving fetched date: " + time_now);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("VENUES_FETCHED_AT", time_now);
                editor.commit();
                log_d("updateVenueDatabase - Saved");
                return true;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Removes the ongoing notice and frees the guard whatever the result.
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(VenueDetectorService.this.getApplicationContext());
                notificationManager.cancel(ONGOING_NOTIFICATION_ID);
                isUpdatingVenueList = false;
                if (listener != null) {
                    if (result) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // リスナが指定されていなければ、task の終了を待機する（同期処理）
        if (listener == null) {
            // Blocks until the task is done; the guard is cleared here too because onPostExecute
            // only runs later on the main thread.
            try {
                task.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.isUpdatingVenueList = false;
        }
    }

    /**
     * Blocking detail request, run inside notifyVenues' background task. Every photo of every
     * group overwrites the URL, so the last photo listed wins, built as prefix + "width200" +
     * suffix. Returns null without a client, details or photos.
     */
    protected URL fetchVenuePhotoUrl(String venue_id) {
        URL url = null;
        if (this.fsq == null) {
            log_w("fetchVenuePhoto - The fsq object is null");
        } else {
            Venue venue = this.fsq.getVenueDetail(venue_id);
            if (venue == null) {
                log_d("fetchVenuePhoto - Can not fetch the detail of venue");
            } else {
                Photos photos = venue.getPhotos();
                if (photos == null || photos.getGroups() == null) {
                    log_d("fetchVenuePhoto - Photos is empty");
                } else {
                    for (int i = 0; i < photos.getGroups().size(); i++) {
                        for (int j = 0; j < photos.getGroups().get(i).getItems().size(); j++) {
                            PhotoItem photo = photos.getGroups().get(i).getItems().get(j);
                            try {
                                url = new URL(photo.getPrefix() + "width200" + photo.getSuffix());
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (url != null) {
                        log_d("fetchVenuePhoto - URL: " + url.toString());
                    } else {
                        log_d("fetchVenuePhoto - URL is null!");
                    }
                }
            }
        }
        return url;
    }

    /**
     * Service PendingIntent for the check-in button; the fix is parcelled to bytes so it can ride
     * in the extras, and the request code is the given id plus 10.
     */
    protected PendingIntent getActionCheckinPendingIntent(
            Context context,
            int pending_intent_id,
            VenueData venue,
            Location location) {
        Intent intent = new Intent(context, VenueDetectorService.class);
        intent.setAction(INTENT_ACTION_CHECKIN);
        Bundle extras = new Bundle();
        extras.putString("VENUE_ID", venue.getId());
        extras.putByteArray("CHECKIN_LOCATION", helper.parcelObject(location));
        intent.putExtras(extras);
        return PendingIntent.getService(
                context,
                pending_intent_id + PENDING_INTENT_REQCODE_BASE_ACTION_CHECKIN,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same pattern for the exclude button, with the given id plus 20 and only the venue id as
     * extra.
     */
    protected PendingIntent getActionExcludeSuggestPendingIntent(
            Context context,
            int pending_intent_id,
            VenueData venue) {
        Intent intent = new Intent(context, VenueDetectorService.class);
        intent.setAction(INTENT_ACTION_EXCLUDE_SUGGEST);
        Bundle extras = new Bundle();
        extras.putString("VENUE_ID", venue.getId());
        intent.putExtras(extras);
        return PendingIntent.getService(
                context,
                pending_intent_id + PENDING_INTENT_REQCODE_BASE_EXCLUDE_SUGGEST,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Checks in at the current fix.
     */
    protected void checkin(VenueData venue, String share_range) {
        this.checkin(venue.getId(), this.currentLocation, share_range);
    }
    /**
     * Records the check-in on the device, retrains, stamps the venue, then checks in through the
     * client unless in debug mode. The latest earlier history gets CHECK_IN and this venue as what
     * followed it. The location must not be null, since its coordinates go into the new act
     * history.
     */
    protected void checkin(String venue_id, Location location, String broadcast_range) {
        log_d("checkin - Venue-id = " + venue_id);
        // Finalize: Finish recent act histories
        ActHistory recent_act_history = this.dataStore.getRecentActHistory();
        if (recent_act_history != null) {
            log_d("checkin - Found Recent act history: " + recent_act_history.getId());
            recent_act_history.setAfterAction(ActHistory.ACTION.CHECK_IN);
            recent_act_history.setAfterVenueId(venue_id);
            this.dataStore.saveActHistory(recent_act_history);
        } else {
            log_d("checkin - Not found Recent act history");
        }

        // Push act history to device
        ActHistory act_history = new ActHistory(venue_id, System.currentTimeMillis(), ActHistory.ACTION.CHECK_IN, location.getLatitude(), location.getLongitude());
        this.dataStore.saveActHistory(act_history);

        // Train bayes
        // 注意: ここで dataStore から fetch するので、先に insert すべきである
        this.trainBayesAfterContexts();

        // A venue missing on the device is fetched from the client so it can be stored with its
        // check-in time; if that also fails, nothing is stored.
        VenueData venue = dataStore.getVenue(venue_id);
        if (venue == null) {
            // 重いかもしれないけど仕方ないね
            Venue fsq_venue = this.fsq.getVenueDetail(venue_id);
            if (fsq_venue != null) {
                venue = new VenueData(fsq_venue);
            }
        }
        if (venue != null) {
            venue.setLastCheckedInAt(System.currentTimeMillis());
            venue.setBroadcastRange(broadcast_range);
            this.dataStore.saveVenue(venue);
        }

        // Debug mode skips the network check-in but still stamps the time and clears the venue's
        // notifications.
        if (this.isDebugMode) {
            String mes = "[DEBUG] " + venue_id + ", broadcast_range=";
            if (broadcast_range == null) {
                mes += "null";
            } else {
                mes += broadcast_range;
            }
            this.launchFeedbackNotification(this.getString(R.string.general_message_checked_in), mes);
            this.dataStore.updateVenueLastCheckedInAt(venue_id, System.currentTimeMillis());
            this.dismissNotificationByVenueId(venue_id, false, null);
            return;
        }
        CheckInCriteria checkin = new CheckInCriteria();
        checkin.setVenueId(venue_id);
        checkin.setLocation(location);
        // A null range falls back to the preference, default public; any value not matched below
        // checks in privately.
        if (broadcast_range == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            broadcast_range = pref.getString(getResources().getString(R.string.preference_item_checkin_broadcast_range_key), "public");
        }
        if (broadcast_range.contentEquals("public")) {
            checkin.setBroadcast(CheckInCriteria.BroadCastType.PUBLIC);
        } else if (broadcast_range.contentEquals("public_twitter")) {
            checkin.setBroadcast(CheckInCriteria.BroadCastType.PUBLIC_TWITTER);
        } else if (broadcast_range.contentEquals("public_facebook")) {
            checkin.setBroadcast(CheckInCriteria.BroadCastType.PUBLIC_FACEBOOK);
        } else if (broadcast_range.contentEquals("public_twitter_facebook")) {
            checkin.setBroadcast(CheckInCriteria.BroadCastType.PUBLIC_TWITTER_FACEBOOK);
        } else {
            checkin.setBroadcast(CheckInCriteria.BroadCastType.PRIVATE);
        }
        // A null result counts as failure: the venue keeps its notification and an error notice is
        // shown.
        Checkin result = this.fsq.checkIn(checkin);
        if (result != null) {
            this.dataStore.updateVenueLastCheckedInAt(venue_id, System.currentTimeMillis());
            this.launchFeedbackNotification(this.getString(R.string.general_message_checked_in), result.getVenue().getName());
            this.dismissNotificationByVenueId(venue_id, false, null);
        } else {
            this.launchFeedbackNotification(this.getString(R.string.general_message_error), this.getString(R.string.general_message_checked_in_error));
        }
    }

    /**
     * Marks the venue IGNORE so detectNearKnownVenues no longer keeps it, clears its notifications
     * without recording a user dismissal, and confirms with the name or, when unknown, the id.
     */
    protected void excludeSuggestVenue(String venue_id) {
        VenueData venue =  this.dataStore.getVenue(venue_id);
        String venue_name;
        if (venue == null || venue.getName() == null) {
            venue_name = venue_id;
        } else {
            venue_name = venue.getName();
        }
        this.dataStore.updateVenueStatus(venue_id, VenueData.STATUS.IGNORE);
        this.dismissNotificationByVenueId(venue_id, false, null);
        this.launchFeedbackNotification(this.getString(R.string.general_message_excluded_venue), venue_name);
    }

    /**
     * Cancels notifications for one venue or, with a null id, for every tracked venue. When the
     * user dismissed, each venue gets a dismiss time, the latest history gets DISMISS as its
     * follow-up, and a DISMISS history is saved when a position is known. If a removed per-venue
     * notification belonged to the summary venue, every other per-venue notification is cancelled
     * too. The model is retrained at the end.
     */
    protected void dismissNotificationByVenueId(String opt_venue_id, boolean is_by_user, Location notified_location_opt) {
        if (opt_venue_id == null) {
            log_d("dismissNotificationByVenueId - Venue ID: null (ALL)");
        } else {
            log_d("dismissNotificationByVenueId - Venue ID: " + opt_venue_id);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());

        if (this.notifiedWearableItems == null) {
            this.notifiedWearableItems = new NotifiedItems();
        }
        ArrayList<String> target_venues = new ArrayList<String>();
        log_d("dismissNotificationByVenueId - List up remove venues");
        // Ids are collected first so the map is not changed while it is being walked.
        if (opt_venue_id == null) {
            for (int i = 0; i < notifiedWearableItems.size(); i++) {
                int notify_id = notifiedWearableItems.keyAt(i);
                NotifiedItem item = notifiedWearableItems.get(notify_id);
                if (item == null) {
                    this.log_e("dismissNotificationByVenueId -   Item is null: Venue-id = " + notify_id);
                } else if (item.venue == null) {
                    this.log_e("dismissNotificationByVenueId -   Venue is null: Venue-id = " + notify_id);
                } else {
                    log_i("dismissNotificationByVenueId -   Remove: Venue-id = " + item.venue.getId());
                    target_venues.add(item.venue.getId());
                }
            }
        } else {
            log_i("dismissNotificationByVenueId -   Single Remove: Venue-id = " + opt_venue_id);
            target_venues.add(opt_venue_id);
        }

        if (target_venues != null) {
            boolean is_must_clear_wearable = false;
            for (Iterator<String> iterator = target_venues.iterator(); iterator.hasNext(); ) {
                String venue_id = iterator.next();
                int notification_id = this.notifiedWearableItems.getNotificationIdByVenueId(venue_id);
                if (notification_id != -1) {
                    this.log_i("dismissNotificationByVenueId -   Remove wearable notification: " + notification_id);
                    notificationManager.cancel(notification_id);
                    this.notifiedWearableItems.remove(notification_id);
                    // Checked before the summary step below clears notifiedSummaryItem; afterwards
                    // the match could no longer be seen.
                    if (this.notifiedSummaryItem != null
                            && this.notifiedSummaryItem.venue.getId().equals(venue_id)) {
                        is_must_clear_wearable = true;
                    }
                }
                // The summary is cancelled for its venue even when that venue had no per-venue
                // notification.
                if (this.notifiedSummaryItem != null && this.notifiedSummaryItem.venue.getId().contentEquals(venue_id)) {
                    this.log_i("dismissNotificationByVenueId -   Remove summary notification: " + SUMMARY_NOTIFICATION_ID);
                    notificationManager.cancel(SUMMARY_NOTIFICATION_ID);
                    this.notifiedSummaryItem = null;
                }
                if (is_by_user) {
                    this.dataStore.updateVenueLastDismissedNotifyInAt(venue_id, System.currentTimeMillis());
                    // ユーザー操作による dismiss のときだけ、直近の行動履歴に DISMISS を記録する
                    ActHistory recent_act_history = this.dataStore.getRecentActHistory();
                    if (recent_act_history != null) {
                        recent_act_history.setAfterAction(ActHistory.ACTION.DISMISS);
                        recent_act_history.setAfterVenueId(venue_id);
                        this.dataStore.saveActHistory(recent_act_history);
                    }
                    // Push act history to device
                    if (notified_location_opt != null) {
                        ActHistory act_history = new ActHistory(venue_id, System.currentTimeMillis(), ActHistory.ACTION.DISMISS, notified_location_opt.getLatitude(), notified_location_opt.getLongitude());
                        this.dataStore.saveActHistory(act_history);
                    }
                }
            }
            // Second pass collects the remaining venue ids and then cancels each, again so the map
            // is not changed while walked.
            if (is_must_clear_wearable) {
                this.log_d("dismissNotificationByVenueId - Cleanup all wearable notification");
                target_venues = new ArrayList<String>();
                for (int i = 0; i < this.notifiedWearableItems.size(); i++) {
                    try {
                        target_venues.add(this.notifiedWearableItems.get(notifiedWearableItems.keyAt(i)).venue.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                for (Iterator<String> iterator = target_venues.iterator(); iterator.hasNext(); ) {
                    String venue_id = iterator.next();
                    int notification_id = this.notifiedWearableItems.getNotificationIdByVenueId(venue_id);
                    if (notification_id != -1) {
                        notificationManager.cancel(notification_id);
                        this.notifiedWearableItems.remove(notification_id);
                    }
                }
            } else {
                log_d("dismissNotificationByVenueId - Not cleanup all wearable notification");
            }

            // Retraining runs even when nothing matched.
            this.trainBayesAfterContexts();
        }
    }

    /**
     * 行動履歴をデータベースから全件読み直して学習する
     * 連続する 2 つのチェックイン履歴から、前のベニュー → 次のベニューへの遷移を教師データとして生成する
     */
    protected void trainBayesAfterContexts() {
        log_d("trainBayesAfterContexts - Fetch act histories");
        if (this.bayesAfterContexts == null) {
            this.bayesAfterContexts = new BayesAfterContexts();
        }

        ArrayList<ActHistory> act_histories = this.dataStore.getActHistories();
        this.log_d("trainBayesAfterContexts - Act histories: " + act_histories.size());
        ArrayList<ActHistory> tmp_histories = new ArrayList<ActHistory>();
        // 疑似 ID（生成した training-item の ID）
        int tmp_id = act_histories.size();
        // Example: histories [CHECK_IN A, DISMISS B, CHECK_IN C, CHECK_IN D] give pairs A→C and
        // C→D with ids 4 and 5; D has no later check-in and the DISMISS is skipped. Each pair
        // takes the earlier venue, the later time and position, and the later venue as its
        // after-venue.
        for (int i = 0; i < act_histories.size(); i++) {
            ActHistory act = act_histories.get(i);
            if (act.getAction() != ActHistory.ACTION.CHECK_IN) {
                continue;
            }
            for (int j = i + 1; j < act_histories.size(); j++) {
                ActHistory act_b = act_histories.get(j);
                if (act_b.getAction() != ActHistory.ACTION.CHECK_IN) {
                    continue;
                }
                ActHistory tmp_act = new ActHistory(tmp_id, act.getVenueId(), act_b.getCreatedAt(),
                        ActHistory.getActionNumberFromActionEnumValue(ActHistory.ACTION.CHECK_IN), act_b.getPositionLatitude(), act_b.getPositionLongitude(),
                        ActHistory.getActionNumberFromActionEnumValue(ActHistory.ACTION.CHECK_IN), act_b.getVenueId());
                tmp_histories.add(tmp_act);
                // 疑似 ID の更新は、追加が行われたときのみ
                tmp_id++;
                break;
            }
        }
        act_histories = tmp_histories;

        this.log_d("trainBayesAfterContexts - Training...");
        // Training sees only the generated pairs, not the raw histories.
        this.bayesAfterContexts.train(act_histories);
        this.log_d("trainBayesAfterContexts - Trained.");
        SharedPreferences.Editor editor = this.preferences.edit();
        // Stores the number of pairs trained on, not the number of raw histories.
        editor.putInt("ACT_HISTORY_NUM", act_histories.size());
        editor.commit();
    }

    /**
     *
     * @param venue_id target
     * @return true = Suggest,  false = Ignore
     */
    protected boolean classifyVenue(String venue_id, ArrayList<VenueData> source_venues) {
        String classify_key = ActHistory.generateClassifyKey(venue_id, System.currentTimeMillis());
        BayesClassifyResultItem[] results = this.bayesAfterContexts.classify(classify_key);
        this.log_d("classifyVenue: Source-Venue =\u3000" + venue_id + ", Num of result = " + results.length);
        // Results are read in order until a negative score; the first CHECK_IN answer suggests,
        // the first DISMISS answer rejects, and results without an action are skipped. With no
        // deciding result the venue is suggested.
        for (int i = 0; i < results.length; i++) {
            if (results[i].getScore() < 0) {
                this.log_d("classifyVenue:   Break a loop, because score is lower = " + Double.toString(results[i].getScore()));
                break;
            }
            HashMap<String, String> after_context = ActHistory.parseAfterContext(results[i].getValue());
            if (after_context.get("action") == null) {
                this.log_e("classifyVenue:   Result - " + results[i].getValue() + " (" + results[i].getScore() + ") -> [WARN] Action is null");
                continue;
            }
            ActHistory.ACTION action = ActHistory.getActionEnumValueFromActionNumber(Integer.parseInt(after_context.get("action")));
            this.log_d("classifyVenue:   Result - " + results[i].getValue() + " (" + results[i].getScore() + "), Action = " + action);
            if (action == ActHistory.ACTION.CHECK_IN) {
                return true;
            } else if (action == ActHistory.ACTION.DISMISS) {
                return false;
            }
        }
        this.log_e("classifyVenue:   Not exist useful result; Return as true");
        return true;
    }

    /**
     * Picks the near venues the model predicts as the next check-in after the given history.
     * Results are scanned until a negative score; each CHECK_IN result whose after-venue differs
     * from the history's own venue and appears among the source venues adds that venue, so the
     * list follows result order.
     */
    protected ArrayList<VenueData> classifyAndFilterAfterVenue(ActHistory act_history, ArrayList<VenueData> source_venues) {
        ArrayList<VenueData> filtered_venues = new ArrayList<VenueData>();
        String venue_id = act_history.getVenueId();
        String classify_key = act_history.getClassifyKey();
        BayesClassifyResultItem[] results = this.bayesAfterContexts.classify(classify_key);
        for (int i = 0; i < results.length; i++) {
            if (results[i].getScore() < 0) { break; }
            HashMap<String, String> after_context = ActHistory.parseAfterContext(results[i].getValue());
            if (after_context.get("after_action") == null) { continue; }
            ActHistory.ACTION after_action = ActHistory.getActionEnumValueFromActionNumber(Integer.parseInt(after_context.get("after_action")));
            if (after_action == ActHistory.ACTION.CHECK_IN) {
                String after_venue_id = after_context.get("after_venue_id");
                // Staying at the same venue adds nothing.
                if (venue_id.equals(after_venue_id)) {
                    // Same venue action
                } else {
                    // Compare input between source-venues
                    for (int j = 0; j < source_venues.size(); j++) {
                        VenueData candidate = source_venues.get(j);
                        if (after_venue_id.equals(candidate.getId())){
                            filtered_venues.add(candidate);
                            break;
                        }
                    }
                }
            }
        }
        return filtered_venues;
    }

    /**
     * Handles bound-client messages on the main thread, reading the command from arg1. The service
     * is held weakly, so a message arriving after it is gone falls through to the base handler.
     */
    static class RequestHandler extends Handler {
        private final WeakReference<VenueDetectorService> wService;
        RequestHandler(VenueDetectorService s) {
            wService = new WeakReference<VenueDetectorService>(s);
        }
        @Override
        public void handleMessage(Message msg) {
            VenueDetectorService service = wService.get();
            if (service != null) {
                switch (msg.arg1) {
                    // Runs detection on the current fix with a listener that ignores the outcome.
                    case MESSAGE_ID_CMD_VENUE_DETECT:
                        service.log_d("handleMessage - MESSAGE_ID_CMD_VENUE_DETECT");
                        service.detectAndNotifyNearKnownVenues(new AsyncProcessListener() {
                            @Override
                            public void onSuccess() {}

                            @Override
                            public void onFailure() {}
                        });
                        break;
                    case MESSAGE_ID_CMD_FETCH_CURRENT_LOCATION:
                        service.log_d("handleMessage - MESSAGE_ID_CMD_FETCH_CURRENT_LOCATION");
                        // A location request also turns on active mode for 30 s, so repeated
                        // requests keep fast updates running; the reply still carries the fix
                        // known right now.
                        service.requestActiveUpdateMode();
                        if (msg.replyTo != null) {
                            Location location = service.getLastLocation();

                            Message reply = new Message();
                            reply.what = MESSAGE_ID_CMD_FETCH_CURRENT_LOCATION_REPLY; // replyToに送る際のwhatを設定する。

                            // Reply data: a STATUS int when low on battery or updating, else the
                            // fix as LOCATION parcel bytes, else no data when no fix is known.
                            // Nothing is sent without replyTo.
                            if (service.getStatus() == SERVICE_STATUS_BATTERY_LOW) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("STATUS", SERVICE_STATUS_BATTERY_LOW);
                                reply.setData(bundle);
                            } else if (service.getStatus() == SERVICE_STATUS_UPDATING_VENUE_LIST) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("STATUS", SERVICE_STATUS_UPDATING_VENUE_LIST);
                                reply.setData(bundle);
                            } else if (location != null) {
                                Bundle bundle = new Bundle();
                                // The fix is marshalled by hand into bytes; a client can rebuild
                                // it with Parcel.unmarshall and Location.CREATOR.
                                Parcel parcel = Parcel.obtain();
                                location.writeToParcel(parcel, 0);
                                parcel.setDataPosition(0);
                                bundle.putByteArray("LOCATION", parcel.marshall());
                                parcel.recycle();
                                reply.setData(bundle);
                            }

                            try {
                                msg.replyTo.send(reply); // replyToにreplyを送る。
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Replies with the logger's lines under LOGS; without replyTo nothing is sent.
                    case MESSAGE_ID_CMD_FETCH_LOGS:
                        service.log_d("handleMessage - MESSAGE_ID_CMD_FETCH_LOGS");
                        if (msg.replyTo != null) {
                            Message reply = new Message();
                            reply.what = MESSAGE_ID_CMD_FETCH_LOGS_REPLY; // replyToに送る際のwhatを設定する。

                            Bundle bundle = new Bundle();
                            bundle.putStringArray("LOGS", service.getLogs());
                            reply.setData(bundle);

                            try {
                                msg.replyTo.send(reply); // replyToにreplyを送る。
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }
    /**
     * Blocks on await, so callers must be on a background thread; returns null without a client,
     * otherwise a set of node ids that may be empty.
     */
    private Collection<String> getWearableNodes() {
        if (this.googleApiClient == null) { return null; }
        HashSet<String> results = new HashSet<String>();
        NodeApi.GetConnectedNodesResult nodes =
                Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
        for (Node node : nodes.getNodes()) {
            results.add(node.getId());
        }
        return results;
    }

    /**
     * Logging helpers: each writes to the shared Logger only when debug logging is enabled.
     */
    private void log_d(String mes) {
        if (this.isLoggerEnable) {
            this.logger.log_d("VenueDetectorService", mes);
        }
    }
    private void log_e(String mes) {
        if (this.isLoggerEnable) {
            this.logger.log_e("VenueDetectorService", mes);
        }
    }
    private void log_i(String mes) {
        if (this.isLoggerEnable) {
            this.logger.log_i("VenueDetectorService", mes);
        }
    }
    private void log_w(String mes) {
        if (this.isLoggerEnable) {
            this.logger.log_w("VenueDetectorService", mes);
        }
    }
    /**
     * Writes the buffered log lines, each followed by the platform line separator, to a private
     * file, then starts a send intent with that file attached. Fails at once when logging is off.
     * Writing happens in the background; the intent is started from onPostExecute with NEW_TASK,
     * since a service has no task of its own.
     */
    private void sendDebugLogs(final AsyncProcessListener listener) {
        if (!this.isLoggerEnable) {
            listener.onFailure();
            return;
        }
        if (this.logger == null) {
            Toast.makeText(this.getApplicationContext(), "Error: Logger is null", Toast.LENGTH_LONG).show();
            listener.onFailure();
            return;
        }
        final File save_file;
        try {
            save_file = new File(this.getApplicationContext().getFilesDir(), "log_beewear.txt");
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.message_error_create_log_file), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>(){
            private File save_file;
            @Override
            protected Boolean doInBackground(Object... params) {
                this.save_file = (File) params[0];
                log_d("sendDebugLogs - Save a log to : " + this.save_file.getPath());
                FileOutputStream fos = null;
                try {
                    // openFileOutput writes to the files-directory path that save_file names,
                    // which is the file the provider later shares.
                    fos = openFileOutput("log_beewear.txt", Context.MODE_PRIVATE);
                    String[] logs = logger.getLogs();
                    for (int i = 0; i < logs.length; i++) {
                        fos.write(logs[i].getBytes());
                        fos.write(String.format("%n").getBytes());
                    }
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    try { if (fos != null) fos.close(); } catch (Exception e2) { e2.printStackTrace(); }
                    return false;
                }
                log_d("sendDebugLogs - Saved a log");
                return true;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    Toast.makeText(getApplicationContext(), getString(R.string.message_error_create_log_file), Toast.LENGTH_LONG).show();
                    listener.onFailure();
                    return;
                }

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "[beeWear] Debug log");
                // The timestamp in the body uses the device's default locale and time zone.
                String date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(System.currentTimeMillis()));
                intent.putExtra(Intent.EXTRA_TEXT, "beeWear - Debug log\n" + date);
                intent.setType("text/plain");
                // The log stays private; the mail app gets a read grant for this file alone.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", save_file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Toast.makeText(getApplicationContext(), getString(R.string.message_send_debug_logs_note), Toast.LENGTH_LONG).show();
                // With no app to take the intent, only a toast is shown and the listener still
                // succeeds.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.message_error_start_email_intent) + "\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                listener.onSuccess();
            }
        };
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.execute(save_file);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, save_file);
        }
    }
}
