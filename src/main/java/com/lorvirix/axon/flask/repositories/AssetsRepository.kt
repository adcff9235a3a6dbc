/*
 * Starts the axon asset downloader and turns its broadcast notifications into a LiveData status
 * that callers can observe. Each call makes a new receiver and a new LiveData. The receiver is
 * registered before the downloader starts. The status moves to DOWNLOADING and then to FAILED or
 * DONE. The receiver removes itself from the default NotificationCenter when a fault arrives or
 * the download ends.
 */
package com.lorvirix.axon.flask.repositories

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.cortex.localnotifications.NotificationCenter

/**
 * Utility class for fetching survey step assets.
 */
class AssetsRepository(private val axon: MDAxon) {

    private companion object {
        const val TAG = "AssetsRepository"
    }

    /**
     * Starts downloading the step assets, returns according LiveData object
     * to observe the download progress/result.
     */
    fun fetchAssets(): LiveData<AssetDownloadStatus> {
        // Starts with no value, so observers see nothing until the first notification is posted.
        val status = MutableLiveData<AssetDownloadStatus>()
        // Actions are matched by exact string, and any action not listed here is ignored.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when {
                    intent.action.equals("kDidStartDownloadingStepImagesNotification") -> {
                        status.postValue(AssetDownloadStatus.DOWNLOADING)
                        MDLog.e(TAG, "AssetDownloader NotificationStartedDownloadingStepImages")
                    }
                    intent.action.equals("kDidDownloadAFileNotification") -> {
                        // The "object" extra is read as a map, and only its "file" entry is used,
                        // for logging.
                        val userInfo = intent.extras?.get("object") as Map<*, *>
                        MDLog.i(TAG, "AssetDownloader NotificationDidDownloadedFileNotification " + userInfo["file"])
                    }
                    intent.action.equals("kDidReceiveAFaultNotification") -> {
                        status.postValue(AssetDownloadStatus.FAILED)
                        val userInfo = intent.extras?.get("object") as Map<*, *>
                        // Unregisters this receiver so it gets no further events once the download
                        // has failed.
                        NotificationCenter.defaultCenter().removeObserver(this)
                        MDLog.e(TAG, "AssetDownloader NotificationDidReceiveFault " + userInfo["message"])
                    }
                    intent.action.equals("kDidEndDownloadingStepImagesNotification") -> {
                        // Keeps DONE from replacing a FAILED status that has already been stored.
                        if (status.value != AssetDownloadStatus.FAILED) {
                            status.postValue(AssetDownloadStatus.DONE)
                        }
                        NotificationCenter.defaultCenter().removeObserver(this)
                        MDLog.i(TAG, "AssetDownloader NotificationDidEndDownloadingStepsImages")
                    }
                }
            }
        }
        // Registration comes before start so that the start notification reaches the receiver. If
        // assetDownloader is null, neither call runs and the returned LiveData never gets a value.
        axon.assetDownloader?.addObserverToAllNotifications(receiver, receiver)
        axon.assetDownloader?.start()
        return status
    }

    /**
     * A normal download goes from DOWNLOADING to DONE, and a faulted one goes to FAILED.
     */
    enum class AssetDownloadStatus {
        DOWNLOADING,
        DONE,
        FAILED
    }
}
