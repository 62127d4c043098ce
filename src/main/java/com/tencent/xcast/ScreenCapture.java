/*
 * Streams the device screen to native code through the platform MediaProjection API. init()
 * registers a configuration receiver, and a permission result yields a projection. config() then
 * sets the capture size, and start() spins up an image thread, builds a VirtualDisplay feeding
 * either an ImageReader or a SurfaceTextureHolder, and arms a Choreographer frame callback on that
 * thread. Each doFrame, limited to mCapFps, hands the newest RGBA frame or texture to native
 * methods keyed by mNativePtr. Rotation, found by broadcast or 500 ms polling, is reported to
 * native on the main thread and rebuilds the display with swapped sides; stop() and uninit() tear
 * this down.
 */
package com.tencent.xcast;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.tencent.avlab.sdk.Platform;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

/**
 * Requires API 21 for MediaProjection. Implements FrameCallback so doFrame is driven by the image
 * thread's Choreographer, since Choreographer.getInstance() returns the instance bound to the
 * calling thread's looper.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final public class ScreenCapture implements Choreographer.FrameCallback {
    protected static final String TAG = "ScreenCapture";
    /**
     * Returned by createVirtualDisplay, and so by config and start, when the projection yields no
     * VirtualDisplay; onConfigurationChanged logs only this code.
     */
    private static final int VIRTUAL_DISPLAY_CREATE_FAIL = -3;
    /**
     * maxImages of the ImageReader; the listener closes its previously held image before
     * acquiring, so this class holds at most one at a time.
     */
    private static final int MAX_IMAGES = 5;
    /**
     * Message codes for ImageThreadHandler; they must run on the image thread because the frame
     * callback belongs to that thread's Choreographer.
     */
    private static final int MSG_START_CAPTURE = 3;
    private static final int MSG_STOP_CAPTURE = 4;
    private static final int MSG_DETECT_ROTATE = 5;

    /**
     * Texture-mode sink callback: marks that the texture holds a new frame so the next doFrame
     * forwards it once, and counts frames for the stop() log.
     */
    private class SurfaceTextureHandler implements SurfaceTextureHolder.EventCallback {

        @Override
        public void onFrameAvailable(SurfaceTextureHolder texHolder, SurfaceTexture surfaceTexture) {
            synchronized(mImageReaderLock) {
                mTextureFrameAvailable = true;
                mImageAvailableFrameCount += 1;
            }
        }

        @Override
        public void onRelease(SurfaceTextureHolder holder) {

        }

    }

    /**
     * Runs on mImageHandlerThread: MSG_START_CAPTURE arms the frame callback on this thread's
     * Choreographer, MSG_STOP_CAPTURE disarms it and ends the thread, and MSG_DETECT_ROTATE polls
     * rotation every 500 ms.
     */
    private class ImageThreadHandler extends Handler {
        ImageThreadHandler(Looper looper) {
            super(looper);
        }

        @WorkerThread
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_CAPTURE:
                    Choreographer.getInstance().postFrameCallback(ScreenCapture.this);
                    break;
                // This runs on the image thread's own looper. quitSafely lets already-queued
                // messages finish, and then the thread ends, which lets the wait in stopCapture
                // return.
                case MSG_STOP_CAPTURE:
                    Choreographer.getInstance().removeFrameCallback(ScreenCapture.this);
                    removeMessages(MSG_DETECT_ROTATE);
                    mImageHandlerThread.quitSafely();
                    synchronized (mImageReaderLock) {
                        mCapturing = false;
                    }
                    break;
                // Polling reschedules itself until a configuration broadcast has arrived while the
                // app was not foreground; from then on the receiver alone reports rotation and the
                // chain ends here.
                case MSG_DETECT_ROTATE:
                    boolean supportConfigureChanged;
                    synchronized (mConfigureChangedLock) {
                        supportConfigureChanged = mSupportConfigureChanged;
                    }
                    if (supportConfigureChanged) {
                        Platform.logInfo("remove.rotate.detector");
                    } else {
                        detectRotate();
                        sendEmptyMessageDelayed(MSG_DETECT_ROTATE, 500);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * ImageReader mode: keeps only the newest image in mLastImage for doFrame to consume; it runs
     * on the image thread because it is registered with mImageHandler.
     */
    private class InternalImageReaderListener implements ImageReader.OnImageAvailableListener {
        private long mLastAvailableTime = 0;
        @WorkerThread
        @Override
        public void onImageAvailable(ImageReader imageReader) {

            // createVirtualDisplay zeroes this cost, so each new display logs the time from its
            // creation to its first image, e.g. first image 120 ms after creation logs
            // first.frame.cost.120ms.
            if (mImageAvailableFirstFrameCost == 0) {
                mImageAvailableFirstFrameCost = System.currentTimeMillis() - mDisplayCreateTime;
                Platform.logInfo(String.format(Locale.CHINA, "first.frame.cost.%dms", mImageAvailableFirstFrameCost));
            }

            if (Platform.isDebugBuild && Platform.isLogLevel(5) && mImageAvailableFrameCount % 100 == 0) {
                long now = System.currentTimeMillis();
                Platform.logInfo(String.format(Locale.CHINA, "actual.delay.%dms", now - mLastAvailableTime));
                mLastAvailableTime = now;
            }

            synchronized (mImageReaderLock) {
                // A callback from a reader already replaced by createVirtualDisplay, or one
                // arriving after capture stopped, is ignored without acquiring.
                if (mImageReader != imageReader || !mCapturing) {
                    return;
                }

                // An image doFrame has not taken yet is dropped so only the latest is kept and the
                // reader's five slots do not fill up.
                if (mLastImage != null) {
                    mLastImage.close();
                }

                Image image = null;

                try {
                    // acquireLatestImage also discards older queued images; an
                    // IllegalStateException leaves image null, so mLastImage stays empty until the
                    // next callback.
                    image = mImageReader.acquireLatestImage();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                mLastImage = image;

                if (mLastImage != null) {
                    mImageAvailableFrameCount++;
                    return;
                }
            }
        }
    }

    /**
     * Logs lifecycle events of one VirtualDisplay under its name; String.valueOf turns a null name
     * into the text null rather than throwing.
     */
    private static class InternalVirtualDisplayCallback extends VirtualDisplay.Callback {
        String mDisplayName;

        InternalVirtualDisplayCallback(String name, ScreenCapture capture) {
            mDisplayName = String.valueOf(name);
        }

        @Override
        public void onPaused() {
            Platform.logInfo(String.format("virtual.display.%s.paused", mDisplayName));
        }

        @Override
        public void onResumed() {
            Platform.logInfo(String.format("virtual.display.%s.resumed", mDisplayName));
        }

        @Override
        public void onStopped() {
            Platform.logInfo(String.format("virtual.display.%s.stopped", mDisplayName));
        }
    }

    /**
     * True only when a running process with this app's process name has foreground importance;
     * false when the activity service is unavailable.
     */
    private boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(mContext.getApplicationInfo().processName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Detaches the sink surface before releasing the display; each step has its own try so a
     * failure in the first still lets release run, and errors are logged at level 3.
     */
    private void releaseVirtualDisplay(VirtualDisplay virtualDisplay) {
        try {
            virtualDisplay.setSurface(null);
        } catch (Exception e) {
            Platform.log(3, e.toString());
        }
        try {
            virtualDisplay.release();
        } catch (Exception e) {
            Platform.log(3, e.toString());
        }
    }

    /**
     * Called on the image thread when the system stops the projection. Being synchronized, it
     * cannot run while start, stop, config or uninit are rebuilding the display; it frees only the
     * display and projection, and the image thread keeps running until stopCapture.
     */
    private synchronized void onMediaProjectionStop() {
        if (mVirtualDisplay != null) {
            releaseVirtualDisplay(mVirtualDisplay);
            mVirtualDisplay = null;
            Platform.logInfo("virtual.display.stop");
        }

        if (mMediaProjection != null) {
            // The field is cleared before stopping, so config and start see no projection;
            // unregistering first means this stop is not reported back to this callback.
            MediaProjection mediaProjection = mMediaProjection;
            mMediaProjection = null;
            mediaProjection.unregisterCallback(mMediaProjCallback);
            mediaProjection.stop();
        }
    }

    private MediaProjectionManager mMediaProjectionManager;
    private WindowManager mWindowMgr;
    /**
     * Last rotation value seen, guarded by mRotateLock; detectRotate compares against it and
     * onConfigurationChanged passes it to native as the old value.
     */
    private int mRotate;
    private final Object mRotateLock = new Object();
    /**
     * Opaque handle passed first to every native callback; uninit sets it to 0.
     */
    private long mNativePtr;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjection mMediaProjection;
    /**
     * Incremented per display so names run ScreenCapture-0, ScreenCapture-1 and so on.
     */
    private int mDisplayIndex;
    private HandlerThread mImageHandlerThread;
    private Handler mImageHandler;
    private InternalImageReaderListener mReaderListener;
    private int mCapWidth;
    private int mCapHeight;
    private int mCapFps = 15;
    /**
     * mScreenSize is refreshed from the real display size on every forwarded frame and
     * configuration change; mDisplayMetrics is filled by config and supplies the display density.
     */
    private Point mScreenSize = new Point();
    private DisplayMetrics mDisplayMetrics = new DisplayMetrics();
    /**
     * Fixed per instance, so only one kind of sink ever exists and createVirtualDisplay only needs
     * to release that kind.
     */
    private final boolean mUseSurfaceTexture;
    private boolean mTextureFrameAvailable;
    private SurfaceTextureHolder mSurfaceTextureHolder = null;
    /**
     * Guards mImageReader, mLastImage, mSurfaceTextureHolder, mTextureFrameAvailable and every
     * write of mCapturing, which the image thread and the caller's thread both touch.
     */
    private final Object mImageReaderLock = new Object();
    private ImageReader mImageReader = null;
    private Image mLastImage = null;
    /**
     * doFrame statistics: delays are milliseconds between consecutive forwarded vsync times, and
     * the minimum starts at Integer.MAX_VALUE so the first measured delay replaces it.
     */
    private long mFpsFrameCount;
    private long mFpsLastFrameCount;
    private long mFpsLastFrameTimeNS;
    private long mFpsFirstFrameCost;
    private long mFpsTotalActualDelay;
    private long mFpsTotalFrameCount;
    private long mFpsMaxActualDelay;
    private long mFpsMinActualDelay = Integer.MAX_VALUE;
    /**
     * Counted by both the texture callback and the ImageReader listener; stopCapture zeroes it.
     */
    private long mImageAvailableFrameCount;
    private long mImageAvailableFirstFrameCost;
    private long mDisplayCreateTime;
    /**
     * Set by init once the receiver is registered; config refuses sizes until then.
     */
    private boolean mCaptureHasInit;
    /**
     * True from createVirtualDisplay until stopCapture, uninit or MSG_STOP_CAPTURE; doFrame and
     * the listener drop work while it is false.
     */
    private volatile boolean mCapturing = false;
    /**
     * Saved permission result; start() uses it to recreate the projection after stopCapture or the
     * system ended it, and uninit clears the data so start() then returns -1.
     */
    private int mPermissionRetCode;
    private Intent mPermissionRetData = null;
    private MediaProjection.Callback mMediaProjCallback = new MediaProjection.Callback() {
        @WorkerThread
        @Override
        public void onStop() {
            Platform.logInfo("MediaProjection.onStop");
            onMediaProjectionStop();
        }
    };
    /**
     * Guards mSupportConfigureChanged, written by the main-thread receiver and read by the image
     * thread and start(); it is set once and never cleared.
     */
    private final Object mConfigureChangedLock;
    /**
     * Lets detectRotate on the image thread run onConfigurationChanged on the main thread.
     */
    private Handler mMainHandler;
    private boolean mSupportConfigureChanged = false;
    private Context mContext;
    private ConfigurationChangedReceiver mReceiver;
    /**
     * Runs on the main thread. A broadcast received while the app is not foreground sets
     * mSupportConfigureChanged, which ends rotation polling; every configuration broadcast goes on
     * to onConfigurationChanged.
     */
    private class ConfigurationChangedReceiver extends BroadcastReceiver {

        @MainThread
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                // The unlocked read skips the lock and the process scan once the flag is set; this
                // receiver is its only writer.
                if (!mSupportConfigureChanged) {
                    synchronized (mConfigureChangedLock) {
                        if (!isAppForeground()) {
                            Platform.logInfo(String.format("SupportConfigureChanged.%b", mSupportConfigureChanged));
                            mSupportConfigureChanged = true;
                        }
                    }
                }
                onConfigurationChanged();
            }
        }
    }

    /**
     * Stores the native handle and sink mode, looks up the window and projection services and
     * takes the current rotation as the baseline for change detection; registering the receiver is
     * left to init().
     */
    @WorkerThread
    private ScreenCapture(Context context, long nativePtr, boolean useSurfaceTexture) {
        mConfigureChangedLock = new Object();
        mContext = context;
        mNativePtr = nativePtr;
        mUseSurfaceTexture = useSurfaceTexture;

        mWindowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mMediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mReaderListener = new InternalImageReaderListener();
        final Display display = mWindowMgr.getDefaultDisplay();
        mRotate = display.getRotation();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Runs on the main thread, from the receiver or from detectRotate's post. Holding mRotateLock
     * keeps the rotation read, the native notice and the mRotate update together against
     * detectRotate reading mRotate on the image thread.
     */
    @MainThread
    private void onConfigurationChanged() {
        synchronized (mRotateLock) {
            int rotate = refreshScreenSizeAndRotate();

            Platform.logDebug(String.format(Locale.CHINA, "config.changed.%dx%d." +
                    "screen.%dx%d.start", mCapWidth, mCapHeight, mScreenSize.x, mScreenSize.y));

            // Native sees old and new rotation before the display is rebuilt; the call is made
            // even when both are equal.
            onCaptureRotateChanged(mNativePtr, mRotate, rotate);
            mRotate = rotate;

            if (mVirtualDisplay != null) {
                // swap the capture size when its orientation no longer matches the screen
                int width;
                int height;
                // Example: capture 1280x720 and the screen turns to 1080x1920 portrait, so
                // orientations disagree and config gets 720x1280. A screen with equal sides always
                // takes the swap branch.
                if ((mScreenSize.x > mScreenSize.y && mCapWidth > mCapHeight) ||
                        (mScreenSize.x < mScreenSize.y && mCapWidth < mCapHeight)) {
                    width = mCapWidth;
                    height = mCapHeight;
                } else {
                    height = mCapWidth;
                    width = mCapHeight;
                }

                // config returns 0 early when the size is unchanged, so a change that keeps
                // orientation does not rebuild the display.
                if (config(width, height) == VIRTUAL_DISPLAY_CREATE_FAIL) {
                    Platform.log(3, "config.fail.while.screen.changed");
                }
            }

            Platform.logDebug(String.format(Locale.CHINA, "config.changed.%dx%d." +
                    "screen.%dx%d.rotate.%d", mCapWidth, mCapHeight, mScreenSize.x, mScreenSize.y, rotate));
        }
    }

    /**
     * Runs on the image thread every 500 ms and only compares and posts; mRotate changes when the
     * posted call runs, so a poll before that may post again.
     */
    private void detectRotate() {
        synchronized (mRotateLock) {
            if (mWindowMgr.getDefaultDisplay().getRotation() != mRotate) {
                Platform.logInfo("detect.rotate.changed");
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConfigurationChanged();
                    }
                });
            }
        }
    }

    /**
     * The texture variant passes the holder and capture size, the buffer variant one RGBA plane
     * with its strides; both pass left offset 0 and the current real screen size.
     */
    private static native void onCaptureFrameSurface(long nativePtr, SurfaceTextureHolder surface, int textureWidth, int textureHeight, int left, int screenWidth, int screenHeight);

    @WorkerThread
    private static native void onCaptureFramesAvailable(long nativePtr, ByteBuffer frames, int width, int height, int pixelStride, int rowStride, int left, int screenWidth, int screenHeight);

    private static native void onCaptureRotateChanged(long nativePtr, int lastRotate, int currentRotate);

    /**
     * Runs on the image thread once per vsync while capturing. It reposts before the fps check, so
     * skipped vsyncs keep the chain alive, and returns without reposting once mCapturing is false,
     * which ends the chain.
     */
    @WorkerThread
    @Override
    public void doFrame(long frameTimeNanos) {
        synchronized(mImageReaderLock) {
            if (!mCapturing) {
                return;
            }
        }

        Choreographer.getInstance().postFrameCallback(this); // repost

        long captureStart = System.nanoTime();

        // Example: at 15 fps the gap is 1000000000/15 = 66666666 ns, so vsyncs within about 66.7
        // ms of the last forwarded one are skipped. setFps keeps mCapFps at least 1, so this never
        // divides by zero.
        if (mFpsLastFrameTimeNS + 1000000000/mCapFps > captureStart) { // fps limit
            return;
        }

        // The screen size is refreshed here so the orientation checks below use the current
        // screen, not the one at config time.
        refreshScreenSizeAndRotate();

        synchronized(mImageReaderLock) {
            if (mUseSurfaceTexture && mSurfaceTextureHolder != null) {
                // Forwards only if the texture got a frame since the last forward; clearing the
                // flag keeps an unchanged texture from being sent twice.
                if (mTextureFrameAvailable) {
                    onCaptureFrameSurface(mNativePtr, mSurfaceTextureHolder, mCapWidth, mCapHeight, 0, mScreenSize.x, mScreenSize.y);
                    mFpsFrameCount++;
                    mTextureFrameAvailable = false;
                }
            } else {
                // Taking the image and clearing the field under the lock keeps the listener from
                // closing it while native reads it, and each image is forwarded at most once.
                Image lastFrame = mLastImage;
                mLastImage = null;

                if (lastFrame != null) {
                    int w = lastFrame.getWidth();
                    int h = lastFrame.getHeight();

                    // Drops an image whose orientation disagrees with the screen, e.g. 1280x720
                    // while the screen is 1080x1920; a square image or square screen always
                    // passes.
                    if ((w > h && mScreenSize.x < mScreenSize.y) ||
                            (w < h && mScreenSize.x > mScreenSize.y)) {
                        lastFrame.close();
                        Platform.logDebug(String.format(Locale.CHINA, "image.size.%dx%d." +
                                "mismatch.screen.%dx%d", w, h, mScreenSize.x, mScreenSize.y));
                    } else {
                        // record first frame cost
                        if (mFpsFirstFrameCost == 0) {
                            mFpsFirstFrameCost = System.currentTimeMillis() - mDisplayCreateTime;
                            Platform.logInfo(String.format(Locale.CHINA, "first.frame.cost.%dms", mFpsFirstFrameCost));
                        }

                        // RGBA_8888 has one plane. Rows can be padded beyond width times pixel
                        // stride, so both strides go to native; the buffer belongs to the image
                        // and close() follows the call, so native must finish reading within it.
                        Image.Plane bgra = lastFrame.getPlanes()[0];
                        int ps = bgra.getPixelStride();
                        int rs = bgra.getRowStride();

                        onCaptureFramesAvailable(mNativePtr, bgra.getBuffer(), w, h, ps, rs, 0, mScreenSize.x, mScreenSize.y);

                        mFpsFrameCount++;

                        lastFrame.close();
                    }
                }
            }
        }

        long captureEnd = System.nanoTime();
        long captureCost = captureEnd - captureStart;
        // Delays use the previous forwarded vsync time; when none exists yet only the time is
        // recorded. Example: forwards 66 ms apart give actualDelay 66, updating min, max and the
        // total averaged in stop().
        long lastFrameTimeNS = mFpsLastFrameTimeNS;
        long actualDelay = 0;

        if (lastFrameTimeNS > 0) {
            actualDelay = (captureStart - lastFrameTimeNS) / 1000000;

            if (actualDelay > mFpsMaxActualDelay) {
                mFpsMaxActualDelay = actualDelay;
            }

            if (actualDelay < mFpsMinActualDelay) {
                mFpsMinActualDelay = actualDelay;
            }

            mFpsTotalActualDelay += actualDelay;
            mFpsTotalFrameCount++;
        }

        // The check also passes while the count is 0, as on the first forwarded frame.
        if (Platform.isDebugBuild && mFpsTotalFrameCount % 100 == 0) {
            Platform.logDebug(String.format(Locale.CHINA, "cost.%dms.actual_delay.%dms" +
                            ".vysnc_delay.%d.ms.fps.%d", captureCost / 1000000, actualDelay,
                    (captureStart - frameTimeNanos) / 1000000, mCapFps));
        }

        // The vsync time, not captureStart, is the reference for the next fps check and delay.
        mFpsLastFrameTimeNS = frameTimeNanos;
    }

    /**
     * Registers the configuration receiver once; repeated calls do nothing, and every call returns
     * 0.
     */
    @WorkerThread
    public synchronized int init() {
        if (!mCaptureHasInit) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
            mReceiver = new ConfigurationChangedReceiver();
            mContext.registerReceiver(mReceiver, intentFilter);
            mCaptureHasInit = true;
        }
        return 0;
    }

    /**
     * Clamps to at least 1, so 0 or -5 become 1 fps; doFrame divides by it for the frame gap.
     */
    public synchronized void setFps(int fps) {
        mCapFps = Math.max(fps, 1);
    }

    /**
     * Unregisters the receiver, stops capture, frees the sink and drops the native handle and
     * permission data, so a later start() returns -1 until a new permission result is set.
     */
    @WorkerThread
    public synchronized void uninit() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        stopCapture();
        synchronized(mImageReaderLock) {
            if (mSurfaceTextureHolder != null) {
                if (Platform.isDebugBuild) {
                    // The count returned by release() is only logged, and only in debug builds.
                    int ref = mSurfaceTextureHolder.release();
                    Platform.logInfo(String.format(Locale.CHINA, "mSurfaceTextureHolder.release.count.%d", ref));
                } else {
                    mSurfaceTextureHolder.release();
                }
                mSurfaceTextureHolder = null;
            }

            mCapturing = false;

            if (mLastImage != null) {
                mLastImage.close();
                mLastImage = null;
            }

            if (mImageReader != null) {
                mImageReader.setOnImageAvailableListener(null, null);
                mImageReader.close();
            }
        }

        mNativePtr = 0;
        mImageHandlerThread = null;
        mImageHandler = null;
        mCaptureHasInit = false;
        mPermissionRetData = null;
    }

    /**
     * Stops any existing projection before requesting a new one from the permission result.
     * Returns false for null data, for an exception from the manager (logged, not thrown) or when
     * it yields null.
     */
    private boolean createMediaProjection(int resultCode, Intent data) {

        if (data == null) {
            return false;
        }

        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mMediaProjCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }

        try {
            mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
        } catch (Exception e) {
            Platform.log(3, e.toString());
        }

        if (mMediaProjection == null) {
            Platform.log(3, "get.media.projection.failed");
            return false;
        }
        return true;
    }

    /**
     * Keeps the permission result only if a projection could be made from it, returning 0, else
     * -1.
     */
    private synchronized int setPermissionResult(int resultCode, Intent data) {
        if (createMediaProjection(resultCode, data)) {
            mPermissionRetCode = resultCode;
            mPermissionRetData = data;
            return 0;
        }
        return -1;
    }

    /**
     * Builds the new sink outside the lock, then under mImageReaderLock swaps it in, frees the old
     * sink and display and creates a mCapWidth x mCapHeight VirtualDisplay feeding it. Returns -1
     * if the sink fails, VIRTUAL_DISPLAY_CREATE_FAIL if no display results, else 0 after posting
     * MSG_START_CAPTURE. mImageHandler must be set; start() and config() only call it then.
     */
    private int createVirtualDisplay() {
        int width = mCapWidth;
        int height = mCapHeight;
        Surface surface = null;
        SurfaceTextureHolder surfaceTextureHolder = null;
        ImageReader imageReader = null;
        long begin = System.currentTimeMillis();

        if (mUseSurfaceTexture) {
            EGLCore eglCore = new EGLCore();
            try {
                // The EGLCore is released in finally on every path, including success after the
                // holder has been built from it.
                if (!eglCore.createContext(EGLUtil.getOffscreenContext(), true)) {
                    throw new IllegalArgumentException("createContext.failed");
                }
                surfaceTextureHolder = new SurfaceTextureHolder(width, height, new SurfaceTextureHandler(), eglCore);
                surface = surfaceTextureHolder.getSurface();
            } catch (IllegalArgumentException e) {
                Platform.logError(e.toString());
                return -1;
            } finally {
                eglCore.release();
            }
        } else {

            // Only this path checks the size; since stopCapture zeroes mCapWidth and mCapHeight,
            // start() after a stop fails here with -1 unless config() sets a size first.
            if (width <= 0 || height <= 0) {
                Platform.logError(String.format(Locale.CHINA, "size.invalid.w.%d.h.%d", width, height));
                return -1;
            }

            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, MAX_IMAGES);
            // The listener runs on the image thread, the same thread as doFrame.
            imageReader.setOnImageAvailableListener(mReaderListener, mImageHandler);
            surface = imageReader.getSurface();
        }

        synchronized(mImageReaderLock) {
            if (mUseSurfaceTexture) {
                if (mSurfaceTextureHolder != null) {
                    mSurfaceTextureHolder.release();
                }
            } else {

                if (mLastImage != null) {
                    mLastImage.close();
                    mLastImage = null;
                }

                if (mImageReader != null) {
                    mImageReader.setOnImageAvailableListener(null, null);
                    mImageReader.close();
                }
            }

            mSurfaceTextureHolder = surfaceTextureHolder;
            mImageReader = imageReader;

            // Set before the display exists so the listener accepts its first image; if creation
            // fails it stays true until stopCapture, which start() runs on failure.
            mCapturing = true;

            mDisplayCreateTime = System.currentTimeMillis();
            mImageAvailableFirstFrameCost = 0;
            mFpsFirstFrameCost = 0;

            Platform.logInfo(String.format(Locale.CHINA, "create.image.reader.%dx%d.%dms",
                        width, height, System.currentTimeMillis() - begin));

            begin = System.currentTimeMillis();

            if (mVirtualDisplay != null) {
                releaseVirtualDisplay(mVirtualDisplay);
                mVirtualDisplay = null;
            }

            // Each display gets a fresh name, e.g. the third display created is ScreenCapture-2.
            String displayName = String.format(Locale.CHINA, "ScreenCapture-%d", mDisplayIndex++);

            try {
                // Density comes from mDisplayMetrics as filled in config(); display callbacks run
                // on the image thread.
                mVirtualDisplay = mMediaProjection.createVirtualDisplay(displayName,
                        width, height, mDisplayMetrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface,
                        new InternalVirtualDisplayCallback(displayName, this),
                        mImageHandler);
            } catch (Exception e) {
                Platform.log(3, String.format("fail.to.create.virtual.display.%s", e.toString()));
            }

            Platform.logInfo(String.format(Locale.CHINA, "create.virtual.display.%s.cost.%dms",
                    displayName, System.currentTimeMillis() - begin));

            if (mVirtualDisplay != null) {
                mImageHandler.sendEmptyMessage(MSG_START_CAPTURE);
            } else {
                Platform.logError(String.format(Locale.CHINA, "virtual.display.%s.null", displayName));
                return VIRTUAL_DISPLAY_CREATE_FAIL;
            }
        }

        return 0;
    }

    /**
     * Callable from any thread; synchronized with the lifecycle methods. Records the size and,
     * when the image thread exists, rebuilds the display at once; otherwise start() uses it.
     * Returns 0 for an ignored or unchanged size, -1 when refused, else createVirtualDisplay's
     * code.
     */
    @AnyThread
    private synchronized int config(int width, int height) {

        if (width < 1 || height < 1) {
            Platform.logInfo(String.format(Locale.CHINA, "invalid.capture.size.%d.%d", width, height));
            return 0;
        }

        if (width == mCapWidth && height == mCapHeight) {
            Platform.logInfo(String.format(Locale.CHINA, "size.%dx%d.not.changed", width, height));
            return 0;
        }

        // Before init(), without a permission result, or after the projection of a running capture
        // ended, the requested size is rejected. mCapWidth and mCapHeight are left unchanged.
        // After stop() the size is kept for start(), which recreates the projection.
        if (!mCaptureHasInit || mPermissionRetData == null || (mMediaProjection == null && mImageHandler != null)) {
            Platform.logInfo("config.uninited.or.no.permission");
            return -1;
        }

        int ret = 0;
        // On API 17 and later the real metrics cover the whole display including system
        // decorations; the density from them is used when the display is created.
        Display display = mWindowMgr.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(mDisplayMetrics);
        } else {
            display.getMetrics(mDisplayMetrics);
        }
        mCapWidth = width;
        mCapHeight = height;

        if (mImageHandler != null) {
            ret = createVirtualDisplay();
        }

        Platform.logDebug(String.format(Locale.CHINA, "config.new.size.%dx%d.rotate.%d",
                width, height, display.getRotation()));
        return ret;
    }


    /**
     * Called with this monitor held, from stop, uninit and start's failure path. mCapturing is
     * cleared first so doFrame and the listener stop forwarding; the frame callback is removed by
     * a message because Choreographer.getInstance() on this thread would return a different
     * instance.
     */
    @WorkerThread
    private void stopCapture() {

        synchronized(mImageReaderLock) {
            mCapturing = false;
        }

        if (mImageHandler != null) {
            mImageHandler.sendEmptyMessage(MSG_STOP_CAPTURE);
        }

        if (mVirtualDisplay != null) {
            releaseVirtualDisplay(mVirtualDisplay);
            mVirtualDisplay = null;
        }

        if (mMediaProjection != null) {
            MediaProjection mediaProjection = mMediaProjection;
            mMediaProjection = null;
            mediaProjection.unregisterCallback(mMediaProjCallback);
            mediaProjection.stop();
        }

        // This waits for MSG_STOP_CAPTURE to quit the looper. It is only reached after that
        // message was sent above, so it cannot wait forever on a live looper. wait() gives up the
        // monitor, so a projection onStop queued on the image thread before that message can
        // finish instead of blocking the thread.
        if (mImageHandlerThread != null) {
            try {
                while (mImageHandlerThread.isAlive()) {
                    wait(10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mImageHandlerThread = null;
            mImageHandler = null;
        }

        // Size and delay statistics reset so the next start needs a fresh config(); mFpsFrameCount
        // is kept, so the stop() log counts frames over all runs.
        mCapHeight = 0;
        mCapWidth = 0;
        mImageAvailableFrameCount = 0;
        mFpsTotalActualDelay = 0;
        mFpsTotalFrameCount = 0;
        mFpsMinActualDelay = Integer.MAX_VALUE;
        mFpsMaxActualDelay = 0;
    }

    /**
     * Needs a saved permission result (-1 otherwise) and recreates the projection if stopCapture
     * or the system ended it (-2 if that fails). Each call starts a new image thread and registers
     * the projection callback on it before building the display.
     */
    @WorkerThread
    public synchronized int start() {

        if (mPermissionRetData == null) {
            return -1;
        }

        if (mMediaProjection == null && !createMediaProjection(mPermissionRetCode, mPermissionRetData)) {
            return -2;
        }

        mImageHandlerThread = new HandlerThread(ScreenCapture.class.getSimpleName(), Process.THREAD_PRIORITY_DEFAULT);
        mImageHandlerThread.start();
        mImageHandler = new ImageThreadHandler(mImageHandlerThread.getLooper());

        mMediaProjection.registerCallback(mMediaProjCallback, mImageHandler);

        // On failure stopCapture ends the new thread and the projection before the code is
        // returned.
        int ret = createVirtualDisplay();
        if (ret != 0) {
            stopCapture();
            Platform.logError(String.format(Locale.CHINA, "createVirtualDisplay.failed.%d", ret));
            return ret;
        }

        boolean supportConfigureChanged;
        synchronized (mConfigureChangedLock) {
            supportConfigureChanged = mSupportConfigureChanged;
        }
        // Polling is skipped once configuration broadcasts are known to arrive.
        if (!supportConfigureChanged) {
            mImageHandler.sendEmptyMessage(MSG_DETECT_ROTATE);
        }

        Platform.logDebug(String.format(Locale.CHINA, "start.succ.%dx%d", mCapWidth, mCapHeight));

        return 0;
    }

    /**
     * Logs statistics before stopCapture resets them. Example: 6700 ms total over 100 measured
     * frames logs avg 67 ms; Math.max(count, 1) avoids division by zero when none were measured.
     */
    @WorkerThread
    public synchronized void stop() {
        Platform.logInfo(String.format(Locale.CHINA, "stop.min.delay.%dms.avg.delay." +
                        "%dms.frame.count.%d.frame.available.count.%d", mFpsMinActualDelay,
                mFpsTotalActualDelay / Math.max(mFpsTotalFrameCount, 1),
                mFpsFrameCount, mImageAvailableFrameCount));
        stopCapture();
    }

    /**
     * Fills mScreenSize with the real display size and returns the current rotation without
     * touching mRotate; callers decide whether to store it.
     */
    private int refreshScreenSizeAndRotate() {
        Display display = mWindowMgr.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(mScreenSize);
        } else {
            display.getSize(mScreenSize);
        }
        return display.getRotation();
    }
}
