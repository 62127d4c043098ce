/*
 * Wraps one of two EGL implementations, EGLCore14 on API 17 and later or EGLCore10 below, behind
 * the EGLCoreContext interface and forwards its calls to it. The wrapper adds error logging for
 * failed makeCurrent and swapBuffers, optional tracing when LOG_EGL is set, and skipping of
 * redundant makeCurrent and detachCurrent calls. It also unwraps a shared EGLCore so that the
 * inner implementations share directly.
 */
package com.tencent.xcast;

import android.opengl.GLUtils;
import android.os.Build;

import com.tencent.avlab.sdk.Platform;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;

public class EGLCore implements EGLCoreContext {

    /**
     * JELLY_BEAN_MR1 is API level 17, the first level with android.opengl.EGL14.
     */
    static private final boolean EGL14_AVAILABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    private EGLCoreContext mEgl;
    static public final Object sLock = new Object();
    /**
     * Static, so setting it turns tracing on or off for every instance at once.
     */
    static public boolean LOG_EGL = false;

    public EGLCore() {
        if (EGL14_AVAILABLE) {
            // The default constructor takes the GL major version from EGLUtil; the package-private
            // one below takes it as an argument.
            mEgl = new EGLCore14(EGLUtil.getGLMajorVersion());
        } else {
            mEgl = new EGLCore10(EGLUtil.getGLMajorVersion());
        }
        if (Platform.isDebugBuild) {
            // Errors from a missing native logging method are caught so they cannot abort
            // construction.
            try{Platform.logDebug(String.format("EGLCore.%h.new.mEgl.%h", this, mEgl));}catch(UnsatisfiedLinkError ignore){ignore.printStackTrace();}
        }
    }

    EGLCore(int version) {
        if (EGL14_AVAILABLE) {
            mEgl = new EGLCore14(version);
        } else {
            mEgl = new EGLCore10(version);
        }
        if (Platform.isDebugBuild) {
            try{Platform.logDebug(String.format(Locale.CHINA, "EGLCore.%h.new.with.version.%d.mEgl.%h", this, version, mEgl));}catch(UnsatisfiedLinkError ignore){ignore.printStackTrace();}
        }
    }

    @Override
    public boolean createContext(EGLCoreContext sharedContext, boolean isAlphaContext) {
        // A shared context must itself be an EGLCore so its inner implementation can be passed
        // down. Any other type is logged and rejected with false, and null means no sharing.
        if ((sharedContext != null) && !(sharedContext instanceof EGLCore)) {
            try{Platform.logError("create.shared.context.type.error");}catch(UnsatisfiedLinkError ignore){ignore.printStackTrace();}
            return false;
        } else {
            return mEgl.createContext(sharedContext != null ? ((EGLCore)sharedContext).mEgl : null, isAlphaContext);
        }
    }

    @Override
    public void destroyContext() {
        mEgl.destroyContext();
    }

    @Override
    public boolean createSurface(Object surface) {
        return mEgl.createSurface(surface);
    }

    @Override
    public void destroySurface() {
        mEgl.destroySurface();
    }

    @Override
    public int makeCurrent() {
        // When the context is already current, success is returned without calling into EGL again.
        if (mEgl.isCurrentContext()) {
            return EGL10.EGL_SUCCESS;
        }
        int ret = mEgl.makeCurrent();
        // Failures are logged with the EGL error name and the calling thread id, and the error
        // code is still returned to the caller.
        if (ret != EGL10.EGL_SUCCESS) {
            Platform.logError(String.format(Locale.CHINA, "%h.eglMakeCurrent.fail.%s.tid.%d", this, GLUtils.getEGLErrorString(ret), Thread.currentThread().getId()));
        }
        if (LOG_EGL) {
            Platform.logInfo(String.format(Locale.CHINA, "%h.makeCurrent.tid.%d.mEgl.%h", this, Thread.currentThread().getId(), mEgl));
        }
        return ret;
    }

    @Override
    public void detachCurrent() {
        // Detaching is skipped when this context is not current, so a second call does nothing.
        if (mEgl.isCurrentContext()) {
            mEgl.detachCurrent();
            if (LOG_EGL) {
                Platform.logInfo(String.format(Locale.CHINA, "%h.detachCurrent.tid.%d.mEgl.%h", this, Thread.currentThread().getId(), mEgl));
            }
        }
    }

    @Override
    public boolean isCurrentContext() {
        return mEgl.isCurrentContext();
    }

    @Override
    public int swapBuffers() {
        int ret = mEgl.swapBuffers();
        if (ret != EGL10.EGL_SUCCESS) {
            Platform.logError(String.format(Locale.CHINA, "%h.eglSwapBuffers.fail.%s.tid.%d", this, GLUtils.getEGLErrorString(ret), Thread.currentThread().getId()));
        }
        return ret;
    }

    @Override
    public int swapBuffers(long presentationTimeNsecs) {
        // Same as swapBuffers() but passes a presentation timestamp in nanoseconds, which the log
        // line includes on failure.
        int ret = mEgl.swapBuffers(presentationTimeNsecs);
        if (ret != EGL10.EGL_SUCCESS) {
            Platform.logError(String.format(Locale.CHINA, "%h.eglSwapBuffers.time.%d.fail.%s.tid.%d", this, presentationTimeNsecs, GLUtils.getEGLErrorString(ret), Thread.currentThread().getId()));
        }
        return ret;
    }

    @Override
    public boolean hasContext() {
        return mEgl.hasContext();
    }

    @Override
    public boolean hasSurface() {
        return mEgl.hasSurface();
    }

    @Override
    public String eglQueryString(int name) {
        return mEgl.eglQueryString(name);
    }

    @Override
    public int eglGetError() {
        return mEgl.eglGetError();
    }

    /**
     * 引用计数 +1
     */
    @Override
    public int retain() {
        int ret = mEgl.retain();
        if (LOG_EGL) {
            Platform.logInfo(String.format(Locale.CHINA, "%h.retain.%d.mEgl.%h", this, ret, mEgl));
        }
        return ret;
    }

    /**
     * 引用计数 -1
     */
    @Override
    public int release() {
        int ret = mEgl.release();
        if (LOG_EGL) {
            Platform.logInfo(String.format(Locale.CHINA, "%h.release.%d.mEgl.%h", this, ret, mEgl));
        }
        return ret;
    }
}
