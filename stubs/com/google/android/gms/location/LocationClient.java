// Stand-in for Google Play services' com.google.android.gms.location.LocationClient: the fused
// location service is replaced by the device's android.location.LocationManager (GPS_PROVIDER
// for PRIORITY_HIGH_ACCURACY, otherwise NETWORK_PROVIDER), with updates delivered on the main
// looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

    private static final String TAG = LocationClient.class.getSimpleName();

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<>();
    private boolean connected;

    /** connectionFailedListener is never called: the device's location service always connects. */
    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    /** Connects at once and reports onConnected(null) before returning. */
    public void connect() {
        connected = true;
        Log.d(TAG, "connected");
        // Real Play services connect() returns at once and calls onConnected later. This stub
        // calls it inside connect(), with a null hint, before connect() returns.
        connectionCallbacks.onConnected(null);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * This stub starts updates even when connect() was never called. Play services' LocationClient
     * throws IllegalStateException when it is not connected.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
        LocationManager locationManager = getLocationManager();
        android.location.LocationListener androidListener =
                new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
        listeners.put(listener, androidListener);
        locationManager.requestLocationUpdates(provider, request.getInterval(), 0f,
                androidListener, Looper.getMainLooper());
        Log.d(TAG, "requested " + provider + " updates every " + request.getInterval() + " ms");
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener androidListener = listeners.remove(listener);
        if (androidListener != null) {
            getLocationManager().removeUpdates(androidListener);
        }
    }

    public void disconnect() {
        LocationManager locationManager = getLocationManager();
        for (android.location.LocationListener androidListener : listeners.values()) {
            locationManager.removeUpdates(androidListener);
        }
        listeners.clear();
        connected = false;
        Log.d(TAG, "disconnected");
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
