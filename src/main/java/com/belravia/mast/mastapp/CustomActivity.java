/*
 * Gives the activities built on it an image chooser, location listening, outside links and
 * permission requests, and routes two activity results back. openImageChooser launches the picker,
 * and onActivityResult answers the page's stored file-choice callback with the picked Uris. A
 * GPS_REQUEST result that comes back OK starts location listening again. The LocationHelper built
 * in onCreate reports back through the OnLocationListening hooks, which do nothing at this level.
 */
package com.belravia.mast.mastapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;

import com.belravia.mast.mastapp.constants.RequestCode;
import com.belravia.mast.mastapp.helpers.LocationHelper;
import com.belravia.mast.mastapp.lib.ImagePicker;
import com.belravia.mast.mastapp.listeners.OnLocationListening;

/**
 * The base of the app's activities: the page's file choice, location listening, external links
 * and permission requests.
 */
public class CustomActivity extends Activity implements OnLocationListening {

    /* The page's pending file choice, answered with the picked images */
    protected ValueCallback<Uri[]> mUploadMessages;

    /**
     * Built in onCreate, so startLocationListening and stopLocationListening are only usable after
     * it has run.
     */
    private LocationHelper locationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationHelper = new LocationHelper(this).setOnLocationListening(this);
    }

    public void openImageChooser() {
        startActivityForResult(ImagePicker.getInstance(this).getPickImageIntent(), RequestCode.ADD_IMAGE);
    }

    public void startLocationListening() {
        locationHelper.startLocationListening();
    }

    public void stopLocationListening() {
        locationHelper.stopListening();
    }

    public void openExternalLink(String link) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * The Integer is unboxed for the call, so a null request code throws NullPointerException.
     */
    public void askForPermission(String[] request, Integer requestCode) {
        ActivityCompat.requestPermissions(this, request, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RequestCode.ADD_IMAGE:
                // The callback is cleared right after it is answered, so a pending choice is
                // answered once and a later result finds nothing to answer.
                if (mUploadMessages != null) {
                    // a cancelled pick hands back nothing chosen
                    mUploadMessages.onReceiveValue(resultCode == RESULT_OK ? pickedImages(data) : null);
                    mUploadMessages = null;
                }
                break;
            case RequestCode.GPS_REQUEST:
                // location was turned on from the Play services prompt
                if (resultCode == RESULT_OK) {
                    startLocationListening();
                }
                break;
        }
    }

    /**
     * Collects the picked images: several arrive as ClipData items and one arrives as the data
     * Uri; with no data at all the array is empty. Picking two images gives a ClipData of two
     * items and a two-element array.
     */
    private static Uri[] pickedImages(Intent data) {
        if (data == null) {
            return new Uri[]{};
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            Uri[] uris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clipData.getItemAt(i).getUri();
            }
            return uris;
        }
        return data.getData() != null ? new Uri[]{data.getData()} : new Uri[]{};
    }

    /**
     * Both listener hooks are left empty here.
     */
    @Override
    public void onStartLocationListening() {
    }

    @Override
    public void onLocationChanged(Location location) {
    }
}
