/*
 * Initializes Firebase as the application process starts, before any activity runs.
 */
package com.belravia.mast.mastapp;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class appExtend extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}
