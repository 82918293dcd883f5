/*
 * Hosts a full-screen WebView that runs the app's web front end and links it to native services: a
 * local HTTP server, audio recording and upload, billing, WeChat login, file picking, downloads
 * and permission prompts. Start-up is gated: onCreate, onStart and background callbacks report
 * readiness bits through setInitCheckAndInit. Only when the model, BRANCHIO, HTTP server and (with
 * BuildSetting.useFCM) FCM flags are all set does initMyET build the start URL in baseUri and
 * loadWebPage and load it, once. The page calls in through the interface methods (payment,
 * popEmail, uploadContestWav and others), possibly off the UI thread, so every WebView or view
 * access is posted to the main thread, and results go back by evaluating page functions such as
 * App_CallBack or MyETProtocolRtn. Lifecycle methods tell the page about background and foreground
 * changes, pair receiver and audio-callback registration between onResume and onPause, and tear
 * down the server and command handler in onDestroy.
 */
package com.briterex.myet8;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.briterex.asas3.ModelManager;
import com.briterex.asas3.ModelManagerCallback;
import com.briterex.myet2.wxapi.WXEntryActivity;
import com.briterex.myet8.http.MyETHttpServer;
import com.valbelia.audio.MyETRecorderCache;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself as each of these interfaces: to ModelManager.InitModel, to the
 * billing lifecycle in payment, to DomainResolve in onStart, and to MyETCommandHandler as its
 * activity interface.
 */
