/*
 * Downloads an image, decodes it into a Bitmap, asks the asset manager to store a copy, and
 * returns the bitmap to the caller. The request path is rewritten for the API first. Replies are
 * sorted much like a plain file download: JSON bodies become faults, while missing or undecodable
 * bodies reach the caller as null with no fault.
 */
package com.lorvirix.cortex.api.commands.misc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import java.io.IOException
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class DownloadImageCommand(private val commandHelper: CommandHelper, private val assetManager: AssetManager) {

    fun execute(filePath: String, fileSavePath: String?, callback: ObjectFaultCallback<Bitmap>) {

        // When no save path is given, the file name is derived from the remote path.
        val outputFileName = fileSavePath ?: commandHelper.cortexUtils.getPathAsFileName(filePath)
        val responseCallback = object : Callback<Response> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(response: Response?, response2: Response) {
                if (null != response) {
                    val mimeType = response.body.mimeType()
                    val shouldSaveImage = "application/json" != mimeType
                    if (shouldSaveImage) {
                        try {
                            val bitmap = BitmapFactory.decodeStream(response.body.`in`())
                            if (null != bitmap) {
                                // The save format comes from the MIME type. For example, image/png
                                // saves as PNG and image/jpeg as JPEG, while anything else, such
                                // as image/gif, falls back to JPEG.
                                val compressFormat = if (mimeType.contains("jpg") || mimeType.contains("jpeg"))
                                    Bitmap.CompressFormat.JPEG
                                else if (mimeType.contains("png"))
                                    Bitmap.CompressFormat.PNG
                                else
                                    Bitmap.CompressFormat.JPEG
                                // The image is saved at quality 100, and the save is requested
                                // before the caller is handed the bitmap.
                                assetManager.saveImage(bitmap, compressFormat, 100, outputFileName, null)
                                callback.call(bitmap, null)
                            } else {
                                // decodeStream returns null for data it cannot decode, so the
                                // caller gets no bitmap and no fault.
                                callback.call(null, null)
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            callback.call(null, null)
                        }

                    } else {
                        callback.call(null, commandHelper.getFaultFromResponse(response))
                    }
                } else {
                    callback.call(null, null)
                }
            }
        }

        commandHelper.api.downloadFileAtPath(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(filePath), responseCallback)
    }
}
