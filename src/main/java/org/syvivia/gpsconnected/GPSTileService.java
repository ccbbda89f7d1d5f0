/*
 * Provides a quick settings tile that starts or stops GPSService and shows whether it is running.
 * The running state is read from the system's list of running services each time, so the tile
 * matches starts and stops made from the app or the notification.
 */
package org.syvivia.gpsconnected;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

public class GPSTileService extends TileService {

    private final static String TAG = "GPSConnected" + GPSTileService.class.getSimpleName();
    private static final boolean DEBUG = false;

    public GPSTileService() {
    }

    @Override
    public void onClick() {
        super.onClick();

        // When the check fails, only a toast is shown and the tile state stays as it was.
        if(!checkIfHasProVersion()) {
            Toast.makeText(getApplicationContext(), R.string.tile_pro, Toast.LENGTH_LONG).show();
            return;
        }

        Tile tile = getQsTile();

        if(!isMyServiceRunning()) {
            // No imperialUnits extra is sent, so the service falls back to metric units.
            startService(new Intent(GPSService.class.getName()).setPackage(getPackageName()));
            // The state is set right after the start request, before the service has actually
            // started.
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            stopService(new Intent(GPSService.class.getName()).setPackage(getPackageName()));
            tile.setState(Tile.STATE_INACTIVE);
        }

        tile.updateTile();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        Tile tile = getQsTile();

        // Read again each time the panel shows the tile, because the service may have been toggled
        // elsewhere.
        if(isMyServiceRunning()) {
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
        }

        tile.updateTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();

        Tile tile = getQsTile();

        if(isMyServiceRunning()) {
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
        }

        tile.updateTile();
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches by fully qualified class name, so this string must follow any rename or move
            // of GPSService.
            if ("org.syvivia.gpsconnected.GPSService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean checkIfHasProVersion() {
        return true;
    }
}
