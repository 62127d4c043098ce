/*
 * Drives a Camera2 device to feed preview frames to native code, either as YUV planes read from an
 * ImageReader or through a SurfaceTexture holder. start opens the camera, then blocks on this
 * object's monitor until a device or session callback on the capture thread calls notify, with
 * mAsyncSuccess carrying the outcome. config posts a resize to the capture thread and waits in the
 * same way. Each session request adds a pending SessionStateCallback, and only the one that
 * empties that list starts the repeating request. Lifecycle callbacks close the session when the
 * app is backgrounded and rebuild it at the last chosen size when foregrounded. stop closes the
 * camera and surfaces before destroying the capture thread.
 */
package com.tencent.xcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.WorkerThread;
import android.util.Size;
import android.view.Surface;

import com.tencent.avlab.sdk.Platform;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Implements three callback interfaces so image arrivals, capture-thread messages and app
 * lifecycle events reach this object; the reader listener and the lifecycle observer are both
 * registered with the capture thread's handler.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoCapture2 implements ImageReader.OnImageAvailableListener,
        VideoCaptureContext.CaptureThreadCallback, AppLifecycle.LifecycleObserver {
    private static final String TAG = VideoCapture2.class.getSimpleName();

    /**
     * Most images the ImageReader holds at once; onImageAvailable takes only the newest and closes
     * it, so older frames are dropped rather than queued.
     */
    private static final int CAPTURE_BUFFER_COUNT = 3;
    /**
     * Value of Params.what that onCaptureThreadCallback dispatches to configOnCameraThread.
     */
    private static final int MSG_CONFIG_CAMERA = 2;

    /**
     * Native handle passed back as the first argument of every native frame and enum callback.
     */
    private long mNativeCapture;
    /**
     * Fixed at construction; picks the SurfaceTexture output path when true and the ImageReader
     * path when false.
     */
    private final boolean mUseSurfaceTexture;
    private ImageReader mImageReader = null;
    private SurfaceTextureHolder mCaptureTextureHolder = null;

    private VideoCaptureContext mCaptureCtx;

    private CameraManager mCameraMgr;
    private CameraCharacteristics mCharacteristics;
    private StreamConfigurationMap mConfigurationMap;
    private String mCameraId;

    private CameraDevice mCamera;
    private CaptureStateCallback mStateCallback;
    private CameraCaptureSession mCaptureSession;
    /**
     * Session callbacks whose session is not yet configured; a callback removes itself and
     * proceeds only when the list is then empty, so a late callback from an older session cannot
     * start requests while a newer one is pending.
     */
    private List<SessionStateCallback> mSessionStateCallbacks;
    private SessionCaptureCallback mSessionCaptureCallback;
    private Context mContext;
    /**
     * Incremented for each session request and stored in that session's callback.
     */
    private int mSessionIndex;

    /**
     * Handoff flag written by capture-thread callbacks under the monitor, then read and reset to
     * false by start or config once their wait returns.
     */
    private boolean mAsyncSuccess = false;

    /**
     * Requested size; mOptimalWidth and mOptimalHeight hold the size actually given to the reader
     * or texture.
     */
    private int mWidth;
    private int mHeight;
    private int mFps;
    private int mOptimalWidth;
    private int mOptimalHeight;

    private int mFacing;
    private int mSensorOrientation;
    /**
     * Null when none of the three YUV formats is supported, which start treats as failure.
     */
    private Integer mPreviewFormat;

    // for debug
    private int mFrameCount;
    /**
     * Timing state for the frame-rate estimate kept in onImageAvailable.
     */
    private long mLastFrameElapsedTimeMs;
    private double mAvgFrameDurationMs;

    /**
     * Unknown codes are printed as a plain decimal number, so error 7 gives "7".
     */
    private static String cameraErrorToString(int error) {
        String info = "UNKNOWN";
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                info = "ERROR_CAMERA_IN_USE";
                break;
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                info = "ERROR_MAX_CAMERAS_IN_USE";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                info = "ERROR_CAMERA_DISABLED";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                info = "ERROR_CAMERA_DEVICE";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                info = "ERROR_CAMERA_SERVICE";
                break;
            default:
                info = String.format(Locale.CHINA, "%d", error);
                break;
        }
        return info;
    }

    /**
     * True only when every camera reports a hardware level, none is LEGACY, and every camera that
     * has a stream map supports one of the YUV formats; a camera without a map is still accepted.
     * No manager, no cameras or an access failure give false.
     */
    private static boolean isSupportCamera2(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return false;
            }
            String[] cameraIds = manager.getCameraIdList();
            if (cameraIds.length == 0) {
                return false;
            }
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (hardwareLevel == null) {
                    return false;
                }
                if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    if (getSupportedPreviewFormat(map) == null) {
                        return false;
                    }
                }
            }
            return true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports each camera id and its facing to native code, using back facing when the facing key
     * is absent. An access failure ends the loop, so cameras after it are not reported.
     */
    public static void getCameraInfos(Context context, long captureNative) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return;
            }

            String[] cameraIds = manager.getCameraIdList();
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                onCaptureEnum(captureNative, cameraId, facing != null ? facing : CameraCharacteristics.LENS_FACING_BACK);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks formats in the order YUV_420_888, NV21, YV12 and returns the first the map supports.
     */
    private static Integer getSupportedPreviewFormat(StreamConfigurationMap map) {
        int formats[] = map.getOutputFormats();
        Platform.logInfo("support formats:" + Arrays.toString(formats));

        if (map.isOutputSupportedFor(ImageFormat.YUV_420_888)) {
            return ImageFormat.YUV_420_888;
        }
        if (map.isOutputSupportedFor(ImageFormat.NV21)) {
            return ImageFormat.NV21;
        }
        if (map.isOutputSupportedFor(ImageFormat.YV12)) {
            return ImageFormat.YV12;
        }
        return null;
    }

    /**
     * Picks the narrowest size that is at least as wide and as tall as requested. With sizes
     * 640x480, 1280x720 and 1920x1080, a request of 1000x700 gives 1280x720, and a request of
     * 4000x3000 runs through the loop and ends on 1920x1080.
     */
    private Size getOptimalPreviewSize(StreamConfigurationMap map, int width, int height, int fmt) {
        Size optimalSize = null;
        Size[] sizes = map.getOutputSizes(fmt);
        // Orders by width only; Arrays.sort on objects is stable, so sizes of equal width keep the
        // map's order.
        Arrays.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size size1, Size size2) {
                return size1.getWidth() - size2.getWidth();
            }
        });
        // falls back to the widest size when none is large enough
        for (Size size : sizes) {
            optimalSize = size;
            if (size.getWidth() >= width && size.getHeight() >= height) {
                break;
            }
        }
        // Reached only when the map lists no sizes for the format; the requested size is then used
        // as is.
        if (optimalSize == null) {
            optimalSize = new Size(width, height);
        }

        Platform.log(android.util.Log.INFO, String.format(Locale.CHINA, "size: %dx%d, best match: %dx%d", width, height, optimalSize.getWidth(), optimalSize.getHeight()));
        return optimalSize;
    }

    /**
     * Only stores the context, native handle and output path; camera state is filled in by start.
     */
    private VideoCapture2(Context context, long nativeCapture, boolean useSurfaceTexture) {
        mContext = context;
        mNativeCapture = nativeCapture;
        mUseSurfaceTexture = useSurfaceTexture;
    }

    /**
     * Opening is asynchronous: true means only that the request was accepted, and
     * CaptureStateCallback reports the outcome on the capture thread. The callback object is
     * reused across starts.
     */
    @SuppressLint("MissingPermission")
    private boolean startCaptureInternal() {
        try {
            if (mStateCallback == null) {
                mStateCallback = new CaptureStateCallback();
            }
            mCameraMgr.openCamera(mCameraId, mStateCallback, mCaptureCtx.getHandler());
            return true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Closes the session before the device, then the reader, and drops the pending list so late
     * session callbacks return early. Clearing the manager and characteristics makes the next
     * start reload them, possibly for another camera id. The texture holder is left for stop to
     * release.
     */
    private void stopCaptureInternal() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }

        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }

        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        if (mSessionStateCallbacks != null) {
            mSessionStateCallbacks.clear();
            mSessionStateCallbacks = null;
        }

        mCameraMgr = null;
        mCharacteristics = null;
        mConfigurationMap = null;
    }

    /**
     * abortCaptures discards in-flight requests before closing. If it throws, close is skipped,
     * yet the field is still cleared.
     */
    private void closeCaptureSession() {
        if (mCaptureSession != null) {
            try {
                mCaptureSession.abortCaptures();
                mCaptureSession.close();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            mCaptureSession = null;
        }
    }

    /**
     * Given to setRepeatingRequest; it adds no per-frame work beyond the base class.
     */
    private class SessionCaptureCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        @WorkerThread
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        @WorkerThread
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
        }

        @Override
        @WorkerThread
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        }
    }

    /**
     * One instance per createCaptureSession call, with mIndex recording its order.
     */
    private class SessionStateCallback extends CameraCaptureSession.StateCallback {
        int mIndex;

        SessionStateCallback(int idx) {
            mIndex = idx;
        }

        /**
         * Returns without notifying when the device is gone or capture has stopped. Only the
         * callback that empties the pending list builds a preview request for the current output
         * surface with continuous-video autofocus, starts it repeating and wakes a thread waiting
         * in start.
         */
        @Override
        @WorkerThread
        public void onConfigured(@NonNull CameraCaptureSession session) {
            Platform.logInfo("onConfigured");
            synchronized (VideoCapture2.this) {
                if (mCamera == null) {
                    Platform.logInfo("mCamera.null");
                    return;
                }
                if (mSessionStateCallbacks == null) {
                    return;
                }
                mSessionStateCallbacks.remove(this);
                if (!mSessionStateCallbacks.isEmpty()) {
                    return;
                }

                mCaptureSession = session;

                try {
                    CaptureRequest.Builder requestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    if (mUseSurfaceTexture) {
                        requestBuilder.addTarget(mCaptureTextureHolder.getSurface());
                    } else {
                        requestBuilder.addTarget(mImageReader.getSurface());
                    }
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    CaptureRequest request = requestBuilder.build();
                    if (mSessionCaptureCallback == null) {
                        mSessionCaptureCallback = new SessionCaptureCallback();
                    }
                    mCaptureSession.setRepeatingRequest(request, mSessionCaptureCallback, mCaptureCtx.getHandler());

                    mAsyncSuccess = true;
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    mAsyncSuccess = false;
                }
                VideoCapture2.this.notify();
            }
        }

        /**
         * Follows the same pending-list rule; the last callback wakes the waiter with failure.
         * Setting the flag after notify still works because the woken thread cannot leave wait
         * until this block releases the monitor.
         */
        @Override
        @WorkerThread
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Platform.logInfo("onConfigureFailed");
            synchronized (VideoCapture2.this) {
                if (mSessionStateCallbacks == null) {
                    return;
                }
                mSessionStateCallbacks.remove(this);
                if (!mSessionStateCallbacks.isEmpty()) {
                    return;
                }

                VideoCapture2.this.notify();
                mAsyncSuccess = false;
            }
        }

        @Override
        @WorkerThread
        public void onReady(@NonNull CameraCaptureSession session) {
            Platform.logInfo("onReady");
        }

        /**
         * Removing a session closed before configuration keeps it from holding the pending list
         * non-empty.
         */
        @Override
        @WorkerThread
        public void onClosed(@NonNull CameraCaptureSession session) {
            synchronized (VideoCapture2.this) {
                if (mSessionStateCallbacks == null) {
                    return;
                }
                mSessionStateCallbacks.remove(this);
            }
        }
    }

    private class CaptureStateCallback extends CameraDevice.StateCallback {
        /**
         * Stores the device, picks the output size from the requested width and height, and asks
         * for a session; on success the waiter is woken later by a session callback.
         */
        @Override
        @WorkerThread
        public void onOpened(@NonNull CameraDevice cam) {
            synchronized (VideoCapture2.this) {
                mCamera = cam;
                Size bestPreviewSize = getOptimalPreviewSize(mConfigurationMap, mWidth, mHeight, mPreviewFormat);
                mOptimalWidth = bestPreviewSize.getWidth();
                mOptimalHeight = bestPreviewSize.getHeight();
                // No session callback follows a failed request, so start() is woken here.
                if (!createCaptureSession(mOptimalWidth, mOptimalHeight)) {
                    mAsyncSuccess = false;
                    VideoCapture2.this.notify();
                }
            }
            if (Platform.isDebugBuild) {
                Platform.logInfo(String.format(Locale.CHINA, "onOpened.cam.%h", cam));
            }
        }

        @Override
        @WorkerThread
        public void onDisconnected(@NonNull CameraDevice cam) {
            synchronized (VideoCapture2.this) {
                cam.close();
                mCamera = null;
                mAsyncSuccess = false;
                VideoCapture2.this.notify();
            }
            if (Platform.isDebugBuild) {
                Platform.logInfo("onDisconnected");
            }
        }

        @Override
        @WorkerThread
        public void onError(@NonNull CameraDevice cam, int error) {
            synchronized (VideoCapture2.this) {
                cam.close();
                mCamera = null;
                mAsyncSuccess = false;
                VideoCapture2.this.notify();
            }
            Platform.logInfo(String.format(Locale.CHINA, "onError: %s", cameraErrorToString(error)));
        }

        @Override
        @WorkerThread
        public void onClosed(@NonNull CameraDevice cam) {
            Platform.logInfo("onClosed ");
        }
    }

    /**
     * Callers hold the monitor, and mCamera and mSessionStateCallbacks must be non-null. Replaces
     * the old session and output surface with new ones of the given size, registers a pending
     * callback and asks the device for a session. True means only that the request was sent.
     */
    @WorkerThread
    private boolean createCaptureSession(int width, int height) {
        try {
            closeCaptureSession();
            List<Surface> surfaces = new ArrayList<>();
            if (mUseSurfaceTexture) {
                if (mCaptureTextureHolder != null) {
                    mCaptureTextureHolder.release();
                }
                // The holder's release work is run on the capture handler; each frame is sent with
                // the current optimal size and rotation, read when the frame arrives.
                mCaptureTextureHolder = new SurfaceTextureHolder(width, height, new SurfaceTextureHolder.EventCallback() {
                    @Override
                    public void onFrameAvailable(SurfaceTextureHolder holder, SurfaceTexture surfaceTexture) {
                        onCaptureFrameSurface(mNativeCapture, holder, mOptimalWidth, mOptimalHeight, getRotate());
                    }

                    @Override
                    public void onRelease(SurfaceTextureHolder holder) { }
                }, new SurfaceTextureHolder.HandlerDestructorRunner(mCaptureCtx.getHandler()));
                surfaces.add(mCaptureTextureHolder.getSurface());
            } else {
                // The old reader's listener is removed before it is closed so it can no longer
                // call onImageAvailable.
                if (mImageReader != null) {
                    mImageReader.setOnImageAvailableListener(null, null);
                    mImageReader.close();
                }
                mImageReader = ImageReader.newInstance(width, height, mPreviewFormat, CAPTURE_BUFFER_COUNT);
                mImageReader.setOnImageAvailableListener(this, mCaptureCtx.getHandler());
                surfaces.add(mImageReader.getSurface());
            }

            // Added to the list before the request so that the session callback can find and
            // remove itself.
            SessionStateCallback cb = new SessionStateCallback(mSessionIndex++);
            mSessionStateCallbacks.add(cb);
            mCamera.createCaptureSession(surfaces, cb, mCaptureCtx.getHandler());
            return true;
        } catch (CameraAccessException e) {
            Platform.logError(e.toString());
        } catch (IllegalArgumentException e) {
            Platform.logError(e.toString());
        }
        return false;
    }

    @WorkerThread
    private boolean configOnCameraThread(int width, int height, int fps) {
        synchronized (VideoCapture2.this) {
            if (mCamera == null || (mWidth == width && mHeight == height)) {
                mWidth = width;
                mHeight = height;
                mFps = fps;
                return true;
            }
            Size bestPreviewSize = getOptimalPreviewSize(mConfigurationMap, width, height, mPreviewFormat);
            if (mOptimalWidth == bestPreviewSize.getWidth() && mOptimalHeight == bestPreviewSize.getHeight()) {
                return true;
            }
            mOptimalWidth = bestPreviewSize.getWidth();
            mOptimalHeight = bestPreviewSize.getHeight();
            mWidth = width;
            mHeight = height;
            mFps = fps;
            return createCaptureSession(mOptimalWidth, mOptimalHeight);
        }
    }

    /**
     * Takes VideoCapture.sLock before this monitor, the same order stop and config use. Loads the
     * camera's characteristics, creates the capture thread and lifecycle observer if absent,
     * resets frame statistics, opens the camera and waits for a callback. Any failure ends in
     * stopCaptureInternal.
     */
    private boolean start(String cameraId) {
        if (cameraId == null || cameraId.length() == 0) {
            Platform.logError("camera.id.null");
            return false;
        }
        synchronized (VideoCapture.sLock) {
            synchronized (this) {
                boolean ret = false;
                // The manager is null on first use and after stopCaptureInternal, so
                // characteristics are loaded once per start.
                if (mCameraMgr == null) {
                    mCameraMgr = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                    if (mCameraMgr != null) {
                        try {
                            mCharacteristics = mCameraMgr.getCameraCharacteristics(cameraId);
                            mConfigurationMap = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            Integer facing = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
                            mFacing = facing != null ? facing : CameraCharacteristics.LENS_FACING_BACK;
                            mPreviewFormat = getSupportedPreviewFormat(mConfigurationMap);
                            Integer orientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                            mSensorOrientation = orientation != null ? orientation : 0;
                        } catch (CameraAccessException e) {
                            Platform.logInfo(e.toString());
                            mCharacteristics = null;
                            mConfigurationMap = null;
                            mPreviewFormat = null;
                        }
                    }
                }
                // Each of these must be present; a missing stream map or an unsupported format
                // refuses the start before the camera is opened.
                if (mCameraMgr != null && mCharacteristics != null && mConfigurationMap != null && mPreviewFormat != null) {
                    mSessionStateCallbacks = new ArrayList<>();

                    mCameraId = cameraId;
                    if (mCaptureCtx == null) {
                        mCaptureCtx = VideoCaptureContext.create(mContext);
                    }
                    if (mAppLifecycle == null) {
                        mAppLifecycle = AppLifecycle.create(mContext, mCaptureCtx.getHandler());
                        mAppLifecycle.addObserver(this);
                    }

                    mFrameCount = 0;
                    // Seeds the average interval at 1000/30, about 33.3 ms, so the FPS estimate
                    // starts near 30.
                    mAvgFrameDurationMs = 1000.0f / 30.0f;

                    ret = startCaptureInternal();
                }

                if (ret) {
                    try {
                        // wait releases the monitor so capture-thread callbacks can enter; it
                        // returns after notify from onConfigured, onConfigureFailed, a failed
                        // session request in onOpened, onDisconnected or onError. On interruption
                        // the flag is read as it stands.
                        this.wait();
                    } catch (InterruptedException e) {
                        Platform.logError(e.toString());
                    }
                    ret = mAsyncSuccess;
                    // Reset so a later wait does not read a stale success.
                    mAsyncSuccess = false;
                }
                if (!ret) {
                    stopCaptureInternal();
                }
                return ret;
            }
        }
    }

    /**
     * Always returns true. The lifecycle observer is destroyed first, before this monitor is
     * taken.
     */
    private boolean stop() {
        synchronized (VideoCapture.sLock) {
            if (mAppLifecycle != null) {
                mAppLifecycle.destroy();
                mAppLifecycle = null;
            }
            synchronized (this) {
                stopCaptureInternal();
                // Cleared so that a later start is not taken as already paused.
                mPaused = false;

                if (mCaptureTextureHolder != null) {
                    mCaptureTextureHolder.release();
                    mCaptureTextureHolder = null;
                }
            }

            // The capture thread is destroyed only after the camera and surfaces are closed, since
            // their callbacks run on its handler. A start refused before that thread existed left
            // none to destroy.
            if (mCaptureCtx != null) {
                mCaptureCtx.destroy();
                mCaptureCtx = null;
            }
            return true;
        }
    }

    /**
     * Before the camera is open it only records the size, which onOpened later uses to choose the
     * output size.
     */
    private boolean config(int width, int height, int fps) {
        synchronized (VideoCapture.sLock) {
            synchronized (this) {
                if (mCaptureCtx == null || mCamera == null) {
                    mWidth = width;
                    mHeight = height;
                    mFps = fps;
                    return true;
                }

                VideoCapture.Params params = new VideoCapture.Params();
                params.what = MSG_CONFIG_CAMERA;
                params.w = width;
                params.h = height;
                params.f = fps;
                // The resize runs on the capture thread. onCaptureThreadCallback stores the result
                // and calls notify, and the wait below releases the monitor so that callback can
                // get in. The wait and the flag happen only when the post succeeded, since no
                // callback follows a failed post.
                boolean ret = mCaptureCtx.runOnCaptureThread(this, params, false);
                if (ret) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        Platform.logError(e.toString());
                    }
                    ret = mAsyncSuccess;
                    mAsyncSuccess = false;
                }
                return ret;
            }
        }
    }

    /**
     * Returns quarter turns from 0 to 3. Front cameras use the sensor orientation alone; others
     * subtract the device orientation, taken as 0 when auto-rotate is off. A back sensor at 90
     * with the device at 270 gives (90 - 270 + 360) % 360 = 180, that is 2.
     */
    private int getRotate() {
        int deviceOrientation;
        if (mCaptureCtx.isDeviceAutoRotate()) {
            deviceOrientation = mCaptureCtx.getDeviceOrientation();
        } else {
            deviceOrientation = 0;
        }

        int rotation;
        if (mFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            rotation = mSensorOrientation % 360;
        } else {
            rotation = (mSensorOrientation - deviceOrientation + 360) % 360;
        }

        return rotation / 90;
    }

    /**
     * Native entry points that take the frames and camera list delivered by this class.
     */
    private static native void onCaptureEnum(long nativeObj, String cameraId, int facing);
    private static native void onCaptureFrame(long captureNative, byte[] data, int w, int h, int rotate, int pixelFmt, int yStride);
    private static native void onCaptureFrame2(long captureNative, ByteBuffer yData, int yPixelStride, int yRowStride, ByteBuffer uData,
                                                int uPixelStride, int uRowStride, ByteBuffer vData, int vPixelStride, int vRowStride,
                                                int w, int h, int rotate, int pixelFmt);
    private static native void onCaptureFrameSurface(long captureNative, SurfaceTextureHolder holder, int w, int h, int rotate);

    /**
     * Ignores images from a reader that has since been replaced. The interval average weights each
     * new interval by 0.1: an average of 33.3 ms and a 50 ms gap give 35.0 ms, logged as
     * (int)(1000 / 35 + 0.5) = 29 FPS on every 30th frame.
     */
    @WorkerThread
    public void onImageAvailable(ImageReader reader) {
        if (reader != mImageReader) {
            return;
        }
        Image image = reader.acquireLatestImage();
        if (image != null) {
            mFrameCount++;
            long elapsedTimeMs = SystemClock.elapsedRealtime();
            // The first frame of a session has no previous frame to measure from.
            if (mFrameCount > 1) {
                double durationMs = elapsedTimeMs - mLastFrameElapsedTimeMs;
                mAvgFrameDurationMs = 0.9 * mAvgFrameDurationMs + 0.1 * durationMs;
                if (mFrameCount % 30 == 0) {
                    Platform.logDebug(String.format(Locale.CHINA, "Camera TS %dms, Duration %dms, FPS %d", elapsedTimeMs, (int) durationMs, (int) (1000.0 / mAvgFrameDurationMs + 0.5)));
                }
            }
            mLastFrameElapsedTimeMs = elapsedTimeMs;

            // Planes are passed in order Y, U, V; a missing U or V plane is sent as null with zero
            // strides. The image is closed right after the native call returns, which hands its
            // buffers back to the reader.
            Image.Plane[] planes = image.getPlanes();
            Image.Plane yPlane, uPlane = null, vPlane = null;
            ByteBuffer yData, uData = null, vData = null;
            int yPixelStride, yRowStride;
            int uPixelStride = 0, uRowStride = 0, vPixelStride = 0, vRowStride = 0;
            int w = image.getWidth();
            int h = image.getHeight();

            yPlane = planes[0];
            yData = yPlane.getBuffer();
            yPixelStride = yPlane.getPixelStride();
            yRowStride = yPlane.getRowStride();

            if (planes.length >= 2) {
                uPlane = planes[1];
                uData = uPlane.getBuffer();
                uPixelStride = uPlane.getPixelStride();
                uRowStride = uPlane.getRowStride();
            }

            if (planes.length >= 3) {
                vPlane = planes[2];
                vData = vPlane.getBuffer();
                vPixelStride = vPlane.getPixelStride();
                vRowStride = vPlane.getRowStride();
            }

            onCaptureFrame2(mNativeCapture, yData, yPixelStride, yRowStride, uData, uPixelStride, uRowStride,
                    vData, vPixelStride, vRowStride, w, h, getRotate(), image.getFormat());
            image.close();
        }
    }

    /**
     * Handles only Params carrying MSG_CONFIG_CAMERA; the result is stored under the monitor and
     * notify wakes config. Any other message is ignored without a notify.
     */
    @WorkerThread
    @Override
    public void onCaptureThreadCallback(VideoCaptureContext context, Object msg) {
        if (!(msg instanceof VideoCapture.Params)) {
            return;
        }

        VideoCapture.Params params = (VideoCapture.Params) msg;

        boolean ret;
        switch (params.what) {
            case MSG_CONFIG_CAMERA:
                ret = configOnCameraThread(params.w, params.h, params.f);
                synchronized (this) {
                    mAsyncSuccess = ret;
                    this.notify();
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only between a background pause and the next resume or stop.
     */
    private boolean mPaused;
    private AppLifecycle mAppLifecycle;

    /**
     * Acts only when the device is open, a session exists and capture is not already paused; it
     * closes the session but keeps the device open for a quick resume.
     */
    @Override
    @WorkerThread
    public void onAppBackgrounded() {
        synchronized (VideoCapture2.this) {
            if (this.mCamera == null) {
                Platform.logInfo("camera is not open");
                return;
            }
            if (mCaptureSession == null) {
                Platform.logInfo("camera is not running");
                return;
            }
            if (mPaused) {
                Platform.logInfo("camera is already paused");
                return;
            }
            closeCaptureSession();
            mPaused = true;
            Platform.logInfo("pause camera");
        }
    }

    /**
     * Acts only when the device is open with no session and a pause recorded. The rebuilt session
     * uses the last optimal size and starts repeating through onConfigured, since its callback is
     * then the only one pending.
     */
    @Override
    @WorkerThread
    public void onAppForegrounded() {
        synchronized (VideoCapture2.this) {
            if (this.mCamera == null) {
                Platform.logInfo("camera is not open");
                return;
            }
            if (mCaptureSession != null) {
                Platform.logInfo("camera is running");
                return;
            }
            if (!mPaused) {
                Platform.logInfo("camera is not running");
                return;
            }

            boolean ret = createCaptureSession(mOptimalWidth, mOptimalHeight);
            // Cleared even when the session request failed, so a later background event will not
            // count as a second pause.
            mPaused = false;
            Platform.logInfo("resume camera " + ret);
        }
    }
}
