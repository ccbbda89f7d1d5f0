/*
 * Wraps LocationManager to take updates from both the GPS and network providers, keep the latest
 * accepted location and its accuracy, and pass each one to the registered listeners. Once a GPS
 * location sets isGPSFix, the flag stays set until cancelUpdates clears it. A fixed location can
 * replace live updates: setFixedLocation cancels them and feeds the given location through the
 * same path, and cancelFixedLocation requests updates again.
 */
package org.syvivia.gpsconnected;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.LinkedList;

public class MyLocation implements LocationListener {

    public interface OnPositionChangeListener {
        void onLocationChange(Location location);
    }

    private Location currentLocation;
    /**
     * A plain list: a listener registered twice is notified twice, and remove takes out only one
     * occurrence.
     */
    private LinkedList<OnPositionChangeListener> toNotify = new LinkedList<>();
    private LocationManager locationManager;

    private float currentAccuracy;

    private boolean isUpdating;
    private boolean isFixedLocation;
    private boolean isGPSFix;

    public MyLocation(Context context) {
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        isUpdating = false;
        isFixedLocation = false;
        isGPSFix = false;

        // Updates start at construction, so a later requestUpdates returns early until
        // cancelUpdates runs.
        requestUpdates();
    }

    public void requestUpdates() {

        if(isUpdating) return;

        try {
            // 0 ms and 0 m request every update. An exception is only printed, and isUpdating is
            // still set, so later calls return early until cancelUpdates. Each provider is asked
            // on its own, so a device without GPS still gets network locations.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        } catch(Exception e) {
            e.printStackTrace();
        }

        isUpdating = true;
    }

    public boolean isGPSProviderActive() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void cancelUpdates() {
        if(!isUpdating) return;

        // Removing this listener stops updates from both providers at once.
        locationManager.removeUpdates(this);
        // Cleared so the next network location is accepted again.
        isGPSFix = false;
        isUpdating = false;
    }

    public boolean isLocalizationActive() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Null until the first location is accepted.
     */
    public Location getLastLocation() {
        return currentLocation;
    }

    public float getLastAccuracy() {
        return currentAccuracy;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        if(isGPSFix) { // Si ya tenemos fix por GPS, ignoramos NETWORK
            if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
                return;
        }
        
        currentLocation = location;
        currentAccuracy = location.getAccuracy();

        // A location from any provider other than GPS sets the flag false. One from a network
        // provider can only get here while the flag is already false, for example after
        // cancelUpdates.
        if(location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            isGPSFix = true;
        } else {
            isGPSFix = false;
        }

        if(toNotify.size() > 0) notifyAllClients();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    public void registerNotification(OnPositionChangeListener onPositionChangeListener) {
        toNotify.add(onPositionChangeListener);
    }

    public void unregisterNotification(OnPositionChangeListener onPositionChangeListener) {
        toNotify.remove(onPositionChangeListener);
    }

    public synchronized void notifyAllClients() {
        for(OnPositionChangeListener onPositionChangeListener : toNotify) {
            onPositionChangeListener.onLocationChange(currentLocation);
        }
    }

    public synchronized void setFixedLocation(Location location) {
        
        // Live updates are cancelled on the first call only; later calls just replace the
        // location. cancelUpdates has cleared isGPSFix, so even a network-provider location is
        // accepted here.
        if(!isFixedLocation) {
            cancelUpdates();
            isFixedLocation = true;
        }

        onLocationChanged(location);
    }

    public void cancelFixedLocation() {
        if(!isFixedLocation) return;

        // requestUpdates runs before the flag is cleared and registers only because
        // setFixedLocation's cancelUpdates reset isUpdating.
        requestUpdates();
        isFixedLocation = false;
    }

    public boolean isFixedLocation() {
        return isFixedLocation;
    }

    public boolean isGPSFix() {
        return isGPSFix;
    }
}
