/*
 * Fetches a file from the API and hands its raw body stream to the caller. The path is rewritten
 * into the API's form before the request. A Retrofit callback then sorts the reply into one of
 * three results: a stream, a fault built from the response, or null with no fault.
 */
package com.lorvirix.cortex.api.commands.misc

import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import java.io.IOException
import java.io.InputStream
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class DownloadFileCommand(private val commandHelper: CommandHelper) {

    fun execute(filePath: String, callback: ObjectFaultCallback<InputStream>) {

        val responseCallback = object : Callback<Response> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(response: Response?, response2: Response) {
                if (null != response) {
                    val mimeType = response.body.mimeType()
                    // A JSON body is read as an error reply; any other MIME type is treated as
                    // file content.
                    val shouldSaveImage = "application/json" != mimeType
                    if (shouldSaveImage) {
                        try {
                            // The stream is handed over open and is not closed here.
                            callback.call(response.body.`in`(), null)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            callback.call(null, null)
                        }

                    } else {
                        callback.call(null, commandHelper.getFaultFromResponse(response))
                    }
                } else {
                    // A null response gives the caller neither a stream nor a fault.
                    callback.call(null, null)
                }
            }
        }

        commandHelper.api.downloadFileAtPath(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(filePath), responseCallback)
    }
}
