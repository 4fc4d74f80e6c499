/*
 * Bridges a web page inside a WebView to native device features: each @JavascriptInterface method
 * is callable from the page's JavaScript and first records its operation in oppCode. Operations
 * needing a permission check it through one of the RequestPermissions objects and, when it is
 * missing, ask for it instead of acting. execute later re-runs whichever operation oppCode names,
 * so an action stopped by a permission request can be repeated; createFile stores its arguments in
 * SettingsHelper so that replay and sendFile can reuse them. Results that arrive later, such as a
 * sent file or a fingerprint outcome, come back through the listener fields and are shown as
 * toasts.
 */
package com.belravia.mast.mastapp.executors;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.integration.android.IntentIntegrator;
import com.belravia.mast.mastapp.CustomActivity;
import com.belravia.mast.mastapp.MainActivity;
import com.belravia.mast.mastapp.R;
import com.belravia.mast.mastapp.constants.OppCode;
import com.belravia.mast.mastapp.constants.RequestCode;
import com.belravia.mast.mastapp.helpers.FilesHelper;
import com.belravia.mast.mastapp.helpers.FingerprintHelper;
import com.belravia.mast.mastapp.helpers.SettingsHelper;
import com.belravia.mast.mastapp.interfaces.IWebApp;
import com.belravia.mast.mastapp.lib.ImagePicker;
import com.belravia.mast.mastapp.listeners.OnFileSendListener;
import com.belravia.mast.mastapp.models.PostFileModel;
import com.belravia.mast.mastapp.requestpermissions.CameraPermissions;
import com.belravia.mast.mastapp.requestpermissions.FingerprintPermissions;
import com.belravia.mast.mastapp.requestpermissions.InternetPermissions;
import com.belravia.mast.mastapp.requestpermissions.LocationPermissions;
import com.belravia.mast.mastapp.requestpermissions.StoragePermissions;
import com.belravia.mast.mastapp.requestpermissions.abstracts.RequestPermissions;

import java.io.File;
import java.io.IOException;

public class WebAppExecutor implements IWebApp {
    private WebView webView;
    private CustomActivity activity;

    private FilesHelper filesHelper;
    private SettingsHelper settingsHelper;
    private ServerDatabase serverDatabase;

    /**
     * Last operation the page asked for; every bridge method that sets it overwrites it, and
     * execute reads it, so some operation must be recorded before execute runs, since a switch on
     * a null enum throws NullPointerException.
     */
    private OppCode oppCode;

    private RequestPermissions cameraPermissions;
    private RequestPermissions locationPermissions;
    private RequestPermissions storagePermissions;
    private RequestPermissions internetPermissions;
    private RequestPermissions fingerprintPermissions;

    public WebAppExecutor(CustomActivity activity, WebView webView) {
        this.webView = webView;
        this.activity = activity;
        initHelpers();
        initPermissions();
    }

    private void initHelpers(){
        filesHelper = FilesHelper.getInstance("DemoApp");
        settingsHelper = SettingsHelper.getInstance(activity);
        serverDatabase = ServerDatabase.getInstance(activity);
    }

    private void initPermissions(){
        cameraPermissions = new CameraPermissions(RequestCode.CAMERA_REQUEST, R.string.camera_permissions_title, R.string.camera_permissions_message, activity);
        locationPermissions = new LocationPermissions(RequestCode.LOCATION_REQUEST, R.string.location_permissions_title, R.string.location_permissions_message, activity);
        storagePermissions = new StoragePermissions(RequestCode.STORAGE_REQUEST, R.string.storage_permissions_title, R.string.storage_permissions_message, activity);
        internetPermissions = new InternetPermissions(RequestCode.INTERNET_REQUEST, R.string.internet_permissions_title, R.string.internet_permissions_message, activity);
        fingerprintPermissions = new FingerprintPermissions(RequestCode.FINGERPRINT_REQUEST, R.string.fingerprint_permissions_title, R.string.fingerprint_permissions_message, activity);
    }


    @Override
    @JavascriptInterface
    public void openGallery() {
        // The operation is recorded before the permission check so that, if a request is shown
        // instead, execute can retry the gallery pick.
        oppCode = OppCode.OPEN_GALLERY;
        if (storagePermissions.checkSelfPermission()) {
            selectImages();
        } else {
            storagePermissions.requestPermissions();
        }
    }

