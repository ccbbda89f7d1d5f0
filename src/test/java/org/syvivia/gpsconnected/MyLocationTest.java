/*
 * Exercises MyLocation against the shadow LocationManager. It covers how a fixed location suspends
 * the live listener and notifies the registered callback, how provider enablement maps to the two
 * provider checks, and which incoming fixes are kept. MyLocation is itself the listener the shadow
 * lists, so registration and removal are checked by comparing that list with the instance.
 */
package org.syvivia.gpsconnected;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    private static Location location(String provider, float accuracy) {
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        return location;
    }

    private void simulate(Location location) {
        shadowOf(locationManager).simulateLocation(location);
        // Drains the main looper so the simulated fix reaches the listener before the assertions.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void fixedLocationReplacesLiveUpdatesUntilCancelled() {
        MainActivityTest.grantLocation(app);
        MyLocation myLocation = new MyLocation(app);
        List<Location> heard = new ArrayList<>();
        // Registering a callback puts the MyLocation instance itself on the manager's listener
        // list.
        myLocation.registerNotification(heard::add);
        assertEquals(List.of(myLocation), shadowOf(locationManager).getLocationUpdateListeners());

        Location fixed = location(LocationManager.GPS_PROVIDER, 3);
        // A fixed location removes that listener and becomes the last location by identity, with
        // accuracy 3; the callback receives it exactly once.
        myLocation.setFixedLocation(fixed);
        assertTrue(myLocation.isFixedLocation());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertSame(fixed, myLocation.getLastLocation());
        assertEquals(3, myLocation.getLastAccuracy(), 0);
        assertEquals(List.of(fixed), heard);

        // Cancelling re-registers the instance as the manager's listener.
        myLocation.cancelFixedLocation();
        assertFalse(myLocation.isFixedLocation());
        assertEquals(List.of(myLocation), shadowOf(locationManager).getLocationUpdateListeners());
    }

    @Test
    public void providerChecks() {
        MyLocation myLocation = new MyLocation(app);
        // No permissions are granted here; only provider enablement is read. With GPS off and
        // network on, GPS is inactive but localisation counts as active; with both off it does
        // not.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertFalse(myLocation.isGPSProviderActive());
        assertTrue(myLocation.isLocalizationActive());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(myLocation.isLocalizationActive());
    }

    @Test
    public void networkFixesDroppedAfterGpsFixUntilCancelUpdates() {
        MainActivityTest.grantLocation(app);
        MyLocation myLocation = new MyLocation(app);
        simulate(location(LocationManager.GPS_PROVIDER, 5));
        assertTrue(myLocation.isGPSFix());
        // After a GPS fix with accuracy 5, a network fix with accuracy 20 is dropped, and the last
        // accuracy stays 5.
        simulate(location(LocationManager.NETWORK_PROVIDER, 20));
        assertEquals(5, myLocation.getLastAccuracy(), 0);

        // cancelUpdates followed by requestUpdates clears that state, so the next network fix is
        // kept and isGPSFix turns false.
        myLocation.cancelUpdates();
        myLocation.requestUpdates();
        simulate(location(LocationManager.NETWORK_PROVIDER, 20));
        assertEquals(LocationManager.NETWORK_PROVIDER, myLocation.getLastLocation().getProvider());
        assertFalse(myLocation.isGPSFix());
    }
}
