/*
 * Location permission request that asks for fine and coarse location together: after the base
 * constructor runs, ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION are added to the inherited
 * permissions list.
 */
package com.belravia.mast.mastapp.requestpermissions;

import android.Manifest;
import android.app.Activity;

import com.belravia.mast.mastapp.requestpermissions.abstracts.RequestPermissions;

public class LocationPermissions extends RequestPermissions {

    public LocationPermissions(int id, int msgId, int descriptionId, Activity activity){
        super(id, msgId, descriptionId, activity);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

}
