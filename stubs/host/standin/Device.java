package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.wearable.Wearable;

import info.calrerio.android.beewear.VenueDetectorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Stand-in for the Android system around the app. Robolectric records the services an app starts
 * but runs none, and records a bind as a start: this creates, starts, binds and stops the app's
 * services as the system would,
 * keeps ActivityManager's list of running services, fires the alarms the app set, and runs the
 * main thread and the background tasks until the app settles.
 */
public class Device {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private int startId;
	private final Map<String, Integer> latestStartIds = new HashMap<String, Integer>();
	/** The connections of the binds seen so far: Robolectric records each bind as a service start. */
	private final Set<ServiceConnection> binds = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());

	/** A new device: no position, no activity request and no paired wearable yet. */
	public Device() {
		LocationClient.reset();
		ActivityRecognitionClient.reset();
		Wearable.reset();
	}

	/** Installs the Play services package, so that the Play services stand-in is available. */
	public void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	public Application getApp() {
		return app;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T getService(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Runs the main thread, the services' requests and the background tasks until all is quiet. */
	public void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 5 && i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = pump() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Fires the alarm that the app set with this action, as the system does when it is due. */
	public boolean fireAlarm(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(alarm);
				settle();
				return true;
			}
		}
		return false;
	}

	/** Delivers the services started and stopped since the last call; true when there were any. */
	private boolean pump() {
		ShadowApplication shadowApp = shadowOf(app);
		int newBinds = 0;
		for (ServiceConnection connection : concat(shadowApp.getBoundServiceConnections(), shadowApp.getUnboundServiceConnections())) {
			newBinds += binds.add(connection) ? 1 : 0;
		}
		boolean any = false;
		Intent intent;
		// Stops first: the app stops and starts the service to restart it.
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			any = true;
			destroy(intent.getComponent().getClassName());
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			any = true;
			ServiceController<? extends Service> controller = service(intent.getComponent().getClassName());
			// A bind, whose intent has no action and no extras in this app, creates the service but starts no command.
			if (newBinds > 0 && intent.getAction() == null && intent.getExtras() == null) {
				newBinds--;
			} else {
				controller.withIntent(intent).startCommand(0, ++startId);
				latestStartIds.put(intent.getComponent().getClassName(), startId);
			}
		}
		for (String name : new ArrayList<String>(running.keySet())) {
			Service service = running.get(name).get();
			// An IntentService is at work until it stops itself.
			any |= service instanceof IntentService;
			ShadowService shadow = shadowOf(service);
			// As Android does, stopSelf(startId) stops the service only when startId is its latest start.
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || latestStartIds.get(name) == shadow.getStopSelfId())) {
				any = true;
				destroy(name);
			}
		}
		return any;
	}

	/** The running service of this class, created first if need be; a bind reaches the venue detector. */
	@SuppressWarnings("unchecked")
	public ServiceController<? extends Service> service(String name) {
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			running.put(name, controller);
			if (name.equals(VenueDetectorService.class.getName())) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, name), controller.get().onBind(null));
			}
			updateRunningServices();
		}
		return controller;
	}

	private static List<ServiceConnection> concat(List<ServiceConnection> a, List<ServiceConnection> b) {
		List<ServiceConnection> all = new ArrayList<ServiceConnection>(a);
		all.addAll(b);
		return all;
	}

	private void destroy(String name) {
		ServiceController<? extends Service> controller = running.remove(name);
		if (controller != null) {
			controller.destroy();
			updateRunningServices();
		}
	}

	private void updateRunningServices() {
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String name : running.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			services.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}
}
