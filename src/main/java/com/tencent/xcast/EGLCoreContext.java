/*
 * Common contract for the EGL10 and EGL14 cores: context and surface setup, binding, buffer swaps
 * and queries, with reference counting from RefCounted.
 */
package com.tencent.xcast;

public interface EGLCoreContext extends RefCounted {
    boolean createContext(final EGLCoreContext sharedContext, boolean isAlphaContext);
    void destroyContext();
    boolean createSurface(Object surface);
    void destroySurface();
    int makeCurrent();
    void detachCurrent();
    boolean isCurrentContext();
    int swapBuffers();
    int swapBuffers(long timeNsec);
    boolean hasContext();
    boolean hasSurface();
    String eglQueryString(int name);
    int eglGetError();
}
