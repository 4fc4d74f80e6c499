/*
 * Manages location for one activity: runtime permission, the system location setting and location
 * updates from LocationManager. startLocationListening takes one step per call, requesting
 * permission first, then asking to turn location on, and only when both are in place registering
 * this object for updates. Permission and settings dialogs answer the activity under RequestCode
 * values and nothing here resumes the chain, so it is called again afterwards. Each update is
 * cached as the current location and passed to the OnLocationListening callback, while a
 * GoogleApiClient serves only the settings check.
 */
package com.belravia.mast.mastapp.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.belravia.mast.mastapp.constants.RequestCode;
import com.belravia.mast.mastapp.listeners.OnLocationListening;

public class LocationHelper implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult> {

    private static final String TAG = "LocationTutorial";

    private Activity activity;

    /**
     * Cache filled by onLocationChanged or setCurrentLocation, and by getCurrentLocation when
     * still empty.
     */
    private Location currentLocation;

    private LocationManager locationManager;

    private OnLocationListening onLocationListening;

    private String requestMessage;

    /**
     * Minimum distance in meters between updates, given to requestLocationUpdates; with the
     * default 0 and a minimum time of 0, each provider update is delivered.
     */
    private float distance=0;

    private GoogleApiClient googleApiClient;

    public LocationHelper(Activity activity)    {
        this.activity = activity;
        locationManager = (LocationManager) this.activity.getSystemService(this.activity.LOCATION_SERVICE);
    }

    public LocationHelper setRequestMessage(String requestMessage) {
        this.requestMessage = requestMessage;
        return this;
    }

    public LocationHelper setDistance(float distance) {
        this.distance = distance;
        return this;
    }

    /**
     * Registers for updates only with both permissions granted; otherwise it returns without
     * notifying the callback. The provider comes from getBestProvider and need not be GPS, even
     * though isGpsEnabled checks GPS.
     */
    public LocationHelper startListening()  {
        Log.d(TAG, "startListening");
        if (checkSelfPermission()) {
            locationManager.requestLocationUpdates(getBestProvider(), 0, distance, this);
            if (onLocationListening != null) {
                onLocationListening.onStartLocationListening();
            }
        }
        return this;
    }

    public LocationHelper stopListening()  {
        Log.d(TAG, "stopListening");
        if (checkSelfPermission()) {
            locationManager.removeUpdates(this);
        }
        return this;
    }

    /**
     * Asks for fine and coarse location together; on versions before M these are granted at
     * install and nothing is requested. The toast appears only when the system reports that an
     * explanation should be shown for either permission.
     */
    public LocationHelper requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (showRequestMessage()) {
                Toast.makeText(activity, requestMessage, Toast.LENGTH_SHORT).show();
            }
            activity.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    RequestCode.LOCATION_REQUEST);
        }
        return this;
    }

    /**
     * Builds the client on the first call and connects it. The outcome of the settings check
     * comes back through onResult.
     */
    public LocationHelper enableGpsAdapter() {
        // The client is built once and reused; connect is asynchronous and the settings check
        // below is issued right away.
        if (googleApiClient == null) {
            googleApiClient = getGoogleApiClient();
        }

        googleApiClient.connect();

        LocationRequest locationRequest = this.getLocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true); //this is the key ingredient

        // The answer arrives in onResult, which may open the system dialog for turning location
        // on.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        result.setResultCallback(this);

        return this;
    }

    public LocationHelper setOnLocationListening(OnLocationListening onLocationListening) {
        this.onLocationListening = onLocationListening;
        return this;
    }

    public void startLocationListening() {
        if (!checkSelfPermission()) {
            requestPermissions();
        } else if (!isGpsEnabled()) {
            enableGpsAdapter();
        } else {
            startListening();
        }
    }

    /**
     * Only when no location is cached and permission is granted does it fall back to the last
     * known GPS fix, which can itself be null; that result is then cached for later calls.
     */
    public Location getCurrentLocation() {
        if(checkSelfPermission()) {
            if (currentLocation == null) {
                currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }

        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    /**
     * True only when both fine and coarse location are granted.
     */
    public boolean checkSelfPermission() {
        return ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean showRequestMessage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    || activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            return false;
        }
    }

    /**
     * High accuracy, a normal interval of 30 * 1000 = 30000 ms and a fastest interval of 5000 ms;
     * used only for the settings check, not for the LocationManager updates.
     */
    private LocationRequest getLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        return locationRequest;
    }

    /**
     * Prefers a low-power, coarse, free provider without speed, altitude or bearing; the true
     * argument limits the choice to enabled providers, so the result can be null when none is
     * enabled.
     */
    private String getBestProvider() {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        return locationManager.getBestProvider(criteria, true);
    }

    private GoogleApiClient getGoogleApiClient() {
        return new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    /**
     * Updates the cache before notifying, so getCurrentLocation called inside the callback already
     * returns the new fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        if (onLocationListening != null) {
            onLocationListening.onLocationChanged(location);
        }

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d(TAG, "onProviderEnabled(s='" + s + "')");
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d(TAG, "onProviderDisabled(s='" + s + "')");
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended(i='" + i + "')");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * SUCCESS and SETTINGS_CHANGE_UNAVAILABLE only log, and listening is not started here.
     * RESOLUTION_REQUIRED shows the system dialog, whose answer reaches the activity's
     * onActivityResult with RequestCode.GPS_REQUEST.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.getStatus();
        Log.d(TAG, "onResult");
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.d(TAG, "LocationSettingsStatusCodes.SUCCESS");
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.d(TAG, "LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
                try {
                    status.startResolutionForResult(activity, RequestCode.GPS_REQUEST);
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "", e);
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.d(TAG, "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                break;
        }
    }
}
