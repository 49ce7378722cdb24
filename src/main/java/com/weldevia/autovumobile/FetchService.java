package com.weldevia.autovumobile;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

/**
 * A service that fetches data in the background and syncs it with the app's SQLLite database,
 * and records the device location while it runs.
 *
 * @see UpdateDataTask
 * @see ServiceRouteTask
 */
public class FetchService extends IntentService {

    // Maximum time the wake lock is held for a single sync
    private static final long TASK_TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * Static, so it lasts across intents for the life of the process. The route is fetched until
     * one ServiceRouteTask returns true; false retries on the next intent.
     */
    private static boolean fetchedServiceRoute;

    public static boolean DoesItemExist = true;

    // One listener for the service's life: a repeated request replaces its updates, and
    // onDestroy removes them.
    private final LocationListener locationListener = this::updateLocation;

	public FetchService() {
		super("AutoVuService");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// onStart runs on the main thread, so Looper.myLooper() in startTracking delivers location
		// callbacks there.
		this.startTracking();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Keep the CPU awake while syncing
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm == null) {
			return;
		}

		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
		// The timeout frees the lock after 300,000 ms even if a sync hangs. The finally block
		// releases it sooner otherwise.
		wakeLock.acquire(TASK_TIMEOUT_MS);
		try {
			// Get the local SQLLite database
			SQLlite db = ((AutoVuApplication) getApplicationContext()).getDatabase();

            // Note the time
            db.setMiscItem("LastServiceDate", AutoVuUtils.getUTCDateString());

			// Update jobs
            new UpdateDataTask(getApplicationContext()).executeSynchronously();

            // Check if the TimeKeeping flag is set
			if ("true".equals(db.getMiscItem("SetTimeKeepingFlag"))) {
				db.setTimeKeepingFlag();
			}

            if (!fetchedServiceRoute) {
				fetchedServiceRoute = new ServiceRouteTask().executeSynchronously(db);
			}
		} finally {
			wakeLock.release();
		}
	}

	 private void startTracking() {
		// Without location permission the sync still runs, but no location is recorded.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		// Requests updates every 2 minutes, no more often than every minute, and only after 10 m
		// of movement.
		LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2 * 60 * 1000);
		builder.setMinUpdateIntervalMillis(60 * 1000);
		builder.setMinUpdateDistanceMeters(10f);
		builder.setMaxUpdateAgeMillis(LocationRequest.Builder.IMPLICIT_MAX_UPDATE_AGE);

		FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
		locationClient.requestLocationUpdates(
				builder.build(),
				locationListener,
				Looper.myLooper());
	}

	@Override
	public void onDestroy() {
		LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationListener);
		super.onDestroy();
	}

	private void updateLocation(Location location) {
		if (location != null) {
			SQLlite db = ((AutoVuApplication) getApplicationContext()).getDatabase();
			db.setMiscItem("Latitude", String.valueOf(location.getLatitude()));
			db.setMiscItem("Longitude", String.valueOf(location.getLongitude()));
			db.setMiscItem("SyncDateGPS", AutoVuUtils.getUTCDateString());
		}
	}

}
