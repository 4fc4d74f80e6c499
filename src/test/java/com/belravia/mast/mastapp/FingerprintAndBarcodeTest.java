/*
 * Checks the bridge's barcode scan and fingerprint calls end to end, with each result reaching the
 * page as a URL fragment after the start page. Each test first runs the before method, which sets
 * up a device with a fingerprint reader, a secure lock screen and the fingerprint permission.
 * Barcode results come back through receiveResult and fingerprint results through the shadow
 * reader.
 */
package com.belravia.mast.mastapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;

import androidkeystore.AndroidKeyStoreProvider;

public class FingerprintAndBarcodeTest extends AppTest {

    @Test
    public void scanBarcodeStartsOneScanWhoseTextGoesToThePage() {
        MainActivity activity = start();
        nativeApp(activity).scanBarcode();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("Scan a barcode", scan.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        // A second started intent here would mean the call launched more than one scan.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A cancelled scan leaves the page on the start page; an OK one appends its text as the
        // fragment.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("https://webapp.example/", url(activity));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "7290000000001"));
        assertEquals("https://webapp.example/#7290000000001", url(activity));
    }

    private MainActivity activity;
    private ShadowFingerprintManager reader;

    @Before
    public void deviceWithFingerprintReader() {
        // The JVM has no AndroidKeyStore provider, so a test provider is registered under that
        // name.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = start();
        grant(activity, Manifest.permission.USE_FINGERPRINT);
        reader = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    @Test
    public void aRecognisedFingerPutsTheTokenIntoThePageUrl() {
        // With one enrolled fingerprint, takeFingerprint shows the dialog and starts listening.
        reader.setDefaultFingerprints(1);
        nativeApp(activity).takeFingerprint();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        reader.authenticationSucceeds();
        String token = message();
        // The token that is shown and put in the URL decodes from Base64 to 32 bytes, and the
        // dialog is closed after success.
        assertEquals(32, Base64.decode(token, Base64.DEFAULT).length);
        assertEquals("https://webapp.example/#" + token, url(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withNoEnrolledFingerItsMessageShowsAndNoDialog() {
        // No fingerprints are enrolled here, so the call stops at a message and never shows the
        // dialog.
        nativeApp(activity).takeFingerprint();
        idle();
        assertEquals("Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint", message());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
