/*
 * Runs a started foreground service that keeps location updates coming and shows the latest
 * accuracy and satellite count in an ongoing notification. onCreate builds the shared MyLocation,
 * registers itself as its listener and enters the foreground with a placeholder notification. Each
 * onLocationChange rebuilds the notification under the same id, so it replaces the old one. Start
 * intents only change the unit flag or, with the "stop" extra, end the service, and onDestroy
 * unregisters and cancels updates.
 */
package org.syvivia.gpsconnected;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.DecimalFormat;

public class GPSService extends Service implements MyLocation.OnPositionChangeListener {

    /**
     * Replaced by a new instance on each onCreate of the service.
     */
    public static MyLocation myLocation;
    private final static String TAG = "GPSConnected" + GPSService.class.getSimpleName();
    private final static int NOTIF_ID = 1;
    private boolean DEBUG = false;

    /**
     * Set by onStartCommand from the start intent and read each time the notification text is
     * built.
     */
    private boolean imperialUnits = false;
    /**
     * One optional decimal digit, so 13.12 formats as "13.1" and 4.0 as "4".
     */
    private DecimalFormat df = new DecimalFormat("#.#");

    public GPSService() {
    }

    @Override
    public void onLocationChange(Location location) {
        if(DEBUG) Log.d(TAG, "new location update!");
        updateNotification(location);
    }

    @Override
    public void onCreate() {
        if(DEBUG) Log.d(TAG, "Service creating");

        // The MyLocation constructor already requests updates, so the requestUpdates call below
        // returns early on its isUpdating flag.
        myLocation = new MyLocation(getApplicationContext());
        myLocation.registerNotification(this);
        myLocation.requestUpdates();
        // startForeground needs a notification at once; passing null builds the text with dashes
        // for accuracy and satellites.
        startForeground(NOTIF_ID, doNotification(null));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent can be null when the system restarts the service; the unit flag is then kept.
        if(intent != null) {
            // Sent by the notification's stop action; stopSelf leads to onDestroy, which releases
            // the location updates.
            if (intent.getBooleanExtra("stop", false)) {
                stopSelf();
                return START_STICKY_COMPATIBILITY;
            }

            // A start intent without this extra, such as the one from the quick settings tile,
            // resets the units to metric. Repeated start intents reach only this method, not
            // onCreate.
            imperialUnits = intent.getBooleanExtra("imperialUnits", false);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if(DEBUG) Log.d(TAG, "Service destroying");

        myLocation.unregisterNotification(this);
        myLocation.cancelUpdates();
    }

    /**
     * Posting under NOTIF_ID replaces the foreground notification instead of adding a second one.
     */
    private void updateNotification(Location location) {
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIF_ID, doNotification(location));
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        NotificationCompat.Builder builder;
        // From Android O every notification needs a channel; it is created the first time only and
        // looked up by id afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "ServiceChannel";
            String channelName = "Service";

            NotificationChannel c = notificationManager.getNotificationChannel(channelId);
            if (c == null) {
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                mChannel.setDescription("Service background notification");
                notificationManager.createNotificationChannel(mChannel);
            }

            builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        return builder;
    }

    private Notification doNotification(Location location) {
        // Tocar notificacion
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);

        // Senyal
        NotificationCompat.Builder nb = createNotificationBuilder();
        nb.setSmallIcon(R.drawable.ic_stat_name);
        nb.setContentTitle(getString(R.string.app_name));
        String content = "Accuracy: -&nbsp;&nbsp;&middot;&nbsp;&nbsp;Satellites: -";

        if(location != null) {
            String units = imperialUnits ? "ft" : "m";
            // Factor from metres to feet. Example: accuracy 4.0 with imperial units gives "13.1ft
            // (4)", and metric gives "4m (4)"; the brackets always hold the unconverted metres.
            float multi = imperialUnits ? 3.28084f : 1.0f;

            String acc = df.format(location.getAccuracy() * multi) + units + " (" + df.format(location.getAccuracy()) + ")";
            // 0 when the location has no extras or no "satellites" key.
            String sat = "" + (location.getExtras() == null ? 0 : location.getExtras().getInt("satellites"));
            content = "Accuracy: " + acc + " &nbsp;&nbsp;&middot;&nbsp;&nbsp;Satellites: " + sat + " fixed";
        }

        // Html.fromHtml turns the &nbsp; and &middot; entities into characters, because the
        // notification gets plain text.
        nb.setContentText(Html.fromHtml(content).toString());
        nb.setTicker(getString(R.string.ticker_text));
        nb.setOngoing(true);
        nb.setContentIntent(pi);

        // Parar servicio (boton)
        Intent stopIntent = new Intent(getApplicationContext(), GPSService.class).setPackage(getPackageName()).putExtra("stop", true);
        // Tapping this action sends the "stop" extra to onStartCommand.
        final PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 0, stopIntent, 0);
        nb.addAction(android.R.drawable.ic_lock_power_off, getString(R.string.stop_service), stopPendingIntent);

        // setColor takes effect from Lollipop; Context.getColor exists only from M, so versions
        // between those two go through Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                nb.setColor(this.getColor(R.color.primary));
            } else {
                nb.setColor(this.getResources().getColor(R.color.primary));
            }
        }

        return nb.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
