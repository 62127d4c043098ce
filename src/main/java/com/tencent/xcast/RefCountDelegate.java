/*
 * Keeps a thread-safe reference count that starts at one. retain and release return the count
 * after an atomic increment or decrement, so a subclass can free resources when release reaches
 * zero.
 */
package com.tencent.xcast;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * RefCounted实现类
 * {@hide}
 */
@SuppressWarnings("JniException")
public class RefCountDelegate implements RefCounted {

  @NonNull
  private final AtomicInteger mRefCount = new AtomicInteger(1);

  @Override
  @AnyThread
  public int retain() {
    return mRefCount.incrementAndGet();
  }

  @Override
  @AnyThread
  public int release() {
    return mRefCount.decrementAndGet();
  }
}
