/*
 * Drives an Android camera for a native capture object, whose handle it stores and passes to every
 * native call, in one of two modes: byte buffers of preview frames or frames drawn to a surface
 * texture. start, config and stop post a Params message to a capture thread, and
 * onCaptureThreadCallback opens, reconfigures or releases the camera there. Open and config store
 * their result in mAsyncResult, which the caller reads after posting. Preview frames come through
 * a clearable wrapper callback, which lets stop cut off delivery before the camera is released.
 * App lifecycle events pause and resume the camera on the same thread.
 */
package com.tencent.xcast;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.tencent.avlab.sdk.Platform;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class VideoCapture implements VideoCaptureContext.CaptureThreadCallback, AppLifecycle.LifecycleObserver {
    /**
     * Static, so start, stop and config calls are serialized across every VideoCapture instance,
     * not just within one.
     */
    static final Object sLock = new Object();

    /**
     * Values of Params.what, dispatched in onCaptureThreadCallback.
     */
    private static final int MSG_OPEN_CAMERA = 1;
    private static final int MSG_CONFIG_CAMERA = 2;
    private static final int MSG_STOP_CAMERA = 3;

    private Context mContext;
    private long mNativeCapture;
    private VideoCaptureContext mCaptureCtx;
    private int mCameraId;
    private Camera mCamera;
    private CapturePreviewCallback mPreviewCallback;
    private final Object mLock = new Object();

    private Camera.CameraInfo mCameraInfo;
    private int mWidth;
    private int mHeight;
    private int mFps;
    private int mPreviewFormat;


    /**
     * Number of callback buffers queued to the camera on each start; the preview uses them in
     * rotation.
     */
    private final int mNumCaptureBuffers = 3;
    /**
     * Kept across restarts so genCaptureBuffers can reuse buffers that are already big enough;
     * stopOnCaptureThread empties the list and sets it to null.
     */
    private List<byte[]> mCaptureBuffers;
    private int mFrameCount;
    private long mLastFrameElapsedTimeMs;
    /**
     * Smoothed frame interval in milliseconds, seeded with 1000 / mFps when preview starts and
     * used only for the periodic FPS log.
     */
    private double mAvgFrameDurationMs;

    private AppLifecycle mAppLifecycle;
    /**
     * Set only when a background event stopped a running camera, so the next foreground event
     * knows to reopen it.
     */
    private boolean mPaused;
    /**
     * Written by stop on the calling thread and read in frame callbacks on the capture thread,
     * hence volatile.
     */
    private volatile boolean mStop;

    private SurfaceTextureHolder mCaptureTextureHolder;
    /**
     * Fixed at construction; when true, frames are delivered through onCaptureFrameSurface and
     * preview byte frames are ignored.
     */
    private final boolean mUseSurfaceTexture;

    /**
     * Written on the capture thread by the open and config handlers; start and config read it
     * after runOnCaptureThread returns true.
     */
    private int mAsyncResult = -1; //默认为失败
    private long mStartTs;
    private long mStartPreviewTs;

    private static native void onCaptureFrame(long object, byte[] data, int length, int width, int height,
                                      int rotation, int format);

    private static native void onCaptureFrame2(long object, ByteBuffer yPlane, int yStride, int yPixelStride,
                                       ByteBuffer uPlane, int uStride, int uPixelStride,
                                       ByteBuffer vPlane, int vStride, int vPixelStride,
                                       int width, int height, int rotation, int format);

    private static native void onCaptureFrameSurface(long object, SurfaceTextureHolder surfaceTextureHolder, int width, int height, int rotation);

    private static native void onCaptureEnum(long object, String id, int facing);

    /**
     * Reports each camera index as a string id, with its facing, to the native callback; a camera
     * whose info lookup throws is logged and skipped, and enumeration continues.
     */
    public static void getCameraInfos(Context context, long callback) {
        int n = Camera.getNumberOfCameras();
        Camera.CameraInfo ci = new Camera.CameraInfo();
        for (int i=0; i<n; ++i) {
            try {
                Camera.getCameraInfo(i, ci);
                onCaptureEnum(callback, String.valueOf(i), ci.facing);
            } catch (Exception e) {
                Platform.logError(String.format(Locale.CHINA, "fail to get camera info %d", i));
            }
        }
    }

    /**
     * Sits between the camera and this VideoCapture so delivery can be cut off. clear and
     * onPreviewFrame lock the same monitor, so once clear returns, no frame is in progress and
     * none will reach this capture again.
     */
    private class CapturePreviewCallback implements Camera.PreviewCallback {
        @Nullable
        VideoCapture mCapture;

        CapturePreviewCallback(@NonNull VideoCapture capture) {
            mCapture = capture;
        }

        /**
         * Called from stop before the stop message is posted, and before each new preview starts,
         * so the old wrapper stops forwarding frames.
         */
        public void clear() {
            synchronized (this) {
                Platform.logError(String.format("clear capture %h", mCapture));
                mCapture = null;
            }
        }

        /**
         * Runs on the camera callback thread; holding the lock while forwarding is what makes
         * clear wait for an in-flight frame.
         */
        @WorkerThread
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (this) {
                if (mCapture != null) {
                    mCapture.onPreviewFrame(data, camera);
                } else if (Platform.isDebugLevel()) {
                    Platform.logDebug(String.format(Locale.CHINA, "fast stop return %d", data.length));
                }
            }
        }
    }

    /**
     * Hands one filled preview buffer to native code, then returns it to the camera. The guards
     * run in order: surface mode, stopping, thread check, missing buffer, and a camera other than
     * the open one.
     */
    private void onPreviewFrame(byte[] data, Camera camera) {
        if (mUseSurfaceTexture) {
            return; // 已经采用texture方式采集了,不需要处理Preview数据
        }

        // Set by stop before the stop message runs, so frames still queued are dropped without
        // reaching native code.
        if (mStop) {
            if (Platform.isDebugLevel()) {
                Platform.logDebug(String.format(Locale.CHINA, "fast stop return %d", data.length));
            }
            return;
        }

        if (!mCaptureCtx.isCaptureThread()) {
            throw new RuntimeException("Camera callback not on camera thread");
        }

        // A null data means the camera had no free callback buffer. A new buffer of the current
        // size is queued, and listed buffers smaller than that size are dropped so they are not
        // requeued on a later start.
        if (data == null) {
            Platform.logInfo("no enough buffer.");
            final int bufferSize = getBufferSize(mPreviewFormat, mWidth, mHeight);
            byte[] buf = new byte[bufferSize];
            // 丢弃小于当前所需大小的缓冲区
            for (int i = mCaptureBuffers.size() - 1; i >= 0; --i) {
                if (mCaptureBuffers.get(i).length < bufferSize) {
                    mCaptureBuffers.remove(i);
                }
            }
            // Only the camera receives the new buffer; it is not added to mCaptureBuffers.
            camera.addCallbackBuffer(buf);
            return;
        }
        if (camera == null) { // 应该是不可能出现的情况
            return;
        }

        // Frames from a camera other than mCamera are treated as a fatal error rather than
        // ignored.
        if (camera != mCamera) {
            throw new RuntimeException("Unexpected camera in callback!");
        }

        // Before the first frame, mFrameCount is zero, set by startCaptureInternal, so this logs
        // the time from startPreview to the first frame.
        if (mFrameCount == 0){
            long startOffset = SystemClock.elapsedRealtime() - mStartPreviewTs;
            Platform.logInfo(String.format(Locale.CHINA, "capture %s first frame cost %dms", mCameraId, startOffset));
        }
        ++mFrameCount;

        long elapsed = SystemClock.elapsedRealtime();
        // The first frame of a session has no previous frame to measure from.
        if (mFrameCount > 1) {
            long duration = elapsed - mLastFrameElapsedTimeMs;
            // Exponential average weighting the newest interval by one tenth. At 30 fps the seed
            // is about 33.3 ms; a 40 ms gap gives 33.3 * 0.9 + 40 * 0.1 = 34.0 ms, logged as
            // round(1000 / 34.0) = 29 fps every 100th frame.
            mAvgFrameDurationMs = mAvgFrameDurationMs * 0.9 + duration * 0.1;
            if (mFrameCount % 100 == 0) {
                Platform.logDebug(String.format(Locale.CHINA,
                        "Camera TS %dms,Duration: %dms,FPS: %d",
                        elapsed, (int)duration, (int)(1000.0 / mAvgFrameDurationMs + 0.5)));
            }
        }
        mLastFrameElapsedTimeMs = elapsed;

        // Rotation is recomputed per frame, so device orientation changes apply to the next frame.
        onCaptureFrame(mNativeCapture, data, data.length, mWidth, mHeight, getRotate(), mPreviewFormat);
        // 将缓冲区还给摄像头以便复用
        mCamera.addCallbackBuffer(data);
    }

    private VideoCapture(Context context, long nativeCapture, boolean useSurfaceTexture) {
        mContext = context;
        mNativeCapture = nativeCapture;
        mUseSurfaceTexture = useSurfaceTexture;
    }

    /**
     * Sorts the supported sizes by width and returns the first whose width and height both reach
     * the request. If none does, the loop ends on the last, widest size; the result is null only
     * when the list is empty.
     */
    private Camera.Size getOptimalPreviewSize(Camera.Parameters parameters, int expectWidth, int expectHeight) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            public int compare(final Camera.Size size1, final Camera.Size size2) {
                return size1.width - size2.width;
            }
        });
        int width;
        int height;
        Camera.Size size = null;
        // For example, with sizes 320x240, 640x480 and 1280x720 and a request of 600x400, the loop
        // stops at 640x480; a request of 1920x1080 yields 1280x720.
        for (Iterator<Camera.Size> iterator = sizes.iterator(); iterator.hasNext();) {
            size = iterator.next();
            if (size.width >= expectWidth && size.height >= expectHeight) {
                break;
            }
        }
        width = (size == null ? 0 : size.width);
        height = (size == null ? 0 : size.height);
        Platform.logInfo(String.format(Locale.CHINA, "size: %dx%d, best match: %dx%d",
                expectWidth, expectHeight, width, height));
        return size;
    }

    /**
     * Returns the smallest supported rate at or above expectFps, or the highest rate if none
     * reaches it. If the camera reports no rate list, it returns expectFps unchanged.
     */
    private int getOptimalFpsRate(Camera.Parameters parameters, int expectFps) {
        int optimalFps = expectFps;
        List<Integer> fpsRates = parameters.getSupportedPreviewFrameRates();
        if (fpsRates != null) {
            Collections.sort(fpsRates);
            for (Iterator<Integer> iterator = fpsRates.iterator(); iterator.hasNext();) {
                optimalFps = iterator.next();
                if (optimalFps >= expectFps) {
                    break;
                }
            }
        }
        Platform.logInfo(String.format(Locale.CHINA, "expectFps: %d, optimalFps: %d",
                expectFps, optimalFps));
        return optimalFps;
    }

    /*********************************************************************
     *  屏幕方向
     *         Back      Front
     * 0       90        270
     * 90      0         0
     * 180     270       90
     * 270     180       180
     *********************************************************************/
    private int getRotate() {
        // Returns the clockwise rotation in quarter turns, 0 to 3. Device orientation counts only
        // when auto-rotate is on, and it is negated for the back camera. Example: back camera with
        // sensor orientation 90 and device at 90 gives 360 - 90 = 270, then (90 + 270) % 360 = 0,
        // so 0.
        int degrees = mCaptureCtx.isDeviceAutoRotate() ?
                mCaptureCtx.getDeviceOrientation() : 0;
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            degrees = (360 - degrees);
        }
        int rotate = (mCameraInfo.orientation + degrees) % 360;
        return (rotate / 90);
    }

    /**
     * Ensures the list holds mNumCaptureBuffers arrays of at least bufferSize bytes. It replaces
     * arrays that are too small, keeps larger ones and appends missing ones. Example: two
     * 460800-byte arrays and a size of 768000 give two replacements and one new array.
     */
    private List<byte[]> genCaptureBuffers(List<byte[]> buffers, int bufferSize) {
        int bufferCount = mNumCaptureBuffers;
        List<byte[]> newBuffers = buffers == null ? new ArrayList<byte[]>(bufferCount) : buffers;
        for (int i = 0; i < bufferCount; ++i) {
            if (i < newBuffers.size()) {
                if (bufferSize > newBuffers.get(i).length) {
                    newBuffers.set(i, new byte[bufferSize]);
                }
            } else {
                newBuffers.add(new byte[bufferSize]);
            }
        }
        return newBuffers;
    }

    /**
     * Chooses format, size, stabilization, focus and frame rate, writes the chosen size, format
     * and rate back into mWidth, mHeight, mPreviewFormat and mFps, and applies everything in a
     * single setParameters call at the end.
     */
    private void updateCameraParameters(Camera camera, Camera.Parameters parameters) {
        List<Integer> formats = parameters.getSupportedPreviewFormats();
        Platform.logInfo(Arrays.toString(formats.toArray()));

        int previewFormat = ImageFormat.NV21;

        // NV21 is preferred; YV12 is used only when NV21 is missing and YV12 is listed. Otherwise
        // NV21 is still requested.
        if (!formats.contains(previewFormat)) {
            for (Integer fmt : formats) {
                if (fmt == ImageFormat.YV12) {
                    previewFormat = fmt;
                    break;
                }
            }
        }

        parameters.setPreviewFormat(previewFormat);
        // The format is read back from the parameters object, so buffer sizes follow the value
        // stored there.
        mPreviewFormat = parameters.getPreviewFormat();

        Camera.Size optimalSize = getOptimalPreviewSize(parameters, mWidth, mHeight);
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);
        // The requested size is replaced by the chosen one; later config calls compare against the
        // camera's current size, not these fields.
        mWidth = optimalSize.width;
        mHeight = optimalSize.height;

        Platform.logInfo(String.format(Locale.CHINA, "isVideoStabilizationSupported: %b",
                parameters.isVideoStabilizationSupported()));
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
        }

        int index = parameters.getSupportedFocusModes().indexOf(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        if (-1 != index){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        parameters.setPreviewFrameRate(getOptimalFpsRate(parameters, mFps));
        mFps = parameters.getPreviewFrameRate();

        camera.setParameters(parameters);
    }

    /**
     * For YV12, each stride is rounded up to a multiple of 16 and the sum is doubled. Example:
     * 640x480 gives yStride 640, uvStride 320, and (640 * 480 + 320 * 240) * 2 = 768000. Other
     * formats use bits per pixel: NV21 at 12 bits gives 640 * 480 * 12 / 8 = 460800.
     */
    private int getBufferSize(int format, int width, int height) {
        if (format == ImageFormat.YV12) {
            int yStride = (int)Math.ceil(width / 16.0) * 16;
            int uvStride = (int)Math.ceil((yStride >> 1) / 16.0) * 16;
            return (yStride * height + uvStride * height / 2) * 2;
        }
        return width * height * ImageFormat.getBitsPerPixel(format) / 8;
    }

    /**
     * Opens mCameraId and starts the preview, returning 0 on success and -1 on failure. Every
     * failure before startPreview releases the camera and the texture holder and leaves mCamera
     * null. mCamera must be null on entry, so callers stop first when reconfiguring.
     */
    @WorkerThread
    private int startCaptureInternal() {
        int ret = -1;
        long startElapsedMs = SystemClock.elapsedRealtime();

        assert mCamera == null;
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Platform.logError(Platform.getTrace(e));
            return ret;
        }

        if (mCamera == null) {
            Platform.logError(String.format(Locale.CHINA, "Camera.open returned null for camera %s", mCameraId));
            return ret;
        }

        // A holder left from an earlier start is released before a new one replaces it.
        if (mCaptureTextureHolder != null) {
            mCaptureTextureHolder.release();
        }
        try {
            // 生成预览texture
            mCaptureTextureHolder = new SurfaceTextureHolder(mWidth, mHeight, new SurfaceTextureHolder.EventCallback() {
                @Override
                public void onFrameAvailable(SurfaceTextureHolder holder, SurfaceTexture surfaceTexture) {
                    if (mUseSurfaceTexture) {
                        onCaptureFrameSurface(mNativeCapture, holder, mWidth, mHeight, getRotate());
                    }
                }

                @Override
                public void onRelease(SurfaceTextureHolder holder) {

                }
            }, new SurfaceTextureHolder.HandlerDestructorRunner(mCaptureCtx.getHandler()));

            // The texture holder is created with the requested mWidth and mHeight, before
            // updateCameraParameters picks the real size.
            mCamera.setPreviewTexture(mCaptureTextureHolder.getSurfaceTexture());
        } catch (IOException | RuntimeException e) {
            Platform.logError(Platform.getTrace(e));
            mCamera.release();
            mCamera = null;
            if (mCaptureTextureHolder != null) {
                mCaptureTextureHolder.release();
            }
            return ret;
        }

        Camera.Parameters parameters = null;
        try {
            parameters = mCamera.getParameters();
        } catch (RuntimeException e) {
            Platform.logError(Platform.getTrace(e));
        }

        // 根据返回值 判断摄像头是否可用
        if (parameters == null) {
            Platform.logError(String.format(Locale.CHINA, "Camera.getParameters returned null for camera %s", mCameraId));
            mCamera.release();
            mCamera = null;
            if (mCaptureTextureHolder != null) {
                mCaptureTextureHolder.release();
            }
            return ret;
        }

        try {
            updateCameraParameters(mCamera, parameters);
        } catch (RuntimeException e) {
            Platform.logError(Platform.getTrace(e));
            // If applying the parameters fails, the code falls back to the values the camera
            // currently reports, read again since the local copy holds the rejected request. This
            // keeps the buffer size and reported dimensions consistent with what the camera will
            // deliver.
            parameters = mCamera.getParameters();
            Camera.Size optimalSize = parameters.getPreviewSize();
            mWidth = optimalSize.width;
            mHeight = optimalSize.height;
            mPreviewFormat = parameters.getPreviewFormat();
            mFps = parameters.getPreviewFrameRate();
        }

        // Buffers are sized from the final format and dimensions, so they must be made after
        // parameters are applied or read back.
        int bufferSize = getBufferSize(mPreviewFormat, mWidth, mHeight);
        mCaptureBuffers = genCaptureBuffers(mCaptureBuffers, bufferSize);

        for (int i = 0; i < mNumCaptureBuffers; i++) {
            mCamera.addCallbackBuffer(mCaptureBuffers.get(i));
        }

        // Swapping the wrapper under mLock keeps this in step with stop, which clears the current
        // wrapper under the same lock.
        synchronized (mLock) {
            if (mPreviewCallback != null) {
                mPreviewCallback.clear();
            }
            mPreviewCallback = new CapturePreviewCallback(this);
        }
        // Buffer mode needs the buffers queued above; without them the camera calls back with null
        // data.
        mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        boolean result = true;
        try {
            mCamera.startPreview();
            ret = 0;
        } catch (RuntimeException e) {
            result = false;
            Platform.logError(Platform.getTrace(e));
            stopCaptureInternal();
        }
        // Frame statistics reset only after a successful startPreview; on failure,
        // stopCaptureInternal has already released the camera.
        if (result) {
            mFrameCount = 0;
            mAvgFrameDurationMs = 1000.0f / mFps;
            mStartPreviewTs = SystemClock.elapsedRealtime();
        }
        Platform.logInfo(String.format(Locale.CHINA, "%h start done %d spend %dms",
                this, ret, SystemClock.elapsedRealtime() - startElapsedMs));
        return ret;
    }

    /**
     * Stops preview and detaches the callback and texture before releasing, and leaves mCamera
     * null. It does nothing to the camera if none is open, so repeated calls are harmless. The
     * buffers and texture holder are kept for reuse.
     */
    private void stopCaptureInternal() {
        long startElapsedMs = SystemClock.elapsedRealtime();
        Platform.logInfo("stop capture");
        if (mCamera != null) {
            Platform.logInfo("stop preview start");
            mCamera.stopPreview();
            // Detaching the callback here means frames stop arriving even though the wrapper is
            // not cleared.
            mCamera.setPreviewCallbackWithBuffer(null);
            try {
                mCamera.setPreviewTexture(null);
            } catch (IOException e) {
                Platform.logInfo(Platform.getTrace(e));
            }
            mCamera.release();
            mCamera = null;
        }
        Platform.logInfo(String.format(Locale.CHINA, "%h stop done spend %dms",
                this, SystemClock.elapsedRealtime() - startElapsedMs));
    }

    @WorkerThread
    private int startOnCaptureThread() {
        Platform.logInfo(String.format(Locale.CHINA,"start on camera thread wait %d",
                SystemClock.elapsedRealtime() - mStartTs));
        return startCaptureInternal();
    }

    /* 配置摄像头参数, 仅支持preview size 和 fps */
    @WorkerThread
    private int configOnCameraThread(int width, int height, int fps) {
        // Returns 0 when the camera's current size and rate already match what the request would
        // choose, or when a restart succeeds. It returns -1 when no camera is open or its
        // parameters cannot be read; in both cases the request is kept for the next start.
        int ret = -1;
        Platform.logInfo(String.format("configCaptureOnCameraThread mCamera %h ", mCamera));

        if (mCamera != null) {
            Camera.Parameters parameters;
            try {
                parameters = mCamera.getParameters();
            } catch (RuntimeException e) {
                mWidth = width;
                mHeight = height;
                mFps = fps;
                return ret;
            }
            Camera.Size oldSize = parameters.getPreviewSize();

            Camera.Size optimalSize = getOptimalPreviewSize(parameters, width, height);
            int oldFps = parameters.getPreviewFrameRate();
            int optimalFps = getOptimalFpsRate(parameters, fps);

            // Example: the camera runs 640x480 at 30 fps and the request maps to 1280x720; the
            // sizes differ, so the camera is closed and reopened.
            if (!oldSize.equals(optimalSize) || oldFps != optimalFps) {
                Platform.logInfo(String.format(Locale.CHINA, "oldFps: %d, optimalFps: %d, old size: (%d, %d), opt size: (%d, %d)",
                        oldFps, optimalFps, oldSize.width, oldSize.height, optimalSize.width, optimalSize.height));
                // Fields get the raw request, not the chosen size and rate, because
                // startCaptureInternal recomputes the choice from them.
                stopCaptureInternal();
                mWidth = width;
                mHeight = height;
                mFps = fps;

                ret = startCaptureInternal();
            } else {
                ret = 0;
            }
        } else {
            mWidth = width;
            mHeight = height;
            mFps = fps;
        }
        return ret;
    }

    @WorkerThread
    private void stopOnCaptureThread(VideoCaptureContext ctx) {
        // Full teardown: the camera, buffers and texture holder are released.
        stopCaptureInternal();

        if (mCaptureBuffers != null) {
            mCaptureBuffers.clear();
            mCaptureBuffers = null;
        }
        if (mCaptureTextureHolder != null) {
            mCaptureTextureHolder.release();
        }

        // Clearing mPaused keeps a later foreground event from reopening a camera that was stopped
        // on purpose.
        mPaused = false;
        Platform.logInfo(String.format(Locale.CHINA, "frame count %d", mFrameCount));
    }

    /**
     * Validates the id as a camera index, creates the capture context and lifecycle observer on
     * first use, then posts an open message. It returns true only if the post succeeds and the
     * open result is 0.
     */
    private boolean start(String id) {
        if (id == null || id.length() == 0) {
            Platform.logError("camera.id.null");
            return false;
        }
        synchronized (sLock) {
            mStartTs = SystemClock.elapsedRealtime();
            try {
                // A non-numeric id or an index the platform rejects ends up here, resetting the
                // camera fields and returning false.
                mCameraId = Integer.parseInt(id);
                if (mCameraInfo == null) {
                    mCameraInfo = new Camera.CameraInfo();
                }
                Camera.getCameraInfo(mCameraId, mCameraInfo);
            } catch (RuntimeException e) {
                mCameraId = 0;
                mCameraInfo = null;
                Platform.logError(String.format("camera.id.%s.invalid", id));
                return false;
            }

            if (mCaptureCtx == null) {
                mCaptureCtx = VideoCaptureContext.create(mContext);
            }
            if (mAppLifecycle == null) {
                // The lifecycle observer is created with the capture thread's handler, matching
                // the WorkerThread annotations on the lifecycle callbacks.
                mAppLifecycle = AppLifecycle.create(mContext, mCaptureCtx.getHandler());
                mAppLifecycle.addObserver(this);
            }

            VideoCapture.Params params = new Params();
            params.what = MSG_OPEN_CAMERA;

            // Cleared before posting so frames from the new session are not dropped.
            mStop = false;
            if (mCaptureCtx.runOnCaptureThread(this, params, true)) {
                return mAsyncResult == 0;
            }

            return false;
        }
    }

    /**
     * Detaches the lifecycle observer, marks the capture as stopping and clears the preview
     * wrapper before posting the stop message. It then destroys the capture context, so the next
     * start creates a new one.
     */
    private boolean stop() {
        synchronized (sLock) {
            if (mCaptureCtx == null) {
                return false;
            }
            long startElapsedMs = SystemClock.elapsedRealtime();

            if (mAppLifecycle != null) {
                mAppLifecycle.destroy();
                mAppLifecycle = null;
            }

            VideoCapture.Params params = new Params();
            params.what = MSG_STOP_CAMERA;

            // These two steps come before the message is posted, so frames arriving while the stop
            // waits in the queue are dropped instead of reaching native code.
            mStop = true;
            synchronized (mLock) {
                if (mPreviewCallback != null) {
                    mPreviewCallback.clear();
                }
            }

            boolean ret = mCaptureCtx.runOnCaptureThread(this, params, true);

            Platform.logInfo(String.format(Locale.CHINA,"stop wait %dms",
                    SystemClock.elapsedRealtime() - startElapsedMs));

            mCaptureCtx.destroy();
            mCaptureCtx = null;

            return ret;
        }
    }

    /* 配置摄像头参数, 仅支持preview size 和 fps */
    private boolean config(int width, int height, int fps) {
        // When stopped or not yet started, the values are only stored for the next start, and the
        // call reports success.
        boolean ret = false;
        synchronized (sLock) {
            // Note that mStop is false before the first start, so the mCaptureCtx check is what
            // covers that case.
            if (mStop || mCaptureCtx == null) {
                mWidth = width;
                mHeight = height;
                mFps = fps;
                ret = true;
            } else {
                Params params = new Params();
                params.what = MSG_CONFIG_CAMERA;
                params.w = width;
                params.h = height;
                params.f = fps;

                if (mCaptureCtx.runOnCaptureThread(this, params, true)) {
                    ret = mAsyncResult == 0;
                }
            }
        }
        return ret;
    }

    /**
     * Message passed to the capture thread: what is one of the MSG codes; w, h and f are width,
     * height and fps, used only for config.
     */
    static class Params {
        int what;
        int w;
        int h;
        int f;
    }

    /**
     * Entry point on the capture thread for all three messages. The stop message leaves
     * mAsyncResult unchanged, and unknown codes are ignored.
     */
    @WorkerThread
    @Override
    public void onCaptureThreadCallback(VideoCaptureContext ctx, Object args) {
        VideoCapture.Params params = (VideoCapture.Params) args;
        switch (params.what) {
            case MSG_OPEN_CAMERA:
                mAsyncResult = startOnCaptureThread();
                break;
            case MSG_STOP_CAMERA:
                stopOnCaptureThread(ctx);
                break;
            case MSG_CONFIG_CAMERA:
                mAsyncResult = configOnCameraThread(params.w, params.h, params.f);
                break;
            default:
                break;
        }
    }

    /**
     * Releases a running camera and marks it paused; buffers and the texture holder are kept for
     * the resume.
     */
    @WorkerThread
    @Override
    public void onAppBackgrounded() {
        if (mCamera == null) {
            Platform.logInfo("onAppBackgrounded camera is not running");
        } else if (mPaused) {
            Platform.logInfo("onAppBackgrounded camera is already paused");
        } else {
            stopCaptureInternal();
            mPaused = true;
            Platform.logInfo("onAppBackgrounded pause camera");
        }
    }

    /**
     * Reopens the camera only if a background event paused it; mPaused is cleared whether or not
     * the restart succeeds.
     */
    @WorkerThread
    @Override
    public void onAppForegrounded() {
        if (mCamera != null) {
            Platform.logInfo("onAppForegrounded camera is running");
        } else if (mPaused) {
            int result = startCaptureInternal();
            mPaused = false;
            Platform.logInfo(String.format(Locale.CHINA, "onAppForegrounded resume camera %d", result));
        } else {
            Platform.logInfo("onAppForegrounded camera is not running");
        }
    }
}
