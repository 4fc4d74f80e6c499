/*
 * Holds a request code, two string resource ids and the permissions a subclass adds to the list,
 * and asks for them all at once. checkSelfPermission is true only when each listed permission is
 * granted, so an empty list counts as granted.
 */
package com.belravia.mast.mastapp.requestpermissions.abstracts;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * A set of permissions asked for together under one request code; the answer reaches the
 * activity's onRequestPermissionsResult with that code.
 */
public abstract class RequestPermissions {

    /**
     * Used as the request code, so the result handler can tell which set answered.
     */
    protected int id;
    protected int msgId;
    protected int descriptionId;
    protected Activity activity;
    protected ArrayList<String> permissions = new ArrayList<>();

    public RequestPermissions(int id, int msgId, int descriptionId, Activity activity) {
        this.id = id;
        this.msgId = msgId;
        this.descriptionId = descriptionId;
        this.activity = activity;
    }

    public boolean checkSelfPermission() {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions() {
        // Explained only when the system says to, which is after an earlier denial.
        if (showRequestMessage()) {
            // The toast is posted to the UI thread, so requestPermissions may be called from any
            // thread; the request itself goes out right after, without waiting for the toast.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(msgId) + "\n" + activity.getString(descriptionId), Toast.LENGTH_LONG).show();
                }
            });
        }
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), id);
    }

    private boolean showRequestMessage() {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

}
