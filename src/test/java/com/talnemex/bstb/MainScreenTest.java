package com.talnemex.bstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import bstb.host.AppLauncher;
import bstb.host.ShadowBSTBNative;
import bstb.host.ShadowBSTBWebViewClient;
import bstb.host.ShadowJNIJavaRequest;

import com.talnemex.bstb.webview.BSTBWebView;
import com.talnemex.bstb.webview.BSTBWebViewClient;
import com.talnemex.bstb.zorder.BSTBGLSurfaceView;
import com.talnemex.bstb.zorder.BSTBRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBSTBNative.class, ShadowBSTBWebViewClient.class, ShadowJNIJavaRequest.class})
public class MainScreenTest {
    private BSTBActivity mActivity;
    private ViewGroup mFrame;
    private BSTBRenderer mRenderer;

    @Before
    public void setUp() throws Exception {
        // Input queued by earlier tests is dropped, as a destroyed surface drops it.
        InputWrapper.getInstance().setInitialized(false);
        InputWrapper.getInstance().dispatchEvents();
        mActivity = (BSTBActivity) AppLauncher.launch();
        mFrame = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        Field renderer = BSTBGLSurfaceView.class.getDeclaredField("mBSTBRenderer");
        renderer.setAccessible(true);
        mRenderer = (BSTBRenderer) renderer.get(mFrame.getChildAt(3));
        ShadowBSTBNative.CALLS.clear();
        ShadowJNIJavaRequest.CALLS.clear();
    }

    @After
    public void tearDown() {
        AppLauncher.closeAll();
    }

