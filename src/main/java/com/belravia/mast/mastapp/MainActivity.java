/*
 * Hosts a web app in one WebView and links it to the device. onCreate picks the first page from
 * the launch intent's data, then a "link" extra, then a fixed start URL, and accepts only http(s)
 * URLs on the web app's own host. It then configures the WebView, shows a splash chosen by ApkID
 * and wires the permission pop-up. Pages call native code through the NativeApp interface. Native
 * results such as scanned codes and location fixes come back by rewriting the URL fragment.
 * Permission requests go through a pop-up that blocks touches on the page, and
 * onRequestPermissionsResult resumes the waiting action by request code.
 */
package com.belravia.mast.mastapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.belravia.mast.mastapp.app.Config;
import com.belravia.mast.mastapp.constants.RequestCode;
import com.belravia.mast.mastapp.executors.WebAppExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends CustomActivity {
    private final static String TAG = "MainActivity";
    public WebView webView;
    Context context;
    ImageView img;
    VideoView videoview;
    /**
     * If set before onCreate reaches its load step, it is loaded once instead of the start URL and
     * then reset to null.
     */
    public String pushLink = null;
    /**
     * Parsed from the app_id string resource. Selects the splash in initSplash and which splash
     * view onPageFinished hides: 0 is the video and 57 is the image.
     */
    public int ApkID;
    /**
     * Exposed to pages as NativeApp, and resumed by execute() after one of its permission requests
     * is granted.
     */
    private WebAppExecutor webAppExecutor;
    RelativeLayout popUpLayout;
    TextView popUpTV;
    TextView popUpTitle;
    Button popUpAgreeBtn;
    Button popUpDenyBtn;
    ImageButton popUpDenyBtn2;
    /**
     * The request and code of the pop-up now shown, kept so the agree button knows what to ask for
     * and closePopUp knows what to answer.
     */
    String[] currentPermissionRequest;
    Integer currentPermissionRequestInteger;
    RelativeLayout mainRl;

    /**
     * Back first dismisses any permission pop-up and re-enables touches, then steps back in
     * WebView history. With no history left it opens the exit dialog instead of closing directly.
     * Other keys and key actions get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    webView = findViewById(R.id.webView);
                    popUpLayout.setVisibility(View.GONE);
                    webView.setOnTouchListener(null);
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    } else {
                        openFinishAppDialog();

                    }
                    // the dialog decides, so the key goes no further
                    return true;
            }

        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * The dialog can't be cancelled by back or an outside touch. The positive button finishes the
     * activity and the negative one only closes the dialog.
     */
    public void openFinishAppDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message
        alertDialogBuilder.setMessage("\u05D4\u05D0\u05DD \u05D0\u05EA\u05D4 \u05D1\u05D8\u05D5\u05D7 \u05E9\u05D1\u05E8\u05E6\u05D5\u05E0\u05DA \u05DC\u05E6\u05D0\u05EA?")
                .setCancelable(false)
                .setPositiveButton("\u05DB\u05DF", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })

                .setNegativeButton("\u05DC\u05D0", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // parseInt throws NumberFormatException if the resource isn't an integer, which ends
        // onCreate here.
        ApkID = Integer.parseInt(getResources().getString(R.string.app_id));

        FirebaseMessaging.getInstance().subscribeToTopic("global");

        // Set before the layout and WebView setup, so getInstance already returns this activity
        // for anything run during the rest of onCreate.
        instance = this;
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);

        // Config.tmpURL is static and shared. It is reset to the start URL on every create and
        // then replaced only by a "link" extra that passes isWebUrl.
        Config.tmpURL = "https://webapp.example/";

        // Any error while reading the extras is swallowed, and the start URL is kept.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String link = extras.getString("link");
                if (isWebUrl(link)) {
                    Config.tmpURL = link;
                }
            }
        } catch (Exception e) {

        }

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // Priority is the intent's data URI, then pushLink, then Config.tmpURL. A data URI on any
        // other host falls through to the later choices.
        if(data !=null && isWebUrl(data.toString())){
            webView.loadUrl(data.toString());

        }
        else{

            if (pushLink !=null)
            {
                webView.loadUrl(pushLink);
                pushLink = null;
            }
            else{

                webView.loadUrl(Config.tmpURL);
            }
        }




        Log.d("CREATION","opend: "+action);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // An https page can't load http sub-resources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // The executor must exist before initWebView, which registers it as the NativeApp bridge.
        webAppExecutor = new WebAppExecutor(this, webView);
        initWebView();
        initSplash();

        // permission
        mainRl = findViewById(R.id.rl);
        // Wires the pop-up buttons to views from the inflated layout, so it must run after
        // setContentView.
        initPopUp();


    }

    /* only the web app's own pages are loaded, as they get the NativeApp bridge */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        // Scheme and host are compared case-insensitively and the host must match exactly. A
        // subdomain, a tel: link or a URL with no host all return false.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "webapp.example".equalsIgnoreCase(uri.getHost());
    }

    private void initSplash() {
        String PACKAGE_NAME = "android.resource://" + getPackageName();

        // only these app ids show a splash
        switch (ApkID) {
            case 0:
                videoview = findViewById(R.id.videoView);
                videoview.setVisibility(View.VISIBLE);
                Uri uri = Uri.parse(PACKAGE_NAME + "/raw/splash");
                videoview.setVideoURI(uri);
                videoview.start();
                break;
            case 57:
                img = findViewById(R.id.imgView);
                img.setVisibility(View.VISIBLE);
                img.setImageResource(R.drawable.splashashkelon);
                break;
        }

    }

    /**
     * Installs the link policy, the NativeApp bridge, storage settings, the download handler and
     * the chrome client for console logging and file choosing.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView.setWebViewClient(new MyWebViewClient());
        webView.addJavascriptInterface(webAppExecutor, "NativeApp");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);


        WebSettings settings = webView.getSettings();
        /* HTML5 API flags */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // All six reflective calls share one try, so the first missing method stops the rest.
            // For example, if setAppCacheMaxSize isn't found, the app-cache path and enable calls
            // are skipped. Each failure is only logged.
            try {
                /* HTML5 API flags */
                Log.d(TAG, "Enabling HTML5-Features");
                Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
                m1.invoke(settings, Boolean.TRUE);

                Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
                m2.invoke(settings, Boolean.TRUE);

                Method m3 = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
                m3.invoke(settings, "/data/data/" + getPackageName() + "/databases/");

                Method m4 = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE});
                // 1024 * 1024 * 8 = 8388608 bytes (8 MiB). invoke widens the boxed int to the long
                // parameter.
                m4.invoke(settings, 1024 * 1024 * 8);

                Method m5 = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});
                m5.invoke(settings, "/data/data/" + getPackageName() + "/cache/");

                Method m6 = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{Boolean.TYPE});
                m6.invoke(settings, Boolean.TRUE);

                Log.d(TAG, "Enabled HTML5-Features");
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Reflection fail", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Reflection fail", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Reflection fail", e);
            }
        }

        // Runs when a page starts a download. If storage isn't granted, it asks the system
        // directly with request code 5, without the pop-up. It then tries to queue the file
        // whatever the answer will be.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    String[] request = new String[1];
                    request[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // Start the request
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        askForPermission(request, 5);
                    }
                } catch (Exception e) {

                }
                try {
                    // The file goes to the public Downloads folder under the fixed name below. The
                    // notification shows while running and stays after completion.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "\u05E9\u05D5\u05D1\u05E8 \u05DE\u05D0\u05EA\u05E8 \u05D3\u05D5\u05D2\u05DE\u05D4");
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                } catch (Exception e) {
                    // without storage, asked for above (5), it fails: the download starts again once it is granted
                    pendingDownload = new Runnable() {
                        @Override
                        public void run() {
                            // Re-enters this same listener with the original arguments. Only the
                            // latest failed download is kept, since each failure overwrites
                            // pendingDownload.
                            onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
                        }
                    };
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d("WEBAPP", message + " -- From line " + lineNumber + " of " + sourceID);
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                String[] request = new String[2];
                request[0] = Manifest.permission.CAMERA;
                request[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // Stored first so that closePopUp or the permission result can answer the page's
                // chooser later.
                mUploadMessages = filePathCallback;
                // Start the request
                try {
                    // Only the camera permission is checked. If it is granted, the inherited
                    // openImageChooser runs at once; otherwise the pop-up explains, then asks for
                    // both camera and storage.
                    if (ContextCompat.checkSelfPermission(getInstance(),
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        showPopUpPermission(request, RequestCode.ADD_IMAGE);

                    } else {
                        openImageChooser();
                    }
                } catch (Exception e) {

                }


                // Returning true tells the WebView that the app will answer filePathCallback
                // itself.
                return true;
            }
        });
    }


    /**
     * Null before the first onCreate and after the current activity's onDestroy.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    private static MainActivity instance;

    /**
     * A download that failed to queue. It is retried once when request code 5 comes back granted.
     */
    private Runnable pendingDownload;

    /**
     * Loads the string as given on the UI thread, so it can be called from any thread. init copies
     * the argument into the posted runnable's field before the runnable is queued.
     */
    public void callJsWebView(String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView = findViewById(R.id.webView);
                webView.post(new Runnable() {
                    String script;

                    @Override
                    public void run() {
                        webView.loadUrl(script);
                    }

                    public Runnable init(String str) {
                        this.script = str;
                        return this;
                    }
                }.init(url));
            }
        });

    }

    /**
     * The fragment must include its leading '#'. For example, "#abc" on .../page.html gives
     * .../page.html#abc. On .../page.html#old#x it also gives .../page.html#abc, because only the
     * text before the first '#' is kept.
     */
    public void updateTheWebView(String fragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView = findViewById(R.id.webView);
                webView.post(new Runnable() {
                    String fragment;

                    @Override
                    public void run() {
                        String currentUrl = webView.getUrl();
                        if (!currentUrl.contains("#")) {
                            // there is no fragment yet. just add it
                            webView.loadUrl(webView.getUrl() + fragment);

                        } else {
                            // replace the existing fragment
                            webView.loadUrl(currentUrl.split("#")[0] + fragment);

                        }

                    }

                    public Runnable init(String str) {
                        this.fragment = str;
                        return this;
                    }
                }.init(fragment));
            }
        });

    }

    /**
     * shouldOverrideUrlLoading returns true in every case, so the WebView never follows a link by
     * itself; each one is handled or dropped here.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A tel: link opens the dialer with the number filled in, and the page stays as it is.
            if (url.startsWith("tel:")) {
                Intent intent
                        = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("http:") ||
                    url.startsWith("https:")) {
                // other sites open in the browser
                if (isWebUrl(url)) {
                    view.loadUrl(url);
                } else {
                    openExternalLink(url);
                }
            }
            // Any other scheme, such as mailto:, is dropped, because true marks the link as
            // handled.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
        }

        /**
         * Fires after every page load, so the hide runs each time; hiding a splash that is already
         * hidden changes nothing.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            // hide the splash a moment after the page has loaded
            Handler handler = new Handler();
            // After 1500 ms the page is scrolled to the top and the splash view is made INVISIBLE,
            // which keeps its layout space.
            handler.postDelayed(new Runnable() {
                public void run() {


                    webView = findViewById(R.id.webView);
                    webView.scrollTo(0, 0);
                    switch (ApkID) {
                        case 0:
                            videoview.setVisibility(View.INVISIBLE);
                            break;
                        case 57:
                            img.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }, 1500);

        }
    }

    /**
     * Both close buttons go through closePopUp. Only the agree button asks the system, using the
     * request stored by showPopUpPermission.
     */
    public void initPopUp() {
        popUpLayout = findViewById(R.id.perm_pop_up);
        popUpTV = findViewById(R.id.perm_pop_up_tv);
        popUpTitle = findViewById(R.id.perm_pop_up_title);
        popUpAgreeBtn = findViewById(R.id.perm_pop_up_agree_btn);
        popUpDenyBtn = findViewById(R.id.pop_up_close_btn);
        popUpDenyBtn2 = findViewById(R.id.pop_up_close_btn2);
        popUpAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpLayout.setVisibility(View.GONE);
                webView.setOnTouchListener(null);
                askForPermission(currentPermissionRequest, currentPermissionRequestInteger);

            }
        });
        popUpDenyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopUp();
            }
        });

        popUpDenyBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopUp();
            }
        });
    }

    public void showPopUpPermission(final String[] request, final Integer requestCode) {
        currentPermissionRequest = request;
        currentPermissionRequestInteger = requestCode;
        // This listener consumes every touch, so the page can't be used while the pop-up is up.
        // The back key, the agree button and closePopUp each set it back to null.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // The text and visibility changes run on the UI thread. A code with no case below shows
        // the pop-up with whatever texts it last had.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (requestCode) {
                    case RequestCode.ADD_IMAGE:
                        popUpTitle.setText("\u05E0\u05D3\u05E8\u05E9\u05EA \u05D4\u05E8\u05E9\u05D0\u05EA \u05E6\u05D9\u05DC\u05D5\u05DD \u05EA\u05DE\u05D5\u05E0\u05D5\u05EA \u05D5\u05D5\u05D9\u05D3\u05D0\u05D5");
                        popUpTV.setText("\u05DC\u05E6\u05D5\u05E8\u05DA \u05D4\u05DE\u05E9\u05DA \u05D4\u05E4\u05E2\u05D5\u05DC\u05D4 \u05D0\u05E0\u05D5 \u05D6\u05E7\u05D5\u05E7\u05D9\u05DD \u05DC\u05D2\u05D9\u05E9\u05D4 \u05DC\u05E6\u05D9\u05DC\u05D5\u05DD \u05EA\u05DE\u05D5\u05E0\u05D5\u05EA, \u05D5/\u05D0\u05D5 \u05D5\u05D5\u05D9\u05D3\u05D0\u05D5 \u05D5\u05D4\u05E7\u05D1\u05E6\u05D9\u05DD \u05E9\u05DC \u05D4\u05EA\u05DE\u05D5\u05E0\u05D5\u05EA \u05D1\u05DE\u05DB\u05E9\u05D9\u05E8\u05DA.");
                        break;
                    case RequestCode.LOCATION_REQUEST:
                        popUpTitle.setText("\u05E0\u05D3\u05E8\u05E9\u05EA \u05D4\u05E8\u05E9\u05D0\u05EA \u05E9\u05D9\u05E8\u05D5\u05EA\u05D9 \u05DE\u05D9\u05E7\u05D5\u05DD");
                        popUpTV.setText("\u05D1\u05D0\u05E4\u05E9\u05E8\u05D5\u05EA\u05DA \u05DC\u05D0\u05E9\u05E8 \u05E9\u05D9\u05DE\u05D5\u05E9 \u05D1\u05DE\u05D9\u05E7\u05D5\u05DD \u05D4\u05DE\u05DB\u05E9\u05D9\u05E8 \u05DC\u05E6\u05D5\u05E8\u05DA \u05D4\u05DE\u05E9\u05DA \u05D4\u05E4\u05E2\u05D5\u05DC\u05D4 \n\u05D1\u05D0\u05E4\u05E9\u05E8\u05D5\u05EA\u05DA \u05D2\u05DD \u05DC\u05D4\u05D6\u05D9\u05DF \u05D0\u05EA \u05D4\u05DB\u05EA\u05D5\u05D1\u05EA \u05D9\u05D3\u05E0\u05D9\u05EA \n");
                        break;
                    case RequestCode.READ_PHONE_STATE:
                        popUpTitle.setText("\u05E0\u05D3\u05E8\u05E9\u05EA \u05D4\u05E8\u05E9\u05D0\u05D4 \u05DC\u05E7\u05D1\u05DC\u05EA \u05E4\u05E8\u05D8\u05D9 \u05D8\u05DC\u05E4\u05D5\u05DF");
                        popUpTV.setText("\u05D0\u05E0\u05D5 \u05D6\u05E7\u05D5\u05E7\u05D9\u05DD \u05DC\u05D4\u05E8\u05E9\u05D0\u05D4 \u05DC\u05E7\u05D1\u05DC\u05EA \u05E4\u05E8\u05D8\u05D9 \u05D8\u05DC\u05E4\u05D5\u05DF");
                        break;
                }
                popUpLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    public void closePopUp() {
        // For the image request, the page's pending chooser is answered with an empty array,
        // meaning no file was chosen, so the callback isn't left waiting.
        if (currentPermissionRequestInteger == RequestCode.ADD_IMAGE) {
            mUploadMessages.onReceiveValue(new Uri[]{});
        }
        popUpLayout.setVisibility(View.GONE);
        webView.setOnTouchListener(null);

    }

    /**
     * Only request[0] is checked. When it is already held, a toast appears and no result callback
     * follows, so nothing waiting in onRequestPermissionsResult is resumed.
     */
    @Override
    public void askForPermission(String[] request, Integer requestCode) {

        if (ContextCompat.checkSelfPermission(this,
                request[0]) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    request[0])) {
                ActivityCompat.requestPermissions(this, request, requestCode);

            } else {
                ActivityCompat.requestPermissions(this, request, requestCode);


            }
        } else {
            Toast.makeText(this, request[0] + " is already granted.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resumes the action that each request code stands for. Refusals are dropped, except for the
     * image request, which answers the chooser.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RequestCode.LOCATION_REQUEST:
                if (isGranted(grantResults)) {
                    super.startLocationListening();
                }

                break;
            case RequestCode.ADD_IMAGE:
                if (isGranted(grantResults)) {
                    super.openImageChooser();
                } else {
                    // as when the pop-up is closed, the page's file input gets an empty choice
                    mUploadMessages.onReceiveValue(new Uri[]{});
                }

                break;
            case RequestCode.STORAGE_REQUEST:
            case RequestCode.CAMERA_REQUEST:
            case RequestCode.INTERNET_REQUEST:
            case RequestCode.FINGERPRINT_REQUEST:
                // WebAppExecutor's permission sets: the page's call goes on
                if (isGranted(grantResults)) {
                    webAppExecutor.execute();
                }

                break;
            case 5:
                // Cleared before running, so a second failure inside run can store a new pending
                // download.
                if (isGranted(grantResults) && pendingDownload != null) {
                    Runnable download = pendingDownload;
                    pendingDownload = null;
                    download.run();
                }

                break;


        }


    }

    /* a cancelled request has no results */
    private static boolean isGranted(int[] grantResults) {
        // Only the first result counts. For the image request (camera, storage), a granted camera
        // with refused storage still counts as granted.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the scanned text goes to the page; a cancelled scan hands nothing on
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for request codes other than the scanner's, so those
        // results pass through without effect.
        if (scan != null && scan.getContents() != null) {
            // For example, scanned text ABC becomes the fragment #ABC of the current URL.
            updateTheWebView("#" + scan.getContents());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer activity already set by its own
        // onCreate stays reachable.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Puts the fix into the URL fragment as #latitude,longitude, so 31.25 and 34.79 give
     * #31.25,34.79. The fragment is replaced or appended as in updateTheWebView.
     */
    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);

        // show the new location in the url

        String hashMessage = "#" + location.getLatitude() + "," + location.getLongitude();

        webView = findViewById(R.id.webView);
        // init stores the fragment in the runnable before it is posted to the WebView's queue.
        webView.post(new Runnable() {
            String fragment;

            @Override
            public void run() {
                String currentUrl = webView.getUrl();
                if (!currentUrl.contains("#")) {
                    webView.loadUrl(webView.getUrl() + fragment);

                } else {
                    // replace the existing fragment
                    webView.loadUrl(currentUrl.split("#")[0] + fragment);

                }

            }

            public Runnable init(String str) {
                this.fragment = str;
                return this;
            }
        }.init(hashMessage));


        // Listening stops right after the first fix, so each start of listening leads to a single
        // fragment update.
        super.stopLocationListening();
    }

    // ============== ZOOM CONTROLS ==================
    public void zoomApp(boolean zoom)
    {

        // Built-in pinch zoom follows the flag, while the on-screen zoom buttons stay hidden.
        // Turning zoom off flips overview mode off and on and sets initial scale 0, which WebView
        // treats as its default scale.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.getSettings().setBuiltInZoomControls(zoom);
                webView.getSettings().setDisplayZoomControls(false);
                if (!zoom){
                    webView.getSettings().setLoadWithOverviewMode(false);
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.setInitialScale(0);
                }
            }
        });

    }
}
