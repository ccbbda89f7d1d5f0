/*
 * Drives GPSService under Robolectric and checks what its foreground notification shows and how
 * the service is started and stopped. Tests start the service the way the app does, through
 * MainActivity's lock and unlock buttons or its units menu. The shadow application only records
 * those intents, so each test builds a service by hand and feeds it the captured intent. Fake GPS
 * fixes go through the shadow LocationManager, and the main looper is drained so the notification
 * is rewritten before its text is read back through the shadow NotificationManager.
 */
package org.syvivia.gpsconnected;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service and the tests share this LocationManager: its shadow records the service's
     * update listeners and delivers simulated fixes to them.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /**
     * Runs before every test, so the service's location requests run with fine, coarse and
     * background location granted.
     */
    @Before
    public void grantLocation() {
        MainActivityTest.grantLocation(app);
    }

    /** The notification's text with its non-breaking spaces read as one space. */
    private static String text(Notification notification) {
        // Replaces each non-breaking space with a plain space, then collapses any run of spaces
        // into one, so a non-breaking space followed by a space before "(5)" compares as a single
        // space; the extras must hold EXTRA_TEXT, or getCharSequence yields null and toString
        // throws.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace('\u00a0', ' ').replaceAll(" +", " ");
    }

    private String shownText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 1, where the service's rewritten notification is
        // expected after each fix.
        return text(shadowOf(manager).getNotification(1));
    }

    /**
     * Sends one GPS fix with the given accuracy and a "satellites" count in its extras, which is
     * the key the shown satellite number is expected to come from.
     */
    private void simulateGpsFix(float accuracy, int satellites) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setAccuracy(accuracy);
        Bundle extras = new Bundle();
        extras.putInt("satellites", satellites);
        location.setExtras(extras);
        shadowOf(locationManager).simulateLocation(location);
        // Drains the main looper so listener callbacks and notification updates queued by the fix
        // have run before the caller reads the text.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void startButtonStartsForegroundService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.lock).performClick();
        // The lock button is expected to call startService; the intent is checked for its action
        // and for resolving to GPSService through the manifest.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("org.syvivia.gpsconnected.GPSService", intent.getAction());
        assertEquals(GPSService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        assertFalse(activity.findViewById(R.id.lock).isEnabled());
        assertTrue(activity.findViewById(R.id.unlock).isEnabled());

        // Builds the service with the captured intent and delivers it as start id 1 with no flags;
        // before any fix the notification shows dashes for both values.
        GPSService service = Robolectric.buildService(GPSService.class, intent).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Accuracy: - · Satellites: -", text(notification));
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.stop_service), notification.actions[0].title.toString());
        // Tapping the notification body is expected to open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void locationRewritesNotification() {
        // Creating the service without any start command is enough for it to listen for fixes and
        // post notification id 1.
        Robolectric.buildService(GPSService.class).create();
        simulateGpsFix(5, 7);
        // Accuracy 5 and 7 satellites: the accuracy shows as 5m and again as (5).
        assertEquals("Accuracy: 5m (5) · Satellites: 7 fixed", shownText());

        // A fix whose extras were never set shows 0 satellites rather than a dash.
        Location noExtras = new Location(LocationManager.GPS_PROVIDER);
        noExtras.setAccuracy(4);
        shadowOf(locationManager).simulateLocation(noExtras);
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Accuracy: 4m (4) · Satellites: 0 fixed", shownText());
    }

    @Test
    public void stopButtonAndStopActionStopServiceAndItsUpdates() {
        // Listing the service as running makes the activity start with unlock enabled, so the
        // click below has an effect.
        MainActivityTest.setServiceRunning(app);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.unlock).performClick();
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(GPSService.class.getName(), app.getPackageManager().resolveService(stop, 0).serviceInfo.name);
        assertTrue(activity.findViewById(R.id.lock).isEnabled());

        // Creating the service registers a location listener, and destroying it leaves the
        // shadow's listener list empty.
        ServiceController<GPSService> controller = Robolectric.buildService(GPSService.class).create();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        controller = Robolectric.buildService(GPSService.class).create();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The notification's first action carries a PendingIntent; its saved intent is sent back
        // to a fresh service as a start command, which should make the service stop itself.
        Intent stopAction = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        controller.withIntent(stopAction).startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void unitsMenuSendsImperialToRunningService() {
        // The service is created first so the intent the menu sends can be handed to this same
        // instance, whose unit setting then changes its next notification.
        ServiceController<GPSService> controller = Robolectric.buildService(GPSService.class).create();
        MainActivityTest.setServiceRunning(app);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        shadowOf(activity).clickMenuItem(R.id.menu_units);
        assertTrue(MainActivityTest.preparedMenu(activity).findItem(R.id.menu_units).isChecked());
        assertTrue(app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("imperialUnits", false));
        // Start id 2, as a second start of an already running service.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        simulateGpsFix(5, 7);
        // 5 m times 3.28084 ft per m is 16.40, shown with one decimal as 16.4ft; the parenthesised
        // value stays 5.
        assertEquals("Accuracy: 16.4ft (5) · Satellites: 7 fixed", shownText());

        shadowOf(activity).clickMenuItem(R.id.menu_units);
        // The default of true in this read means the test only passes if the extra is present and
        // false.
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("imperialUnits", true));
    }
}
