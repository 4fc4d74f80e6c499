/*
 * Fingerprint permission request: the constructor passes the ids and activity to the base class,
 * then adds USE_FINGERPRINT to the inherited permissions list.
 */
package com.belravia.mast.mastapp.requestpermissions;

import android.Manifest;
import android.app.Activity;

import com.belravia.mast.mastapp.requestpermissions.abstracts.RequestPermissions;

public class FingerprintPermissions extends RequestPermissions {

    public FingerprintPermissions(int id, int msgId, int descriptionId, Activity activity){
        super(id, msgId, descriptionId, activity);
        permissions.add(Manifest.permission.USE_FINGERPRINT);
    }

}
