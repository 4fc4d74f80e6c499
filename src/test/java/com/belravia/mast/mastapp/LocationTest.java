/*
 * Checks the bridge's requestLocation on a shadow LocationManager. One fix goes into the page URL
 * as a 'latitude,longitude' fragment and the listener is removed, so each request yields one fix.
 * Missing permission shows the in-page pop-up first. With GPS off, listening waits for the
 * activity result that the location prompt sends back.
 */
package com.belravia.mast.mastapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.belravia.mast.mastapp.constants.RequestCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends AppTest {

    /**
     * Turns the GPS provider on; a test can switch it off again afterwards.
     */
    private static ShadowLocationManager device(MainActivity activity) {
        ShadowLocationManager device = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return device;
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void theFirstFixGoesIntoThePageUrlAndListeningStops() {
        MainActivity activity = start();
        ShadowLocationManager device = device(activity);
        grant(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        nativeApp(activity).requestLocation();
        // With permissions granted and GPS on, one update listener is registered at once.
        assertEquals(1, device.getLocationUpdateListeners().size());

        device.simulateLocation(fix(31.66, 34.57));
        assertEquals("https://webapp.example/#31.66,34.57", url(activity));
        assertTrue(device.getLocationUpdateListeners().isEmpty());

        // A second request registers again, and the new fix replaces the old fragment.
        nativeApp(activity).requestLocation();
        device.simulateLocation(fix(32.08, 34.78));
        assertEquals("https://webapp.example/#32.08,34.78", url(activity));
    }

    @Test
    public void withoutPermissionThePopUpAsksThenListeningStarts() {
        MainActivity activity = start();
        ShadowLocationManager device = device(activity);
        nativeApp(activity).requestLocation();
        idle();
        // Without permission the pop-up appears first; the title check compares the resource text
        // exactly.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.perm_pop_up).getVisibility());
        String title = ((TextView) activity.findViewById(R.id.perm_pop_up_title)).getText().toString();
        assertEquals("\u05E0\u05D3\u05E8\u05E9\u05EA \u05D4\u05E8\u05E9\u05D0\u05EA \u05E9\u05D9\u05E8\u05D5\u05EA\u05D9 \u05DE\u05D9\u05E7\u05D5\u05DD", title);

        activity.findViewById(R.id.perm_pop_up_agree_btn).performClick();
        // Agreeing asks for fine location only, under request code 101.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The test grants coarse location itself, since grantLastRequest grants only what was
        // asked, which is the fine permission.
        grant(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        grantLastRequest(activity);
        assertEquals(1, device.getLocationUpdateListeners().size());
    }

    @Test
    public void withGpsOffListeningStartsOnceThePromptTurnsItOn() {
        MainActivity activity = start();
        ShadowLocationManager device = device(activity);
        // With GPS off, no listener is registered even though both permissions are granted.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        grant(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        nativeApp(activity).requestLocation();
        assertTrue(device.getLocationUpdateListeners().isEmpty());

        // the Play services prompt's answer
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The OK result is delivered directly; CustomActivity starts listening again on an OK
        // GPS_REQUEST and does not read the data, so null is accepted.
        activity.onActivityResult(RequestCode.GPS_REQUEST, Activity.RESULT_OK, null);
        assertEquals(1, device.getLocationUpdateListeners().size());
    }
}
