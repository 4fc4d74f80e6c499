package com.belravia.mast.mastapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belravia.mast.mastapp.executors.WebAppExecutor;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the manifest does and reaches the page's NativeApp object. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected MainActivity start() {
        return start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    protected static WebAppExecutor nativeApp(MainActivity activity) {
        return (WebAppExecutor) shadowOf(activity.webView).getJavascriptInterface("NativeApp");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String url(MainActivity activity) {
        idle();
        return activity.webView.getUrl();
    }

    protected static String message() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
