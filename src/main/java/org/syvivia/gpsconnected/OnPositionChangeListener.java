/*
 * Single-method callback interface through which an Android Location object is passed to
 * implementers.
 */
package org.syvivia.gpsconnected;

import android.location.Location;

public interface OnPositionChangeListener {
    void onLocationChange(Location location);
}
