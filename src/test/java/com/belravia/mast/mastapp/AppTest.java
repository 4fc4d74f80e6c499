/*
 * Base for the Robolectric tests. It launches MainActivity through the manifest's launch intent or
 * a given intent and reaches the page bridge registered as NativeApp. It grants permissions either
 * up front or in reply to the activity's last request. Work the activity posts to the main looper,
 * such as page loads and toasts, only shows after the looper is idled, so url and message idle
 * first.
 */
package com.belravia.mast.mastapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belravia.mast.mastapp.executors.WebAppExecutor;
import com.belravia.mast.mastapp.helpers.FilesHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Starts the app as the manifest does and reaches the page's NativeApp object. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** FilesHelper keeps the first test's storage folder, which Robolectric removes after that test. */
    @Before
    public void newStorageFolder() throws ReflectiveOperationException {
        // Setting the static field to null drops the kept instance before each test.
        Field instance = FilesHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected MainActivity start(Intent intent) {
        // setup drives the activity through create, start and resume, so the page and the bridge
        // exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected MainActivity start() {
        return start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    protected static WebAppExecutor nativeApp(MainActivity activity) {
        return (WebAppExecutor) shadowOf(activity.webView).getJavascriptInterface("NativeApp");
    }

    protected static void grant(MainActivity activity, String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Grants what the activity last asked for, and hands the answer back as the system does. */
    protected static void grantLastRequest(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Empties the intents started for result, so later checks see only the activity's own.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the system's permission dialog
        }
        grant(activity, request.requestedPermissions);
        // A new int array holds zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported granted.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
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
