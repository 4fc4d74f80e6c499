/*
 * Checks the smaller NativeApp calls: downloads that wait on storage permission, the device info
 * string, external links, the notifications switch, zoom, cookies and the WebView URL helpers. The
 * permission requests the activity makes are read back from the shadow activity and answered with
 * grantLastRequest.
 */
package com.belravia.mast.mastapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.belravia.mast.mastapp.executors.WebAppExecutor;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NativeAppCallsTest extends AppTest {

    @Test
    public void aPageDownloadAsksForStorageAndIsEnqueuedIntoDownloads() throws Exception {
        MainActivity activity = start();
        // before Android 10 the Downloads folder cannot be made until storage is granted
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A plain file at the Downloads path means the folder can't be created there until the
        // test deletes it.
        folder.getParentFile().mkdirs();
        folder.delete();
        assertTrue(folder.createNewFile());
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("https://webapp.example/files/form.pdf", "agent", "", "application/pdf", 1000);
        // Without permission, the download asks for storage write under request code 5 and
        // enqueues nothing.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(0, downloads.getRequestCount());

        // With the file gone the folder can be made, and granting replays the download into one
        // enqueued request.
        folder.delete();
        grantLastRequest(activity);
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://webapp.example/files/form.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().contains(Environment.DIRECTORY_DOWNLOADS));
    }

    @Test
    public void showPhoneInfoGivesEveryField() {
        MainActivity activity = start();
        Map<String, String> info = new HashMap<>();
        // The info string is made of comma-separated 'key~value' fields; a value holding ',' or
        // '~' would split into the wrong count and fail the check, which names the field.
        for (String field : nativeApp(activity).showPhoneInfo().split(",")) {
            String[] keyAndValue = field.split("~");
            assertEquals(field, 2, keyAndValue.length);
            info.put(keyAndValue[0], keyAndValue[1]);
        }
        // Eight distinct keys are expected; a repeated key would shrink the map and fail this
        // count.
        assertEquals(8, info.size());
        // With no push token, the field carries the text 'null'.
        assertEquals("null", info.get("PushToken"));
        assertEquals("10.0.2", info.get("AppVersion"));
        assertEquals("com.belravia.mast.mastapp", info.get("AppId"));
        assertEquals(String.valueOf(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)), info.get("DeviceId"));
        assertNotNull(info.get("DeviceID_FB"));
        assertEquals(Build.VERSION.RELEASE, info.get("OSVersion"));
        assertEquals("1", info.get("MobileType"));
        assertEquals(Build.MODEL, info.get("DeviceType"));
    }

    @Test
    public void externalLinksLoadInTheAppOrOpenOutside() {
        MainActivity activity = start();
        nativeApp(activity).toExternalLink();
        // toExternalLink first asks for a permission under request code 106 and, once that is
        // granted, loads its link in the WebView.
        assertEquals(106, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantLastRequest(activity);
        assertEquals("http://www.google.com", activity.webView.getUrl());

        // openExternalLink leaves the app through a VIEW intent with the link as its data.
        nativeApp(activity).openExternalLink("https://example.org/info");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/info", outside.getDataString());
    }

    @Test
    public void notificationsSettingIsKeptAndReadBack() {
        WebAppExecutor nativeApp = nativeApp(start());
        // Each switch shows a toast and changes what isNotification reports.
        nativeApp.disableNotifications();
        assertEquals("Notifications disabled", message());
        assertFalse(nativeApp.isNotification());
        nativeApp.enableNotifications();
        assertEquals("Notifications enabled", message());
        assertTrue(nativeApp.isNotification());
    }

    @Test
    public void smallCalls() {
        MainActivity activity = start();
        WebAppExecutor nativeApp = nativeApp(activity);
        assertEquals(57, nativeApp.getApkID());

        // Each zoom call is followed by an idle before the setting is read.
        nativeApp.zoomApp(true);
        idle();
        assertTrue(activity.webView.getSettings().getBuiltInZoomControls());
        nativeApp.zoomApp(false);
        idle();
        assertFalse(activity.webView.getSettings().getBuiltInZoomControls());

        CookieManager.getInstance().setCookie("https://webapp.example/", "session=1");
        nativeApp.clearCookies();
        assertFalse(CookieManager.getInstance().hasCookies());

        // updateTheWebView puts its fragment after the start page, so the second call replaces the
        // first: '#first' then '#second' gives '.../#second'.
        activity.updateTheWebView("#first");
        activity.updateTheWebView("#second");
        assertEquals("https://webapp.example/#second", url(activity));
        // callJsWebView loads its string as given, so the shadow records it as the URL.
        activity.callJsWebView("javascript:refresh()");
        assertEquals("javascript:refresh()", url(activity));
    }
}
