/*
 * Shows download progress in a modal dialog that the user can leave only through its cancel
 * button. Progress is pushed in through setProgress. Cancelling dismisses the dialog, stops the
 * download through DownloadAppUtils and then notifies the optional listener.
 */
package com.tencent.wecast.sender.cloud.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.corpauth.DownloadAppUtils

class DownloadDialog(activity: Activity) : Dialog(activity) {
    private var progressBar: ProgressBar? = null
    private var cancelView: TextView? = null

    private var cancelListener: DownloadCancelListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wecast_dialog_download)
        // The back key and outside touches do not close it, so the cancel button is the only way
        // out for the user.
        setCancelable(false)
        progressBar = findViewById(R.id.pb_download)
        cancelView = findViewById(R.id.tv_cancel_download)
        cancelView?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
                DownloadAppUtils.cancelDownload()
                cancelListener?.onCancel()
            }
        })
    }

    /**
     * Until onCreate has run, progressBar is null and the value is dropped.
     */
    fun setProgress(progress: Int) {
        progressBar?.progress = progress
    }

    /**
     * The listener is read at click time, so it can be set before or after the dialog is shown;
     * null removes it.
     */
    fun setOnDownloadCancelListener(listener: DownloadCancelListener?) {
        this.cancelListener = listener
    }

    interface DownloadCancelListener {
        fun onCancel()
    }
}
