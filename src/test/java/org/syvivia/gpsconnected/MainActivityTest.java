/*
 * Tests MainActivity's screen, menu, permission panel, night mode and open-counter dialogs under
 * Robolectric. Its static helpers are shared with the service, tile and location tests. One grants
 * the three location permissions, one makes ActivityManager report GPSService as running, and one
 * builds the options menu as it looks after onPrepareOptionsMenu. The activity and tile decide
 * between their lock and unlock states from that running list. Open-count tests launch through
 * openInNewProcess so that each launch counts as a fresh process, and they read counters from
 * their own preferences file rather than the "MainActivity" file that holds units and dark mode.
 */
package org.syvivia.gpsconnected;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Makes ActivityManager list GPSService as running. */
    static void setServiceRunning(Context context) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, GPSService.class);
        // Replaces the whole running-service list with this single entry, so services listed by
        // earlier calls are no longer reported.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    static void grantLocation(Application app) {
        // Grants fine, coarse and background location together; the refusal tests skip this call
        // so that the activity asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** The options menu as onPrepareOptionsMenu leaves it. */
    static Menu preparedMenu(MainActivity activity) {
        // The PopupMenu is only a way to get an empty Menu instance; it is never shown.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.lock)).getMenu();
        activity.getMenuInflater().inflate(R.menu.main_activity, menu);
        // Calls onPrepareOptionsMenu directly so the items' checked and visible states reflect the
        // activity's current settings.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * A new process's first open: the static flag that counts opens once per process is cleared, and
     * AppCompat forgets the activities of earlier tests, which a night-mode change would recreate.
     */
    private ActivityController<MainActivity> openInNewProcess() throws Exception {
        // MainActivity counts an open only while its static doneOpenCounter is false; resetting
        // the field through reflection makes the next launch count again.
        java.lang.reflect.Field done = MainActivity.class.getDeclaredField("doneOpenCounter");
        done.setAccessible(true);
        done.setBoolean(null, false);
        // Both resets come before the build, because setup runs create, start and resume, during
        // which the open is counted and the saved night mode is applied.
        java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The open counter and dialog flags live in this file, separate from the "MainActivity" file
     * used for units and dark mode.
     */
    private SharedPreferences counterPrefs() {
        return app.getSharedPreferences("org.syvivia.gpsconnected", Context.MODE_PRIVATE);
    }

    @Test
    public void mainScreenFollowsRunningServiceAndSavedUnits() {
        // apply() updates the in-memory preferences at once, so the activity built below already
        // reads imperialUnits as true.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("imperialUnits", true).apply();
        grantLocation(app);
        setServiceRunning(app);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNotNull(activity.getSupportActionBar());
        // With the service listed as running, lock is disabled and unlock enabled; the ad panel is
        // expected gone and the units item checked from the saved preference.
        assertFalse(activity.findViewById(R.id.lock).isEnabled());
        assertTrue(activity.findViewById(R.id.unlock).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.adViewLayout).getVisibility());
        assertTrue(preparedMenu(activity).findItem(R.id.menu_units).isChecked());
    }

    @Test
    public void refusedPermissionShowsPanelWhoseButtonOpensAppSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Without a grant the activity requests permissions, and the third requested permission
        // must be background location.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked[2]);

        int denied = PackageManager.PERMISSION_DENIED;
        // Request code 1 with all three permissions denied shows the panel, and its label asks for
        // always-on location.
        activity.onRequestPermissionsResult(1, asked, new int[]{denied, denied, denied});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permissionLayout).getVisibility());
        assertEquals(activity.getString(R.string.location_permission_always),
                ((TextView) activity.findViewById(R.id.permissionLabel)).getText().toString());

        // The settings button is expected to open this app's details screen, addressed by a
        // package: URI.
        activity.findViewById(R.id.permissionSettings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.syvivia.gpsconnected", settings.getDataString());

        activity.findViewById(R.id.permissionLayout).setVisibility(View.GONE);
        // An empty results array, which Android delivers for an interrupted request, counts as a
        // refusal and shows the panel again after it was hidden by hand.
        activity.onRequestPermissionsResult(1, asked, new int[0]); // cancelled request
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permissionLayout).getVisibility());
    }

    @Test
    public void permissionResultStartsRefreshOnlyWithBackgroundLocation() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int granted = PackageManager.PERMISSION_GRANTED;

        // Fine and coarse granted but background denied still leaves the panel up.
        activity.onRequestPermissionsResult(1, asked, new int[]{granted, granted, PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permissionLayout).getVisibility());
        setServiceRunning(app);
        // One second of looper time passes with the service listed as running; lock stays enabled,
        // so no refresh has read the running state while background location is refused.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("no refresh without background location", activity.findViewById(R.id.lock).isEnabled());

        // With all three granted, a refresh reads the running service within one second and
        // disables lock.
        activity.onRequestPermissionsResult(1, asked, new int[]{granted, granted, granted});
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.findViewById(R.id.lock).isEnabled());
    }

    @Test
    public void darkModeIsAppliedAtStartAndToggledOff() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // Saved before the activity is built, so night mode is forced at startup.
        prefs.edit().putBoolean("forceDark", true).apply();
        grantLocation(app);
        MainActivity activity = openInNewProcess().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(preparedMenu(activity).findItem(R.id.menu_force_dark).isChecked());

        // The click clears forceDark before the looper runs; night mode is then checked only after
        // 250 ms of looper time, which gives any queued change time to run.
        shadowOf(activity).clickMenuItem(R.id.menu_force_dark);
        assertFalse(prefs.getBoolean("forceDark", true));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void aboutShowsProTitle() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // The About item opens an alert whose title is the pro variant.
        assertEquals(activity.getString(R.string.about_title_pro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void buyProOpensStorePageAndIsHiddenWhilePro() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_buy_pro);
        // The same store URI that Dialogs.buyPro opens, for the pro package.
        assertEquals("market://details?id=org.syvivia.gpsconnectedpro", shadowOf(app).getNextStartedActivity().getDataString());

        Menu menu = preparedMenu(activity);
        // In the state these tests run in, both the buy-pro and the remove-ads items are hidden.
        assertFalse(menu.findItem(R.id.menu_buy_pro).isVisible());
        assertFalse(menu.findItem(R.id.menu_remove_ads).isVisible());
    }

    @Test
    public void firstProOpenThanksOnceAndRecreationDoesNotCount() throws Exception {
        grantLocation(app);
        ActivityController<MainActivity> controller = openInNewProcess();
        // The first counted open shows the dialog built by Dialogs.thanksBuyPro and stores
        // timesOpened as 1.
        assertEquals(app.getString(R.string.thanks_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, counterPrefs().getInt("timesOpened", 0));

        // Recreating the activity in the same process keeps the static flag set, so the count
        // stays 1 and the thanks dialog remains the only one shown.
        controller.recreate();
        assertEquals(1, counterPrefs().getInt("timesOpened", 0));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rateDialogFromEleventhOpenWithNetwork() throws Exception {
        // Starts from 9 opens, with thanksBuyPro already true so the thanks dialog is not shown
        // again.
        counterPrefs().edit().putInt("timesOpened", 9).putBoolean("thanksBuyPro", true).apply();
        // The count goes from 9 to 10, and no dialog is shown.
        openInNewProcess();
        assertTrue("10th open", ShadowDialog.getShownDialogs().isEmpty());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the 11th open shows no dialog either.
        shadowOf(cm).setActiveNetworkInfo(null);
        openInNewProcess();
        assertTrue("11th open without a network", ShadowDialog.getShownDialogs().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network restored, the 12th open shows the rate dialog.
        openInNewProcess();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
        // The neutral Rate button runs the listener from Dialogs.rateApp, which builds the store
        // URI from this app's package name.
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("market://details?id=org.syvivia.gpsconnected", shadowOf(app).getNextStartedActivity().getDataString());
        // After the rate dialog, shownBuyPro is also expected to be set.
        assertTrue("pro is never asked to buy", counterPrefs().getBoolean("shownBuyPro", false));
    }
}
