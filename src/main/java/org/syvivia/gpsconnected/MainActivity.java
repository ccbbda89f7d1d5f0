/*
 * Main screen with lock and unlock buttons that start and stop GPSService. Its menu toggles dark
 * mode and imperial units, and banner and interstitial ads appear when checkIfHasProVersion is
 * false. onStart checks location permissions and stops the service while they are missing.
 * Otherwise it starts a one-second polling runnable that keeps the buttons in step with the
 * service's real state, and onStop ends the polling. Settings are kept in the activity's private
 * preferences, while the open counter for the rating and upgrade dialogs uses a separate named
 * preferences file.
 */
package org.syvivia.gpsconnected;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int PERMISSIONS_REQUEST_GPS = 1;

    private final static String TAG = "GPSConnected" + MainActivity.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Static, so it survives activity recreation; reloaded from preferences in onCreate and sent
     * to the service with every start intent.
     */
    private static boolean imperialUnits = false;

    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Runs the polling runnable and the delayed ad and night-mode tasks on the thread that created
     * it in onCreate; onDestroy clears all of them.
     */
    private Handler handler;

    private static boolean forceDark = false;

    /**
     * Static, so the open counter advances once per process and not on every recreation caused by
     * rotation or a night-mode change.
     */
    private static boolean doneOpenCounter = false;

    // CICLO DE VIDA
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        handler = new Handler();

        // Activity-private preferences holding forceDark and imperialUnits; updateOpenCounter uses
        // a different file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        forceDark = prefs.getBoolean("forceDark", false);
        if (forceDark) {
            // Only the forced case is applied here; when the flag is false the current default
            // mode is left as it is.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        imperialUnits = prefs.getBoolean("imperialUnits", false);

        if (!checkIfHasProVersion())
            AudienceNetworkAds.initialize(this);

        // ANUNCIO
        final View adViewLayout = findViewById(R.id.adViewLayout);
        if (!checkIfHasProVersion()) {
            adViewLayout.setVisibility(View.VISIBLE);
            // Landscape gets the 50-high banner, portrait the taller 250-high rectangle.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID_LANDSCAPE", AdSize.BANNER_HEIGHT_50); //en movil con anuncio pequeno
            } else {
                adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID_PORTRAIT", AdSize.RECTANGLE_HEIGHT_250);
            }
            LinearLayout adContainer = findViewById(R.id.banner_container);
            adContainer.addView(adView);
            adView.loadAd();
        } else {
            adViewLayout.setVisibility(View.GONE);
        }

        if (!checkIfHasProVersion()) {
            interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Loads the next interstitial as soon as one is dismissed, so setHandler can
                    // show it on a later click.
                    interstitialAd.loadAd(); //para que te carge otro
                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError error) {

                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }
            });
            interstitialAd.loadAd();
        }


        findViewById(R.id.lock).setOnClickListener(this);
        findViewById(R.id.unlock).setOnClickListener(this);
        findViewById(R.id.permissionSettings).setOnClickListener(this);

        // Sets the button states before onStart's permission check and polling begin.
        checkViews();

        if (!doneOpenCounter) {
            updateOpenCounter();
            doneOpenCounter = true;
        }

    }//onCreate()


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_GPS) {
            // -- 0 Permisos concedidos:  se permite usar el GPS
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Index 2 is ACCESS_BACKGROUND_LOCATION, the third entry in the array onStart
                    // requests on Q and later; without it the panel is shown with the
                    // location_permission_always text.
                    if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                        // Polling starts only once the needed permissions are granted.
                        handler.postDelayed(checkViewsRunnable, 1000);
                    } else {
                        ((TextView) findViewById(R.id.permissionLabel)).setText(R.string.location_permission_always);
                        findViewById(R.id.permissionLayout).setVisibility(View.VISIBLE);
                    }
                } else {
                    handler.postDelayed(checkViewsRunnable, 1000);
                }

            } else {

                // On Q the label switches to location_permission_always; older versions keep the
                // label's current text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ((TextView) findViewById(R.id.permissionLabel)).setText(R.string.location_permission_always);
                }
                findViewById(R.id.permissionLayout).setVisibility(View.VISIBLE);

            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        checkViews();

        // Hidden on every start; the checks below show it again only when permission is still
        // lacking or a rationale is due.
        findViewById(R.id.permissionLayout).setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // && binds tighter than ||, so this reads: neither fine nor coarse granted, or
                // background not granted. Example: fine granted but background refused still
                // requests all three permissions.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // The service is stopped before asking, so it does not keep running without
                    // location access.
                    if (isMyServiceRunning()) {
                        stopGPSService();
                    }

                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSIONS_REQUEST_GPS);

                } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                    ((TextView) findViewById(R.id.permissionLabel)).setText(R.string.location_permission_always);
                    // Reached only after the first check passed while the system still reports a
                    // rationale for fine or background location; the panel then offers the
                    // settings button.
                    findViewById(R.id.permissionLayout).setVisibility(View.VISIBLE);

                } else {

                    // All permissions are in place, so the service state is polled every second
                    // from here.
                    handler.postDelayed(checkViewsRunnable, 1000);

                }

            } else {

                // Between M and Q only foreground location is needed, and either fine or coarse is
                // enough.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    if (isMyServiceRunning()) {
                        stopGPSService();
                    }

                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_GPS);

                } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                    findViewById(R.id.permissionLayout).setVisibility(View.VISIBLE);

                } else {

                    handler.postDelayed(checkViewsRunnable, 1000);

                }

            }

        } else {

            // Before M, permissions are granted at install, so polling starts directly.
            handler.postDelayed(checkViewsRunnable, 1000);

        }


    }//onStart()

    @Override
    protected void onStop() {
        super.onStop();
        // removeCallbacks drops every pending post of this runnable, which ends the self-reposting
        // chain while the activity is not visible.
        handler.removeCallbacks(checkViewsRunnable);
    }


    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        // A null token removes every pending runnable, including the delayed ad and night-mode
        // tasks.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Posts a 250 ms task that shows an interstitial if one is loaded and still valid, or
     * otherwise starts loading one so a later click can show it. It posts nothing when
     * checkIfHasProVersion returns true.
     */
    private void setHandler() {
        if (!checkIfHasProVersion()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //mostrar Ad
                    if (interstitialAd == null)
                        return;
                    if (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
                        interstitialAd.show();
                    } else {
                        interstitialAd.loadAd();
                    }
                }
            }, 250);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock:
                // startGPSService toggles the buttons right away, before the next polling run
                // confirms the state.
                startGPSService();
                setHandler();
                break;
            case R.id.unlock:
                stopGPSService();
                setHandler();
                break;
            case  R.id.permissionSettings:
                openAppSettings();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        switch (id) {
            case R.id.menu_about:
                // The non-pro dialog appends the upgrade text and gets a buy button that opens the
                // store page through an ACTION_VIEW intent.
                boolean hasPro = checkIfHasProVersion();

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (hasPro) {
                    builder.setTitle(R.string.about_title_pro);
                    builder.setMessage(getString(R.string.about_text));
                } else {
                    builder.setTitle(R.string.about_title);
                    builder.setMessage(getString(R.string.about_text) + "\n\n" + getString(R.string.about_text_buy_pro));
                }

                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                if (!hasPro) {
                    builder.setNeutralButton(R.string.buy, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Uri marketUri = Uri.parse("market://details?id=org.syvivia.gpsconnectedpro"); //nombre paquete
                            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                            startActivity(intent);
                        }
                    });
                }

                AlertDialog alert = builder.create();
                alert.show();
                return true;
            // Both items fall through to the same store page.
            case R.id.menu_remove_ads:
            case R.id.menu_buy_pro:
                Uri marketUri = Uri.parse("market://details?id=org.syvivia.gpsconnectedpro"); //nombre paquete
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                startActivity(intent);
                return true;
            case R.id.menu_force_dark:
                // The flag and its preference change at once, and the night mode is applied 250 ms
                // later. Applying it recreates the activity, and the static forceDark keeps the
                // new value across that.
                if (forceDark) {
                    forceDark = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        }
                    }, 250);
                } else {
                    forceDark = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        }
                    }, 250);
                }
                prefs.edit().putBoolean("forceDark", forceDark).apply();
                return true;
            case R.id.menu_units:
                // If the service is running, a new start intent carries the flag to its
                // onStartCommand; the notification shows the new units on the next location
                // update.
                imperialUnits = !imperialUnits;
                prefs.edit().putBoolean("imperialUnits", imperialUnits).apply();
                if (isMyServiceRunning()) {
                    startGPSService();
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Visibility and check marks are set from the current state each time the menu is
        // prepared.
        MenuItem item = menu.findItem(R.id.menu_remove_ads);
        if (!checkIfHasProVersion()) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.menu_buy_pro);
        if (!checkIfHasProVersion()) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.menu_units);
        if (imperialUnits) {
            item.setChecked(true);
        } else {
            item.setChecked(false);
        }

        item = menu.findItem(R.id.menu_force_dark);
        if (forceDark) {
            item.setChecked(true);
        } else {
            item.setChecked(false);
        }

        return true;
    }


    private void startGPSService() {
        // The intent uses the class name as its action, is limited to this package, and always
        // carries imperialUnits.
        startService(new Intent(GPSService.class.getName()).setPackage(getPackageName()).putExtra("imperialUnits", imperialUnits));
        findViewById(R.id.lock).setEnabled(false);
        findViewById(R.id.unlock).setEnabled(true);
    }

    private void stopGPSService() {
        stopService(new Intent(GPSService.class.getName()).setPackage(getPackageName()));
        findViewById(R.id.lock).setEnabled(true);
        findViewById(R.id.unlock).setEnabled(false);
    }

    /**
     * Opens this app's system details page, where the user can change the location permission
     * after refusing it in the dialog.
     */
    private void openAppSettings() {
        Intent appSettings = new Intent();
        appSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettings.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivity(appSettings);
    }

    /**
     * Used by onCreate, onStart and the polling runnable; it always leaves exactly one of lock and
     * unlock enabled.
     */
    private void checkViews() {
        if (isMyServiceRunning()) {
            findViewById(R.id.lock).setEnabled(false);
            findViewById(R.id.unlock).setEnabled(true);
        } else {
            findViewById(R.id.lock).setEnabled(true);
            findViewById(R.id.unlock).setEnabled(false);
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("org.syvivia.gpsconnected.GPSService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void updateOpenCounter() {
        // A named file, separate from the activity preferences used for the settings.
        SharedPreferences prefs = getSharedPreferences("org.syvivia.gpsconnected", MODE_PRIVATE);
        int timesOpened = prefs.getInt("timesOpened", 0);
        boolean shownRateApp = prefs.getBoolean("shownRateApp", false);
        boolean shownBuyPro = prefs.getBoolean("shownBuyPro", false);
        boolean thanksBuyPro = prefs.getBoolean("thanksBuyPro", false);

        boolean isPro = checkIfHasProVersion();
        // Worked example: a stored count of 10 becomes 11, which passes the > 10 test. The rating
        // dialog then appears if a network is active and is flagged as shown, while the upgrade
        // offer waits until the count reaches 21.
        timesOpened++;
        if (shownRateApp == false) {
            if (timesOpened > 10 && checkIfHasWebAccess()) {
                Dialogs.rateApp(this);
                shownRateApp = true;
            }
        }
        if (shownBuyPro == false) {
            if (isPro == false) {
                if (timesOpened > 20 && checkIfHasWebAccess()) {
                    Dialogs.buyPro(this);
                    shownBuyPro = true;
                }
            } else {

                // A pro user is never offered the upgrade, so the flag is set without showing a
                // dialog.
                shownBuyPro = true;
            }
        }
        if (thanksBuyPro == false) {
            if (isPro) {
                // Shown once, on the first counted open as a pro user, and then flagged.
                Dialogs.thanksBuyPro(this);
                thanksBuyPro = true;
            }
        }

        // Each value is written through its own editor; apply saves asynchronously.
        prefs.edit().putInt("timesOpened", timesOpened).apply();
        prefs.edit().putBoolean("shownRateApp", shownRateApp).apply();
        prefs.edit().putBoolean("shownBuyPro", shownBuyPro).apply();
        prefs.edit().putBoolean("thanksBuyPro", thanksBuyPro).apply();

    }


    private boolean checkIfHasWebAccess() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Only checks that an active network is reported, not that the web is reachable.
        return (networkInfo != null);
    }

    private boolean checkIfHasProVersion() {
        return true;
    }

    /**
     * Reposts itself every 1000 ms so the buttons follow service starts and stops made from the
     * tile or the notification; onStop and onDestroy end the chain.
     */
    private Runnable checkViewsRunnable = new Runnable() {
        @Override
        public void run() {

            checkViews();
            handler.postDelayed(this, 1000);

        }
    };

}
