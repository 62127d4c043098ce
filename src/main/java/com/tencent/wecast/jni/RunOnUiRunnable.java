/*
 * Runs on the main looper and calls the native runMainLooper function with the writer holding the
 * message id.
 */
package com.tencent.wecast.jni;

class RunOnUiRunnable implements Runnable {
    final RunOnUiCallback owner;
    final MessageCodec.MessageWriter writer;

    RunOnUiRunnable(RunOnUiCallback owner, MessageCodec.MessageWriter writer) {
        this.owner = owner;
        this.writer = writer;
    }

    @Override
    public void run() {
        CppBridge.callJniFunc("runMainLooper", writer);
    }
}
