/*
 * Owns an external OES texture, the SurfaceTexture that receives frames into it and a lazily made
 * Surface, all shared by reference count. One constructor takes a TextureDestructorRunner and does
 * its GL work on the caller's current context. The other retains an EGLCoreContext and makes it
 * current around GL work when it is not already. Frame notifications are passed to the
 * EventCallback. updateTextureImage, lockTexture/unlockTexture and release share one lock, so the
 * image is not updated or destroyed while a texture user holds it. When the count reaches zero,
 * release notifies the callback, frees the Surface and SurfaceTexture, deletes the texture through
 * the runner or on the context, and drops the context reference.
 */
package com.tencent.xcast;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.view.Surface;

import com.tencent.avlab.sdk.Platform;

import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;

/**
 * SurfaceTextureHolder
 * {@hide}
 */
@SuppressWarnings("JniException")
public class SurfaceTextureHolder extends RefCountDelegate {

  @NonNull
  private static final GLId GLID = new GLES20IdImpl();

  /**
   * Null exactly when a TextureDestructorRunner was given; release relies on one of the two being
   * set.
   */
  @Nullable
  private final EGLCoreContext mContext;
  @Nullable
  private EventCallback mEventCallback;
  @Nullable
  private TextureDestructorRunner mTextureDestructor;

  /**
   * Set to null once release has deleted or handed off the texture, after which lockTexture
   * returns 0.
   */
  @Nullable
  private int[] mOesTextureId = new int[1];
  @Nullable
  private SurfaceTexture mSurfaceTexture;
  @Nullable
  private Surface mSurface;


  private ReentrantLock mLock = new ReentrantLock();