    @JavascriptInterface
    public void scanBarcode(){
        oppCode = OppCode.SCAN_BARCODE;
        // IntentIntegrator starts the scanner through the given activity, so the scanned value
        // comes back to that activity's onActivityResult; no camera permission is checked here.
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Scan a barcode");
        integrator.setCameraId(0);  // Use a specific camera of the device
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    @Override
    @JavascriptInterface
    public void openCamera() {
        oppCode = OppCode.OPEN_CAMERA;
        if (cameraPermissions.checkSelfPermission()) {
            // the picture comes back to onActivityResult the same way as picked images
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), RequestCode.ADD_IMAGE);
        } else {
            cameraPermissions.requestPermissions();
        }
    }

    @Override
    @JavascriptInterface
    public void requestLocation() {
        oppCode = OppCode.REQUEST_LOCATION;
        if (locationPermissions.checkSelfPermission()) {
            activity.startLocationListening();
        } else {
            // Location is asked for through MainActivity's pop-up with this permission array and
            // LOCATION_REQUEST, while locationPermissions is only used for the check.
            String[] arr = {Manifest.permission.ACCESS_FINE_LOCATION};
            MainActivity.getInstance().showPopUpPermission(arr,RequestCode.LOCATION_REQUEST);
        }

    }


    @Override
    @JavascriptInterface
    public void createFile(String fileName, String content) {
        oppCode = OppCode.CREATE_FILE;
        // The name is validated first so that a rejected name is neither stored nor written; see
        // isPlainFileName for which names pass.
        if (!isPlainFileName(fileName)) {
            showMessage("Invalid file name '" + fileName + "'");
            return;
        }
        // Name and content are saved before the permission check because execute replays
        // CREATE_FILE from these stored values once storage is granted, and sendFile later reads
        // the name back.
        settingsHelper.setFileName(fileName);
        settingsHelper.setFileContent(content);
        if (storagePermissions.checkSelfPermission()) {
            filesHelper.createFile(content, fileName, "txt");
            showMessage("File '" + fileName + "' has been created");
        } else {
            storagePermissions.requestPermissions();
        }
    }


    @Override
    @JavascriptInterface
    public void sendFile() {
        oppCode = OppCode.SEND_FILE;
        // Storage is checked before internet; oppCode stays SEND_FILE, so a replay after either
        // grant walks both checks again and may trigger the second request.
        if (storagePermissions.checkSelfPermission()) {
            if (internetPermissions.checkSelfPermission()) {
                try {
                    PostFileModel file = new PostFileModel();
                    file.Extension = "txt";
                    // The name is the one last stored by createFile, and the content is read back
                    // from the file on disk rather than from the stored content.
                    file.Name = settingsHelper.getFileName();
                    file.Content = filesHelper.readFile(file.Name, file.Extension);
                    // Sending is asynchronous: this returns at once and the outcome reaches
                    // sendFileListener; only a read failure is reported here.
                    serverDatabase.sendFile(file, sendFileListener);
                } catch (IOException e) {
                    showMessage(e.getMessage());
                }
            } else {
                internetPermissions.requestPermissions();
            }
        } else {
            storagePermissions.requestPermissions();
        }
    }

    @Override
    @JavascriptInterface
    public void toExternalLink() {
        oppCode = OppCode.TO_EXTERNAL_LINK;
        if (internetPermissions.checkSelfPermission()) {
            // @JavascriptInterface methods run on a WebView background thread, while WebView calls
            // must be made on the UI thread, hence the post to runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("http://www.google.com");
                }
            });
        } else {
            internetPermissions.requestPermissions();
        }
    }

    @Override
    @JavascriptInterface
    public void takeFingerprint() {
        oppCode = OppCode.TAKE_FINGERPRINT;
        if (fingerprintPermissions.checkSelfPermission()) {
            FingerprintHelper fp = new FingerprintHelper(activity, fingerprintHelperListener);
            fp.auth(activity);
        } else {
            fingerprintPermissions.requestPermissions();
        }
    }


    /**
     * Posts the toast to the UI thread so it can be called from bridge methods and from network or
     * fingerprint callbacks alike.
     */
    public void showMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    @JavascriptInterface
    public String showPhoneInfo() {
        oppCode = OppCode.SHOW_PHONE_INFO;

        String androidId = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Builds comma-separated key~value pairs, e.g.
        // PushToken~abc,AppVersion~...,MobileType~1,DeviceType~ followed by the model name; a null
        // token or id is concatenated as the text null.
        String res = "PushToken~" + FirebaseInstanceId.getInstance().getToken();
        // App version and app id are fixed literals rather than read from the installed package.
        res += ",AppVersion~" + "10.0.2";
        res += ",AppId~" + "com.belravia.mast.mastapp";
        res += ",DeviceId~" + androidId;
        res += ",DeviceID_FB~" + FirebaseInstanceId.getInstance().getId();
        res += ",OSVersion~" + android.os.Build.VERSION.RELEASE;
        res += ",MobileType~1";
        res += ",DeviceType~" + android.os.Build.MODEL;
        return res;
    }

    @Override
    @JavascriptInterface
    public void enableNotifications() {
        oppCode = OppCode.ENABLE_NOTIFICATIONS;
        // The flag is persisted through SettingsHelper, which isNotification reads back; nothing
        // here registers or unregisters for pushes.
        settingsHelper.setIsNotifications(true);
        showMessage("Notifications enabled");
    }

    @Override
    @JavascriptInterface
    public void disableNotifications() {
        oppCode = OppCode.DISABLE_NOTIFICATIONS;
        settingsHelper.setIsNotifications(false);
        showMessage("Notifications disabled");
    }

    @Override
    @JavascriptInterface
    public boolean isNotification() {
        return settingsHelper.isNotifications();
    }

    /**
     * Re-runs the operation named by oppCode, and each call sets oppCode again to the same value.
     * SHOW_PHONE_INFO has no case, so replaying it does nothing, and CREATE_FILE takes its
     * arguments from the stored settings instead of the page.
     */
    public void execute() {
        switch (oppCode) {
            case OPEN_GALLERY:
                openGallery();
                break;
            case OPEN_CAMERA:
                openCamera();
                break;
            case REQUEST_LOCATION:
                requestLocation();
                break;
            case CREATE_FILE:
                createFile(settingsHelper.getFileName(), settingsHelper.getFileContent());
                break;
            case SEND_FILE:
                sendFile();
                break;
            case TO_EXTERNAL_LINK:
                toExternalLink();
                break;
            case TAKE_FINGERPRINT:
                takeFingerprint();
                break;
            case SCAN_BARCODE:
                scanBarcode();
                break;
            case ENABLE_NOTIFICATIONS:
                enableNotifications();
                break;
            case DISABLE_NOTIFICATIONS:
                disableNotifications();
                break;
        }
    }

    /**
     * Accepts a name only if it has no path part: new File("../x").getName() is "x", so "../x"
     * fails the equality while "notes" passes. Backslashes are rejected separately because they
     * are not separators on Android, and "." and ".." are rejected explicitly since getName
     * returns them unchanged. A null name passes.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null) {
            return true;
        }
        return name.equals(new File(name).getName())
                && name.indexOf('\\') < 0
                && !name.equals(".")
                && !name.equals("..");
    }

    private void selectImages() {
        Intent intent = ImagePicker.getInstance(activity).getPickImageIntent();
        activity.startActivityForResult(intent, RequestCode.ADD_IMAGE);
    }

    /**
     * Reports the server outcome as a toast; on success the name shown is the one in the server's
     * response, not the local one.
     */
    private OnFileSendListener sendFileListener = new OnFileSendListener() {
        @Override
        public void onFileSend(PostFileModel file) {
            showMessage("File '" + file.Name + "' has been send");
        }

        @Override
        public void onFailedToSendFile(VolleyError e) {
            showMessage("Error! " + e.getMessage());
        }
    };

    /**
     * Turns each fingerprint helper outcome into a toast; only a confirmation also updates the web
     * view.
     */
    private FingerprintHelper.FingerprintHelperListener fingerprintHelperListener = new FingerprintHelper.FingerprintHelperListener() {


        @Override
        public void onHardwareNotDetected() {
            showMessage("Hardware not detected");
        }

        @Override
        public void onNoEnrolledFingerprints() {
            showMessage("Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint");
        }

        @Override
        public void onKeyguardNotSecure() {
            showMessage("Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint");
        }

        @Override
        public void onException(Exception e) {
            showMessage(e.getMessage());
        }

        @Override
        public void onShowConfirmation(byte[] val) {
            if (val != null) {
                // The encoded text keeps the line breaks Base64.DEFAULT adds, and it goes to the
                // web view behind a leading #.
                String encoded = Base64.encodeToString(val, Base64.DEFAULT);
                showMessage(encoded);
                MainActivity.getInstance().updateTheWebView("#" + encoded);
            }
        }
    };

    @JavascriptInterface
    public void openExternalLink(String link){
        activity.openExternalLink(link);
    }

    @JavascriptInterface
    public int getApkID(){
        return MainActivity.getInstance().ApkID;
    }

    @JavascriptInterface
    public void openFinishAppDialog(){
        MainActivity.getInstance().openFinishAppDialog();
    }

    @JavascriptInterface
    public void clearCookies() {
        // Cookies are cleared only on API 22 (LOLLIPOP_MR1) and above, and on older devices the
        // call does nothing. Passing null skips the completion callback, and flush persists the
        // emptied store.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
    }

    @JavascriptInterface
    public void zoomApp(boolean zoomIn){
        MainActivity.getInstance().zoomApp(zoomIn);
    }

    @JavascriptInterface
    public boolean isManagerApp(){
        return false;
    }

    @JavascriptInterface
    public void startSmsListener() {

    }
}
