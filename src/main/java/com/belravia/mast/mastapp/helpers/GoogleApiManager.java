/*
 * Holds one process-wide GoogleApiClient for the location services API, built and connected by
 * init, with this object receiving its connection callbacks, which only log.
 */
package com.belravia.mast.mastapp.helpers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class GoogleApiManager implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener  {

    private static GoogleApiManager instance;

    private GoogleApiClient googleApiClient;

    private GoogleApiManager()  {
        //default constructor
    }

    public static GoogleApiManager getInstance() {
        if(instance == null){instance = new GoogleApiManager();}
        return instance;
    }


    /**
     * Each call builds and connects a new client and replaces the stored one; connect returns
     * before the connection is made, so onConnected or onConnectionFailed report the outcome
     * later.
     */
    public void init(Context context)  {

        Log.d("googleApiManager","init");

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        googleApiClient.connect();

    }

    /**
     * Null until init has run.
     */
    public GoogleApiClient getGoogleApiClient()  {
        return googleApiClient;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("googleApiManager","onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("googleApiManager","onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("googleApiManager","onConnectionFailed");
    }
}