    @Test
    public void keysAndTouchReachTheEngineOnTheGlFrameOnceTheSurfaceIsReady() {
        press(KeyEvent.KEYCODE_A);
        mActivity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10.7f, 20f, 0));
        mRenderer.onDrawFrame(null);
        assertEquals(List.of("drawBSTBFrame"), ShadowBSTBNative.CALLS);

        mRenderer.onSurfaceChanged(null, 1280, 720);
        ShadowBSTBNative.CALLS.clear();
        press(KeyEvent.KEYCODE_A);
        mActivity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10.7f, 20f, 0));
        mActivity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11f, 21f, 0));
        mActivity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12f, 22f, 0));
        mActivity.onKeyDown(KeyEvent.KEYCODE_CAPS_LOCK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_CAPS_LOCK, 0, KeyEvent.META_CAPS_LOCK_ON));
        mActivity.onKeyDown(KeyEvent.KEYCODE_CAPS_LOCK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPS_LOCK));
        assertTrue(ShadowBSTBNative.CALLS.isEmpty());
        mRenderer.onDrawFrame(null);

        assertEquals(List.of("keyDown 29 0", "character 97", "keyUp 29 0", "mouseDown 10,20", "mouseMove 11,21",
                "mouseUp 12,22", "keyDown 316 0", "keyDown 315 0", "drawBSTBFrame"), ShadowBSTBNative.CALLS);
    }

    @Test
    public void repeatsSkipTheQueueAndVolumeKeysAreConsumed() {
        mRenderer.onSurfaceChanged(null, 1280, 720);
        ShadowBSTBNative.CALLS.clear();
        mActivity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 1));
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1)));
        assertTrue(mActivity.onKeyUp(KeyEvent.KEYCODE_MUTE,
                new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MUTE, 1)));
        mRenderer.onDrawFrame(null);
        assertEquals(List.of("drawBSTBFrame"), ShadowBSTBNative.CALLS);
    }

    @Test
    public void homeIntentSendsHomeOnceAfterTheGlContextChange() {
        mRenderer.onSurfaceChanged(null, 1280, 720);
        mActivity.onNewIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        mActivity.onPause();
        mActivity.onResume();
        ShadowBSTBNative.CALLS.clear();

        mRenderer.onSurfaceChanged(null, 1280, 720);
        mRenderer.onDrawFrame(null);
        mRenderer.onSurfaceChanged(null, 1280, 720);
        mRenderer.onDrawFrame(null);
        assertEquals(List.of("keyDown 3 0", "character 0", "keyUp 3 0", "drawBSTBFrame", "drawBSTBFrame"),
                ShadowBSTBNative.CALLS);
    }

    @Test
    public void rendererInitialisesOnceAndAgainAfterDestroy() {
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, 1280, 720);
        mRenderer.onSurfaceChanged(null, 1920, 1080);
        assertEquals(List.of("glContextChanged", "clearBSTB", "setDumpable 4 1", "initBSTB 1280x720"), ShadowBSTBNative.CALLS);

        ShadowBSTBNative.CALLS.clear();
        mActivity.setBstbDestroyed(true);
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, 1920, 1080);
        assertEquals(List.of("clearBSTB", "setDumpable 4 1", "initBSTB 1920x1080"), ShadowBSTBNative.CALLS);
        assertFalse(mActivity.isBstbDestroyed());
    }

    @Test
    public void webViewShowsWithMarginsLoadsAndFiltersUrls() {
        BSTBWebView webView = mActivity.getWebView();
        View group = mFrame.getChildAt(2);
        mActivity.setWebViewVisible(true, 10, 20, 30, 40);
        assertEquals(View.VISIBLE, group.getVisibility());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((View) webView.getParent()).getLayoutParams();
        assertEquals(List.of(10, 20, 30, 40), List.of(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));

        webView.loadUrlAsync(mActivity, "https://portal.example/tv");
        assertEquals("https://portal.example/tv", shadowOf(webView).getLastLoadedUrl());
        // A client of its own: the app's singleton may predate this test's shadows.
        BSTBWebViewClient client = new BSTBWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/a"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));

        webView.goBackAsync(mActivity, new JNIJavaRequest(7));
        assertEquals(List.of("fail 7"), ShadowJNIJavaRequest.CALLS);

        final boolean[] cancelled = {false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        mActivity.setWebViewVisible(false, 0, 0, 0, 0);
        assertEquals(View.GONE, group.getVisibility());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void progressBarHidesWhenLoadingCompletes() {
        BSTBWebView webView = mActivity.getWebView();
        ProgressBar bar = (ProgressBar) ((ViewGroup) webView.getParent()).getChildAt(1);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void videoSurfaceFitsTheVideoToTheWindow() {
        Rect window = mActivity.getWindowManager().getCurrentWindowMetrics().getBounds();
        assertEquals(window.width(), mActivity.getDisplaySize().x);
        assertEquals(window.height(), mActivity.getDisplaySize().y);
        int width = window.width();
        int height = window.height();

        // wider than the window: fits the width
        assertEquals(List.of(width, width * 9 / 16, 0, (height - width * 9 / 16) / 2), layout(1920, 1080, 0));
        // narrower than the window: fits the height
        assertEquals(List.of(height / 10, height, (width - height / 10) / 2, 0), layout(height / 10, height, 0));
        // the window's aspect within 0.1: fills it
        assertEquals(List.of(width, height), layout(width + 4, height, 0).subList(0, 2));
        assertEquals(List.of(width, height, 0, 0), layout(1920, 1080, 1));
        int zoomedWidth = (int) (width * 4.0 / 3.0);
        int zoomedHeight = (int) (width * 9 / 16 * 4.0 / 3.0);
        assertEquals(List.of(zoomedWidth, zoomedHeight, (width - zoomedWidth) / 2, (height - zoomedHeight) / 2),
                layout(1920, 1080, 2));

        mActivity.changeSurfaceSizeForced(960, 540, 480, 270);
        assertEquals(List.of((int) (960 * (width / 1920f)), (int) (540 * (height / 1080f)),
                (int) (480 * (width / 1920f)), (int) (270 * (height / 1080f))), params());
    }

    @Test
    public void surfaceIsRecreatedAndClearedOnPause() {
        FrameLayout videoLayout = (FrameLayout) mFrame.getChildAt(0);
        View before = videoLayout.getChildAt(0);
        mActivity.recreateSurface();
        assertEquals(1, videoLayout.getChildCount());
        assertNotSame(before, videoLayout.getChildAt(0));

        ShadowBSTBNative.CALLS.clear();
        mActivity.onPause();
        assertEquals(List.of("setSurfaceView false"), ShadowBSTBNative.CALLS);
        mActivity.onResume();
    }

    @Test
    public void memoryRootAndDateHelpers() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 2048;
        shadowOf((ActivityManager) mActivity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals(2048, mActivity.getMemoryInfo().totalMem);

        assertFalse(mActivity.getRootAccess());
        Signature platform = new Signature("0102");
        PackageInfo android = new PackageInfo();
        android.packageName = "android";
        android.signatures = new Signature[]{platform};
        PackageManager pm = mActivity.getPackageManager();
        shadowOf(pm).installPackage(android);
        assertFalse(mActivity.getRootAccess());
        shadowOf(pm).getInternalMutablePackageInfo(mActivity.getPackageName()).signatures = new Signature[]{platform};
        assertTrue(mActivity.getRootAccess());

        String onlyMonth = ((SimpleDateFormat) BSTBActivity.getDateInstanceOnlyMonth(DateFormat.LONG, Locale.US)).toPattern();
        assertEquals("MMMM", onlyMonth);
        String withoutYears = ((SimpleDateFormat) BSTBActivity.getDateInstanceWithoutYears(DateFormat.FULL, Locale.US)).toPattern();
        assertEquals("EE, MMMM d", withoutYears);
    }

    private void press(int keyCode) {
        mActivity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mActivity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private List<Integer> layout(int videoWidth, int videoHeight, int aspectMode) {
        mActivity.setCurrentVideoSize(videoWidth, videoHeight);
        mActivity.updateSurfaceSizeByAspectRatio(aspectMode);
        return params();
    }

    private List<Integer> params() {
        View surface = ((FrameLayout) mFrame.getChildAt(0)).getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        return List.of(params.width, params.height, params.leftMargin, params.topMargin);
    }
}
