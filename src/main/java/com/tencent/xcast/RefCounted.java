package com.tencent.xcast;

/**
 * 引用追踪接口
 * {@hide}
 */
@SuppressWarnings("JniException")
public interface RefCounted {

  /**
   * retain interface
   * @return RefCount
   */
  int retain();

  /**
   * release interface
   * @return RefCount
   */
  int release();
}
