/*
 * Runs a dedicated capture thread with its own Looper and an offscreen EGL context, and lets other
 * threads post callbacks to it, optionally blocking until each one finishes. The constructor
 * starts the thread, binds a Handler to it and registers an auto-rotate settings observer whose
 * change callbacks run on that thread. Queries made on the capture thread read rotation state from
 * the observer and from the default display. destroy() posts a cleanup task that releases EGL and
 * the observer, waits for it, then quits the Looper and joins the thread. Below API 18, where
 * Looper.quitSafely is missing, every posted task is tracked in a pending list so the Looper is
 * quit only after all of them have run.
 */
package com.tencent.xcast;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.AnyThread;
import android.support.annotation.WorkerThread;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.tencent.avlab.sdk.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class VideoCaptureContext {

    private static final String TAG = "VideoCaptureContext";

    /**
     * 【Looper#quitSafely】方法所在版本
     * {@see Requires API 18}*/
    private static final boolean gSupportQuitSafely = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    private static final boolean gDebug = Platform.debug();

    private static final int DELAY_CLEANUP_MILLIS = 1000;

    /**
     * 视频捕获线程
     * <p> Looper 准备好后在该线程上创建自定义的EGL环境
     * */
    private CaptureThread mCaptureThread;

    /**
     * 自定义的EGL环境(用于OpenGL ES)
     * */
    private EGLCoreContext mEglCore;

    /**
     * 视频捕获Handler
     * <p> 绑定在捕获线程的Looper上
     * */
    private Handler mCaptureHandler;

    /**
     * 设备屏幕自动旋转监听器
     * */
    private DeviceAutoRotationObserver mAutoRotateObserver;

    /**
     * 创建时传入的Context
     * */
    private Context mContext;

    /**
     * windowManager Display，
     * <p> 用于获取设备当前朝向的屏幕旋转角度
     * */
    private WindowManager mWindowMgr;
    /**
     * Fetched lazily on the capture thread by getDeviceOrientation and cached for later calls.
     */
    private Display mDefaultDisplay;

    /**
     * <p> 已分发到捕获线程、尚未执行完成的任务
     * <p> 仅在不支持 quitSafely 时使用，退出 Looper 前等待该列表清空
     * */
    private List<CaptureRunnable> mPending;
    /**
     * Null when quitSafely is available, so any code that locks it must first check
     * gSupportQuitSafely, as every use in this class does.
     */
    @SuppressWarnings("FieldMayBeStatic")
    private final Object mPendingLock;

    /**
     * 是否已加锁
     * */
    private boolean mLocked;

    /**
     * {@link #cleanupOnCaptureThread()} 之后，置为true
     * */
    private boolean mDestroyed;

    /**
     * 待执行的清理任务
     * */
    private Cleanup mCleanup;
    //--------------------------------------------------------------------------------------------//

    protected interface CaptureThreadCallback {
        /**
         * called on capture thread.
         * <p> 所有将被调到捕获线程去执行的异步任务，都将被定义为此种风格
         * @param ctx 当前视频捕获上下文
         * @param obj 任务参数
         * */
        void onCaptureThreadCallback(VideoCaptureContext ctx, Object obj);
    }
    //--------------------------------------------------------------------------------------------//

    private class Cleanup implements CaptureThreadCallback {

        /**
         * Set once the cleanup callback has started on the capture thread; after that hold() can
         * no longer cancel it.
         */
        private boolean mReleased = false;
        /**
         * Set by hold(); when true at the moment the callback runs, the cleanup is skipped.
         */
        private boolean mHolding = false;

        /**
         * Returns true and cancels the pending cleanup only if the callback has not run yet; the
         * check and the write share the Cleanup monitor, so they cannot interleave with the
         * callback's read.
         */
        public boolean hold() {
            synchronized (this) {
                if (!mReleased) {
                    return mHolding = true;
                }
            }
            return false;
        }

        @WorkerThread
        @Override
        public void onCaptureThreadCallback(VideoCaptureContext ctx, Object obj) {

            boolean holding;

            // The outer context lock is taken before the Cleanup lock, the same order destroy()
            // and unlock() use around hold(). Holding the outer lock also makes the field writes
            // in cleanupOnCaptureThread visible to available().
            synchronized (VideoCaptureContext.this) {
                synchronized (this) {
                    holding = mHolding;
                    mReleased = true;
                }

                if (!holding) {
                    cleanupOnCaptureThread();
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------//

    private class CaptureThread extends HandlerThread {

        private CaptureThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            // Runs after the Looper is prepared but before it starts looping, so the EGL context,
            // shared with the offscreen context from EGLUtil, exists before any posted task runs.
            mEglCore = new EGLCore();
            mEglCore.createContext(EGLUtil.getOffscreenContext(), false);
            mEglCore.createSurface(null);
        }
    }
    //--------------------------------------------------------------------------------------------//

    private class CaptureRunnable implements Runnable {

        CaptureThreadCallback callback;
        Object obj;
        boolean wake;

        /**
         * Read by the posting thread in waitFor and by the capture thread in run.
         */
        volatile boolean waitable;

        private CaptureRunnable(CaptureThreadCallback callback, Object obj, boolean waitable) {
            this.callback = callback;
            this.obj = obj;
            this.waitable = waitable;
        }

        /**
         * Blocks until run() has finished the callback. It loops because wait() may wake
         * spuriously, and an interrupt is printed and the wait resumed, so it never returns early.
         * Non-waitable tasks return at once.
         */
        private void waitFor() {
            if (waitable) {
                synchronized (this) {
                    while (!wake) try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void run() {
            // The callback runs under this runnable's monitor and wake is set under it too, so a
            // waiter either sees wake already true or is sleeping in wait() when notify() fires.
            if (waitable) {
                synchronized (this) {
                    callback.onCaptureThreadCallback(VideoCaptureContext.this, this.obj);
                    wake = true;
                    notify();
                }
            } else {
                callback.onCaptureThreadCallback(VideoCaptureContext.this, this.obj);
            }

            // On old APIs each task removes itself after running; the last removal wakes
            // destroy(), which is waiting to quit the Looper.
            if (!gSupportQuitSafely) {
                synchronized (mPendingLock) {
                    mPending.remove(this);
                    if (mPending.isEmpty()) {
                        mPendingLock.notify();
                    }
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------//

    /** 设备屏幕旋转角度监听器，监听屏幕的旋转角度 */
    private static class DeviceOrientationEventListener extends OrientationEventListener {

        int mOrientation;
        int mLastOrientation;

        public DeviceOrientationEventListener(Context context, int mode) {
            super(context, mode);
            mOrientation = 0;
            // Starts negative so the first reading is measured from 0.
            mLastOrientation = -25;
        }

        public int getOrientation() {
            return mOrientation;
        }

        @Override
        public void onOrientationChanged(int orientation) {

            // ORIENTATION_UNKNOWN stores a negative last value, so the next real reading is again
            // measured from 0.
            if (orientation == ORIENTATION_UNKNOWN) {
                mLastOrientation = orientation;
                return ;
            }

            if (mLastOrientation < 0) {
                mLastOrientation = 0;
            }

            // Readings within 20 degrees of the last accepted one are ignored. For example, with
            // last 0 a reading of 10 is dropped, while 50 is accepted and maps to 90. The
            // difference is linear, so 355 after 5 counts as a 350-degree change.
            if (orientation - mLastOrientation < 20 && orientation - mLastOrientation > -20) {
                return ;
            }

            mLastOrientation = orientation;

            // Buckets are 45–134 to 90, 135–224 to 180, 225–314 to 270, and 315–359 or 0–44 to 0.
            if (orientation <= 314 && orientation >= 45) {
                if (orientation < 135) {
                    mOrientation = 90;
                } else if (orientation < 225) {
                    mOrientation = 180;
                } else {
                    mOrientation = 270;
                }
            } else {
                mOrientation = 0;
            }
        }
    }
    //--------------------------------------------------------------------------------------------//

    /**
     * #distribute the state of rotation of device
     */
    private static class DeviceAutoRotationObserver extends ContentObserver {

        ContentResolver mResolver;
        boolean mAutoRotate;

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        DeviceAutoRotationObserver(Handler handler, Context context) {
            // The constructor passes the capture Handler here, so onChange runs on the capture
            // thread, where isDeviceAutoRotate reads the flag.
            super(handler);
            mResolver = context.getContentResolver();
            mAutoRotate = getAutoRotate();
        }

        private boolean getAutoRotate() {
            // The setting is 1 when auto-rotate is on; a missing value defaults to 0, meaning off.
            return 1 == Settings.System.getInt(mResolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        }

        boolean isAutoRotate() {
            return mAutoRotate;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mAutoRotate = getAutoRotate();
        }

        void startObserver() {
            // With notifyForDescendants false, only this exact settings URI triggers onChange.
            mResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false,  this);
        }

        void stopObserver() {
            mResolver.unregisterContentObserver(this);
        }
    }
    //--------------------------------------------------------

    private VideoCaptureContext(Context context) {

        mPendingLock = gSupportQuitSafely ? null : new Object();
        // Starts locked, and available() stays false while mLocked is true.
        mLocked = true;
        mDestroyed = false;
        mContext = context;

        mCaptureThread = new CaptureThread("VideoCapture");
        mCaptureThread.start();

        // HandlerThread.getLooper() blocks until the thread has prepared its Looper, so the
        // Handler is bound to a live Looper.
        mCaptureHandler = new Handler(mCaptureThread.getLooper());

        if (Platform.isDebugBuild) {
            Platform.logDebug(String.format(Locale.CHINA, "mCaptureThread.%h.mCaptureHandler.%h", mCaptureThread, mCaptureHandler));
        }

        if (!gSupportQuitSafely) {
            mPending = new ArrayList<>();
        }

        // The initial auto-rotate value is read here on the constructing thread; later updates
        // arrive on the capture thread.
        mAutoRotateObserver = new DeviceAutoRotationObserver(mCaptureHandler, mContext);
        mAutoRotateObserver.startObserver();

        mWindowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    protected static VideoCaptureContext create(Context context) {
        return new VideoCaptureContext(context);
    }

    protected static synchronized void cleanup() {
    }
    //--------------------------------------------------------------------------------------------//

    @WorkerThread
    private void cleanupOnCaptureThread() {

        // Called from Cleanup's callback while it holds this object's monitor. Clearing the
        // observer makes isDeviceAutoRotate return false, and mDestroyed makes available() false
        // and turns unlock's -1 into -2.
        Platform.logInfo("cleanup start");

        if (null != mEglCore) {
            mEglCore.release();
            mEglCore = null;
        }

        if (null != mAutoRotateObserver) {
            mAutoRotateObserver.stopObserver();
            mAutoRotateObserver = null;
        }

        mCleanup = null;
        mLocked = true;
        mDestroyed = true;

        Platform.logInfo("cleanup end");
    }

    private CaptureRunnable runOnCaptureThreadInternal(CaptureThreadCallback callback, Object obj, boolean waitable) {

        // In debug builds, posting from the capture thread itself is rejected, because a waitable
        // task would wait on the very thread that must run it.
        if (gDebug && Thread.currentThread() == mCaptureThread) {
            throw new RuntimeException("can not called on capture thread.");
        }

        boolean executable = false;
        CaptureRunnable runnable = new CaptureRunnable(callback, obj, waitable);

        if (mCaptureHandler != null) {

            // The task is registered before post(); otherwise it could run and remove itself
            // first, leaving a stale entry that keeps destroy() waiting forever.
            if (!gSupportQuitSafely) {
                synchronized (mPendingLock) {
                    mPending.add(runnable);
                }
            }

            // post() returns false when the Looper is quitting. The entry is then withdrawn, and a
            // waiting destroy() is woken if the list became empty.
            executable = mCaptureHandler.post(runnable);

            if (!executable && !gSupportQuitSafely) {
                synchronized (mPendingLock) {
                    mPending.remove(runnable);
                    if (mPending.isEmpty()) {
                        mPendingLock.notify();
                    }
                }
            }
        }

        // Null means nothing was queued: either the Handler was cleared by destroy() or the post
        // failed.
        return executable ? runnable : null;
    }

    @WorkerThread
    protected boolean isDeviceAutoRotate() {
        if (gDebug && !isCaptureThread()) {
            throw new RuntimeException("should called on capture thread.");
        }
        return mAutoRotateObserver != null && mAutoRotateObserver.isAutoRotate();
    }

    @AnyThread
    protected Handler getHandler() {
        return mCaptureHandler;
    }

    /**
     * @return 默认屏幕当前的旋转角度：0/90/180/270
     */
    @WorkerThread
    protected int getDeviceOrientation() {

        if (gDebug && !isCaptureThread()) {
            throw new RuntimeException("should called on capture thread.");
        }

        if (mDefaultDisplay == null) {
            mDefaultDisplay = mWindowMgr.getDefaultDisplay();
        }

        int orientation = 0;

        if (mDefaultDisplay != null) {
            // Maps Surface rotation constants to degrees, so ROTATION_90 gives 90; any other
            // value, or a missing display, gives 0.
            switch (mDefaultDisplay.getRotation()) {
                case Surface.ROTATION_0:
                    orientation = 0;
                    break;
                case Surface.ROTATION_90:
                    orientation = 90;
                    break;
                case Surface.ROTATION_180:
                    orientation = 180;
                    break;
                case Surface.ROTATION_270:
                    orientation = 270;
                    break;
            }
        }

        return orientation;
    }
    //--------------------------------------------------------------------------------------------//

    private synchronized int unlock() {

        // Returns 0 when it cancels the pending Cleanup through hold(), which also re-locks and
        // drops it. Otherwise it returns -1 while locked, when no cleanup is pending or when one
        // already ran, and -2 instead of -1 once destroyed. locked keeps the pre-change value for
        // the log.
        boolean locked = mLocked;

        int ret = -1;
        if (!mLocked && mCleanup != null) {
            ret = mCleanup.hold() ? 0 : -1;
            if (ret == 0) {
                mCleanup = null;
                mLocked = true;
            }
        }

        Platform.logInfo(String.format(Locale.CHINA, "%h.state.%d.locked.%b", this, ret, locked));
        return ret == -1 && mDestroyed ? -2 : ret;
    }

    protected synchronized boolean available() {
        return !mLocked && !mDestroyed;
    }

    protected void destroy() {

        CaptureRunnable joinable = null;

        Platform.logInfo(String.format(Locale.CHINA, "destroy.%h", this));

        synchronized (this) {
            boolean hold = false;
            // A fresh Cleanup is posted when none is pending or when the pending one was
            // successfully held and so cancelled. If hold() fails, the earlier cleanup has already
            // run and nothing is posted.
            if (mCleanup == null || (hold = mCleanup.hold())) {
                if (gDebug) {
                    Platform.logDebug(String.format(Locale.CHINA, "%h.hold.%b.mLocked.%b", this, hold, mLocked));
                }
                // 确保Handler及其Looper存在
                if (mCaptureHandler != null && mCaptureHandler.getLooper() != null) {
                    joinable = runOnCaptureThreadInternal(new Cleanup(), null, true);
                }
            }

            mCleanup = null;
        }

        // 阻塞等待 cleanup 任务完成
        if (joinable != null) {
            // The wait happens after leaving the synchronized block, because Cleanup's callback
            // locks this object and waiting inside would deadlock.
            joinable.waitFor();
        }

        if (mCaptureHandler != null) {
            Looper looper = mCaptureHandler.getLooper();
            if (looper != null) {
                if (gSupportQuitSafely) {
                    // quitSafely lets messages that are already due run before the loop ends, and
                    // later posts fail.
                    looper.quitSafely();
                }
                else {
                    // Without quitSafely, this waits for every tracked task to finish before
                    // calling quit(), which would otherwise drop tasks still queued.
                    synchronized (mPendingLock) {
                        while (!mPending.isEmpty()) {
                            try {
                                mPendingLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    looper.quit();
                }
            }
            mCaptureHandler = null;
        }

        if (Platform.isDebugBuild) {
            assert mCaptureThread != null;
        }

        if (mCaptureThread != null) {
            try {
                // quit()'s result depends on whether the thread still has a live Looper and is
                // only logged; join() then blocks until the thread's run loop has ended.
                if (!mCaptureThread.quit()) {
                    Platform.logInfo(mCaptureThread + " has quit");
                }
                mCaptureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCaptureThread = null;
        }

        mContext = null;
        mCleanup = null;
    }

    @AnyThread
    protected boolean isCaptureThread() {
        // Returns false on every thread after destroy() clears mCaptureThread.
        return Thread.currentThread() == mCaptureThread;
    }

    @AnyThread
    protected boolean runOnCaptureThread(CaptureThreadCallback callback, Object obj, boolean waitable) {
        // Returns true when the task was queued. With waitable it also blocks until the callback
        // has run, so the caller must not be the capture thread.
        CaptureRunnable joinable = runOnCaptureThreadInternal(callback, obj, waitable);
        if (joinable != null && waitable) {
            joinable.waitFor();
        }
        return joinable != null;
    }
}
