package com.belravia.mast.mastapp;

import android.app.Application;

public class appExtend extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
