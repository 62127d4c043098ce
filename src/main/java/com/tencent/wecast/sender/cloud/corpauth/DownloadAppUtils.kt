/*
 * Tracks one DownloadManager download by its id, reports its progress, and hands the finished APK
 * to the system installer. startProgressPolling reads the byte counts every second and passes a
 * percentage to a listener. Polling stops at 100, on a failed status, or once isCancelled is set.
 * cancelDownload removes the download, resets the id to -1 and sets isCancelled, so polling ends
 * on its next tick. Both install methods compare the file's MD5 with apkMd5, ignoring case, and
 * post a failed InstallResultEvent on a mismatch; all state lives in this singleton, so only one
 * download is tracked at a time.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.content.FileProvider
import com.tencent.wecast.service.message.InstallResultEvent
import com.tencent.wecast.utils.LogUtil
import org.greenrobot.eventbus.EventBus
import java.io.File

object DownloadAppUtils {
    /**
     * Expected checksum; an empty value skips the MD5 check in both install methods.
     */
    private var apkMd5 = ""
    /**
     * Path that installWithFileProvider reads with !!, so it must be set before that method finds
     * a successful download.
     */
    private var apkPath: String? = null
    /**
     * Used by getDownloadedFile and installWithFileProvider; while it is null both find no
     * download and install nothing.
     */
    private var downloadManager: DownloadManager? = null
    /**
     * -1 means no download is tracked, and every method here then does nothing, except installApk,
     * which goes on to report failure.
     */
    var downloadId = -1L
        private set
    var isCancelled = false

    /**
     * Returns a file only for a download with status successful; an id of -1, a null cursor or no
     * matching row gives null.
     */
    private fun getDownloadedFile(): File? {
        var file: File? = null
        if (downloadId != -1L) {
            val query =
                DownloadManager.Query().apply {
                    setFilterById(downloadId)
                    setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)
                }
            val cursor: Cursor? = downloadManager?.query(query)
            cursor?.let {
                if (it.moveToFirst()) {
                    val localUri =
                        it.getString(it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                    val uri = Uri.parse(localUri)
                    file = File(uri.path)
                }
                it.close()
            }
        }
        return file
    }

    /**
     * Must run on a thread with a Looper or the !! throws; it uses the context's DownloadManager,
     * not the stored one, and the first check runs after one second.
     */
    fun startProgressPolling(context: Context,progressListener: ProgressListener) {
        if (downloadId != -1L) {
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query  = DownloadManager.Query().setFilterById(downloadId)
            val handler = Handler(Looper.myLooper()!!)
            // Captured by the runnable, so the last percentage carries over between ticks and ends
            // the loop once it reaches 100.
            var progress = 0
            lateinit var runnable: Runnable
            runnable = object : Runnable {
                override fun run() {
                    LogUtil.withTag("DownloadAppUtils").verbose("download progress: $progress")
                    // Drops any pending post of this runnable so only one poll stays scheduled.
                    handler.removeCallbacks(this)
                    if (progress <100 &&!isCancelled) {
                        val cursor = manager.query(query)
                        var failed = false
                        if (cursor != null && cursor.moveToFirst()) {
                            val downloadBytesIndex =
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            val totalBytes =
                                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            val downloadBytes = cursor.getLong(downloadBytesIndex)
                            // Integer math truncates: 25,600,000 of 51,200,000 bytes gives 50.
                            progress = (downloadBytes * 100 / totalBytes).toInt()
                            progressListener.onProgressChange(progress)
                            // Progress is reported before the status check, so a failed download
                            // still sends its last percentage once.
                            failed = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED
                        }
                        cursor?.close()
                        //每秒继续轮询，下载失败时停止
                        if (!failed) handler.postDelayed(this, 1000)
                    }else if (progress >= 100) {
                        LogUtil.withTag("DownloadAppUtils").verbose("download app process 100%.")
                    }
                }

            }
            handler.postDelayed(runnable, 1000)

        }
    }


    /**
     * Does nothing when no download is tracked.
     */
    fun cancelDownload() {
        if (downloadId != -1L) {
            downloadManager?.remove(downloadId)
            downloadId = -1L
            isCancelled = true
        }

    }


    fun installApk(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // A missing or unsuccessful download gives null here and ends in the not-found branch
        // below.
        val file = getDownloadedFile()
        // 校验下载文件的MD5
        if (apkMd5.isNotEmpty()) {
            if (apkMd5.uppercase() != Md5Util.fileMd5(file).uppercase()) {
                LogUtil.withTag("DownloadAppUtils").verbose("File MD5 ERROR...  MD5:" + Md5Util.fileMd5(file))
                EventBus.getDefault().post(InstallResultEvent().apply { result = failed })
                return
            }
        }
        // The file must still exist on disk; otherwise a failed InstallResultEvent is posted
        // instead of starting the installer.
        if (file?.exists() == true) {
            intent.setDataAndType(
                Uri.fromFile(file),
                "application/vnd.android.package-archive"
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else {
            LogUtil.withTag("DownloadAppUtils").verbose("Install Fail Apk Not Found")
            EventBus.getDefault().post(InstallResultEvent().apply { result = failed })
        }
    }

    /**
     * Installs from apkPath through a FileProvider content URI, but only while the tracked
     * download has status successful; otherwise nothing happens and no event is posted.
     */
    fun installWithFileProvider(context: Context) {
        if (downloadId != -1L) {
            val query: DownloadManager.Query =
                DownloadManager.Query().apply {
                    setFilterById(downloadId)
                    setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)
                }
            val cursor: Cursor? = downloadManager?.query(query)
            cursor?.let {
                if (it.moveToFirst()) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val downloadPath = File(apkPath!!)
                    // 校验下载文件的MD5
                    if (apkMd5.isNotEmpty()) {
                        if (apkMd5.uppercase() != Md5Util.fileMd5(downloadPath).uppercase()) {
                            LogUtil.withTag("DownloadAppUtils")
                                .verbose("File MD5 ERROR...  MD5:" + Md5Util.fileMd5(downloadPath))
                            EventBus.getDefault().post(InstallResultEvent().apply { result = failed })
                            // Closed here because the early return skips the close at the end of
                            // the let block.
                            it.close()
                            return
                        }
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(
                        FileProvider.getUriForFile(
                            context,
                            "com.tencent.wecast.sender.cloud.provider",
                            downloadPath
                        ),
                        "application/vnd.android.package-archive"
                    )
                    context.startActivity(intent)
                }
                it.close()
            }
        }
    }

    interface ProgressListener {
        fun onProgressChange(progress: Int)
    }


}
