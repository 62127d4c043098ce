/*
 * Implements EGLCoreContext on the android.opengl EGL14 API, with the same life cycle as the EGL10
 * core. createContext picks a config and context, createSurface attaches a window or 1x1 pbuffer
 * and binds it, and release frees both at a zero count. The config and context attribute arrays
 * come from EGLCore10, so a version written by either constructor applies here too. Beyond the
 * EGL10 core, it sets a swap interval of 1, releases per-thread EGL state when the context is torn
 * down, and can stamp frames with a presentation time.
 */
package com.tencent.xcast;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.tencent.avlab.sdk.Platform;

import java.util.Locale;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class EGLCore14 extends RefCountDelegate implements EGLCoreContext{
    /**
     * Computed once; eglPresentationTimeANDROID is only called when the device runs API 18 or
     * newer.
     */
    private static final boolean isAndroidPresentationTimeAvailable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEGLConfig = null;
    private boolean mIsOffscreen = false;

    EGLCore14(int version) {
        // Writes into the static attribute list shared with EGLCore10, so the last constructed
        // core decides the version for all later contexts.
        EGLCore10.CONTEXT_ATTR[1] = version;
    }

    @Override
    public boolean createContext(final EGLCoreContext sharedContext, boolean isAlphaContext) {
        // EGL14 and EGL10 handles are different types, so sharing is allowed only with another
        // EGLCore14.
        if (null != sharedContext && !(sharedContext instanceof EGLCore14)) {
            Platform.logError("create.shared.context.type.error");
            return false;
        }

        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Offsets 0 and 1 store the major and minor EGL version in the two slots of one array.
        EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1);

        EGLConfig[] configs = new EGLConfig[1];
        int[] configNum = new int[1];
        // Asks for a single config; a false return or zero matches aborts before any context
        // exists.
        if (!EGL14.eglChooseConfig(mEGLDisplay, isAlphaContext ? EGLCore10.CONFIG_RGBA : EGLCore10.CONFIG_RGB, 0, configs, 0, configs.length, configNum, 0) || configNum[0] == 0) {
            Platform.logError("no.config.found");
            return false;
        }
        mEGLConfig = configs[0];

        EGLContext shareCtx = (sharedContext != null) ? ((EGLCore14) sharedContext).mEGLContext : EGL14.EGL_NO_CONTEXT;
        synchronized (EGLCore.sLock) {
            mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, shareCtx, EGLCore10.CONTEXT_ATTR, 0);
        }
        if (EGLCore.LOG_EGL) Platform.logInfo(String.format(Locale.CHINA, "%h.createContext.ctx.%h.tid.%d", this, mEGLContext, Thread.currentThread().getId()));
        // False when eglCreateContext gave back EGL_NO_CONTEXT.
        return hasContext();
    }

    @Override
    public void destroyContext() {
        if (EGLCore.LOG_EGL) Platform.logInfo(String.format(Locale.CHINA, "%h.destroyContext.ctx.%h.tid.%d", this, mEGLContext, Thread.currentThread().getId()));
        if (hasContext()) {
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            // Frees the calling thread's EGL state once the context is gone, before the display is
            // terminated.
            EGL14.eglReleaseThread();
            mEGLContext = EGL14.EGL_NO_CONTEXT;
        }
        if (!mEGLDisplay.equals(EGL14.EGL_NO_DISPLAY)) {
            EGL14.eglTerminate(mEGLDisplay);
            mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        }
        mEGLConfig = null;
    }

    @Override
    public boolean createSurface(Object surface) {
        if (!hasContext()) {
            Platform.logError("mEGLContext.not.initialized");
            return false;
        }

        // Also detaches the context, so the previous surface is unbound before it is destroyed.
        destroySurface();
        if (surface != null) {
            try {
                mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
                mIsOffscreen = false;
            }catch (IllegalArgumentException e) {
                // An unsupported window object type surfaces as IllegalArgumentException and is
                // reported as false.
                Platform.logError(String.format(Locale.CHINA, "%h.eglCreateWindowSurface.%s", this, e.toString()));
                return false;
            }
        }else {
            // 1x1 pbuffer surface for offscreen rendering
            int[] attrs = { EGL14.EGL_WIDTH, 1,
                            EGL14.EGL_HEIGHT, 1,
                            EGL14.EGL_LARGEST_PBUFFER, 1,
                            EGL14.EGL_NONE };
            mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, attrs, 0);
            // Makes swapBuffers return success for this surface without swapping.
            mIsOffscreen = true;
        }

        if (EGLCore.LOG_EGL) Platform.logInfo(String.format(Locale.CHINA, "%h.createSurface.ctx.%h.sf.%h.tid.%d", this, mEGLContext, mEGLSurface, Thread.currentThread().getId()));

        // A swap interval of 1 makes each eglSwapBuffers wait for one display refresh. It is set
        // only after the new surface is actually current, because the interval applies to the
        // surface bound on this thread.
        if (hasSurface() && makeCurrent() == EGL14.EGL_SUCCESS) {
            EGL14.eglSwapInterval(mEGLDisplay, 1);
        }

        return true;
    }

    @Override
    public void destroySurface() {
        if (EGLCore.LOG_EGL) Platform.logInfo(String.format(Locale.CHINA, "%h.destroySurface.ctx.%h.sf.%h.tid.%d", this, mEGLContext, mEGLSurface, Thread.currentThread().getId()));
        if (hasSurface()) {
            detachCurrent();
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            mEGLSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    @Override
    public int makeCurrent() {
        synchronized (EGLCore.sLock) {
            // EGL_SUCCESS on success, otherwise the pending EGL error code.
            return EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)  ? EGL14.EGL_SUCCESS : EGL14.eglGetError();
        }
    }

    @Override
    public void detachCurrent() {
        synchronized (EGLCore.sLock) {
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
    }

    @Override
    public boolean isCurrentContext() {
        // Both the context and the draw surface must match the calling thread's current binding.
        return mEGLContext.equals(EGL14.eglGetCurrentContext())
                && mEGLSurface.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW));
    }

    @Override
    public int swapBuffers() {
        synchronized (EGLCore.sLock) {
            // An offscreen pbuffer reports success without a swap.
            return (mIsOffscreen || EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface)) ? EGL14.EGL_SUCCESS : EGL14.eglGetError();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int swapBuffers(long timeNsec) {
        // The timestamp, in nanoseconds, is attached before the swap so it applies to the frame
        // eglSwapBuffers queues. Below API 18 the frame is swapped without one.
        if (isAndroidPresentationTimeAvailable) {
            synchronized (EGLCore.sLock) {
                EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, timeNsec);
            }
        }
        return swapBuffers();
    }

    @Override
    public boolean hasContext() {
        return !mEGLContext.equals(EGL14.EGL_NO_CONTEXT);
    }

    @Override
    public boolean hasSurface() {
        return !mEGLSurface.equals(EGL14.EGL_NO_SURFACE);
    }

    @Override
    public String eglQueryString(int name) {
        return EGL14.eglQueryString(mEGLDisplay, name);
    }

    @Override
    public int eglGetError() {
        return EGL14.eglGetError();
    }

    @Override
    public int release() {
        int refCount;
        // Only the release that brings the count to zero frees EGL objects. The surface goes first
        // because detaching it needs the display that destroyContext terminates.
        if ((refCount = super.release()) == 0) {
            destroySurface();
            destroyContext();
        }
        return refCount;
    }
}
