/*
 * Owns the view that video is drawn into: a SurfaceView on most devices, or a TextureView wrapper
 * on one device model. When the surface is created, it hands that surface to BSTBNative and marks
 * itself active; onPause clears the native surface again. Callers report the video size with
 * setCurrentVideoSize, which fits it to the window. After that, updateSurfaceSizeByAspectRatio
 * resizes and centres the view for the chosen mode. Alternatively, changeSurfaceSizeForced sets an
 * explicit rectangle, which is stored and reapplied each time the surface is recreated.
 */
package com.talnemex.bstb.zorder

import android.annotation.TargetApi
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.talnemex.bstb.BSTBNative
import kotlin.math.abs

@Suppress("DEPRECATION")
class BSTBVideoSurfaceView(private val context: Context, private val windowWidth: Int, private val windowHeight: Int) :
    SurfaceHolder.Callback {
    /**
     * Set true when a surface is created and false in onPause; while false,
     * changeSurfaceSizeForced only stores its layout until onSurfaceCreated applies it.
     */
    @JvmField
    var isInActiveState: Boolean = false

    /**
     * After createView exactly one of surfaceView and surfaceTexture is non-null; resetView clears
     * both.
     */
    private var surfaceView: SurfaceView? = null
    private var surfaceTexture: VideoSurfaceTexture? = null
    /**
     * Only changeSurfaceSizeForced writes this, so layouts from updateSurfaceSize are not
     * reapplied when the surface is recreated.
     */
    private var layoutParams: FrameLayout.LayoutParams? = null
    /**
     * After setCurrentVideoSize these hold the size fitted to the window, not the raw video size.
     */
    private var currentVideoHeight = 0
    private var currentVideoWidth = 0
    private var currentVideoAspect = VideoAspectStatus.ASPECT_IN
    private val isChangeAspectRatioPossible = true

    init {
        Log.i(TAG, "Window size = $windowWidth x $windowHeight")
        createView()
    }

    private fun bringLayoutParamsToCenter(layoutParams: FrameLayout.LayoutParams) {
        // Example: width 1350 in a 1920 window gives leftMargin 285; a view larger than the window
        // gets negative margins and overflows equally on both sides.
        val leftMargin = (windowWidth - layoutParams.width) / 2
        val topMargin = (windowHeight - layoutParams.height) / 2
        layoutParams.leftMargin = leftMargin
        layoutParams.topMargin = topMargin
    }

    private fun changeSurfaceLayout(layoutParams: FrameLayout.LayoutParams?) {
        val view = getView()
        if (view != null && layoutParams != null) {
            view.measure(0, 0)
            // Reassigning the params through the setter requests a new layout, which is needed
            // because the same params object was edited in place.
            view.layoutParams = layoutParams
            view.invalidate()
        }
    }

    @Suppress("DEPRECATION")
    private fun changeSurfaceSize(width: Int, height: Int) {
        val layoutParams = getLayoutParams(width, height)
        changeSurfaceLayout(layoutParams)
    }

    // Scales sizes and margins given for a 1920x1080 screen to the current window.
    private fun convertFromFullHDToCurrentWindowSize(layoutParams: FrameLayout.LayoutParams) {
        // Example: in a 1280x720 window the coefficients are about 0.667, so a width of 960
        // becomes 640 and a leftMargin of 300 becomes 200.
        val widthCoeff = windowWidth / 1920.0f
        val heightCoeff = windowHeight / 1080.0f
        layoutParams.width = (layoutParams.width * widthCoeff).toInt()
        layoutParams.leftMargin = (layoutParams.leftMargin * widthCoeff).toInt()
        layoutParams.height = (layoutParams.height * heightCoeff).toInt()
        layoutParams.topMargin = (layoutParams.topMargin * heightCoeff).toInt()
    }

    @Suppress("DEPRECATION")
    private fun createView() {
        val deviceToUseTextureView = "X4-43Pro"
        // Exact match on Build.MODEL; every other model gets a SurfaceView.
        if (TextUtils.equals(Build.MODEL, deviceToUseTextureView)) {
            surfaceTexture = VideoSurfaceTexture(context)
        } else {
            surfaceView = SurfaceView(context)
            val holder = surfaceView!!.holder
            // These holder callbacks drive onSurfaceCreated, which registers the surface with
            // native code.
            holder.addCallback(this)
        }
    }

    private fun fitCurrentVideoSizeToDisplaySize() {
        val displayAspect = windowWidth.toFloat() / windowHeight

        val videoSizeRate = 0.1f
        val videoAspect = currentVideoWidth.toFloat() / currentVideoHeight
        Log.i(
            TAG,
            "fitCurrentVideoSizeToDisplaySize:: WindowHeight=$windowHeight " +
                    "WindowWidth=$windowWidth CurrentVideoHeight=$currentVideoHeight CurrentVideoWidth=$currentVideoWidth"
        )

        // Example with a 1920x1080 window: 1280x720 video (aspect 1.777) is within 0.1 of the
        // window aspect and fills it; 720x576 video (aspect 1.25) is narrower, so height becomes
        // 1080 and width 1350.
        if (abs(displayAspect - videoAspect) < videoSizeRate) {
            currentVideoHeight = windowHeight
            currentVideoWidth = windowWidth
        } else if (displayAspect > videoAspect) {
            currentVideoHeight = windowHeight
            currentVideoWidth = (currentVideoHeight * videoAspect).toInt()
        } else {
            currentVideoWidth = windowWidth
            currentVideoHeight = (currentVideoWidth / videoAspect).toInt()
        }
    }

    private fun getLayoutParams(width: Int, height: Int): FrameLayout.LayoutParams? {
        val layoutParams = getLayoutParams(width, height, 0, 0, false)
        if (layoutParams != null) {
            bringLayoutParamsToCenter(layoutParams)
        }

        return layoutParams;
    }

    private fun getLayoutParams(
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        itIsFullHDVideo: Boolean
    ): FrameLayout.LayoutParams? {
        val view = getView();
        return if (view != null) {
            // A zero dimension returns null, and changeSurfaceLayout ignores null params, so the
            // view keeps its current layout.
            if (width * height == 0) {
                Log.e(TAG, "getLayoutParams: invalid video size")
                return null
            }
            // The view must already carry FrameLayout.LayoutParams, since this unchecked cast
            // throws otherwise; the existing params object is edited in place.
            val layoutParams: FrameLayout.LayoutParams = view.layoutParams as FrameLayout.LayoutParams
            layoutParams.width = width;
            layoutParams.height = height;
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;

            if (itIsFullHDVideo) {
                convertFromFullHDToCurrentWindowSize(layoutParams)
            }
            layoutParams
        } else null
    }

    private val surface: Surface?
        get() {
            // The SurfaceView's surface takes precedence, with the TextureView's surface as the
            // fallback.
            val holder = surfaceView?.holder
            val surface = holder?.surface
            return if (surface != null) {
                surface
            } else {
                val surfaceTexture = this.surfaceTexture
                surfaceTexture?.surface
            }
        }

    private fun onSurfaceChanged(format: Int, width: Int, height: Int) {
        Log.i(TAG, "onSurfaceChanged $width x $height")
    }

    private fun onSurfaceCreated() {
        Log.i(TAG, "surfaceCreated")
        isInActiveState = true
        BSTBNative.setSurfaceView(surface)
        changeSurfaceLayout(layoutParams)
    }

    private fun onSurfaceDestroyed() {
        Log.i(TAG, "surfaceDestroyed")
    }

    private fun updateSurfaceSize() {
        var width = 0
        var height = 0

        when (currentVideoAspect) {
            VideoAspectStatus.ASPECT_IN -> {
                width = currentVideoWidth
                height = currentVideoHeight
            }
            VideoAspectStatus.MOVIE_ZOOMED -> {
                // Example: fitted 1350x1080 becomes 1800x1440, which centring places at topMargin
                // -180, cropping the top and bottom.
                width = (currentVideoWidth * MOVIE_ZOOM_COEFF).toInt()
                height = (currentVideoHeight * MOVIE_ZOOM_COEFF).toInt()
            }
            VideoAspectStatus.FULLSCREEN -> {
                width = windowWidth
                height = windowHeight
            }
        }
        changeSurfaceSize(width, height)
    }

    fun changeSurfaceSizeForced(width: Int, height: Int, leftMargin: Int, topMargin: Int, itIsFullHDVideo: Boolean) {
        // A null result from an invalid size is stored too, so a later onSurfaceCreated applies
        // nothing.
        layoutParams = getLayoutParams(width, height, leftMargin, topMargin, itIsFullHDVideo)
        if (isInActiveState) {
            changeSurfaceLayout(layoutParams)
        }
    }

    fun getView(): View? {
        return surfaceView ?: surfaceTexture?.view
    }

    fun isChangeAspectRatioPossible(): Boolean {
        Log.i(TAG, "isChangeAspectRatioPossible mIsChangeAspectRationPossible=$isChangeAspectRatioPossible")
        return isChangeAspectRatioPossible;
    }

    fun onPause() {
        isInActiveState = false
        // Detaching native rendering first keeps it from drawing into a surface that may be torn
        // down.
        BSTBNative.setSurfaceView(null)
    }

    fun onResume() {
        surfaceView?.let {
            // The SurfaceView path re-runs creation by hand to re-register the surface and set the
            // active flag; the TextureView path waits for its listener.
            surfaceCreated(it.holder)
        }
    }

    fun refreshView() {
        resetView()
        createView()
    }

    fun resetView() {
        onPause()
        surfaceView?.holder?.let {
            // Removing the callback stops the discarded holder from calling back into this object.
            it.removeCallback(this)
        }
        surfaceView = null
        surfaceTexture = null
    }

    fun setCurrentVideoSize(width: Int, height: Int) {
        Log.i(TAG, "setCurrentVideoSize")
        currentVideoWidth = width
        currentVideoHeight = height

        fitCurrentVideoSizeToDisplaySize()
    }

    fun setVideoAspect(videoAspect: Int) {
        // Values are matched by ordinal (0 ASPECT_IN, 1 FULLSCREEN, 2 MOVIE_ZOOMED); any other
        // value falls back to ASPECT_IN.
        currentVideoAspect = VideoAspectStatus.values().find {
            it.ordinal == videoAspect
        } ?: VideoAspectStatus.ASPECT_IN
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        onSurfaceChanged(format, width, height)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        onSurfaceCreated()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        onSurfaceDestroyed()
    }

    fun updateSurfaceSizeByAspectRatio(videoAspect: Int) {
        setVideoAspect(videoAspect)
        updateSurfaceSize()
    }

    /**
     * Callers pass these as ordinals to setVideoAspect, so reordering the constants changes what
     * each integer means.
     */
    enum class VideoAspectStatus {
        ASPECT_IN,
        FULLSCREEN,
        MOVIE_ZOOMED
    }

    inner class VideoSurfaceTexture(context: Context) :
        TextureView.SurfaceTextureListener {
        private var textureView: TextureView = TextureView(context)

        init {
            textureView.surfaceTextureListener = this
        }

        val surface: Surface?
            get() {
                val surfaceTexture = textureView.surfaceTexture
                // Each access wraps the current SurfaceTexture in a new Surface, or yields null
                // before the texture is available.
                return surfaceTexture?.let { Surface(it) }
            }

        val view: View
            get() = textureView

        override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            Log.i(TAG, "onSurfaceTextureAvailable $surfaceTexture $width x $height")
            onSurfaceCreated()
        }

        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            Log.i(TAG, "onSurfaceTextureDestroyed")
            onSurfaceDestroyed()
            surfaceTexture.release()
            // Returning true tells TextureView that no rendering happens after this; the texture
            // is released just above.
            return true
        }

        override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            Log.i(TAG, "onSurfaceTextureSizeChanged")
            onSurfaceChanged(3, width, height)
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        }
    }

    companion object {
        private const val TAG = "BSTBVideoSurfaceView"
        /**
         * Zoom factor of 4/3 (about 1.333) that is applied to both fitted dimensions in
         * MOVIE_ZOOMED mode.
         */
        private const val MOVIE_ZOOM_COEFF = 4.0 / 3.0
    }
}
