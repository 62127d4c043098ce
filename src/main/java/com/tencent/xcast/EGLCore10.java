/*
 * Wraps the javax.microedition EGL10 API as an EGLCoreContext. createContext sets up the default
 * display, one OpenGL ES config and a context. createSurface then attaches a window or 1x1 pbuffer
 * surface and makes it current. release tears both down once the reference count reaches zero. The
 * display, config, context and surface fields are reset to their EGL_NO_* sentinels when
 * destroyed, so hasContext and hasSurface track them. Context creation and current-binding calls
 * hold the shared EGLCore.sLock.
 */
package com.tencent.xcast;

import android.support.annotation.NonNull;

import com.tencent.avlab.sdk.Platform;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class EGLCore10 extends RefCountDelegate implements EGLCoreContext{
    /**
     * EGL attribute key for the requested client API major version; it is the first key in
     * CONTEXT_ATTR.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Renderable-type bit that limits config matches to ones supporting OpenGL ES 2.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Key/value pairs ending in EGL_NONE, for 8 bits per colour channel and no alpha; EGLCore14
     * reuses them too.
     */
    final static int[] CONFIG_RGB = new int[]{EGL10.EGL_RED_SIZE, 8,
            EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE};

    final static int[] CONFIG_RGBA = new int[]{EGL10.EGL_RED_SIZE, 8,
            EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_ALPHA_SIZE, 8,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE};

    /**
     * Mutable and shared by every instance of both core classes. Each constructor overwrites entry
     * 1, so the version from the most recently constructed core is what any later createContext
     * passes to EGL.
     */
    static int[] CONTEXT_ATTR = new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};

    @NonNull
    private EGL10 mEGL10;
    private EGLDisplay mEGLDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;
    private EGLContext mEGLContext = EGL10.EGL_NO_CONTEXT;
    private EGLConfig mEGLConfig = null;
    private boolean mIsOffscreen = false;

    EGLCore10(int version) {
        // Only fetches the EGL10 entry point; no display or context exists until createContext
        // runs.
        mEGL10 = (EGL10)EGLContext.getEGL();
        CONTEXT_ATTR[1] = version;
    }

    @Override
    public boolean createContext(final EGLCoreContext sharedContext, boolean isAlphaContext) {
        // The share handle is read straight from the other object's field, so only another
        // EGLCore10 can be shared; a null sharedContext means no sharing.
        if (null != sharedContext && !(sharedContext instanceof EGLCore10)) {
            Platform.logError("create.shared.context.type.error");
            return false;
        }

        mEGLDisplay = mEGL10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        mEGL10.eglInitialize(mEGLDisplay, version);

        EGLConfig[] configs = new EGLConfig[1];
        int[] configNum = new int[1];
        // Only one matching config is requested; a false return or zero matches stops here, before
        // any context is created.
        if (!mEGL10.eglChooseConfig(mEGLDisplay, isAlphaContext ? CONFIG_RGBA : CONFIG_RGB, configs, configs.length, configNum) || configNum[0] == 0) {
            Platform.logError("no.config.found");
            return false;
        }
        mEGLConfig = configs[0];

        EGLContext shareCtx = (sharedContext != null) ? ((EGLCore10) sharedContext).mEGLContext : EGL10.EGL_NO_CONTEXT;
        synchronized (EGLCore.sLock) {
            mEGLContext = mEGL10.eglCreateContext(mEGLDisplay, mEGLConfig, shareCtx, CONTEXT_ATTR);
        }
        if (EGLCore.LOG_EGL) Platform.logInfo(String.format(Locale.CHINA, "%h.createContext.ctx.%h.tid.%d", this, mEGLContext, Thread.currentThread().getId()));
        // Success is judged by the handle alone: eglCreateContext gives EGL_NO_CONTEXT on failure,
        // making this false.
        return hasContext();
    }

    @Override
    public void destroyContext() {
        if (EGLCore.LOG_EGL) Platform.logInfo(String.format(Locale.CHINA, "%h.destroyContext.ctx.%h.tid.%d", this, mEGLContext, Thread.currentThread().getId()));
        if (hasContext()) {
            mEGL10.eglDestroyContext(mEGLDisplay, mEGLContext);
            mEGLContext = EGL10.EGL_NO_CONTEXT;
        }
        // Each teardown step is guarded by its sentinel, so a repeat call, or one after a failed
        // createContext, skips handles already cleared.
        if (!mEGLDisplay.equals(EGL10.EGL_NO_DISPLAY)) {
            mEGL10.eglTerminate(mEGLDisplay);
            mEGLDisplay = EGL10.EGL_NO_DISPLAY;
        }
        mEGLConfig = null;
    }

    @Override
    public boolean createSurface(Object surface) {
        if (!hasContext()) {
            Platform.logError("mEGLContext.not.initialized");
            return false;
        }

        // Dropping any previous surface first also detaches the context from this thread, so the
        // old surface is never left bound.
        destroySurface();
        if (surface != null) {
            try {
                mEGLSurface = mEGL10.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, new int[]{EGL10.EGL_NONE});
                mIsOffscreen = false;
            }catch (IllegalArgumentException e) {
                Platform.logError(String.format(Locale.CHINA, "%h.eglCreateWindowSurface.%s", this, e.toString()));
                return false;
            }
        }else {
            // 1x1 pbuffer surface for offscreen rendering
            int[] attrs = { EGL10.EGL_WIDTH, 1,
                            EGL10.EGL_HEIGHT, 1,
                            EGL10.EGL_LARGEST_PBUFFER, 1,
                            EGL10.EGL_NONE };
            mEGLSurface = mEGL10.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, attrs);
            // Marks the pbuffer path so swapBuffers skips the real swap.
            mIsOffscreen = true;
        }

        if (EGLCore.LOG_EGL) Platform.logInfo(String.format(Locale.CHINA, "%h.createSurface.ctx.%h.sf.%h.tid.%d", this, mEGLContext, mEGLSurface, Thread.currentThread().getId()));

        // Reaching here returns true even when EGL gave back EGL_NO_SURFACE; the surface is only
        // made current if it exists, and hasSurface tells callers which case occurred.
        if (hasSurface()) {
            makeCurrent();
        }
        return true;
    }

    @Override
    public void destroySurface() {
        if (EGLCore.LOG_EGL) Platform.logInfo(String.format(Locale.CHINA, "%h.destroySurface.ctx.%h.sf.%h.tid.%d", this, mEGLContext, mEGLSurface, Thread.currentThread().getId()));
        if (hasSurface()) {
            // Unbinds first so the thread no longer holds the surface that is about to be
            // destroyed.
            detachCurrent();
            mEGL10.eglDestroySurface(mEGLDisplay, mEGLSurface);
            mEGLSurface = EGL10.EGL_NO_SURFACE;
        }
    }

    @Override
    public int makeCurrent() {
        synchronized (EGLCore.sLock) {
            // Yields EGL_SUCCESS on success, otherwise the pending EGL error such as
            // EGL_BAD_SURFACE, so callers compare against EGL_SUCCESS.
            return mEGL10.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext) ? EGL10.EGL_SUCCESS : mEGL10.eglGetError();
        }
    }

    @Override
    public void detachCurrent() {
        synchronized (EGLCore.sLock) {
            mEGL10.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
    }

    @Override
    public boolean isCurrentContext() {
        // True only when both this context and this draw surface are bound on the calling thread;
        // the same context with another surface counts as not current.
        return mEGLContext.equals(mEGL10.eglGetCurrentContext())
                && mEGLSurface.equals(mEGL10.eglGetCurrentSurface(EGL10.EGL_DRAW));
    }

    @Override
    public int swapBuffers() {
        synchronized (EGLCore.sLock) {
            // A pbuffer has nothing to present, so it reports EGL_SUCCESS without calling
            // eglSwapBuffers.
            return (mIsOffscreen || mEGL10.eglSwapBuffers(mEGLDisplay, mEGLSurface)) ? EGL10.EGL_SUCCESS : mEGL10.eglGetError();
        }
    }

    @Override
    public int swapBuffers(long timeNsec) {
        // The EGL10 path has no presentation-time call, so the timestamp is ignored.
        return swapBuffers();
    }

    @Override
    public boolean hasContext() {
        return !mEGLContext.equals(EGL10.EGL_NO_CONTEXT);
    }

    @Override
    public boolean hasSurface() {
        return !mEGLSurface.equals(EGL10.EGL_NO_SURFACE);
    }

    @Override
    public String eglQueryString(int name) {
        return mEGL10.eglQueryString(mEGLDisplay, name);
    }

    @Override
    public int eglGetError() {
        return mEGL10.eglGetError();
    }

    @Override
    public int release() {
        int refCount;
        // EGL objects are freed only by the release that drops the count to zero. The surface goes
        // first because detaching it uses the display that destroyContext terminates.
        if ((refCount = super.release()) == 0) {
            destroySurface();
            destroyContext();
        }
        return refCount;
    }
}
