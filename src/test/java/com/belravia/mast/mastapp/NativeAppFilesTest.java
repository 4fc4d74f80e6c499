/*
 * Checks the bridge's file calls. createFile writes name.txt under DemoApp in external storage,
 * refuses a name that holds a path, and waits for storage permission. sendFile uploads the created
 * file over HTTPS and reports the outcome as a toast. The upload test runs a local files server
 * and routes HTTPS to it only for that test.
 */
package com.belravia.mast.mastapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.belravia.mast.mastapp.executors.WebAppExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import filesserver.FilesServer;

public class NativeAppFilesTest extends AppTest {

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private static File demoFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "DemoApp/" + name + ".txt");
    }

    /** Volley answers from its own threads through the main looper. */
    private static String awaitNextMessage(int shown) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, so it gives up after about 10 seconds; shown is the
        // toast count taken before the call, so only a newer toast counts.
        for (int i = 0; i < 500; i++) {
            idle();
            if (ShadowToast.shownToastCount() > shown) {
                return ShadowToast.getTextOfLatestToast();
            }
            Thread.sleep(20);
        }
        fail("no message");
        // Never reached, since fail throws.
        return null;
    }

    @Test
    public void createFileWritesItOrRefusesAPath() throws Exception {
        MainActivity activity = start();
        grant(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        nativeApp(activity).createFile("notes", "hello");
        assertEquals("hello", Files.readString(demoFile("notes").toPath()));
        assertEquals("File 'notes' has been created", message());

        // A name with '../' is refused with a message, and nothing is written.
        nativeApp(activity).createFile("../x", "bad");
        assertEquals("Invalid file name '../x'", message());
        assertFalse(demoFile("../x").exists());
    }

    @Test
    public void createFileAsksForStorageThenCreatesIt() throws Exception {
        MainActivity activity = start();
        nativeApp(activity).createFile("later", "text");
        assertFalse(demoFile("later").exists());
        // Without permission, nothing is written and storage is requested under code 102.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        demoFile("later").getParentFile().delete(); // without permission the folder could not be made

        // Granting replays the pending createFile with its text.
        grantLastRequest(activity);
        assertEquals("text", Files.readString(demoFile("later").toPath()));
    }

    @Test
    public void sendFileStoresTheCreatedFileOnTheServer() throws Exception {
        // Port 0 lets the server pick a free port; the proxy property and the default socket
        // factory then send the app's HTTPS traffic to it and accept its certificate.
        FilesServer server = new FilesServer(0, serverFolder.getRoot());
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        try {
            MainActivity activity = start();
            grant(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.INTERNET);
            WebAppExecutor nativeApp = nativeApp(activity);
            nativeApp.createFile("report", "line one");
            // Counted after createFile, so that call's own toast is not taken as the upload's
            // answer.
            int shown = ShadowToast.shownToastCount();
            nativeApp.sendFile();
            assertEquals("File 'report' has been send", awaitNextMessage(shown));
            // Only the start of the stored file is checked.
            assertTrue(Files.readString(new File(serverFolder.getRoot(), "report.txt").toPath()).startsWith("line one"));
        } finally {
            // Reset in finally, so later tests neither reach this server nor use its socket
            // factory.
            System.setProperty("https.proxyPort", "9");
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
            server.stop();
        }
    }

    @Test
    public void sendFileWithNoServerShowsTheError() throws Exception {
        // No server is started here, so the upload fails and its message begins with 'Error!'.
        MainActivity activity = start();
        grant(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET);
        nativeApp(activity).createFile("report", "line one");
        int shown = ShadowToast.shownToastCount();
        nativeApp(activity).sendFile();
        assertTrue(awaitNextMessage(shown).startsWith("Error!"));
    }
}
