/*
 * Checks that the quick settings tile starts or stops GPSService on click, and that its state
 * follows whether ActivityManager lists the service as running.
 */
package org.syvivia.gpsconnected;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPSTileServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clickStartsOrStopsServiceAndTileFollowsIt() {
        // The tile must be reachable by an ACTION_QS_TILE bind intent within this package, which
        // has to resolve to GPSTileService.
        Intent bind = new Intent(TileService.ACTION_QS_TILE).setPackage(app.getPackageName());
        assertEquals(GPSTileService.class.getName(), app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        GPSTileService tileService = Robolectric.buildService(GPSTileService.class).create().get();
        tileService.onClick();
        assertEquals(GPSService.class.getName(),
                app.getPackageManager().resolveService(shadowOf(app).getNextStartedService(), 0).serviceInfo.name);
        // Right after the click the tile shows active, before the service is listed as running.
        assertEquals(Tile.STATE_ACTIVE, tileService.getQsTile().getState());
        tileService.onStopListening();
        // onStopListening re-reads the running services; none are listed yet, so the tile goes
        // inactive.
        assertEquals("not running yet", Tile.STATE_INACTIVE, tileService.getQsTile().getState());

        MainActivityTest.setServiceRunning(app);
        // Once GPSService is listed, onStartListening turns the tile active again, and the next
        // click stops the service by its action string.
        tileService.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tileService.getQsTile().getState());
        tileService.onClick();
        assertEquals("org.syvivia.gpsconnected.GPSService", shadowOf(app).getNextStoppedService().getAction());
        assertEquals(Tile.STATE_INACTIVE, tileService.getQsTile().getState());
    }
}