  @AnyThread
  public SurfaceTextureHolder(
      int width, int height,
      @NonNull EventCallback eventCallback,
      @NonNull TextureDestructorRunner textureDestructor) {

    mContext = null;
    mEventCallback = eventCallback;
    mTextureDestructor = textureDestructor;

    // Runs on whatever GL context is current on the calling thread; this constructor makes no
    // context current.
    mOesTextureId[0] = GLID.generateTexture();
    GLID.setTextureParameters(mOesTextureId[0], GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE0);
    if (Platform.isLogLevel(5)) {
      Platform.logInfo(String.format(Locale.CHINA, "Create.texture.%d",mOesTextureId[0]));

    }
    mSurfaceTexture = new SurfaceTexture(mOesTextureId[0]);
    mSurfaceTexture.setDefaultBufferSize(width, height);
    mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
      @Override
      public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Copied to a local so that a release clearing the field between the check and the call
        // cannot cause a null dereference.
        final EventCallback eventCallback = mEventCallback;
        if (eventCallback != null) {
          eventCallback.onFrameAvailable(SurfaceTextureHolder.this, surfaceTexture);
        }
      }
    });
  }

  /**
   * 构造
   * {@hide}
   * @param width —— width
   * @param height —— height
   * @param eventCallback —— 回调
   * @param context —— mContext
   */
  @AnyThread
  public SurfaceTextureHolder(
      int width, int height,
      @NonNull EventCallback eventCallback,
      @NonNull EGLCoreContext context) {

    // Retained first so the context outlives this holder. If makeCurrent fails, the reference is
    // given back before throwing, leaving the count as the caller had it.
    context.retain();

    int eglError = 0;
    final boolean isCurrent = context.isCurrentContext();
    if (!isCurrent && (eglError = context.makeCurrent()) != EGL10.EGL_SUCCESS) {

      context.release();

      final String message = String.format(
          Locale.CHINA, "makeCurrent.failed.%s",
          EGLUtil.getEglErrorString(eglError));
      Platform.logError(message);

      throw new IllegalArgumentException(message);
    }

    mContext = context;
    mEventCallback = eventCallback;
    mTextureDestructor = null;

    mOesTextureId[0] = GLID.generateTexture();
    GLID.setTextureParameters(mOesTextureId[0], GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE0);
    if (Platform.isLogLevel(5)) {

      Platform.logInfo(String.format(Locale.CHINA, "glGenTextures.%d",mOesTextureId[0]));
    }
    mSurfaceTexture = new SurfaceTexture(mOesTextureId[0]);
    mSurfaceTexture.setDefaultBufferSize(width, height);
    mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
      @Override
      public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        final EventCallback eventCallback = mEventCallback;
        if (eventCallback != null) {
          eventCallback.onFrameAvailable(SurfaceTextureHolder.this, surfaceTexture);
        }
      }
    });

    // Only detaches a context this constructor made current, so a caller that already had it
    // current keeps it.
    if (!isCurrent) {
      context.detachCurrent();
    }
  }

  /**
   * 更新SurfaceTexture的值
   * {@hide}
   */
  @WorkerThread
  public void updateTextureImage() {

    mLock.lock();

    final SurfaceTexture surfaceTexture = mSurfaceTexture;
    // After release the SurfaceTexture is gone, so the call does nothing.
    if (surfaceTexture == null) {
      mLock.unlock();
      return;
    }

    EGLCoreContext context = mContext;
    if (context != null) {

      // Synchronizing on the context keeps this make-current, update and detach sequence from
      // interleaving with release's, which locks the same object.
      synchronized (context) {

        int eglError = 0;
        final boolean isCurrent = context.isCurrentContext();
        if (!isCurrent && (eglError = context.makeCurrent()) != EGL10.EGL_SUCCESS) {
          Platform.logError(String.format(
              Locale.CHINA, "makeCurrent.failed.%s",
              EGLUtil.getEglErrorString(eglError)));

          mLock.unlock();
          return;
        }

        mSurfaceTexture.updateTexImage();

        if (!isCurrent) {
          context.detachCurrent();
        }
      }

    } else {
      // Without a context, the update uses whatever context is current on this thread.
      surfaceTexture.updateTexImage();
    }
    mLock.unlock();
  }

  /**
   * SurfacetTexture
   * {@hide}
   * @return SurfaceTexture
   */
  @AnyThread
  public SurfaceTexture getSurfaceTexture() {
    return mSurfaceTexture;
  }

  /**
   * 获取Surface
   * {@hide}
   * @return Surface
   */
  @AnyThread
  public Surface getSurface() {
    // The first call creates the Surface; later calls return the same one until release frees it.
    if (mSurface == null) {
      mSurface = new Surface(mSurfaceTexture);
    }
    return mSurface;
  }

  /**
   * 获取mOesTextureId
   * {@hide}
   * @return mOesTextureId
   */
  @AnyThread
  public int lockTexture() {
    final int[] textures = mOesTextureId;
    final int textureId = textures != null
        ? textures[0] : 0;
    // After release the id is 0 and no lock is taken, so unlockTexture must be called only after a
    // non-zero result; unlocking a ReentrantLock that is not held throws
    // IllegalMonitorStateException.
    if (textureId != 0) {
      mLock.lock();
    }
    return textureId;
  }

  /**
   * unlock
   * {@hide}
   */
  @AnyThread
  public void unlockTexture() {
    mLock.unlock();
  }

  /**
   * release
   * {@hide}
   * @return RefCount
   */
  @Override
  @AnyThread
  public int release() {
    final int refCount;
    // While other references remain, nothing is freed: after one retain, the first release returns
    // 1 and the second returns 0 and tears down. Further calls get a negative count and find every
    // field already cleared.
    if ((refCount = super.release()) > 0) {
      return refCount;
    }

    if (Platform.isDebugBuild) {
      Platform.logInfo(String.format(
          Locale.CHINA, "%h.release.mSurfaceTexture.%h.mTextureDestructor.%h.mContext.%h",
          this,mSurfaceTexture,mTextureDestructor,mContext));
    }

    final EventCallback eventCallback = mEventCallback;
    if (eventCallback != null) {
      eventCallback.onRelease(this);
      // Cleared so that frames arriving during teardown are no longer forwarded.
      mEventCallback = null;
    }

    // Waits for a running updateTextureImage or a lockTexture holder before the SurfaceTexture is
    // destroyed.
    mLock.lock();
    if (mSurface != null) {
      mSurface.release();
      mSurface = null;
    }
    final SurfaceTexture surfaceTexture = mSurfaceTexture;
    if (surfaceTexture != null) {
      surfaceTexture.release();
      mSurfaceTexture = null;
    }
    mLock.unlock();

    final int[] textures = mOesTextureId;
    if (textures != null) {
      final TextureDestructorRunner textureDestructor = mTextureDestructor;
      if (textureDestructor != null) {
        // Deletion is handed to the runner; HandlerDestructorRunner runs it at once when already
        // on its looper's thread.
        textureDestructor.post(new TextureDestructor(textures));
        mTextureDestructor = null;
      } else {

        // Context path: make the context current if needed, delete the texture, detach only if it
        // was made current here, then drop the reference taken in the constructor. If makeCurrent
        // fails, the texture is left undeleted but the context is still released.
        synchronized (mContext) {
          int eglError = EGL10.EGL_SUCCESS;

          final boolean isCurrent = mContext.isCurrentContext();
          if (!isCurrent && (eglError = mContext.makeCurrent()) != EGL10.EGL_SUCCESS) {
            Platform.logError(String.format(
                Locale.CHINA, "makeCurrent.failed.%s",
                EGLUtil.getEglErrorString(eglError)));
          }

          if (eglError == EGL10.EGL_SUCCESS) {
            if (Platform.isLogLevel(5)) {
              Platform.logInfo(String.format(
                  Locale.CHINA, "glDeleteTextures.%d",mOesTextureId[0]));
            }
            GLID.glDeleteTextures(mOesTextureId.length, mOesTextureId, 0);

          } else if (Platform.isLogLevel(5)){
            Platform.logInfo(String.format(Locale.CHINA, "makeCurrent.fail.texture.%d",mOesTextureId[0]));
          }

          if (!isCurrent) {
            mContext.detachCurrent();
          }

          mContext.release();
        }
      }
      mOesTextureId = null;
    }

    return refCount;
  }

  /**
   * 在TextureDestructorRunner所在线程删除Texture
   * {@hide}
   */
  private static class TextureDestructor implements Runnable {

    @NonNull
    final int[] mTexture;

    @AnyThread
    TextureDestructor(@NonNull int[] texture) {
      mTexture = texture;
    }

    @WorkerThread
    @Override
    public void run() {
      // Deletes on whatever GL context is current on the thread running this.
      GLID.glDeleteTextures(mTexture.length, mTexture, 0);

      if (Platform.isLogLevel(5)){
        final StringBuilder builder =  new StringBuilder();
        builder.append("glDeleteTextures");
        for (int i : mTexture) {
          builder.append('.');
          builder.append(i);
        }
        builder.append('.');
        Platform.logInfo(builder.toString());
      }
    }
  }

  /**
   * EventCallback
   * {@hide}
   */
  public interface EventCallback {

    void onFrameAvailable(SurfaceTextureHolder textureHolder, SurfaceTexture surfaceTexture);

    void onRelease(SurfaceTextureHolder textureHolder);
  }

  /**
   * TextureDestructorRunner
   * {@hide}
   */
  public interface TextureDestructorRunner {

    void post(@NonNull Runnable runnable);
  }


  /**
   * HandlerDestructorRunner
   * {@hide}
   */
  public static class HandlerDestructorRunner implements TextureDestructorRunner {

    @NonNull
    Handler mHandler;

    /**
     * 初始化
     * {@hide}
     * @param handler handler
     */
    public HandlerDestructorRunner(@NonNull Handler handler) {
      mHandler = handler;
    }

    @Override
    public void post(@NonNull Runnable runnable) {
      // Runs inline on the handler's own looper thread; from any other thread it is queued to the
      // handler.
      if (Looper.myLooper() == mHandler.getLooper()) {
        runnable.run();

      } else {
        mHandler.post(runnable);
      }
    }
  }
}
