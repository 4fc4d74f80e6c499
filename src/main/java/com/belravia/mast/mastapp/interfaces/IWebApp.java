package com.belravia.mast.mastapp.interfaces;

import android.webkit.JavascriptInterface;

public interface IWebApp {

    // Functionality for the full Web App
    /* ### BASIC FUNCTIONS ### */
    @JavascriptInterface String showPhoneInfo();
    @JavascriptInterface void createFile(String name, String content);

    /* ### GALLERY-CAMERA FUNCTIONS ### */
    @JavascriptInterface void openGallery();
    @JavascriptInterface void openCamera();

    /* ### SECURITY FUNCTIONS ### */
    @JavascriptInterface void takeFingerprint();

    /* ### LOCATION FUNCTIONS ### */
    @JavascriptInterface void requestLocation();

    /* ### EXTERNAL LINK FUNCTIONS ### */
    @JavascriptInterface void toExternalLink();

    /* ### INTERNET FUNCTIONS ### */
    @JavascriptInterface void sendFile();

    /* ### NOTIFICATION FUNCTIONS ### */
    @JavascriptInterface void enableNotifications();
    @JavascriptInterface void disableNotifications();
    @JavascriptInterface boolean isNotification();
}