public class FullscreenActivity extends AppCompatActivity implements MyETJavascriptInterface, MyETActivityInterface,
        ModelManagerCallback, MyETBillingClientInterface, DomainResolveInterface {

    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Shared by checkRecordingPermission and checkSpeechRecognitionPermission, which ask for the
     * same microphone permission under different request codes so onRequestPermissionsResult can
     * tell which command-handler grant to call.
     */
    private static final String[] RECORDING_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Checked before the image chooser opens, because the chooser may include a camera capture.
     */
    private static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA
    };

    /**
     * onRequestPermissionsResult routes by these codes, so they must stay distinct. STORAGE and
     * STORAGE_FINAL share the grant check and differ only afterwards: FINAL reloads the page on
     * grant and goes back one page on denial.
     */
    private static final int PERMISSIONS_REQUEST_CODE_ALL = 2000;
    private static final int PERMISSIONS_REQUEST_CODE_STORAGE = 2001;
    private static final int PERMISSIONS_REQUEST_CODE_STORAGE_FINAL = 2002;
    private static final int PERMISSIONS_REQUEST_CODE_RECORD_AUDIO = 2003;
    private static final int PERMISSIONS_REQUEST_CODE_CAMERA = 2004;
    private static final int PERMISSIONS_REQUEST_CODE_SPEECH_RECOGNITION = 2005;
    private static final int PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION = 2006;
    /**
     * Request code of the chooser started by showFileChooser; onActivityResult hands that result
     * to mFilePathCallback. It must differ from the code gotoWeChatLogin uses.
     */
    private static final int START_ACTIVITY_REQUEST_CODE_CAMERA = 1234;

    /**
     * Readiness bits for setInitCheckAndInit. Each is a distinct power of two, so several can be
     * OR-ed into one argument, e.g. 2 | 8 = 10 marks model update and HTTP server in one call.
     */
    private static final int INIT_COMPLETE_MODELUPDATE = 2;
    private static final int INIT_COMPLETE_BRANCHIO = 4;
    private static final int INIT_COMPLETE_HTTPSERVER = 8;
    private static final int INIT_COMPLETE_FIREBASEMESSAGE = 16;

    /**
     * Values returned by getDeviceDisplayType; they choose layout and orientation in onCreate and
     * are sent as the OS value by baseUri and getAppInfo.
     */
    public static final String DEVICE_TYPE_PHONE = "AndroidPhone";
    public static final String DEVICE_TYPE_TABLET = "Android";
    public static final String DEVICE_TYPE_TV = "AndroidTV";

    /**
     * Preferences file that holds the WeChat return URL written by gotoWeChatLogin and the wx_*
     * fields read by submitWXUserInfo.
     */
    public static final String MYET_SHARED_PREF_NAME = "MyETPrefs";

    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 9001;
    public static final String MYET_SHARED_PREF_RETURN_URL = "ReturnUrl";

    /**
     * Assigned in initWebView and looked up again in loadWebPage. Most methods use it without a
     * null check, so initWebView, run from onStart, must come before any page call or lifecycle
     * hook that touches it.
     */
    public WebView web_view;
    private String mCameraPhotoPath;
    /**
     * The page's pending file-input result. onShowFileChooser sets it; onActivityResult or a
     * camera-permission denial answers it once, with URIs or null, and then clears it so a later
     * chooser does not reuse it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Set only by a successful FCM token callback; loadWebPage appends it as gcmid when it is
     * non-empty.
     */
    private String fcmToken;
    protected MyETApplication mMyETApp;
    private String mIvkToken;
    private ValueCallback<Uri> mUploadMessage;
    private Uri mCapturedImageURI = null;
    /**
     * Launch arguments set by initMyETWithBranchIO and appended as given to the start URL by
     * loadWebPage. onNewIntent clears both so a new launch does not inherit the previous ones.
     */
    private String mstrLaunchMyETArg = null;
    private String mstrRedirectUrl = null;
    /**
     * Lets the one-time WebView setup in initWebView run once, even though onStart calls
     * initWebView on every start.
     */
    private boolean mWebViewInited = false;
    /**
     * Host from DomainResolve, replaced by didResolveHomeURL. When it is null, baseUri in release
     * builds falls back to a fixed host.
     */
    private String defaultHomeDomain;
    /**
     * Gate flags read by setInitCheckAndInit and initMyET. mInitMyET keeps the start page to a
     * single load; reconnect clears it and terminateMyET clears the HTTP flag, so both must be
     * earned again.
     */
    private boolean mInitCheckModelUpdated = false;
    private boolean mInitCheckBranchIO = false;
    private boolean mInitCheckHttpServer = false;
    private boolean mInitCheckFirebaseMsg = false;
    private boolean mInitMyET = false;

    /**
     * The plain server's port goes to the page as HPort. _httpSecureServer is only read and
     * cleared here, and loadWebPage always sends HSPort=-1.
     */
    private MyETHttpServer _httpServer;
    private MyETHttpServer _httpSecureServer;

    /**
     * Toggle state for KEYCODE_MEDIA_PLAY_PAUSE; it starts true, so the first toggle sends pause.
     */
    private boolean mMyETPlayerStateIsPlay = true;

    /**
     * Frame animation started by playInterludeAnimation for progress -1; stopInterludeAnimation
     * stops it and drops the reference.
     */
    AnimationDrawable loadingAnimation;

    MyETBillingClientLifecycle mBillingClientLifecycle;

    /**
     * FileProvider URI the camera app writes the photo to. onActivityResult returns it when the
     * result carries no data, and showFileChooser resets it first.
     */
    Uri mUriPhoto;

    /**
     * Set from the grant results of the two storage request codes: true only if every entry was
     * granted.
     */
    private boolean mHasPermissionOfStorage = false;

    /**
     * Returns true when the active network is connected or still connecting. No active network, or
     * a SecurityException from ConnectivityManager, counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            networkInfo = cm.getActiveNetworkInfo();
        } catch (SecurityException secE) {
            secE.printStackTrace();
        }
        if (networkInfo == null) {
            return false;
        }
        // test for connection
        if (networkInfo != null
                && networkInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registered in onPostCreate and unregistered in onDestroy; it reads the finished download id
     * and takes no other action.
     */
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        }
    };

    /**
     * Passes each connectivity change to WebView.setNetworkAvailable, which drives the page's
     * navigator.onLine and online/offline events. Both branches post to the UI thread because
     * WebView methods must run there. Registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkAvailable(context)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        web_view.setNetworkAvailable(true);
                        Log.i("NetworkActivity", "isNetworkAvailable:true");
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        web_view.setNetworkAvailable(false);
                        Log.i("NetworkActivity", "isNetworkAvailable:false");
                    }
                });
            }
        }
    };

    /**
     * Any added or removed audio device makes MyETCommandHandler restart its recorder; the device
     * arrays are not inspected, so every change triggers it. Registered with a null handler in
     * onResume, so callbacks arrive on the main looper.
     */
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // restart the recorder when an audio device is added
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            MyETCommandHandler.getInstance().setRecorderRestart();
            Log.i("AudioDeviceCallback","onAudioDevicesAdded");
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            // restart the recorder when an audio device is removed
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            MyETCommandHandler.getInstance().setRecorderRestart();
            Log.i("AudioDeviceCallback","onAudioDevicesRemoved");
        }
    };

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. openSettings launches it; the returned result code is read but
     * not acted on.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    int retCode = result.getResultCode();
                }
            });

    /**
     * Sets up the window and layout, then starts model loading and the local HTTP server. The
     * server starts on an AsyncTask thread, so its readiness bit can arrive before or after
     * onStart's work, which is why setInitCheckAndInit is synchronized.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("MyETfullscracti", "onCreate");

        super.onCreate(savedInstanceState);

        // App preparing code
        mMyETApp = (MyETApplication)getApplicationContext();

        // requestWindowFeature must come before setContentView, which the layout choice below
        // calls.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String displayType = getDeviceDisplayType();
        // lock orientation according to the display type
        if (displayType.equals(DEVICE_TYPE_PHONE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_fullscreen_phone);
        } else {
            if (displayType.equals(DEVICE_TYPE_TABLET) || displayType.equals(DEVICE_TYPE_TV)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_fullscreen_tablet);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setContentView(R.layout.activity_fullscreen_phone);
            }
        }

        // Keeps page content out from under the status and navigation bars by padding only the web
        // container.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_web_container), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Apply the system bar insets as padding of the web container.
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);

                // Return CONSUMED so the insets are not passed down to descendant Views.
                return WindowInsetsCompat.CONSUMED;
            }
        });

        // The activity is passed to ModelManager; ModelFileUpdateResult, its ModelManagerCallback
        // method, sets the model bit.
        ModelManager.GetInstance().InitModel(this);
        mBillingClientLifecycle = new MyETBillingClientLifecycle();

        // initHttpServer runs off the UI thread and sets INIT_COMPLETE_HTTPSERVER only when it
        // actually creates the server.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                initHttpServer();
            }
        });

        // Forward back presses to the web page
        if (Build.VERSION.SDK_INT >= 36) {
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    web_view.loadUrl("javascript:App_Back()");
                }
            };
            getOnBackPressedDispatcher().addCallback(this, callback);
        }
    }

    /**
     * Runs on every start. It resolves the home domain, colours the bars, shows the splash,
     * configures MyETCommandHandler and the recorder cache, and then calls initWebView, which
     * loads the first asset page. The model check, deep-link token and a 20-second BRANCHIO
     * timeout follow.
     */
    @Override
    protected void onStart() {
        Log.i("MyETfullscracti", "onStart");
        super.onStart();

        // defaultHomeDomain is read right after resolveMyETDomain; a differing answer that arrives
        // later through didResolveHomeURL reloads the start page.
        DomainResolve dr = new DomainResolve();
        dr.resolveMyETDomain(this);
        defaultHomeDomain = dr.getDefaultDomain();

        Window window = getWindow();
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        // Before the privacy policy is agreed, the splash is skipped and its container hidden so
        // the policy page in the WebView shows; restartApp shows the container again after
        // agreement.
        if (didAgreePrivatePolicy()) {
            playSplashVideo();
        } else {
            ConstraintLayout videoContainer = (ConstraintLayout) findViewById(R.id.videoContainer);
            videoContainer.setVisibility(View.INVISIBLE);
        }

        String cacheDirectory = getFilesDir().getPath();
        // The command handler gets its context, activity interface and cache directory before
        // initWebView loads any page.
        MyETCommandHandler cmdHandler = MyETCommandHandler.getInstance();
        cmdHandler.setAppContext(this);
        cmdHandler.setActivityInterface(this);
        cmdHandler.setCacheDirectory(cacheDirectory);
        MyETRecorderCache.GetInstance().Init(this);

        initWebView();

        // CheckModelFiles sets the model bit immediately. Before agreement no model bit is set
        // here; restartApp sets it once the user agrees.
        if (didAgreePrivatePolicy()) {
            CheckModelFiles();
        }

        // Posted on every onStart. After 20 * 1000 ms it sets the BRANCHIO bit if it is still
        // unset, so the start page loads even when no BRANCHIO result arrives. If the bit is
        // already set the task does nothing, and initMyET's own guard blocks a second load.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mInitCheckBranchIO) {
                    Log.i("initialCheck","branch io check time out. proceed to init MyET");
                    FullscreenActivity.this.setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
                }
            }
        }, 20 * 1000);

        // The token is stored before this method can open the BRANCHIO gate below, so baseUri
        // includes it in the first start URL when disableBranchIO is set.
        Uri data = getIntent().getData();
        if (data != null) {
            Log.i("deepLinkingURL", "url = " + data.toString());
            setIvktoken(data);
        }

        // Setup audio source setting radio group menu
        setupAudioSourceSelector();

        // With BRANCHIO disabled the gate opens here, and the page loads as soon as the other
        // flags are in.
        if (BuildSetting.disableBranchIO) {
            FullscreenActivity.this.setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
        }
    }

    /**
     * Clears the previous launch arguments, then adopts the new intent only when it resolves to
     * this activity class in the com.briterex.myet2 package and carries no URI read or write grant
     * flag; otherwise getIntent keeps returning the old intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mstrRedirectUrl = null;
        mstrLaunchMyETArg = null;

        ComponentName cmpName = intent.resolveActivity(getPackageManager());
        Log.i("MyETfullscracti", "onNewIntent, cmpName package = " + cmpName.getPackageName() + ", cmpName class = " + cmpName.getClassName());
        if (cmpName.getPackageName().equals("com.briterex.myet2") && cmpName.getClassName().equals("com.briterex.myet8.FullscreenActivity")) {
            int flags = intent.getFlags();
            if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 && (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                try {
                    setIntent(intent);
                } catch (ActivityNotFoundException ex) {
                }
            } else {
                Log.e("onNewIntent", "Got wrong flag!!");
            }
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy; RECEIVER_EXPORTED lets broadcasts sent from
        // other processes reach the receiver.
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onStop() {
        Log.i("MyETfullscracti", "onStop");
        // Pauses the command handler whenever the activity stops being visible; onResume resumes
        // it.
        MyETCommandHandler.getInstance().Pause();
        super.onStop();
    }

    /**
     * Tells the page it is going to the background, undoes the two registrations made in onResume
     * so callbacks do not reach a paused activity, and removes this activity from the
     * application's current-activity slot.
     */
    @Override
    public void onPause() {
        Log.i("MyETfullscracti", "onPause");
        web_view.loadUrl("javascript:App_StayInBackground()");

        // onResume registers it again
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.unregisterAudioDeviceCallback(this.audioDeviceCallback);

        if(connectivityChangeReceiver != null) {
            unregisterReceiver(connectivityChangeReceiver);
        }

        clearReferences();
        super.onPause();
    }

    /**
     * Registers the audio-device callback and the connectivity receiver that onPause removes.
     * onPause unregisters them without checking, which works only because every onPause follows an
     * onResume that registered them.
     */
    @Override
    public void onResume() {
        Log.i("MyETfullscracti", "onResume");

        // Register mAudioDeviceCallback to receive audio device callbacks
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.registerAudioDeviceCallback(this.audioDeviceCallback, null);

        // Register the network state change broadcast receiver
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from the system and from this
        // app.
        registerReceiver(connectivityChangeReceiver, intentFilter, RECEIVER_NOT_EXPORTED);

        super.onResume();
        // Set here and cleared by clearReferences in onPause and onDestroy, so the application
        // only reports this activity while it is in the foreground.
        mMyETApp.setCurrentActivity(this);
        MyETCommandHandler.getInstance().Resume();
        web_view.loadUrl("javascript:App_ComeToFront()");
    }

    /**
     * Stops the servers and command handler, unregisters the download receiver, and clears the
     * application reference. finish() is called after super.onDestroy except on devices reporting
     * the ARC device-management feature, which the code treats as Chromebooks.
     */
    @Override
    public void onDestroy() {
        Log.i("MyETfullscracti", "onDestroy");
        terminateMyET();
        try {
            // Caught because unregistering a receiver that was never registered throws
            // IllegalArgumentException.
            unregisterReceiver(onDownloadComplete);
        } catch (IllegalArgumentException e) {
            Log.e("onDestroy", "receiver not regsitered.");
        }

        clearReferences();
        super.onDestroy();
        PackageManager pm = getPackageManager();
        boolean isChromebook = pm.hasSystemFeature("org.chromium.arc.device_management");
        Log.i("onDestroy", "isChromebook = " + Boolean.toString(isChromebook));
        if (!isChromebook) {
            finish();
        }
    }

    /**
     * Handles two request codes: the WeChat login activity started by gotoWeChatLogin and the
     * image chooser. All other codes only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        Log.i("onActivityResult", "requestCode = " + requestCode + ", resultCode = " + resultCode + ",intent = " + result);
        // WeChat login
        if (requestCode == 31234) {
            Log.i("onActivityResult", "WEIXIN_LOGIN_REQUEST");
            if (resultCode == RESULT_OK) {
                Log.i("onActivityResult", "result is OKAY");
                Log.i("WX_user_info", "openid = " + result.getStringExtra("openid")
                        + ",nickname = " + result.getStringExtra("nickname")
                        + ",sex = " + result.getStringExtra("sex")
                        + ", unionid = " + result.getStringExtra("unionid"));
                return;
            } else if (resultCode == RESULT_CANCELED){
                Log.i("onActivityResult3", "let's do submitWXUserInfo");
                submitWXUserInfo();
                return;
            }
        } else if (requestCode == START_ACTIVITY_REQUEST_CODE_CAMERA) {
            // With RESULT_OK and no data URI in the result, the photo is taken from mUriPhoto, the
            // EXTRA_OUTPUT target; otherwise the picked content's data string is used. Any other
            // result leaves results null, which the WebView treats as a cancelled chooser.
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                if (result == null || result.getData() == null) {
                    if (mUriPhoto != null) {
                        results = new Uri[]{ mUriPhoto };
                    }
                } else {
                    String dataString = result.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // mFilePathCallback is non-null here because onShowFileChooser sets it before
            // showFileChooser starts this request; clearing it afterwards lets the next chooser
            // open.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change delivered to the activity reloads the current page in the
        // WebView.
        web_view.reload();
    }

    /**
     * Media keys become page commands and return false, so the event stays unconsumed and the
     * framework can still pass it on. Back goes to the page only below API 36.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(Build.VERSION.SDK_INT < 36 && keyCode == KeyEvent.KEYCODE_BACK)   {
            web_view.loadUrl("javascript:App_Back()");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            Log.i("onKeyDown", "1111111 keycode = KEYCODE_MEDIA_PAUSE");
            web_view.loadUrl("javascript:Page_PauseCmd()");
            web_view.loadUrl("javascript:Page_StopCountDown()");
            web_view.loadUrl("javascript:void()");
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            Log.i("onKeyDown", "1111111 keycode = KEYCODE_MEDIA_PLAY");
            web_view.loadUrl("javascript:Page_ContinueCmd()");
            web_view.loadUrl("javascript:Page_StartCountDown()");
            web_view.loadUrl("javascript:void()");
            return false;
        }
        // Toggles by mMyETPlayerStateIsPlay. The separate PAUSE and PLAY keys never change that
        // flag, so after a PAUSE key the flag is still true and the next PLAY_PAUSE sends pause
        // again.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (mMyETPlayerStateIsPlay) {
                web_view.loadUrl("javascript:Page_PauseCmd()");
                web_view.loadUrl("javascript:Page_StopCountDown()");
                web_view.loadUrl("javascript:void()");
                mMyETPlayerStateIsPlay = false;
            } else {
                web_view.loadUrl("javascript:Page_ContinueCmd()");
                web_view.loadUrl("javascript:Page_StartCountDown()");
                web_view.loadUrl("javascript:void()");
                mMyETPlayerStateIsPlay = true;
            }
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            Log.i("onKeyDown", "1111111 keycode = KEYCODE_MEDIA_STOP");
            // Stop goes straight to the command handler to pause audio playback, without any page
            // call.
            MyETCommandHandler.getInstance().PauseAudioPlay();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops sound effects and interrupts any recording; appBack and WebviewGoBack call it when
     * leaving a page.
     */
    private void stopAudio() {
        MyETCommandHandler.getInstance().StopSoundFx();
        MyETCommandHandler.getInstance().InterruptRecord();
    }

    /**
     * Collects readiness bits from several threads (server start, FCM callback, 20 s timer, model
     * callback) and calls initMyET once all four flags are set. It is synchronized so two callers
     * cannot both see the final state. Example: with model and BRANCHIO already set and useFCM
     * off, a call with 8 sets the HTTP flag, the FCM flag is forced true, and the page loads.
     */
    private synchronized void setInitCheckAndInit(int checkIndicator) {
        if ((checkIndicator & INIT_COMPLETE_MODELUPDATE) > 0) {
            mInitCheckModelUpdated = true;
        }
        if ((checkIndicator & INIT_COMPLETE_BRANCHIO) > 0) {
            mInitCheckBranchIO = true;
        }
        if ((checkIndicator & INIT_COMPLETE_HTTPSERVER) > 0) {
            mInitCheckHttpServer = true;
        }
        // With useFCM off, every call sets the FCM flag, so only three real events gate the start
        // page.
        if (BuildSetting.useFCM) {
            if ((checkIndicator & INIT_COMPLETE_FIREBASEMESSAGE) > 0) {
                mInitCheckFirebaseMsg = true;
            }
        } else {
            mInitCheckFirebaseMsg = true;
        }
        Log.i("MyETfullscracti", "initMyET, modelUpd = " + mInitCheckModelUpdated + ", brIO  = " + mInitCheckBranchIO
                + ", FirebaseMsg = " + mInitCheckFirebaseMsg + ", HTTP server = " + mInitCheckHttpServer + ", initMyET = " + mInitMyET);
        if (mInitCheckModelUpdated
                && mInitCheckBranchIO
                && mInitCheckHttpServer
                && mInitCheckFirebaseMsg
                && !mInitMyET) {
            initMyET();
        }
    }

    /**
     * Creates and starts the plain HTTP server only when neither server exists, so repeated calls
     * from onCreate and reconnect do not start a second one. The storage folders are created
     * first, and the HTTP bit is set only on this creation path.
     */
    void initHttpServer() {
        if (_httpSecureServer == null && _httpServer == null) {
            checkStorageDirectory();

            _httpServer = new MyETHttpServer();
            _httpServer.setEnableHTTPS(false, null);
            _httpServer.setAppContext(this);
            _httpServer.start();
            Log.i("initHttpServer", "initHttpServer done");
            setInitCheckAndInit(INIT_COMPLETE_HTTPSERVER);
        }
    }

    /**
     * Fetches the FCM registration token asynchronously. On success it stores the token and sets
     * the FCM bit; a failed task logs and returns without the bit, so with useFCM on the start
     * page keeps waiting.
     */
    void initFirebaseMsg() {
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        Log.i("FCMToken", "onComplete");
                        if (!task.isSuccessful()) {
                            Log.w("mainActivity", "getInstanceId failed", task.getException());
                            return;
                        }

                        // store the FCM token
                        fcmToken = task.getResult();
                        setInitCheckAndInit(INIT_COMPLETE_FIREBASEMESSAGE);
                    }
                });
        Log.i("initFirebaseMsg", "initFirebaseMsg done");
    }

    /**
     * Completes baseUri, which ends in HPort=. For example, port 8080 and token abc give
     * ...&HPort=8080&HSPort=-1&gcmid=abc. It can run on any thread and posts only the WebView load
     * to the UI thread. _httpServer must already exist, since its port is read without a null
     * check.
     */
    void loadWebPage() {
        String initUrl = baseUri();
        int hPort = _httpServer.GetPortNum();
        if (_httpSecureServer != null)
            _httpSecureServer.GetPortNum();
        initUrl += Integer.toString(hPort) + "&HSPort=-1";
        if (fcmToken != null && !fcmToken.equals("")) {
            initUrl += "&gcmid=" + fcmToken;
        }
        // LaunchMyETArg and RedirectUrl are appended without URL encoding, so callers must pass
        // values that are already valid in a query string.
        if (mstrLaunchMyETArg != null) {
            initUrl += "&LaunchMyETArg=" + mstrLaunchMyETArg;
        }
        if (mstrRedirectUrl != null) {
            initUrl += ("&RedirectUrl=" + mstrRedirectUrl);
        }
        Log.i("loadWebPage", initUrl);
        final String loadUri = initUrl;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view = (WebView) findViewById(R.id.view_web);
                web_view.loadUrl(loadUri);
            }
        });
    }

    /**
     * One-time WebView setup guarded by mWebViewInited, followed on every call by a network probe
     * once the policy is agreed.
     */
    @SuppressLint("JavascriptInterface")
    @SuppressWarnings("unused")
    void initWebView() {
        Log.i("MyETfullscracti", "initWebView");
        if (!mWebViewInited) {
            CookieManager myCookieManager = CookieManager.getInstance();
            myCookieManager.setAcceptCookie(true);
            String cachedLocale = MyETSharedPreferences.GetSystemLocale(this);
            // If the system locale differs from the one saved on the last run, all cookies are
            // cleared; the current locale is then saved for the next comparison.
            if (!cachedLocale.equals(getLocale())) {
                myCookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        Log.d("MyETfullscracti", "Remove C... onReceiveValue "+ value);
                    }
                });
            }
            MyETSharedPreferences.SetSystemLocale(getLocale(), this);

            web_view = (WebView) findViewById(R.id.view_web);

            MyETWebViewClient myClient = new MyETWebViewClient();
            myClient.mActivity = this;
            web_view.setWebViewClient(myClient);
            web_view.setWebChromeClient(new WebChromeClient() {
                // Returning true tells the WebView that mFilePathCallback will be answered later.
                // Any older pending callback is answered with null first so it is completed.
                // Without camera permission the chooser waits: checkCameraPermission starts the
                // request, and onRequestPermissionsResult then either opens the chooser or answers
                // null.
                @Override
                public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {
                    // release any pending callback first
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePath;
                    if (checkCameraPermission()) {
                        showFileChooser();
                    }
                    return true;

                }

                // Returning true marks every console message as handled, so none reaches the
                // default console output.
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    return true;
                }

            });

            Log.i("MyETfullscracti", "load init html");

            // Before agreement the WebView shows the bundled privacy policy page; after agreement
            // it shows the bundled initASAS page, which appBack treats as the root page.
            if (didAgreePrivatePolicy()) {
                web_view.loadUrl("file:///android_asset/initASAS.html");
            } else {
                web_view.loadUrl("file:///android_asset/privacyPolicy.html");
            }

            //setting up java script interface
            web_view.addJavascriptInterface(new MyETJavascriptListener(this), "AndroidInterface");

            //setting up web debugging
            if (BuildSetting.enableWebDebug) {
                web_view.setWebContentsDebuggingEnabled(true);
            } else {
                web_view.setWebContentsDebuggingEnabled(false);
            }

            // Hands every page download to DownloadManager with the page's cookies and user agent,
            // so the request carries the same session as the page. The file is saved under the
            // public Downloads directory with URLUtil's guessed name, and a Snackbar whose action
            // opens the system downloads view is shown.
            web_view.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {

                    DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(url));

                    request.setMimeType(mimetype);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading File...");
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            URLUtil.guessFileName(url, contentDisposition, mimetype)
                    );
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    // The Snackbar shows the URL's last path piece, which can differ from the
                    // saved name guessed from Content-Disposition; e.g. a URL ending in /get?id=5
                    // shows get?id=5.
                    String[] fileNames = url.split("/");
                    String fileName = fileNames[fileNames.length - 1];

                    Log.i("Downloading", "url = " + url);
                    Snackbar snackbar = Snackbar.make((FrameLayout)findViewById(R.id.layout_root), fileName, Snackbar.LENGTH_LONG);
                    snackbar.setAction(getString(R.string.btn_browse), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                            startActivity(intent);
                        }
                    });
                    snackbar.setActionTextColor(Color.CYAN);
                    snackbar.show();
                }
            });

            WebSettings webSettings = web_view.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("cache", Context.MODE_PRIVATE);
            String cachePath = directory.getPath();
            webSettings.setAllowFileAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // Below code keeps http contents out of https pages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }

            mWebViewInited = true;
        }

        // The network probe runs only after agreement, because before that only the local policy
        // page is shown.
        if (!didAgreePrivatePolicy()) {
            return;
        }

        // check network before loadWebPage
        new Thread() {
            @Override
            public void run() {
                // wait to intercept error of the first page
                try {
                    // Sleeps on a background thread, so the UI is not held; if the device is
                    // offline, the lost-network page replaces whatever the first load produced,
                    // posted back to the main looper.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                Context ctx = getBaseContext();
                if (!isNetworkAvailable(ctx)) {
                    new Handler(FullscreenActivity.this.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            String netUrl = MyETSetting.LOST_NETWORK_URL_STRING();
                            web_view.loadUrl(netUrl);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Stores the launch arguments and sets the BRANCHIO flag directly, bypassing
     * setInitCheckAndInit; initMyET still loads only if the other three flags are set. new String
     * throws NullPointerException on a null argument, so both must be non-null.
     */
    boolean initMyETWithBranchIO(String strLaunchMyETArg, String redirectPath) {
        mstrLaunchMyETArg = new String(strLaunchMyETArg);
        mstrRedirectUrl = new String(redirectPath);
        mInitCheckBranchIO = true;
        initMyET();
        return true;
    }

    /**
     * Sets the model bit without inspecting any file. ModelFileUpdateResult setting the same bit
     * later has no further effect, because flags only change from false to true until reconnect.
     */
    void CheckModelFiles() {
        Log.i("MyETfullscracti", "check model files");
        setInitCheckAndInit(INIT_COMPLETE_MODELUPDATE);
        Log.i("CheckModelFiles", "model files checked");
    }

    /* loads the web page once, after all init checks have passed */
    synchronized boolean initMyET() {
        // Repeats the gate check so direct callers such as initMyETWithBranchIO and reconnect
        // cannot load early. mInitMyET is set only after loadWebPage has queued the load.
        if (mInitCheckModelUpdated
                && mInitCheckBranchIO
                && mInitCheckHttpServer
                && mInitCheckFirebaseMsg
                && !mInitMyET) {
            loadWebPage();
            mInitMyET = true;
        }
        return true;
    }

    /**
     * Clears the HTTP flag so a later initMyET waits for initHttpServer again. Connections are
     * closed and references dropped only for servers that are still alive, and then the command
     * handler is stopped.
     */
    void terminateMyET() {
        mInitCheckHttpServer = false;
        Log.i("MyETfullscracti", "terminateMyET");
        if (_httpServer != null && _httpServer.isAlive()) {
            _httpServer.closeAllConnections();
            _httpServer = null;
        }
        if (_httpSecureServer != null && _httpSecureServer.isAlive()) {
            _httpSecureServer.closeAllConnections();
            _httpSecureServer = null;
        }

        MyETCommandHandler.getInstance().Stop();
    }

    /**
     * Routes by request code. An empty grantResults array, which happens when a request is
     * interrupted, counts as a denial for audio, camera and speech, but does nothing at all for
     * the storage codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (String perm : permissions) {
            Log.i("onRequestPerm", perm);
        }
        if ((requestCode == PERMISSIONS_REQUEST_CODE_STORAGE) || (requestCode == PERMISSIONS_REQUEST_CODE_STORAGE_FINAL)) {
            if (grantResults.length > 0) {
                boolean permitted = true;
                mHasPermissionOfStorage = true;
                // One denied entry makes the whole storage request count as denied; e.g. results
                // GRANTED, DENIED leave mHasPermissionOfStorage false.
                for (int index = 0; index < grantResults.length; index++) {
                    int result = grantResults[index];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permitted = false;
                        mHasPermissionOfStorage = false;
                    }
                }

                if (permitted) {
                    checkStorageDirectory();
                    Log.i("initialCheck","permission granted ");
                    // STORAGE_FINAL reloads the current page on grant; on denial it shows the
                    // alert and goes back one page.
                    if (requestCode == PERMISSIONS_REQUEST_CODE_STORAGE_FINAL) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                Log.i("ReqPermResult", "reload webview");
                                web_view.reload();
                            }
                        });
                    }
                } else {
                    if (requestCode == PERMISSIONS_REQUEST_CODE_STORAGE) {
                        ErrorAlertDialog.showAlert(this, getString(R.string.permission_request_description_storage_blocked));
                    } else if (requestCode == PERMISSIONS_REQUEST_CODE_STORAGE_FINAL) {
                        ErrorAlertDialog.showAlert(this, getString(R.string.permission_request_description_storage_blocked));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                web_view.goBack();
                            }
                        });
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CODE_RECORD_AUDIO) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String err_msg = getString(R.string.permission_request_description_record_audio);
                ErrorAlertDialog.showAlert(this, err_msg);
            } else {
                // A grant is reported to MyETCommandHandler; a denial only shows the alert.
                MyETCommandHandler.getInstance().grantRecordAudioPermission();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CODE_CAMERA) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String err_msg = getString(R.string.permission_request_description_camera);
                ErrorAlertDialog.showAlert(this, err_msg);
                // the page's file input gets no file
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
            } else {
                // A granted camera request opens the chooser that onShowFileChooser held back.
                showFileChooser();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CODE_SPEECH_RECOGNITION) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String err_msg = getString(R.string.permission_request_description_record_audio);
                ErrorAlertDialog.showAlert(this, err_msg);
            } else {
                MyETCommandHandler.getInstance().grantSpeechRecognitionPermission();
            }
        }
    }


    /**
     * Creates the owv, soundfx and temp folders under the app's files directory if they are
     * missing; the return value of mkdir is ignored.
     */
    private void checkStorageDirectory() {
        String pathFiles = getFilesDir().toString();
        File f = new File(pathFiles + "/owv");
        if (!f.exists())
            f.mkdir();
        f = new File(pathFiles + "/soundfx/");
        if (!f.exists())
            f.mkdir();
        f = new File(pathFiles + "/temp/");
        if (!f.exists())
            f.mkdir();
    }

    /**
     * Takes the default display's size in pixels and leaves the classification to
     * DisplayTypeSelector.
     */
    String getDeviceDisplayType() {

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Log.i("getDeviceDisplay","width = " + size.x + ", height = " + size.y);
        return DisplayTypeSelector.getDisplayType(this,size);
    }

    /**
     * Builds the start URL up to the port. It picks a base page from the app_name resource and the
     * build type, then appends OS, version name, culture, product tag, the optional ivkToken and a
     * trailing HPort= for loadWebPage to complete. Example: a release phone build named MyJT in
     * en_US gives
     * <base>?ContentProvider=&OS=AndroidPhone&Version=<versionName>&Culture=en_US&Prod=MyJT&HPort=.
     */
    String baseUri() {
        boolean encryption = false;
        boolean enableFCM = false;

        String OS = getDeviceDisplayType();
        String baseUrl = "";
        String prodName = "";
        String strEnvName = getResources().getString(R.string.app_name);

        String url;
        // Any app name containing myet, in any case, takes this branch first, so the names checked
        // below must not contain it.
        if (strEnvName.equalsIgnoreCase("myet") || strEnvName.toLowerCase().contains("myet")) {
            if (BuildSetting.isRelease) {
                if (defaultHomeDomain == null)
                    baseUrl = "https://www.cnportal.example/ElizaWeb/default_android.aspx";
                else {

                    // A domain made of four dot-separated groups of one to three digits is treated
                    // as an IP address and reached over http; any other name uses https. The
                    // pattern does not check that a group is at most 255.
                    Pattern ipPattern = Pattern.compile("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");
                    Matcher mater = ipPattern.matcher(defaultHomeDomain);
                    if (mater.find()) {
                        baseUrl = "http://" + defaultHomeDomain +"/ElizaWeb/default_android.aspx";
                    } else {
                        baseUrl = "https://" + defaultHomeDomain +"/ElizaWeb/default_android.aspx";
                    }
                }
            } else {
                baseUrl = "http://203.0.113.10:8088/ElizaWeb/default_android.aspx";
            }
        } else if (strEnvName.equalsIgnoreCase("talking lion")) {
            if (BuildSetting.isRelease) {
                baseUrl = "https://www.vendorhome.example/ElizaWeb/default_talkLion.aspx";
            } else {
                baseUrl = "http://203.0.113.10:8088/ElizaWeb/default_talkLion.aspx";
            }
        } else if (strEnvName.equalsIgnoreCase("myjt")) {
            if (BuildSetting.isRelease) {
                baseUrl = "https://www.vendorhome.example/ElizaWeb/default_android.aspx";
            } else {
                baseUrl = "http://203.0.113.10:8088/ElizaWeb/default_android.aspx";
            }
            prodName = "&Prod=MyJT";
        } else if (strEnvName.equalsIgnoreCase("myct")) {
            if (BuildSetting.isRelease) {
                baseUrl = "https://www.vendorhome.example/ElizaWeb/default_android.aspx";
            } else {
                baseUrl = "http://203.0.113.10:8088/ElizaWeb/default_android.aspx";
            }
            prodName = "&Prod=MyCT";
        } else if (strEnvName.equalsIgnoreCase("jsat")) {
            if (BuildSetting.isRelease) {
                baseUrl = "https://jp.vendorhome.example/SAT/AppHome.aspx";
            } else {
                baseUrl = "https://spiderman.vendorhome.example/SAT/AppHome.aspx";
            }
            prodName = "&Prod=JSAT";
        } else if (strEnvName.equalsIgnoreCase("csat")) {
            if (BuildSetting.isRelease) {
                baseUrl = "https://exam-portal.example/SAT/AppHome.aspx";
            } else {
                baseUrl = "https://Spiderman.vendorhome.example/SAT/AppHome.aspx";
            }
            prodName = "&Prod=CSAT";
        }

        encryption = BuildSetting.isRelease;
        enableFCM = BuildSetting.useFCM;
        String app_ver = "";
        try {
            // If the package info is missing, an alert is shown and Version stays empty.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            app_ver = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("MyETView", "getPackageInfo: NameNotFoundException");
            ErrorAlertDialog.showAlert(this, "Version code not found");
        }
        // An app name that matches no branch leaves baseUrl and prodName empty, so the result
        // starts directly with the query string.
        url = baseUrl + "?ContentProvider=&OS=" + OS + "&Version=" + app_ver + "&Culture=" + getLocale() + prodName;

        if (mIvkToken != null) {
            url += ("&ivkToken=" + mIvkToken);
        }
        url += "&HPort=";
        return url;
    }

    /**
     * Cuts Locale.toString() before its script part. E.g. zh_TW_#Hant has # at index 6, and
     * substring(0, 5) gives zh_TW, dropping the underscore before #. Without #, the string is
     * returned unchanged, e.g. en_US.
     */
    String getLocale(){
        String cultureId = Locale.getDefault().toString();
        int sharpPos = cultureId.indexOf("#");
        if (sharpPos > 0) {
            cultureId = cultureId.substring(0, sharpPos - 1);
        }
        return new String(cultureId);
    }

    /**
     * For a URI whose text contains ulink anywhere, takes the fifth path segment as the token;
     * e.g. path /a/b/c/d/tok has five segments and yields tok. Shorter paths leave mIvkToken
     * unchanged.
     */
    void setIvktoken(Uri data) {
        if (data == null) {
            Log.i("ivkToken", "is null");
        } else {
            String strUrl = data.toString();
            Log.i("ivkToken url", strUrl);
            if (strUrl.contains("ulink")) {
                List<String> paths = data.getPathSegments();
                if (paths.size() > 4) {
                    mIvkToken = paths.get(4);
                }
            }
        }
    }

    /**
     * Returns whether the microphone permission is held right now. If it is not, it starts the
     * explain-then-request flow and returns false; the outcome arrives later in
     * onRequestPermissionsResult under PERMISSIONS_REQUEST_CODE_RECORD_AUDIO.
     */
    boolean checkRecordingPermission() {
        boolean allPermissionsGranted = true;

        for (String permission : FullscreenActivity.RECORDING_PERMISSIONS){
            int result = ActivityCompat.checkSelfPermission(this, permission);
            if (result == PackageManager.PERMISSION_DENIED) {
                allPermissionsGranted = false;
            }
        }

        if (!allPermissionsGranted) {
            requestPermissionWithDialog(FullscreenActivity.RECORDING_PERMISSIONS, FullscreenActivity.PERMISSIONS_REQUEST_CODE_RECORD_AUDIO);
        }
        return allPermissionsGranted;
    }

    /**
     * Same pattern for the camera. A false return leaves the chooser pending until
     * onRequestPermissionsResult handles PERMISSIONS_REQUEST_CODE_CAMERA.
     */
    boolean checkCameraPermission() {
        boolean allPermissionsGranted = true;

        for (String permission : FullscreenActivity.CAMERA_PERMISSIONS){
            int result = ActivityCompat.checkSelfPermission(this, permission);
            if (result == PackageManager.PERMISSION_DENIED) {
                allPermissionsGranted = false;
            }
        }

        if (!allPermissionsGranted) {
            requestPermissionWithDialog(FullscreenActivity.CAMERA_PERMISSIONS, FullscreenActivity.PERMISSIONS_REQUEST_CODE_CAMERA);
        }
        return allPermissionsGranted;
    }

    /**
     * Everything runs on the UI thread, including initHttpServer, which starts the server
     * synchronously here. If the device is still offline, only the lost-network page is shown.
     * Otherwise it refreshes the FCM token, tears down the server and command handler, shows the
     * start asset page, and walks the init gates again.
     */
    @Override
    public void reconnect(String empty) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // check network status before the webpage is loaded
                Context ctx = getBaseContext();
                if (!isNetworkAvailable(ctx)) {
                    String netUrl = MyETSetting.LOST_NETWORK_URL_STRING();
                    web_view.loadUrl(netUrl);
                    return;
                }

                initFirebaseMsg();

                // mInitMyET is cleared before the gates are walked again, so initMyET may load
                // once more; the model and BRANCHIO flags stay set from earlier.
                mInitMyET = false;

                // same as onDestroy
                terminateMyET();

                web_view.loadUrl("file:///android_asset/start.html");

                CheckModelFiles();
                initHttpServer();
                MyETCommandHandler.getInstance().Resume();

                // If the other flags are still set, the setInitCheckAndInit inside initHttpServer
                // has already loaded the page, and this call finds mInitMyET set and does nothing.
                initMyET();
            }
        });
    }

    /**
     * Decodes the page's URL-encoded JSON. For sendReceipt the order data is itself a JSON string
     * under receiptData; for buy, or any other method, it is the top-level object. With an orderID
     * present, type defaults to inapp, the order is recorded in the billing lifecycle, and product
     * details are queried with this activity as the billing interface. Without orderID nothing
     * happens.
     */
    @Override
    public void payment(String method, String inputJson) {
        String purchaseKind;
        purchaseKind = "inapp";
        try {
            String orderID;
            String rcpData = URLDecoder.decode(inputJson, "UTF-8");
            JSONObject jsonBuy = new JSONObject(rcpData);
            JSONObject jsonRcp = new JSONObject(rcpData);
            if (method.equals("buy")) {
            } else if (method.equals("sendReceipt")) {
                String rcpData2 = jsonBuy.getString("receiptData");
                jsonRcp = new JSONObject(rcpData2);
            }
            if (jsonRcp.has("orderID")) {
                orderID = jsonRcp.getString("orderID");
                try {
                    purchaseKind = jsonRcp.getString("type");
                } catch (JSONException ex) {
                    Log.e("MyETPurchase", "no value for purchase type");
                }
                mBillingClientLifecycle.setMyETOrderId(orderID, purchaseKind);

                // A missing productID throws after setMyETOrderId has already recorded the order;
                // the exception is only printed.
                String productId = jsonRcp.getString("productID");
                mBillingClientLifecycle.queryProdDetails(productId, purchaseKind, this);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a mail chooser with recipient, subject and body from the page's JSON, using a default
     * support recipient when mailTo is empty. The chooser starts only if it resolves to the system
     * ChooserActivity and carries no URI grant flag. FinishEmail is sent to the page in every
     * case, including parse failures.
     */
    @Override
    public void popEmail(String jsonString) {
        try {
            String rcpData = URLDecoder.decode(jsonString, "UTF-8");
            JSONObject jsonRcp = new JSONObject(rcpData);

            String mailTo = jsonRcp.getString("mailTo");
            if (mailTo.isEmpty()) {
                mailTo = "support@vendor.example";
            }
            String subject = jsonRcp.getString("subject");
            String mailBody = jsonRcp.getString("mailBody");
            Intent sendMailIntent = new Intent(Intent.ACTION_SEND);
            sendMailIntent.setType("message/rfc822");
            sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
            sendMailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendMailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
            Intent shareIntent = Intent.createChooser(sendMailIntent, "Send mail...");

            ComponentName cmpName = shareIntent.resolveActivity(getPackageManager());
            if (cmpName.getPackageName().equals("android") && cmpName.getClassName().equals("com.android.internal.app.ChooserActivity")) {
                int flags = shareIntent.getFlags();
                if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 &&
                        (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException ex) {

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // tell JS that we have done with send the email
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.loadUrl("javascript:FinishEmail()");
            }
        });
    }

    @Override
    public void uploadContestWav(String urlString) {
        // The upload runs on the calling thread.
        uploadWavFiles(urlString);
    }

    /**
     * Shows the loading overlay. Progress -1 starts the loading_animation drawable; any other
     * value shows one static bubble frame chosen from the progress.
     */
    @Override
    public void playInterludeAnimation(String progressInfo) {
        try {
            String decodedJson = URLDecoder.decode(progressInfo, "UTF-8");
            JSONObject jsonDb = new JSONObject(decodedJson);

            final int progress = jsonDb.getInt("progress");
            Log.d("playInterludeAnimation", "progress = " + progress);
            if (progress == -1) {
                runOnUiThread(new Runnable() {//must run in UI thread
                    @Override
                    public void run() {
                        View animationView = findViewById(R.id.loading_view_bg);
                        ImageView ImageViewForAnimate = (ImageView) findViewById(R.id.loading_imageView);
                        // Image and background are both cleared first, so a static frame left by
                        // an earlier call does not cover the animation.
                        ImageViewForAnimate.setImageResource(0);
                        ImageViewForAnimate.setBackgroundResource(0);
                        animationView.setVisibility(View.VISIBLE);
                        ImageViewForAnimate.setVisibility(View.VISIBLE);
                        ImageViewForAnimate.setBackgroundResource(R.drawable.loading_animation);
                        loadingAnimation = (AnimationDrawable) ImageViewForAnimate.getBackground();
                        loadingAnimation.start();
                    }
                });
            } else {
                final String imgName = new String("loading_bubble_%02d");
                Log.d("playInterludeAnimation", "imgName = " + imgName);

                runOnUiThread(new Runnable() {//must run in UI thread
                    @Override
                    public void run() {
                        View animationView = findViewById(R.id.loading_view_bg);
                        ImageView ImageViewForAnimate = (ImageView) findViewById(R.id.loading_imageView);
                        ImageViewForAnimate.setBackgroundResource(0);
                        animationView.setVisibility(View.VISIBLE);
                        ImageViewForAnimate.setVisibility(View.VISIBLE);

                        // Progress must stay within 0..100 to index the 26-entry array below.
                        int maxFrames = 25;
                        // 1-based frame number, 1..26 for progress 0..100
                        int curFrame = 1 + maxFrames * progress / 100;
                        int[] images = {R.drawable.loading_bubble_01, R.drawable.loading_bubble_02, R.drawable.loading_bubble_03, R.drawable.loading_bubble_04, R.drawable.loading_bubble_05, R.drawable.loading_bubble_06, R.drawable.loading_bubble_07, R.drawable.loading_bubble_08, R.drawable.loading_bubble_09, R.drawable.loading_bubble_10, R.drawable.loading_bubble_11, R.drawable.loading_bubble_12, R.drawable.loading_bubble_13, R.drawable.loading_bubble_14, R.drawable.loading_bubble_15, R.drawable.loading_bubble_16, R.drawable.loading_bubble_17, R.drawable.loading_bubble_18, R.drawable.loading_bubble_19, R.drawable.loading_bubble_20, R.drawable.loading_bubble_21, R.drawable.loading_bubble_22, R.drawable.loading_bubble_23, R.drawable.loading_bubble_24, R.drawable.loading_bubble_25, R.drawable.loading_bubble_26};
                        // Example: progress 50 gives 1 + 25 * 50 / 100 = 1 + 12 = 13 with integer
                        // division, so images[12], loading_bubble_13, is shown.
                        ImageViewForAnimate.setImageResource(images[curFrame - 1]);

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets either overlay state. It works whether or not an animation is running, because
     * loadingAnimation is null-checked before stop().
     */
    @Override
    public void stopInterludeAnimation() {
        runOnUiThread(new Runnable() {//must run in UI thread
            @Override
            public void run() {
                if (loadingAnimation != null) {
                    loadingAnimation.stop();
                }
                View animationView = findViewById(R.id.loading_view_bg);
                ImageView ImageViewForAnimate = (ImageView) findViewById(R.id.loading_imageView);
                animationView.setVisibility(View.INVISIBLE);
                ImageViewForAnimate.setVisibility(View.INVISIBLE);
                ImageViewForAnimate.setBackgroundResource(0);

                loadingAnimation = null;
            }
        });
    }

    /**
     * Opens targetURL from the page's JSON in an external browser. Version names ending in c leave
     * the browser choice to the system, and all others pin the Chrome package. If the pinned
     * package is missing, the ActivityNotFoundException is caught and nothing opens.
     */
    @Override
    public void openinChrome(String URLText) {
        try {
            String parsedJson = URLDecoder.decode(URLText, "UTF-8");
            JSONObject jsonRcp = new JSONObject(parsedJson);

            String targetUrlText = jsonRcp.getString("targetURL");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrlText));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // version names ending with "c" do not force the Chrome package
            String app_ver = "";
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
                app_ver = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("MyETView", "getPackageInfo: NameNotFoundException");
            }
            if (app_ver.substring(app_ver.length() - 1).equals("c")) {
                // do not specify browser package

            } else {
                intent.setPackage("com.android.chrome");
            }

            intent.resolveActivity(getPackageManager());
            int flags = intent.getFlags();
            if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 &&
                    (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    intent.setPackage(null);
                }

            } else {
                Log.e("openinChrome", "Got wrong flag!!");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any thirdParty value other than google, including unexpected ones, starts WeChat login with
     * the page's ReturnUrl.
     */
    @Override
    public void thirdPartyAuthentication(String jsonString) {
        try {
            String rcpData = URLDecoder.decode(jsonString, "UTF-8");
            JSONObject jsonRcp = new JSONObject(rcpData);

            String returnUrl = jsonRcp.getString("ReturnUrl");
            String thirdParty = jsonRcp.getString("thirdParty");
            if (thirdParty.equals("google")) {
                // Google sign-in is not handled here
            } else {
                // launch wechat server
                gotoWeChatLogin(returnUrl);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Decides what back means from the current URL. On a PersonalizedPage URL a non-cancellable
     * dialog asks whether to exit, with focus on No. On the initASAS page the activity finishes.
     * Anywhere else the WebView goes back one entry and audio stops.
     */
    @Override
    public void appBack() {
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("appBack", "fallback Back event to activity");
                String currentUrl = web_view.getUrl();
                if (currentUrl != null && currentUrl.contains("PersonalizedPage")) {
                    Log.i("appBack", "11111111111111111111");
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.should_exit_app))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.label_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            FullscreenActivity.this.finish();
                                        }
                                    })
                            .setNegativeButton(R.string.label_no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    })
                            .show().getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
                } else if (currentUrl.contains("initASAS")) {
                    FullscreenActivity.this.finish();
                } else {
                    web_view.goBack();
                    stopAudio();
                }
            }
        });
    }

    /**
     * Parses the statusBar and naviBar colours. Fields parsed before a failure are kept, so a JSON
     * with only statusBar changes that bar and leaves naviBar at its default. Color.parseColor
     * throws IllegalArgumentException for strings it cannot read, and that exception is not caught
     * here.
     */
    @Override
    public void setViewBarColor(String jsonString) {
        Log.d("MyETJavaScriptInterface", "setViewBarColor: " + jsonString);
        // default color is red and green
        String statusBarColor = "#ff0000";
        String naviBarColor = "#00ff00";

        try {
            String rcpData = URLDecoder.decode(jsonString, "UTF-8");
            JSONObject jsonRcp = new JSONObject(rcpData);
            statusBarColor = jsonRcp.getString("statusBar");
            naviBarColor = jsonRcp.getString("naviBar");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final int sColor = Color.parseColor(statusBarColor);
        final int nColor = Color.parseColor(naviBarColor);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = getWindow();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Android 14 and later: color the views behind the system bars
                    View statusBar = findViewById(R.id.view_statusbar_bg);
                    statusBar.setBackgroundColor(sColor);
                    View naviBar = findViewById(R.id.view_navbar_bg);
                    naviBar.setBackgroundColor(nColor);
                } else {
                    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor and
                    // setNavigationBarColor to take effect, and translucent status is cleared so
                    // the colour is drawn.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(sColor);
                    window.setNavigationBarColor(nColor);
                }
            }
        });

    }

    /**
     * Only the do_not_disturb target opens anything, and it opens the general Settings screen
     * through activityResultLauncher; other targets and parse failures do nothing.
     */
    @Override
    public void openSettings(String jsonString) {
        String settingCategory = "";
        try {
            String rcpData = URLDecoder.decode(jsonString, "UTF-8");
            JSONObject jsonRcp = new JSONObject(rcpData);
            settingCategory = jsonRcp.getString("target");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (settingCategory.equals("do_not_disturb")) {
            Intent settingIntent = new Intent(Settings.ACTION_SETTINGS);

            activityResultLauncher.launch(settingIntent);
        }
    }

    /**
     * Moves from the policy page to the normal start: reloads the initASAS page, shows the splash
     * container, stores the agreement, sets the model bit and plays the splash. The stored
     * agreement is what later onStart and initWebView calls read to skip the policy page.
     */
    @Override
    public void restartApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.loadUrl("file:///android_asset/initASAS.html");
                // views are touched on the UI thread only; the page calls in on its own thread
                ConstraintLayout videoContainer = (ConstraintLayout) findViewById(R.id.videoContainer);
                videoContainer.setVisibility(View.VISIBLE);
            }
        });
        setAggreePrivatePolicy(true);
        CheckModelFiles();
        VideoView myVideo = (VideoView) findViewById(R.id.videoView);
        playSplashVideo();
    }

    /**
     * Answers through appCallback with the JsFn name from the request and an object holding OS,
     * Version, Culture and Prod. If the request cannot be parsed, jsFn stays empty and the
     * callback still runs.
     */
    @Override
    public void getAppInfo(String jsonString) {
        String jsFn = "";
        JSONObject appInfoObj = null;

        try {
            String rcpData = URLDecoder.decode(jsonString, "UTF-8");
            JSONObject jsonRcp = new JSONObject(rcpData);
            jsFn = jsonRcp.getString("JsFn");
        } catch (JSONException e) {
            Log.e("getAppInfo", "JSONException: invalid input json string");
        } catch (UnsupportedEncodingException e) {
            Log.e("getAppInfo", "UnsupportedEncodingException");
        }

        try {
            appInfoObj = new JSONObject();
            appInfoObj.put("OS", getDeviceDisplayType());
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            appInfoObj.put("Version", pInfo.versionName);
            appInfoObj.put("Culture", getLocale());
            appInfoObj.put("Prod", getResources().getString(R.string.app_name));
        } catch (JSONException e) {
            Log.e("getAppInfo", "ErrorObject JSONException");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getAppInfo", "NameNotFoundException");
        }

        appCallback(jsFn, appInfoObj);
    }

    /**
     * Sends FinishRating to the page and then reloads the start URL through loadWebPage, which
     * needs the HTTP server to exist.
     */
    @Override
    public void popRating() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("popRating","launchReviewFlow is completed");
                web_view.loadUrl("javascript:FinishRating()");
                loadWebPage();
            }
        });
    }

    /**
     * Reads accId, the comma-separated wavIdx list, callback name fn and srvUrl, uploads on the
     * calling thread, then calls fn with the failed indexes. E.g. wavIdx 1,2,3 with index 2
     * rejected calls fn("2"), and full success calls fn("").
     */
    protected void uploadWavFiles(String jsonString) {
        Log.d("uploadContestWav", "jsonStr = " + jsonString);
        String fn = null;
        String accId = null;
        String wavIdx = null;
        String srvUrl = null;

        try {
            String decodedJson = URLDecoder.decode(jsonString, "UTF-8");
            JSONObject jsonDb = new JSONObject(decodedJson);

            accId = jsonDb.getString("accId");
            wavIdx = jsonDb.getString("wavIdx");
            fn = jsonDb.getString("fn");
            srvUrl = jsonDb.getString("srvUrl");
            Log.d("srvUrl", srvUrl);
            Log.d("accId", accId);
            Log.d("wavIdx", wavIdx);
            Log.d("fn", fn);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String uploadResultString = uploadStudentAudioPost(srvUrl, accId, wavIdx);
        final String strJSCallBack = fn + "(" + JSONObject.quote(uploadResultString) + ")";

        // evaluateJavascript must run on the WebView's thread, hence web_view.post.
        web_view.post(new Runnable() {
            @Override
            public void run() {
                web_view.evaluateJavascript(strJSCallBack, null);
                Log.i("MyETView", "upload recorded audio");
            }
        });
    }

    /**
     * Sends every cached recording listed in indexListStr in one multipart POST and returns the
     * failed indexes as a comma list, or an empty string when all succeeded.
     */
    private String uploadStudentAudioPost(String serverUrl, String accIdStr, String indexListStr) {
        HttpURLConnection httpConnection = null;
        byte[] rawWaveData = null;
        String[] indexList = indexListStr.split(",");
        MyETRecorderCache audioCache = MyETRecorderCache.GetInstance();
        int[] fileLen = new int[indexList.length];
        String uploadFailList = "";
        String strPostData = "";
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "---MyETContestAudioFiles---";

        for (String index: indexList) {
            Log.d("upload wav", "index =" + index);
            String strFileName = accIdStr+index;
            String strWave = null;
            try {
                rawWaveData = audioCache.getHexBytesOfFileOfIndexStr(index);
                // Indexes with no cached data are skipped without being added to the fail list.
                // Each part is named accId+index, with filename accId+index.M4A.
                if (rawWaveData != null) {
                    // Decoding as ISO-8859-1 maps each byte to one char of the same value, and
                    // DataOutputStream.writeBytes writes each char's low byte, so the binary audio
                    // passes through the String unchanged.
                    strWave = new String(rawWaveData, "ISO-8859-1");
                    Log.d("strWaveData len", String.valueOf(strWave.length()));
                    // create new string of post, and attach raw data
                    strPostData = strPostData + lineEnd + twoHyphens + boundary + lineEnd +
                            "Content-Disposition: form-data; name=\"" + strFileName +
                            "\"; filename=\"" + strFileName + ".M4A" + "\"" + lineEnd +
                            "Content_Type: audio/mp4" + lineEnd + lineEnd + strWave;
                    Log.d("strPostData", strPostData);
                    Log.d("strPostData", "FileName="+strFileName);
                }
            } catch (IOException e){
                e.printStackTrace();
                Log.d("upload wav", "IOException");
            }
        } // end of for-loop

        // add double "\r\n" and the closing boundary
        String strFinalPostData = strPostData +  lineEnd + lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
        int responseCode = 0;
        String line;
        try {
            URL url = new URL(serverUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Fixed-length streaming needs the exact byte count. String length equals it only
            // because every char in the body is below 256, as the ISO-8859-1 decoding ensures.
            httpConnection.setFixedLengthStreamingMode(strFinalPostData.length());

            httpConnection.setRequestProperty("Accept-Encoding", "identity");
            httpConnection.setRequestProperty("Expect", "100-continue");
            httpConnection.setRequestProperty("Connection", "Keep-Alive");

            //Send request
            DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
            wr.writeBytes(strFinalPostData);
            wr.flush();
            wr.close();

            //Get Response
            responseCode = httpConnection.getResponseCode();

            Log.i("UploadWav", "\nSending 'POST' request to URL : " + url);
            Log.i("UploadWav", "Response Code : " + responseCode);
        } catch (MalformedURLException me) {
            Log.i("uploadWavFiles", "MalformedURLException");
        } catch (IOException ioE) {
            Log.i("uploadWavFiles", "IOException");
        }

        // Any status other than 200 marks the whole requested list as failed. That includes
        // responseCode 0, which is what remains after a connection exception.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            uploadFailList = uploadFailList + indexListStr;
            Log.d("upload result string", "uploadFailList");
        } else {
            String message = "";
            if (100 <= responseCode && responseCode <= 399) {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                    while ((line = br.readLine()) != null){
                        message = message + line;
                    }
                    Log.i("uploadStudentAudioPost", "message = " + message);

                } catch (IOException ex) {
                    Log.e("uploadStudentAudioPost", "IOException");
                }
            }

            // parse response message
            String[] response = message.split(",");
            // The body is a comma list. A first field of 1 means everything succeeded; 0 means
            // failures listed from the third field on as index|message pairs. Example:
            // 0,x,3|bad,5|bad yields 3,5.
            if (response[0].equals("1")) {
            } else if (response[0].equals("0")) {
                // get failure track list
                if (response.length > 2) {
                    for( int idx = 2 ; idx < response.length; ++idx) {
                        String pair[] = response[idx].split("\\|"); // split between index and error message
                        if (uploadFailList.length() > 0) {
                            uploadFailList = uploadFailList + ",";
                        }
                        uploadFailList = uploadFailList + pair[0];
                    }
                }
            }
        }
        // close the connection once its answer is read
        if (httpConnection != null) {
            httpConnection.disconnect();
        }
        return uploadFailList;
    }

    /**
     * Saves returnUrl with commit, so it is already on disk before WXEntryActivity starts and
     * submitWXUserInfo can read it after the result. The activity is started for result only if
     * the intent resolves to WXEntryActivity in the com.briterex.myet2 package with no URI grant
     * flag.
     */
    private void gotoWeChatLogin(String returnUrl) {
        SharedPreferences.Editor myEditor;

        myEditor = getSharedPreferences(FullscreenActivity.MYET_SHARED_PREF_NAME,
                Context.MODE_PRIVATE).edit();
        myEditor.putString(FullscreenActivity.MYET_SHARED_PREF_RETURN_URL, returnUrl);
        myEditor.commit();

        Intent launchIntent = new Intent(FullscreenActivity.this, WXEntryActivity.class);
        ComponentName cmpName = launchIntent.resolveActivity(getPackageManager());
        Log.i("gotoWeChatLogin", "cmpName package = " + cmpName.getPackageName() + ", cmpName class = " + cmpName.getClassName());
        if (cmpName.getPackageName().equals("com.briterex.myet2") && cmpName.getClassName().equals("com.briterex.myet2.wxapi.WXEntryActivity")) {
            int flags = launchIntent.getFlags();
            if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 &&
                    (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                try {
                    startActivityForResult(launchIntent, 31234, null);
                } catch (ActivityNotFoundException e) {
                    Log.e("gotoWeChatLogin", "oh bad: " + e.toString());
                }
            }
        }
    }

    /**
     * Builds the login return URL from saved preferences. An empty openid appends status=C;
     * otherwise oid, uid and the encoded nickname are appended. The saved return URL must already
     * contain a query string, since parameters are added with &.
     */
    private void submitWXUserInfo() {
        SharedPreferences prefsuserinfo = getSharedPreferences(FullscreenActivity.MYET_SHARED_PREF_NAME,
                Context.MODE_PRIVATE);

        String returnURL = prefsuserinfo.getString(FullscreenActivity.MYET_SHARED_PREF_RETURN_URL,
                "");
        String openid = prefsuserinfo.getString("wx_openid", "");
        String nickname = prefsuserinfo.getString("wx_nickname", "");
        String sex = prefsuserinfo.getString("wx_sex", "");
        String unionid = prefsuserinfo.getString("wx_unionid", "");

        String encodedNickname = "";
        try {
            // Only the nickname is URL-encoded; openid and unionid are appended as stored.
            encodedNickname = URLEncoder.encode(nickname, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("submitWXUserInfo", "UnsupportedEncodingException");
        }

        String userInfoURL;
        if (openid.equals("")) {
            userInfoURL = returnURL + "&status=C";
        } else {
            userInfoURL = returnURL + "&oid=" + openid + "&uid=" + unionid + "&name=" + encodedNickname;

        }

        final String submitWXUserInfoUrl = userInfoURL;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("submitWXUserInfo", submitWXUserInfoUrl);
                web_view.loadUrl(submitWXUserInfoUrl);
            }
        });
    }

    /**
     * In release builds the debug audio-source panel is hidden. Otherwise a button toggles the
     * radio group, the group preselects the saved source (default VOICE_COMMUNICATION), and each
     * change saves the chosen MediaRecorder.AudioSource under audio_source. After setup the panel
     * and the group are both invisible.
     */
    private void setupAudioSourceSelector() {
        // layout for audio source setting
        LinearLayout ll_debug_audio_source_setting = findViewById(R.id.ll_debug_audio_source_setting);
        if (BuildSetting.isRelease) {
            ll_debug_audio_source_setting.setVisibility(View.GONE);
        } else {
            ll_debug_audio_source_setting.setVisibility(View.VISIBLE);
            Button b_debug_audio_source_switch = (Button)findViewById(R.id.b_debug_audio_source_switch);
            b_debug_audio_source_switch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrameLayout layout = (FrameLayout) findViewById(R.id.fl_audio_source_radio_group);
                    if (layout.getVisibility() == View.VISIBLE) {
                        layout.setVisibility(View.INVISIBLE);
                    } else {
                        layout.setVisibility(View.VISIBLE);
                    }
                }
            });
            RadioGroup rg_audio_source = findViewById(R.id.rg_audio_selector);
            SharedPreferences prefs = getSharedPreferences("audio_source", MODE_PRIVATE);
            int audioSource = prefs.getInt("audio_source", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            // Starts at the camcorder button, so a saved value outside the listed sources checks
            // that button.
            int sourceIndex = R.id.rb_a_s_camcorder;
            switch (audioSource) {
                case MediaRecorder.AudioSource.DEFAULT:
                    sourceIndex = R.id.rb_a_s_default;
                    break;
                case MediaRecorder.AudioSource.MIC:
                    sourceIndex = R.id.rb_a_s_mic;
                    break;
                case MediaRecorder.AudioSource.VOICE_UPLINK:
                    sourceIndex = R.id.rb_a_s_voice_uplink;
                    break;
                case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                    sourceIndex = R.id.rb_a_s_voice_downlink;
                    break;
                case MediaRecorder.AudioSource.VOICE_CALL:
                    sourceIndex = R.id.rb_a_s_voice_call;
                    break;
                case MediaRecorder.AudioSource.CAMCORDER:
                    sourceIndex = R.id.rb_a_s_camcorder;
                    break;
                case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                    sourceIndex = R.id.rb_a_s_voice_recognition;
                    break;
                case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                    sourceIndex = R.id.rb_a_s_voice_communication;
                    break;
                case MediaRecorder.AudioSource.REMOTE_SUBMIX:
                    sourceIndex = R.id.rb_a_s_remote_submix;
                    break;
                case MediaRecorder.AudioSource.UNPROCESSED:
                    sourceIndex = R.id.rb_a_s_unprocessed;
                    break;
                default:
                    break;

            }
            rg_audio_source.check(sourceIndex);
            rg_audio_source.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    SharedPreferences prefs = getSharedPreferences("audio_source", MODE_PRIVATE);
                    int audioSource = prefs.getInt("audio_source", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                    // Starts from the saved value, so an unknown button id writes the current
                    // source back unchanged.
                    int audioSourceIndex = audioSource;

                    switch (checkedId) {
                        case R.id.rb_a_s_default:
                            audioSourceIndex = MediaRecorder.AudioSource.DEFAULT;
                            break;
                        case R.id.rb_a_s_mic:
                            audioSourceIndex = MediaRecorder.AudioSource.MIC;
                            break;
                        case R.id.rb_a_s_voice_uplink:
                            audioSourceIndex = MediaRecorder.AudioSource.VOICE_UPLINK;
                            break;
                        case R.id.rb_a_s_voice_downlink:
                            audioSourceIndex = MediaRecorder.AudioSource.VOICE_DOWNLINK;
                            break;
                        case R.id.rb_a_s_voice_call:
                            audioSourceIndex = MediaRecorder.AudioSource.VOICE_CALL;
                            break;
                        case R.id.rb_a_s_camcorder:
                            audioSourceIndex = MediaRecorder.AudioSource.CAMCORDER;
                            break;
                        case R.id.rb_a_s_voice_recognition:
                            audioSourceIndex = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                            break;
                        case R.id.rb_a_s_voice_communication:
                            audioSourceIndex = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            break;
                        case R.id.rb_a_s_remote_submix:
                            audioSourceIndex = MediaRecorder.AudioSource.REMOTE_SUBMIX;
                            break;
                        case R.id.rb_a_s_unprocessed:
                            audioSourceIndex = MediaRecorder.AudioSource.UNPROCESSED;
                            break;
                        default:
                            break;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("audio_source", audioSourceIndex);
                    editor.commit();
                }
            });
            ll_debug_audio_source_setting.setVisibility(View.INVISIBLE);
            FrameLayout fl_audio_source_radio_group = (FrameLayout) findViewById(R.id.fl_audio_source_radio_group);
            fl_audio_source_radio_group.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Checks without prompting; any state other than DENIED counts as held.
     */
    @Override
    public boolean hasRecordAudioPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return permissionCheck != PackageManager.PERMISSION_DENIED;
    }

    @Override
    public boolean checkRecordAudioPermission() {
        return this.checkRecordingPermission();
    }

    /**
     * When mHasPermissionOfStorage is false it defers to checkStoragePermission, which returns
     * true for any argument, so this method always returns true and never prompts.
     */
    @Override
    public boolean checkReadWriteStoragePermission() {
        if (!this.mHasPermissionOfStorage) {
            return this.checkStoragePermission(true);
        }
        return this.mHasPermissionOfStorage;
    }

    /**
     * Same microphone check as checkRecordingPermission, but reported under
     * PERMISSIONS_REQUEST_CODE_SPEECH_RECOGNITION, whose grant calls
     * grantSpeechRecognitionPermission. requestPermissionWithDialog has no message for this code,
     * so its dialog text is empty.
     */
    @Override
    public boolean checkSpeechRecognitionPermission() {
        boolean allPermissionsGranted = true;

        for (String permission : FullscreenActivity.RECORDING_PERMISSIONS){
            int result = ActivityCompat.checkSelfPermission(this, permission);
            if (result == PackageManager.PERMISSION_DENIED) {
                allPermissionsGranted = false;
            }
        }

        if (!allPermissionsGranted) {
            requestPermissionWithDialog(RECORDING_PERMISSIONS, PERMISSIONS_REQUEST_CODE_SPEECH_RECOGNITION);
        }
        return allPermissionsGranted;
    }

    /**
     * Wraps the upload result in the FlashGame reply. An empty fail list gives
     * UPLOAD_STUDENT_AUDIO_OK; otherwise the reply is UPLOAD_STUDENT_AUDIO_FAIL with IdxArray set
     * to the list, e.g. IdxArray='3,5'.
     */
    @Override
    public String UploadStudentAudioSocket(String urlString, String accId, String indexListStr) {
        String strReturn = uploadStudentAudioPost(urlString, accId, indexListStr);
        if (strReturn.length() == 0) {
            strReturn = "<FlashGame APReturn='UPLOAD_STUDENT_AUDIO_OK' />";
        } else {
            strReturn = "<FlashGame APReturn='UPLOAD_STUDENT_AUDIO_FAIL' IdxArray='" + strReturn + "'/>";
        }
        return strReturn;
    }

    /**
     * Passes res to the page's MyETProtocolRtn on the main looper. JSONObject.quote turns res into
     * a string literal with quotes and line breaks escaped. Returns 0 at once, before the script
     * runs.
     */
    @Override
    public int myetProtocolCallback(final String res) {
        new Handler(this.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String strJSCallBack = "MyETProtocolRtn(" + JSONObject.quote(res) + ")";
                web_view.evaluateJavascript(strJSCallBack, null);
            }
        });
        return 0;
    }

    /**
     * Calls App_CallBack with the function name and dataObj serialised to a JSON string, both
     * quoted. dataObj must be non-null, because toString is called on it inside the posted task.
     */
    public int appCallback(final String jsFn, final JSONObject dataObj) {
        new Handler(this.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String strJSCallBack = "App_CallBack(" + JSONObject.quote(jsFn) + ", " + JSONObject.quote(dataObj.toString()) + ")";
                web_view.evaluateJavascript(strJSCallBack, null);
            }
        });
        return 0;
    }

    /**
     * Sends a form POST on a new thread without waiting for it; the response code is only logged,
     * and the connection is disconnected in finally. writeBytes sends each char's low byte, so
     * reqData must be ASCII for the declared length and the content to match.
     */
    void stringPostRequest(final String reqUrl, final String reqData) {
        Thread thr = new Thread() {
            public void run() {
                HttpURLConnection httpConnection = null;
                int responseCode = 0;
                try {
                    Log.i("stringPostRequest", "reqUrl = " + reqUrl);
                    URL url = new URL(reqUrl);
                    httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.setDoOutput(true);
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpConnection.setFixedLengthStreamingMode(reqData.length());
                    //Send request
                    DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
                    wr.writeBytes(reqData);
                    wr.flush();
                    wr.close();
                    responseCode = httpConnection.getResponseCode();

                    Log.i("stringPostRequest", "\nSending 'POST' request to URL : " + url);
                    Log.i("stringPostRequest", "Response Code : " + responseCode);
                } catch (MalformedURLException me) {
                    Log.i("stringPostRequest", "MalformedURLException");
                } catch (IOException ioE) {
                    Log.i("stringPostRequest", "IOException");
                } finally {
                    // close the connection
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                }
            }
        };
        thr.start();
    }

    /**
     * Builds a report with the user agent, app name and version, current URL, and an error object
     * holding Code, an optional OwvUrl and Desc. It posts the report as ErrorData=<json> to the
     * ReportError service on baseUri's host, always over https.
     */
    @Override
    public void reportError(String code, String owvURL, String debugMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // calculate version
                String app_ver = "";
                try {
                    PackageInfo pInfo = FullscreenActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                    app_ver = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("MyETView", "getPackageInfo: NameNotFoundException");
                }
                // prepare product name and version
                String prodVersion = getString(R.string.app_name) + " v" + app_ver;

                // get the current url
                String curUrl = web_view.getUrl();
                // Encoding & as %26 keeps the page URL's query from splitting the form body into
                // extra fields.
                String encUrl = curUrl.replace("&", "%26");

                // create an object that contains error code, desc, etc
                JSONObject errorObj = new JSONObject();
                try {
                    errorObj.put("Code", code);
                    if (owvURL.length() > 0) {
                        errorObj.put("OwvUrl", owvURL);
                    }
                    errorObj.put("Desc", debugMsg);
                } catch (JSONException e) {
                    Log.e("ErrorCode", "ErrorObject JSONException");
                }

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(errorObj);

                // Create data and prepare objects
                JSONObject reportObj = new JSONObject();

                try {

                    reportObj.put("UA", web_view.getSettings().getUserAgentString());
                    reportObj.put("Version", prodVersion);
                    reportObj.put("Url", encUrl);
                    reportObj.put("ErrData", errorObj);
                } catch (JSONException e) {
                    Log.e("ErrorCode", "reportObj JSONException");
                    reportObj = null;
                }

                String strContent = "ErrorData=" + reportObj.toString();
                Log.i("ErrorCode", "reportContent = " + strContent);

                //send out error report
                String urlStr = baseUri();
                URL baseURL;
                String requestUrl = null;
                try {
                    baseURL = new URL(urlStr);
                    requestUrl = "https://" + baseURL.getHost()  + "/Elizawebservice/AppErrHandler.asmx/ReportError";
                    Log.i("ErrorCode", "requestUrl = " + requestUrl);
                } catch (MalformedURLException e) {
                    // unlikely happen
                    Log.e("ErrorCode", "URL Malformed exception");
                }
                if (requestUrl != null && reportObj != null) {
                    stringPostRequest(requestUrl, strContent);
                }
            }
        });
    }

    /**
     * Debug builds only: writes dbgData into the page's MasterBody_lblPageTitle element through an
     * injected function. quote keeps quotes and line breaks in the data from breaking the script,
     * but the text is still assigned as innerHTML.
     */
    @Override
    public void ShowDebugData(final String dbgData) {
        if (!BuildSetting.isRelease) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String format_str = "\n( function () { \n" +
                            "    const pageTitle = document.getElementById('MasterBody_lblPageTitle');\n" +
                            "    var strData = %s;\n" +
                            "    console.log('let us try web injection!!');\n" +
                            "    console.log(strData);\n" +
                            "    pageTitle.innerHTML = strData;\n" +
                            "})()";
                    String dbgCmd = String.format(format_str, JSONObject.quote(dbgData));
                    web_view.evaluateJavascript(dbgCmd, null);
                }
            });
        }
    }

    @Override
    public void WebviewGoHome() {
        // Navigates relative to the current page to ./Home.aspx, posted to the main looper.
        new Handler(this.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                web_view.loadUrl("javascript:location.href = './Home.aspx';");
            }
        });
    }

    @Override
    public synchronized void ModelFileUpdateResult(ModelManager.ModelManagerResultCode resCode) {
        Log.i("ModelFileUpdateResult", "resCode = " + resCode);
        setInitCheckAndInit(INIT_COMPLETE_MODELUPDATE);
    }

    @Override
    public void OnPurchaseCompleted(final String orderId, final String signature, final String origJson) {

        new Handler(this.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i("OnPurchaseCompleted","orderId = " + orderId + ", signature = " + signature + ", origJson = " + origJson);
                web_view.evaluateJavascript("IAP_GoogleXactionHandler(" + JSONObject.quote(orderId) + ", " + JSONObject.quote(signature) + "," + JSONObject.quote(origJson) + ")", null);
            }
        });
    }

    @Override
    public void OnPurchaseAborted() {

    }

    /**
     * Stops audio, then sends a synthetic BACK key-down through onKeyDown. Below API 36 that sends
     * App_Back to the page; from API 36 onKeyDown passes it to super.onKeyDown.
     */
    public void WebviewGoBack() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stopAudio();
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
    }

    /**
     * Clears the application's current activity only if it is this one, so a newer activity that
     * has already registered itself is not wiped when this one pauses or is destroyed.
     */
    private void clearReferences(){
        Activity currActivity = mMyETApp.getCurrentActivity();
        if (this.equals(currActivity)) {
            mMyETApp.setCurrentActivity(null);
        }
    }

    private void showFileChooser() {
        Intent takePictureIntent = null;
        mUriPhoto = null;

        if (takePictureIntent == null) {
            // intent to take a new photo
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("onShowFileChooser", "Unable to create Image File", ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus .fileprovider and must match the
                // FileProvider declared for the app; the camera app writes to this content URI.
                mUriPhoto = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUriPhoto);
            } else {
                takePictureIntent = null;
            }

        }
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        // Create an array to hold other intents which we want to appear in the chooser
        Intent[] intentArray;

        // If we are allowing both types, use the takePictureIntent.
        // Add it to the intentArray.
        if (takePictureIntent != null) {
            intentArray = new Intent[1];
            intentArray[0] = takePictureIntent;
        }
        else {
            intentArray = new Intent[0];
        }

        // Create the ACTION_CHOOSER intent.
        // This will make an intent which leads to a chooser to let the user pick which intent they want.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

        // Set the contentSelectionIntent in the chooserIntent
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);

        // Set a title for the chooser.
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

        // Add the "intentArray" which holds other intents we want to appear in the chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, START_ACTIVITY_REQUEST_CODE_CAMERA);
    }

    /**
     * Names the file JPEG_ plus a yyyyMMdd_HHmmss timestamp, then the random suffix createTempFile
     * adds and .jpg, in the app's external Pictures directory. The suffix keeps two captures taken
     * in the same second apart.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg",storageDir);
        return imageFile;
    }

    /**
     * Only the stored string true counts as agreement; false, a missing value or anything else
     * returns false.
     */
    private boolean didAgreePrivatePolicy() {
        String privacyPolicyAgreed = MyETSharedPreferences.GetPreference(getResources().getString(R.string.sharedpref_did_agree_privacy_policy), this);
        if (privacyPolicyAgreed.equals("false")) {
            return false;
        } else if (privacyPolicyAgreed.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    private void setAggreePrivatePolicy(boolean agreed) {
        String flag = agreed?"true":"false";

        MyETSharedPreferences.SetPreference(getResources().getString(R.string.sharedpref_did_agree_privacy_policy), flag, this);
    }

    /**
     * Plays the bundled myet_loading clip in the splash container and hides the container when
     * playback completes. It posts to the UI thread so restartApp can call it from any thread.
     */
    private void playSplashVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoView myVideo = findViewById(R.id.videoView);
                ConstraintLayout videoContainer = findViewById(R.id.videoContainer);

                myVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        ConstraintLayout videoContainer = findViewById(R.id.videoContainer);
                        videoContainer.setVisibility(View.INVISIBLE);
                    }
                });

                myVideo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.myet_loading));
                myVideo.start();
            }
        });
    }

    /**
     * Returns false only when PackageManager throws NameNotFoundException for the package.
     */
    public boolean isPackageExisted(String targetPackage){
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * A resolved host that differs from the current one, ignoring case, replaces defaultHomeDomain
     * and reloads the start URL on the main looper. A null current domain always counts as
     * different, and an equal host causes no reload.
     */
    @Override
    public void didResolveHomeURL(final String url) {
        if (!url.equalsIgnoreCase(defaultHomeDomain)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    defaultHomeDomain = new String(url);
                    loadWebPage();
                }
            });

        }
    }

    boolean checkStoragePermission(boolean required) {
        // storage permission is always reported as granted
        return true;
    }

    /**
     * Shows an explanation dialog first and asks the system only when OK is pressed. The dialog is
     * left cancellable, so dismissing it sends no request and no onRequestPermissionsResult
     * follows; a pending file chooser then stays unanswered until the next chooser answers it with
     * null.
     */
    void requestPermissionWithDialog(final String[] perms, final int permCode) {
        final Context currentCtx = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msgStr = "";
                if (permCode == PERMISSIONS_REQUEST_CODE_RECORD_AUDIO) {
                    msgStr = getString(R.string.permission_pre_request_description_record_audio);
                } else if (permCode == PERMISSIONS_REQUEST_CODE_STORAGE) {
                    msgStr = getString(R.string.permission_request_description_storage);
                } else if (permCode == PERMISSIONS_REQUEST_CODE_CAMERA) {
                    msgStr = getString(R.string.permission_request_description_camera);
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentCtx);
                alertDialogBuilder
                        .setMessage(msgStr)
                        .setPositiveButton("ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ActivityCompat.requestPermissions(FullscreenActivity.this, perms, permCode);
                                    }
                                });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }

    /**
     * Empty implementation of the interface method.
     */
    @Override
    public void testGoogleSignIn(String returnUrl) {

    }

}
