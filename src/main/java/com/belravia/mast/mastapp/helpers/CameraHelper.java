/*
 * Checks and requests the camera runtime permission for a given activity through one shared
 * instance, whose request message is shown as a toast when the system says an explanation is due.
 * checkPermissions asks only when the permission is not yet granted, and the answer arrives in the
 * activity's permission-result callback under RequestCode.CAMERA_REQUEST.
 */
package com.belravia.mast.mastapp.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.belravia.mast.mastapp.constants.RequestCode;

public class CameraHelper {

    /**
     * Shared by every caller of getInstance, so the message shown is the last one set by any
     * caller.
     */
    private String requestMessage;

    private static CameraHelper instance;

    private CameraHelper() {
    }

    public static CameraHelper getInstance() {
        if (instance == null) {
            instance = new CameraHelper();
        }
        return instance;
    }

    public CameraHelper setRequestMessage(String requestMessage) {
        this.requestMessage = requestMessage;
        return this;
    }

    public CameraHelper checkPermissions(Activity activity) {
        if (!checkSelfPermission(activity)) {
            requestPermissions(activity);
        }
        return this;
    }

    public boolean checkSelfPermission(Activity activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public CameraHelper requestPermissions(Activity activity) {
        // Runtime permissions exist from Android M; on older versions the camera permission is
        // granted at install time and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (showRequestMessage(activity)) {
                Toast.makeText(activity, requestMessage, Toast.LENGTH_SHORT).show();
            }
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, RequestCode.CAMERA_REQUEST);
        }
        return this;
    }

    private boolean showRequestMessage(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        }
        return false;
    }

}
