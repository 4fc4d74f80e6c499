package com.belravia.mast.mastapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, through its launcher intent (with -Dlink=URL, a VIEW
 * link as Android passes it) and prints what it shows. Not a test: the README's start command
 * runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("URL loaded: " + activity.webView.getUrl());
        System.out.println("splash showing: " + (activity.findViewById(R.id.imgView).getVisibility() == View.VISIBLE));
        System.out.println("NativeApp bridge registered: " + (shadowOf(activity.webView).getJavascriptInterface("NativeApp") != null));
    }
}
