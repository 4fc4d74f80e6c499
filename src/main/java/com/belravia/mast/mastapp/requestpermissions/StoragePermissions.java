/*
 * Storage permission request covering read and write access: after the base constructor runs,
 * READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE are added to the inherited permissions list, in
 * that order.
 */
package com.belravia.mast.mastapp.requestpermissions;

import android.Manifest;
import android.app.Activity;

import com.belravia.mast.mastapp.requestpermissions.abstracts.RequestPermissions;

public class StoragePermissions extends RequestPermissions {

    public StoragePermissions(int id, int msgId, int descriptionId, Activity activity){
        super(id, msgId, descriptionId, activity);

        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

}
