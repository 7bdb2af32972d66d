/*
 * Runs a full-screen activity that stacks a video surface, a black player frame, a hidden web view
 * with a progress bar and a GL surface, and hands the asset manager, the activity and the skin
 * name to native code through BSTBNative. onCreate reads the skin settings, sends the user to a
 * splash screen when assets still need copying, and otherwise builds the frame and checks the DRM
 * engines for Widevine. Key and touch events go to InputWrapper, and first key presses also feed a
 * detector that fires maintenance actions. Public methods called from native or other threads post
 * view changes to the UI thread. A PlatformHelper exists only between onResume and onPause.
 */
package com.talnemex.bstb;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.drm.DrmManagerClient;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import c.b.a.g;

import com.talnemex.bstb.bluetooth.BtHelper;
import com.talnemex.bstb.webview.BSTBWebView;
import com.talnemex.bstb.webview.BSTBWebViewClient;
import com.talnemex.bstb.zorder.BSTBGLSurfaceView;
import com.talnemex.bstb.zorder.BSTBVideoSurfaceView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The double-tap callbacks return fixed values: a double tap is reported as consumed, and
 * double-tap events and confirmed single taps are not.
 */
public class BSTBActivity extends Activity implements GestureDetector.OnDoubleTapListener {
    /**
     * Set in onCreate and set to null in onDestroy, so instance() works only between those two
     * callbacks; the weak reference does not keep a destroyed activity alive.
     */
    private static WeakReference<BSTBActivity> sInstance;

    /**
     * Set when the metadata mode is "launcher"; onPause then leaves the video surface running.
     */
    private boolean actsAsLauncher = false;
    /**
     * Set by onNewIntent when a HOME intent arrives and cleared by frameOnResume, so each HOME
     * press is sent to the GL view once.
     */
    private boolean homeButtonPressed = false;

    private boolean mBstbDestroyed = false;

    private BSTBGLSurfaceView mGLView;
    private BSTBVideoSurfaceView mVideoView;
    private AssetManager mAssetManager;
    private AppServiceHelper mAppServiceHelper;
    private InputWrapper mInput;
    private RelativeLayout mWebViewGroupLayout;
    private RelativeLayout mWebViewLayout;
    private ProgressBar mWebViewProgressBar;
    private BSTBWebView mWebView;
    private PlatformHelper mPlatformHelper;
    private RelativeLayout mFrame;
    private FrameLayout mVideoLayout;
    private FrameLayout mIviPlayerFrame;
    private RelativeLayout mIviPlayerGroupLayout;
    private Point mDisplaySize;
    protected Settings mSettings;
    private LogReporter mReporter;
    private BtHelper mBtHelper;
    private AssetCopyManager mAssetsCopyManager;
    /**
     * Created with the field so that initLogReporter can register sequences during onCreate; only
     * first presses from onKeyDown reach it.
     */
    private KeySequenceDetector mKeySequenceDetector = new KeySequenceDetector();
    /**
     * Becomes true in onCreate if any DRM engine id contains "Widevine", ignoring case.
     */
    boolean mIsWidevineSupported = false;

    private static String TAG = "BSTBActivity";

    private boolean isIviSdkInited = false;

    static {
        // These loads run once when the class is initialised, before any instance exists; a
        // library loaded outside a try makes class initialisation fail if it is absent.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("pango");
        try {
            // Optional library; its absence is ignored without logging.
            System.loadLibrary("VLCCore");
        } catch (UnsatisfiedLinkError e) {
            // ignore, if not exist
        }
        System.loadLibrary("MediaPlayerNative");
        System.loadLibrary("FreeImage");
        try {
            System.loadLibrary("paho-mqtt3a");
        } catch (UnsatisfiedLinkError e) {
            // ignore, if not exist
        }
        try {
            // Failure here is logged and startup goes on without it.
            System.loadLibrary("empcomm-combined");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Agama library loading error");
        }
    }

