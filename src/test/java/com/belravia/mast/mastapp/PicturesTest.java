/*
 * Checks how the activity handles picture requests from its WebView page: a file input raised
 * through the WebChromeClient, and the NativeApp bridge's openGallery and openCamera calls. Each
 * test drives the activity and reads from Robolectric's shadows which permission request or
 * activity-for-result it started. It then answers that request and checks what reached the page.
 * The page's side is a callback that appends each delivered Uri array to a list, so within one
 * test the list index counts the file inputs answered so far.
 */
package com.belravia.mast.mastapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.belravia.mast.mastapp.constants.RequestCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class PicturesTest extends AppTest {

    /**
     * Each entry is what one file input received, in order of delivery; null entries are kept,
     * since a cancelled pick delivers null.
     */
    private final List<Uri[]> chosen = new ArrayList<>();
    private final ValueCallback<Uri[]> page = chosen::add;

    /**
     * Plays a page's file-input tap by calling the WebView's chrome client directly, with page as
     * the callback that must receive the result.
     */
    private void fileInput(MainActivity activity) {
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, null);
        idle();
    }

    /**
     * Pops the next activity started for a result and checks that it used RequestCode.ADD_IMAGE,
     * so the gallery and the camera pickers both share that request code.
     */
    private static Intent nextForResult(MainActivity activity, String action) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(RequestCode.ADD_IMAGE, started.requestCode);
        return started.intent;
    }

    @Test
    public void fileInputAsksThenPickedImagesGoBackToThePage() {
        MainActivity activity = start();
        fileInput(activity);
        View popUp = activity.findViewById(R.id.perm_pop_up);
        assertEquals(View.VISIBLE, popUp.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.perm_pop_up_title)).getText().length() > 0);

        activity.findViewById(R.id.perm_pop_up_agree_btn).performClick();
        assertEquals(View.GONE, popUp.getVisibility());
        // 104 is the code of the pop-up's permission request, distinct from openGallery's 102 and
        // openCamera's 103 below.
        assertEquals(104, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantLastRequest(activity);

        Intent chooser = nextForResult(activity, Intent.ACTION_GET_CONTENT);
        assertEquals("image/*", chooser.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // A single picked image arrives as the result Intent's data and must reach the page as a
        // one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, chosen.get(0));

        fileInput(activity);
        // A cancelled picker gives the page null, not the empty array that the refusals in the
        // next test give.
        shadowOf(activity).receiveResult(nextForResult(activity, Intent.ACTION_GET_CONTENT), Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(1));
    }

    @Test
    public void closingThePopUpOrRefusingTheCameraGivesThePageAnEmptyChoice() {
        MainActivity activity = start();
        fileInput(activity);
        // Closing the pop-up must answer the page at once, or its file input would wait for a
        // result that never comes.
        activity.findViewById(R.id.pop_up_close_btn2).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.perm_pop_up).getVisibility());
        assertArrayEquals(new Uri[]{}, chosen.get(0));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        fileInput(activity);
        activity.findViewById(R.id.perm_pop_up_agree_btn).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Two DENIED results are passed for the names actually asked, so this assumes the pop-up
        // asks for exactly two permissions.
        activity.onRequestPermissionsResult(104, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new Uri[]{}, chosen.get(1));
        // a cancelled request has no results
        fileInput(activity);
        activity.findViewById(R.id.perm_pop_up_agree_btn).performClick();
        // Empty name and result arrays must count as a refusal too.
        activity.onRequestPermissionsResult(104, new String[0], new int[0]);
        assertArrayEquals(new Uri[]{}, chosen.get(2));
    }

    @Test
    public void openGalleryAsksForStorageThenOpensThePicker() {
        MainActivity activity = start();
        nativeApp(activity).openGallery();
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantLastRequest(activity);
        // getBooleanExtra defaults to false here, so the test fails if the picker is opened
        // without the allow-multiple extra.
        assertTrue(nextForResult(activity, Intent.ACTION_GET_CONTENT).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    @Test
    public void openCameraAsksForTheCameraThenOpensIt() {
        MainActivity activity = start();
        nativeApp(activity).openCamera();
        assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Only CAMERA is asked for here, unlike the file-input pop-up, which asks for two
        // permissions.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grantLastRequest(activity);
        // Only the action and request code are checked; no camera result is fed back.
        nextForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE);
    }
}
