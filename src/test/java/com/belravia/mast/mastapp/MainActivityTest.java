/*
 * Checks MainActivity's page handling: the start page, splash and bridge on launch, which start
 * link an intent may choose, how page links are routed, and the back key with its quit dialog.
 * Push links in the 'link' extra and VIEW data are accepted only on the app's own site, and
 * anything else falls back to the start page.
 */
package com.belravia.mast.mastapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnTheStartPageWithSplashAndBridge() {
        MainActivity activity = start();
        assertEquals("https://webapp.example/", activity.webView.getUrl());
        assertNotNull(nativeApp(activity));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        View splash = activity.findViewById(R.id.imgView);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // Finishing the page starts the splash timer: the splash is still visible after 1400 ms
        // and hidden by 1500 ms.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, activity.webView.getUrl());
        ShadowLooper.idleMainLooper(1400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, splash.getVisibility());
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    @Test
    public void opensThePushLinkOrTheViewLink() {
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("link", "https://webapp.example/push");
        assertEquals("https://webapp.example/push", start(push).webView.getUrl());

        // A javascript: link and a link to another host both fall back to the start page.
        Intent notWeb = new Intent(Intent.ACTION_MAIN).putExtra("link", "javascript:alert(1)");
        assertEquals("https://webapp.example/", start(notWeb).webView.getUrl());
        Intent outside = new Intent(Intent.ACTION_MAIN).putExtra("link", "https://elsewhere.example/");
        assertEquals("https://webapp.example/", start(outside).webView.getUrl());

        // VIEW intents follow the same rule on their data Uri.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/news?id=3"));
        assertEquals("https://webapp.example/news?id=3", start(view).webView.getUrl());
        Intent viewOutside = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/"));
        assertEquals("https://webapp.example/", start(viewOutside).webView.getUrl());
    }

    @Test
    public void pageLinksLoadDialOrShowTheError() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // A same-host link, here over http, is loaded inside the WebView and reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "http://webapp.example/a"));
        assertEquals("http://webapp.example/a", activity.webView.getUrl());

        // A tel: link opens the dialer with the same number and leaves the page where it was.
        client.shouldOverrideUrlLoading(activity.webView, "tel:035551234");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:035551234", dial.getDataString());
        assertEquals("http://webapp.example/a", activity.webView.getUrl());

        // A link to another host goes to an outside VIEW activity, again without changing the
        // page.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://elsewhere.example/b"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/b", browser.getDataString());
        assertEquals("http://webapp.example/a", activity.webView.getUrl());

        // A load error shows its description as a toast.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://x/");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", message());
    }

    @Test
    public void backKeyGoesBackElseAsksToQuit() {
        MainActivity activity = start();
        shadowOf(activity.webView).pushEntryToHistory("https://webapp.example/");
        shadowOf(activity.webView).pushEntryToHistory("https://webapp.example/second");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history behind it, the back key goes back one entry and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("https://webapp.example/", activity.webView.getUrl());

        // Now at the first entry, a full back press, down then up, opens the quit dialog instead
        // of going back.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing() && !activity.isFinishing());
        // The negative button closes the dialog and keeps the activity running.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(!quit.isShowing() && !activity.isFinishing());

        // The bridge can open the quit dialog too, and its positive button finishes the activity.
        nativeApp(activity).openFinishAppDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