    /**
     * Builds the web view stack: the view and a bottom progress bar in mWebViewLayout, wrapped in
     * mWebViewGroupLayout, which starts hidden. setWebViewVisible toggles the wrapper and sets
     * margins on the inner layout. buildFrame calls this once.
     */
    private void buildWebView() {
        mWebView = BSTBWebView.getInstance(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.setWebViewClient(BSTBWebViewClient.getInstance());

        // This callback uses mWebViewProgressBar, which is assigned below, before the about:blank
        // load at the end starts any progress reports.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                Log.d(TAG, "WebView: onProgressChanged: progress: " + progress);
                // A report of 40 shows the bar filled to 40; only 100 hides it, so a load that
                // stops early leaves the bar visible.
                mWebViewProgressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
                mWebViewProgressBar.setProgress(progress);
            }
        });

        mWebViewProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The drawable is found by name at runtime, so a resource named webview_progress must
        // exist in this package.
        mWebViewProgressBar.setProgressDrawable(getResources().getDrawable(
                getResources().getIdentifier("webview_progress", "drawable", getPackageName())));

        mWebViewLayout = new RelativeLayout(getApplication());
        mWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams paramsBar = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The bar is added after the web view and pinned to the parent bottom, so it draws as a
        // strip over the page's lower edge.
        paramsBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mWebViewProgressBar.setLayoutParams(paramsBar);
        mWebViewLayout.addView(mWebView);
        mWebViewLayout.addView(mWebViewProgressBar);
        mWebViewLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // This outer layout is what gets shown and hidden, so the margins on mWebViewLayout
        // persist across visibility changes.
        mWebViewGroupLayout = new RelativeLayout(getApplication());
        mWebViewGroupLayout.addView(mWebViewLayout);
        mWebViewGroupLayout.setVisibility(View.GONE);
        mWebView.loadUrl("about:blank");
    }

    /**
     * Starts from the locale's date pattern and removes the year run, then the day run, each with
     * the separators or quoted literals beside it. For a pattern such as "MMM d, y", the first
     * pass removes ", y" to give "MMM d" and the second removes " d" to give "MMM". The cast
     * requires getDateInstance to return a SimpleDateFormat.
     */
    public static DateFormat getDateInstanceOnlyMonth(int style, Locale locale) {
        final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(style,
                locale);
        // Looking for 'y' separated by any non alphabetic symbol, but not
        // within quotes. Most other letters are language specific.
        dateFormat.applyPattern(dateFormat.toPattern()
                .replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", ""));
        dateFormat.applyPattern(dateFormat.toPattern()
                .replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*d+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", ""));
        return dateFormat;
    }


    /**
     * Removes the year run as getDateInstanceOnlyMonth does, then shortens a full weekday to the
     * short form. For example, "EEEE, MMMM d, y" becomes "EEEE, MMMM d" and then "EE, MMMM d".
     */
    public static DateFormat getDateInstanceWithoutYears(int style, Locale locale) {
        final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(style,
                locale);
        // Looking for 'y' separated by any non alphabetic symbol, but not
        // within quotes. Most other letters are language specific.
        dateFormat.applyPattern(dateFormat.toPattern()
                .replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", ""));
        dateFormat.applyPattern(dateFormat.toPattern().replaceAll("EEEE", "EE"));
        return dateFormat;
    }

    /**
     * Fills displaySize in place. From API 30 it uses window metrics minus insets; before that it
     * uses the physical display size and falls back to the app-usable size if that call throws.
     */
    private void getRealDisplaySize(Point displaySize) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getRealDisplaySizeNew(displaySize);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            try {
                display.getRealSize(displaySize);
            } catch (Exception e) {
                // If for some reason we can not get the real display metrics, use the normal
                // display metrics instead.
                display.getSize(displaySize);
                Log.e(TAG, "Couldn't use reflection to get the real display metrics.");
            }
        }
    }

    /**
     * Insets are taken whether or not they are visible, so a hidden navigation bar still counts:
     * bounds of 1920x1080 with a 48-pixel bottom bar give 1920x1032.
     */
    private void getRealDisplaySizeNew(Point displaySize) {
        final Insets insets = getWindowManager().getCurrentWindowMetrics().getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        int insetsX = insets.right + insets.left;
        int insetsY = insets.top + insets.bottom;
        final Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
        displaySize.set(bounds.width() - insetsX, bounds.height() - insetsY);
    }

    /**
     * Builds the black, initially hidden player group around mIviPlayerFrame. It must run before
     * buildFrame, which adds mIviPlayerGroupLayout to the frame; onCreate keeps that order.
     */
    private void initIviPlayerLayout() {
        mIviPlayerFrame = new FrameLayout(getApplication());
        mIviPlayerFrame.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mIviPlayerGroupLayout = new RelativeLayout(getApplication());
        mIviPlayerGroupLayout.setBackgroundColor(Color.BLACK);
        mIviPlayerGroupLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mIviPlayerGroupLayout.setVisibility(View.GONE);
        mIviPlayerGroupLayout.addView(mIviPlayerFrame);
    }

    /**
     * Creates a reporter only when all four email and SMTP settings are present, passing null for
     * the two credential arguments. If any setting is absent, no key sequence is registered,
     * including the launcher one, and sendMail does nothing.
     */
    private void initLogReporter() {
        String emailTo = mSettings.getValue("LogReportEmailTo");
        String emailFrom = mSettings.getValue("LogReportEmailFrom");
        String smtpServer = mSettings.getValue("LogReportSMTPServer");
        String smtpPort = mSettings.getValue("LogReportSMTPPort");
        if (emailTo != null && emailFrom != null && smtpServer != null && smtpPort != null) {
            mReporter = new LogReporter(this, smtpServer, smtpPort,
                    null, null,
                    emailTo, emailFrom, Metadata.getSkinName(this));
            // Mute, F2, F1, F3, F2 sends a logcat report; the sequence below, starting with F2 and
            // 0, does the same.
            mKeySequenceDetector
                    .addKeycodeSequence(new int[]{
                                    KeyEvent.KEYCODE_VOLUME_MUTE,
                                    KeyEvent.KEYCODE_F2,
                                    KeyEvent.KEYCODE_F1,
                                    KeyEvent.KEYCODE_F3,
                                    KeyEvent.KEYCODE_F2},
                            new KeySequenceDetector.Listener() {

                                @Override
                                public void onKeyCombination() {
                                    Log.d(TAG, "Sending report");
                                    mReporter.report("manual report logs",
                                            LogReporter.ReportMode.Logcat, null);
                                }
                            });

            mKeySequenceDetector
                    .addKeycodeSequence(new int[]{
                                    KeyEvent.KEYCODE_F2,
                                    KeyEvent.KEYCODE_0,
                                    KeyEvent.KEYCODE_8,
                                    KeyEvent.KEYCODE_1,
                                    KeyEvent.KEYCODE_2},
                            new KeySequenceDetector.Listener() {

                                @Override
                                public void onKeyCombination() {
                                    Log.d(TAG, "Sending report");
                                    mReporter.report("manual report logs",
                                            LogReporter.ReportMode.Logcat, null);
                                }
                            });

            // Starts capturing logs through the reporter rather than sending a report.
            mKeySequenceDetector
                    .addKeycodeSequence(new int[]{
                                    KeyEvent.KEYCODE_F2,
                                    KeyEvent.KEYCODE_0,
                                    KeyEvent.KEYCODE_8,
                                    KeyEvent.KEYCODE_1,
                                    KeyEvent.KEYCODE_7},
                            new KeySequenceDetector.Listener() {

                                @Override
                                public void onKeyCombination() {
                                    Log.d(TAG, "Starting logs caputre");
                                    mReporter.beginCaptureLogs();
                                }
                            });

            // Calls into native code to crash the process on purpose.
            mKeySequenceDetector
                    .addKeycodeSequence(new int[]{
                                    KeyEvent.KEYCODE_F2,
                                    KeyEvent.KEYCODE_0,
                                    KeyEvent.KEYCODE_8,
                                    KeyEvent.KEYCODE_1,
                                    KeyEvent.KEYCODE_4},
                            new KeySequenceDetector.Listener() {

                                @Override
                                public void onKeyCombination() {
                                    Log.d(TAG, "Simulating crash");
                                    BSTBNative.crash();
                                }
                            });

            // Uses mPlatformHelper, which is non-null only while the activity is resumed.
            mKeySequenceDetector
                    .addKeycodeSequence(new int[]{
                                    KeyEvent.KEYCODE_F2,
                                    KeyEvent.KEYCODE_0,
                                    KeyEvent.KEYCODE_8,
                                    KeyEvent.KEYCODE_1,
                                    KeyEvent.KEYCODE_1},
                            new KeySequenceDetector.Listener() {

                                @Override
                                public void onKeyCombination() {
                                    Log.d(TAG, "GoToStandby");
                                    mPlatformHelper.goToStandby();
                                }
                            });

            // Registered only when the setting is exactly "1"; an absent value or any other value
            // skips it.
            String defaultLauncherEnabled = mSettings.getValue("DefaultLauncherEnabled");
            if (defaultLauncherEnabled != null && defaultLauncherEnabled.equals("1")) {
                mKeySequenceDetector.addKeycodeSequence(new int[]{
                                KeyEvent.KEYCODE_F4,
                                KeyEvent.KEYCODE_F4,
                                KeyEvent.KEYCODE_F3,
                                KeyEvent.KEYCODE_F3,
                                KeyEvent.KEYCODE_F2,
                                KeyEvent.KEYCODE_F2,
                                KeyEvent.KEYCODE_F1,
                                KeyEvent.KEYCODE_F1},
                        new KeySequenceDetector.Listener() {
                            @Override
                            public void onKeyCombination() {
                                // Starts a fixed external launcher activity in a new task and then
                                // finishes this activity.
                                Intent startIntent = new Intent(Intent.ACTION_MAIN);
                                startIntent.setComponent(
                                        new ComponentName("com.example.m8launcher",
                                                "com.example.m8launcher.MainActivity"));
                                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                startActivity(startIntent);
                                finish();
                            }
                        });
            }
        }
    }

    /**
     * Returns null once the activity has been collected; sInstance itself is null before the first
     * onCreate and after onDestroy.
     */
    public static BSTBActivity instance() {
        return sInstance.get();
    }

    /**
     * From KitKat on, the flags chosen first are replaced based on the display height from
     * getSize. A height of 1080 or less, such as 1920x1080, gives sticky immersive full screen; a
     * taller display gets hidden navigation and full screen without sticky. The window full-screen
     * flag is set in both cases.
     */
    private void setSystemUiVisibility() {
        int systemUiVisibilityFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                : View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // HideNavigationBar
            if (size.y <= 1080) {
                Log.d(TAG, "Set Sticky Full-Screen Mode");
                systemUiVisibilityFlags = View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                systemUiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            // ~HideNavigationBar
        }

        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibilityFlags);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The order of addView sets the stacking: video at the bottom, then the player group, the web
     * view group and the GL view on top. setZOrderOnTop also puts the GL surface above the other
     * windows' surfaces. The video surface is sized to the real display size found first.
     */
    protected void buildFrame(RelativeLayout frame) {
        mDisplaySize = new Point();
        getRealDisplaySize(mDisplaySize);
        mVideoView = new BSTBVideoSurfaceView(
                getApplication(), mDisplaySize.x, mDisplaySize.y);

        mVideoLayout = new FrameLayout(getApplication());
        mVideoLayout.addView(mVideoView.getView());

        mGLView = new BSTBGLSurfaceView(getApplication());
        mGLView.setZOrderOnTop(true);
        buildWebView();
        frame.setBackgroundColor(Color.BLACK);
        frame.addView(mVideoLayout);
        frame.addView(mIviPlayerGroupLayout);
        frame.addView(mWebViewGroupLayout);
        frame.addView(mGLView);
    }

    /**
     * Posted to the UI thread; the sample aspect ratio is passed as the fraction
     * sarNumerator/sarDenominator.
     */
    public void changeSurfaceSizeForced(final int width, final int height, final int sarNumerator, final int sarDenominator) {
        runOnUiThread(() -> {
            if (mVideoView != null) {
                mVideoView.changeSurfaceSizeForced(width, height, sarNumerator, sarDenominator, true );
            }
        });
    }

    public void resizeSurfaceParameters(int left, int top, int width, int height) {
    }

    /**
     * Resumes both surfaces, then sends any HOME press recorded by onNewIntent to the GL view and
     * clears the flag so it is sent only once.
     */
    protected void frameOnResume() {
        mGLView.onResume();
        mVideoView.onResume();

        if (homeButtonPressed) {
            homeButtonPressed = false;
            Log.d(TAG, "Sending HOME keycode");
            mGLView.onHomePressed();
        }
    }

    public AppServiceHelper getAppServiceHelper() {
        return mAppServiceHelper;
    }

    public Point getDisplaySize() {
        return mDisplaySize;
    }

    public FrameLayout getIviPlayerFrame() {
        return mIviPlayerFrame;
    }

    /**
     * Returns a MemoryInfo with default field values if the activity service is unavailable.
     */
    public ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        if (activityManager == null) {
            return memoryInfo;
        }

        activityManager.getMemoryInfo(memoryInfo);
        Log.i(TAG,
                "getMemoryInfo() total: " + memoryInfo.totalMem + ". available: "
                        + memoryInfo.availMem + ". is memory low: " + memoryInfo.lowMemory);

        return memoryInfo;
    }

    /**
     * Returns true only when this package's first signing signature equals the first signature of
     * the system "android" package. A NameNotFoundException is printed and yields false.
     */
    public boolean getRootAccess() {
        boolean hasRootAccess = false;

        try {
            PackageInfo appPackage = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo sysPackage = getPackageManager().getPackageInfo("android", PackageManager.GET_SIGNATURES);

            if ((appPackage != null) && (appPackage.signatures != null) && sysPackage.signatures[0]
                    .equals(appPackage.signatures[0])) {
                hasRootAccess = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "::RootAccess == " + hasRootAccess);
        return hasRootAccess;
    }

    public BSTBWebView getWebView() {
        return mWebView;
    }

    public boolean isBstbDestroyed() {
        return mBstbDestroyed;
    }

    /**
     * Requires the video view to exist, to be in its active state, and to allow the change itself.
     */
    public boolean isChangeAspectRatioPossible() {
        return mVideoView != null && mVideoView.isInActiveState && mVideoView.isChangeAspectRatioPossible();
    }

    public boolean isWidevineSupported() {
        return mIsWidevineSupported;
    }

    /**
     * Only logs, so the back key never finishes the activity through the default handling.
     */
    @Override
    public void onBackPressed() {
        Log.v(TAG, ": onBackPressed ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set early so that code run later in onCreate can already reach the activity through
        // instance().
        sInstance = new WeakReference<>(this);
        mInput = InputWrapper.getInstance();

        CrashReportActivity.runIfNeeded(this);

        g.a(this);

        Log.d(TAG, "Checking resources");

        final String skin = Metadata.getSkinName(this);
        // Settings come from two asset files under the skin folder, the read-only file and its dev
        // variant.
        mSettings = new Settings(getAssets(),
                "Skins/" + skin + "/Settings/SettingsRO.xml",
                "Skins/" + skin + "/Settings/SettingsRO_dev.xml");

        mAssetsCopyManager = AssetCopyManager.instance();
        mAssetsCopyManager.initialize(this, skin);

        // Must follow the settings load above, since the reporter and key sequences are configured
        // from mSettings.
        initLogReporter();

        // On this path no views or surfaces are built and the activity finishes at once; the null
        // checks in onDestroy allow for that.
        if (mAssetsCopyManager.copyNeeded()) {
            Log.d(TAG, "Need to copy resources");
            finish();
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "com.talnemex.bstb.SplashScreen");
            startActivity(intent);
            return;
        } else {
            Log.d(TAG, "Resources already copied");
        }

        setSystemUiVisibility();

        // Reapplies the full-screen flags whenever the system clears the full-screen bit, for
        // example when the bars are shown.
        getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int flags) {
                        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            setSystemUiVisibility();
                        }
                    }
                });

        mAppServiceHelper = new AppServiceHelper(this);

        // BT Init
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                mBtHelper = new BtHelper(this);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception: " + e);
            }
        }

        mAssetManager = getResources().getAssets();
        // Native code gets the asset manager, this activity and the skin name before the surfaces
        // are created.
        BSTBNative.setAssetManager(mAssetManager);
        BSTBNative.setActivityClass(this);
        BSTBNative.setSkin(Metadata.getSkinName(this));

        String mode = Metadata.getMode(this);
        if (mode.equals("launcher")) {
            Log.d(TAG, "BSTB is acting as launcher");
            actsAsLauncher = true;
        }

        mFrame = new RelativeLayout(getApplication());
        initIviPlayerLayout();
        buildFrame(mFrame);
        setContentView(mFrame);

        // The cast requires the application class to be BSTBApplication.
        BSTBApplication application = (BSTBApplication) getApplicationContext();
        application.setActivity(this);

        // Looks for "Widevine" in each engine id, ignoring case, stops at the first match, and
        // releases the client afterwards.
        DrmManagerClient client = new DrmManagerClient(this);
        for (String engineId : client.getAvailableDrmEngines()) {
            if (Pattern.compile("Widevine", Pattern.CASE_INSENSITIVE).matcher(engineId).find()) {
                mIsWidevineSupported = true;
                break;
            }
        }
        client.release();
    }

    /**
     * Stops Bluetooth, resets the video view, and destroys the GL side, marking the activity
     * destroyed. It then removes child views from the layouts and clears sInstance before the
     * framework teardown. Each step checks for null because the splash redirect in onCreate can
     * finish before these objects exist.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (mBtHelper != null) {
            mBtHelper.stop();
        }

        if (mVideoView != null) {
            mVideoView.resetView();
        }

        if (mGLView != null) {
            mGLView.destroyBSTB();
            setBstbDestroyed(true);
        }

        if (mFrame != null) {
            mFrame.removeAllViews();
            mFrame = null;
        }

        if (mWebViewLayout != null) {
            mWebViewLayout.removeAllViews();
            mWebViewLayout = null;
        }

        if (mIviPlayerGroupLayout != null) {
            mIviPlayerGroupLayout.removeAllViews();
            mIviPlayerGroupLayout = null;
        }

        sInstance = null;

        super.onDestroy();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Only the first press of a key (repeat count 0) reaches the sequence detector and
     * InputWrapper; if InputWrapper consumes it, the method returns true. Repeats of a held key
     * skip both and go to the default handling. Mute and volume keys are reported as handled in
     * every case instead of being passed on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown " + keyCode + " " + event.toString());

        if (event.getRepeatCount() == 0) {
            mKeySequenceDetector.handle(event);
            if (mInput.onKeyDown(keyCode, event)) {
                return true;
            }
        }

        if (keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && keyCode != KeyEvent.KEYCODE_MUTE
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    /**
     * Mirrors onKeyDown without the sequence detector: a first release goes to InputWrapper, and
     * mute and volume keys are reported as handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp " + keyCode + " " + event.toString());

        if (event.getRepeatCount() == 0) {
            if (mInput.onKeyUp(keyCode, event)) {
                return true;
            }
        }

        if (keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && keyCode != KeyEvent.KEYCODE_MUTE
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        } else {
            return true;
        }
    }

    /**
     * Records only that a HOME intent arrived; frameOnResume acts on it, since an intent delivered
     * here is followed by a resume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            homeButtonPressed = true;
            Log.d(TAG, "HOME key was likely pressed");
        }
    }

    /**
     * Pauses the GL surface, and the video surface too unless the activity acts as launcher. It
     * then stops and discards the PlatformHelper, which onResume creates again.
     */
    @Override
    protected void onPause() {
        Log.w(TAG, "onPause");

        if (mGLView != null) {
            mGLView.onPause();
        }
        if (mVideoView != null && !actsAsLauncher) {
            mVideoView.onPause();
        }


        mPlatformHelper.stop();
        mPlatformHelper = null;
        super.onPause();
    }

    /**
     * Builds a new PlatformHelper with the HDMIStandbyTimeout setting. If the value is absent or
     * not a number, the exception is printed and the timeout stays 0. The surfaces and native side
     * are resumed after it.
     */
    @Override
    protected void onResume() {
        Log.w(TAG, "onResume");
        super.onResume();
        {
            int standbyTimeout = 0;
            try {
                String standbyTimeoutStr = mSettings.getValue("HDMIStandbyTimeout");
                standbyTimeout = Integer.parseInt(standbyTimeoutStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPlatformHelper = new PlatformHelper(this, standbyTimeout);
        }
        frameOnResume();
        BSTBNative.onBSTBResume();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    /**
     * Masks out the pointer index, passes down, move and up coordinates to InputWrapper cut to
     * whole pixels, ignores every other action and never reports the event as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mInput.onMouseDown((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                mInput.onMouseMove((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                mInput.onMouseUp((int) event.getX(), (int) event.getY());
                break;
        }

        return false;
    }

    /**
     * After refreshView, the layout is emptied and filled with the view returned now, so it holds
     * whatever view the video surface currently exposes.
     */
    public void recreateSurface() {
        runOnUiThread(() -> {
            if (mVideoView != null) {
                mVideoView.refreshView();
                mVideoLayout.removeAllViews();
                mVideoLayout.addView(mVideoView.getView());
            }
        });
    }

    /**
     * Posted to the UI thread and does nothing when initLogReporter created no reporter.
     */
    public void sendMail(final String subject, final String bodyText, final String attachment,
            final String attachmentFilename, final boolean compress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mReporter != null) {
                    mReporter.sendMail(subject, bodyText, attachment, attachmentFilename,
                            compress);
                }
            }
        });
    }

    public void setBstbDestroyed(boolean bstbDestroyed) {
        mBstbDestroyed = bstbDestroyed;
    }

    /**
     * Applied only while the video view is active; unlike the resize methods, this runs on the
     * calling thread.
     */
    public void setCurrentVideoSize(int width, int height) {
        if (mVideoView != null && mVideoView.isInActiveState) {
            mVideoView.setCurrentVideoSize(width, height);
        }
    }

    /**
     * The visibility change is posted to the UI thread, so it takes effect after the caller
     * returns.
     */
    public void setIviFrameVisible(boolean visible) {
        runOnUiThread(() -> mIviPlayerGroupLayout.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    public void setVideoAspectRatio(int mode) {
        if (mVideoView != null && mVideoView.isInActiveState) {
            mVideoView.setVideoAspect(mode);
        }
    }

    /**
     * Showing the web view gives it focus; hiding it clears its history. The four values are
     * margins on the inner layout, not coordinates: margins of 100, 50, 100, 50 on a 1920x1080
     * parent leave a 1720x980 area. The new params copy the current size and margins before the
     * margins are replaced.
     */
    public void setWebViewVisible(final boolean visible, final int left, final int top, final int right, final int bottom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "WebView: setWebViewVisible " + visible);
                if (visible) {
                    mWebViewGroupLayout.setVisibility(View.VISIBLE);
                    mWebView.requestFocus();
                } else {
                    mWebViewGroupLayout.setVisibility(View.GONE);
                    mWebView.clearHistory();
                }
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(new ViewGroup.MarginLayoutParams(mWebViewLayout.getLayoutParams()));
                params.setMargins(left, top, right, bottom);
                Log.d(TAG, "WebView: before set params");
                mWebViewLayout.setLayoutParams(params);
            }
        });
    }

    /**
     * Posted to the UI thread and applied only if the video view is active when it runs.
     */
    public void updateSurfaceSizeByAspectRatio(int mode) {
        runOnUiThread(() -> {
            if (mVideoView != null && mVideoView.isInActiveState) {
                mVideoView.updateSurfaceSizeByAspectRatio(mode);
            }
        });
    }

    /**
     * The player group is shown through a posted UI task, while the video surface is paused at
     * once on the calling thread.
     */
    public void useIviPlayerFrame() {
        Log.i(TAG, "useIviPlayerFrame");
        setIviFrameVisible(true);
        mVideoView.onPause();
    }


    /**
     * Reverses useIviPlayerFrame: the hide is posted to the UI thread and the video surface
     * resumes at once.
     */
    public void useNativePlayerFrame() {
        Log.i(TAG, "useNativePlayerFrame");
        setIviFrameVisible(false);
        mVideoView.onResume();
    }

}
