/*
 * Permission request built from a caller-supplied list: every entry of p is appended to the
 * inherited permissions list after the base constructor runs.
 */
package com.belravia.mast.mastapp.requestpermissions;

import android.app.Activity;

import com.belravia.mast.mastapp.requestpermissions.abstracts.RequestPermissions;

import java.util.ArrayList;

public class CustomPermissions extends RequestPermissions {

    public CustomPermissions(int id, int msgId, int descriptionId, Activity activity, ArrayList<String> p){
        super(id, msgId, descriptionId, activity);
        permissions.addAll(p);
    }

}
