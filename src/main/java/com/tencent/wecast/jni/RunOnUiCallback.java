/*
 * Answers runOnUIThread by reading a long message id and posting a runnable that hands the id back
 * to native code on the main looper.
 */
package com.tencent.wecast.jni;

import com.tencent.wecast.utils.LogUtil;

import java.io.IOException;

class RunOnUiCallback extends CppBridge.CppCallback {
    final BaseJ2CppService service;
    RunOnUiCallback(BaseJ2CppService service) {
        this.service = service;
    }

    @Override
    public MessageCodec.MessageWriter handle(MessageCodec.MessageReader in_args) {
        try {
            // Requires an INT64 value and an existing service mainHandler; the null return gives
            // the native caller the empty message before the posted work runs.
            long msgId = (long) in_args.readValue();
            final MessageCodec.MessageWriter rst = new MessageCodec.MessageWriter();
            rst.writeLong(msgId);

            service.mainHandler.post(new RunOnUiRunnable(this, rst));
        } catch (IOException e) {
            LogUtil.withTag("BaseJ2CppService").debug("runOnUIThread exception: ", e);
            e.printStackTrace();
        }

        return null;
    }
}
