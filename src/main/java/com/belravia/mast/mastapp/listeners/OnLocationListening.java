/*
 * Callbacks for when location listening starts and for each new location.
 */
package com.belravia.mast.mastapp.listeners;

import android.location.Location;

public interface OnLocationListening {
    void onStartLocationListening();
    void onLocationChanged(Location location);
}
