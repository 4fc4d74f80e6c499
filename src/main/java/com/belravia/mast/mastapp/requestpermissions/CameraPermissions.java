/*
 * Camera permission request: after the base constructor runs, the constructor adds the CAMERA
 * permission to the inherited permissions list.
 */
package com.belravia.mast.mastapp.requestpermissions;

import android.Manifest;
import android.app.Activity;

import com.belravia.mast.mastapp.requestpermissions.abstracts.RequestPermissions;

public class CameraPermissions extends RequestPermissions {

    public CameraPermissions(int id, int msgId, int descriptionId, Activity activity){
        super(id, msgId, descriptionId, activity);
        permissions.add(Manifest.permission.CAMERA);
    }

}
