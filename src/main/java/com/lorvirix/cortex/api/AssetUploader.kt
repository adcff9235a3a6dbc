/*
 * Uploads byte arrays and bitmaps as multipart form posts through OkHttp, running each upload on a
 * coroutine in an IO-dispatched scope. Both public entry points end in uploadFile, which attaches
 * a progress listener that posts per-update progress notifications. uploadData wraps the bytes in
 * an UploadOperation and reports the outcome through the callback and a completed or failed
 * notification. On a 403, when the session config allows it, uploadData asks the FileUpload to
 * refresh and then calls itself again. uploadImage first compresses the bitmap into bytes and
 * reports only through its callback.
 */
package com.lorvirix.cortex.api

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log

import com.lorvirix.cortex.callbacks.BooleanCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.FileUpload
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.MultipartBuilder
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import com.squareup.okhttp.Response

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AssetUploader(private val sessionInfo: SessionInfo, private val notificationCenter: NotificationCenter) {

    /**
     * Every coroutine started by uploadData and uploadImage runs as a child of this job.
     */
    private val uploaderJob = Job()
    private val uploaderScope = CoroutineScope(Dispatchers.IO + uploaderJob)

    /**
     * Equality and hash go only by fileUpload, so two operations for the same FileUpload count as
     * equal even when their data or progress differ.
     */
    class UploadOperation(var fileUpload: FileUpload, var data: ByteArray) :
        Serializable {

        var progress = 0f

        // Produces, for example, "%25.0 photo.png avatar" for a quarter-finished upload, with the
        // percent sign leading.
        fun description(): String = "%$progress ${fileUpload.fileName} ${fileUpload.name}"

        override fun equals(o: Any?): Boolean {
            if (o == null) {
                return false
            }

            return if (o !is UploadOperation) {
                false
            } else fileUpload == o.fileUpload
        }

        override fun hashCode(): Int {
            return fileUpload.hashCode()
        }
    }

    /**
     * Sends the fields first and the file part last, and throws IOException when the request
     * cannot complete; a non-2xx status is returned, not thrown.
     */
    private fun uploadFile(upload: UploadOperation): Response {
        val mediaType = MediaType.parse(upload.fileUpload.mimeType())
        val mBuilder = MultipartBuilder().type(MultipartBuilder.FORM)
        for (afield in upload.fileUpload.fields) {
            // Each field map is read by its "key" and "value" entries, giving one form part per
            // field.
            mBuilder.addFormDataPart(afield["key"], afield["value"])
        }
        val filename = upload.fileUpload.fileName
        mBuilder.addFormDataPart("file", filename,
                ProgressRequestBody(upload.data,mediaType,
                    object:ProgressListener {
                        var progress = 0f
                        override fun update(bytesWritten: Long, totalLength: Long, done:Boolean): Float {
                           // Gives a percentage, so 512 of 2048 bytes written yields 25.0.
                           progress =  bytesWritten.toFloat() / totalLength * 100
                            // The started notification is posted only on an update that reports
                            // zero bytes written.
                            if (progress == 0f)
                                uploadStarted(upload)
                            upload.progress = progress
                            val info =  Bundle()
                            info.putString("filename",filename)
                            info.putFloat("progress", progress)
                            notificationCenter.postBundleNotification("kMDNotificationUploadOperationProgress", info)
                            return progress
                        }
                    }));
        val body: RequestBody = mBuilder.build()

        val request: Request = Request.Builder().url(upload.fileUpload.uploadUrl).post(body).build()

        // Each upload builds its own client, so these 30-second timeouts apply to this request
        // alone.
        val client: OkHttpClient = OkHttpClient()
        client.setReadTimeout(30L, TimeUnit.SECONDS)
        client.setWriteTimeout(30L, TimeUnit.SECONDS)
        client.setConnectTimeout(30L, TimeUnit.SECONDS)
        // This is a blocking call, so callers run it inside uploaderScope on the IO dispatcher
        // rather than on the calling thread. The body is closed here, as callers read only the
        // status.
        return client.newCall(request).execute().also { it.body().close() }
    }

    private fun uploadStarted(upload: UploadOperation) {
        notificationCenter.postNotification("kMDStartedUploadOperation", upload)
        Log.d(TAG, "started: " + upload.description())
    }

    /**
     * The callback gets true and no fault on a 2xx status, false and an HTTPFault on another
     * status, and false and no fault on an IOException.
     */
    fun uploadData(data: ByteArray, fileUpload: FileUpload, callback: ObjectFaultCallback<Boolean>?) {

        val upload = UploadOperation(fileUpload, data)
        uploaderScope.launch {
            val httpResponse = try {
                uploadFile(upload)
            } catch (e: IOException) {
                callback?.call(false, null)
                uploadFailed(upload)
                return@launch
            }
            // A missing config counts as the flag being off, so a 403 then fails at once.
            val config = sessionInfo.config
            val enableFileUploadAutoRefreshHeaders = config?.enableFileUploadAutoRefreshHeaders ?: false
            if (httpResponse.isSuccessful) {
                callback?.call(true,null)
                uploadCompleted(upload)
            } else if (httpResponse.code() == 403 && enableFileUploadAutoRefreshHeaders) {
                // Access denied: refresh the upload and, if that works, start the upload again.
                fileUpload.refreshUpload(object:BooleanCallback {
                    override fun call(success: Boolean) {
                        if (success)
                            // The retry launches a fresh coroutine with a new UploadOperation and
                            // the same callback, so every further 403 starts another refresh for
                            // as long as refreshes succeed.
                            uploadData(data,fileUpload,callback)
                        else {
                            callback?.call(false, LocalFault.HTTPFault(httpResponse.code()))
                            uploadFailed(upload)
                        }
                    }
                })
            } else {
                callback?.call(false, LocalFault.HTTPFault(httpResponse.code()))
                uploadFailed(upload)
            }
        }

    }


    /**
     * Only png, jpg and jpeg subtypes, matched without regard to case, are accepted, and they are
     * compressed at quality 100. Any other subtype, or a failed compression, leads to a local
     * fault in the callback. No completed or failed notifications are posted here.
     */
    fun uploadImage(asset: Bitmap, fileUpload: FileUpload, callback: ObjectFaultCallback<Boolean>?) {
        uploaderScope.launch {
            val mediaType = MediaType.parse(fileUpload.mimeType())
            var format: Bitmap.CompressFormat? = null
            if (mediaType.subtype().equals("png",true)) {
                format = Bitmap.CompressFormat.PNG
            }
            else if (mediaType.subtype().equals("jpg",true) || mediaType.subtype().equals("jpeg",true) ){
                format =  Bitmap.CompressFormat.JPEG
            }
            val outputStream = ByteArrayOutputStream();
            if (format != null && asset.compress(format, 100, outputStream)) {
                val upload = fileUpload
                val httpResponse = try {
                    uploadFile(UploadOperation(upload,outputStream.toByteArray()))
                } catch (e: IOException) {
                    // An IOException is reported as false with no fault, matching uploadData.
                    callback?.call(false, null)
                    return@launch
                }
                val success = httpResponse.isSuccessful
                // A 2xx status passes no fault, and any other status passes its code in an
                // HTTPFault.
                val localFault = if (success) null else LocalFault.HTTPFault(httpResponse.code())
                callback?.call(success, localFault)
            } else {
                callback?.call(false, LocalFault.createLocalFault("kLocalFaultCodeCantParseErrorOrFault","Can't parse data into NSError nor MDFault objects.",null))
            }
        }
    }

    private fun uploadCompleted(upload: UploadOperation) {
        notificationCenter.postNotification("kMDNotificationUploadOperationEndedSuccessfully", upload)
        Log.d(TAG, "completed: " + upload.description())
    }

    private fun uploadFailed(upload: UploadOperation) {
        notificationCenter.postNotification("kMDNotificationUploadOperationEndedErroneously", upload)
        Log.d(TAG, "failed: " + upload.description())
    }


    /**
     * TAG labels the debug log lines written when an upload starts, completes or fails.
     */
    private companion object {
        const val TAG = "AssetUploader"
    }

}
