/*
 * Turns Retrofit errors, HTTP responses and JSON payloads into Fault objects for the API commands,
 * copies the CSRF token from responses into the HTTP client, posts key and fingerprint changes
 * through the notification center, and starts attachment uploads. Failures go through the
 * FaultCallback form of handleFailure, which picks where the fault comes from based on whether a
 * server response exists. It then asks the HTTP client whether the session is still valid before
 * calling back, and clears the logged-out user first if it is not. The list and object callback
 * overloads wrap their callbacks as FaultCallback and pass null as the result.
 */
package com.lorvirix.cortex.api.commands

import android.graphics.Bitmap

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIClient
import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.api.LorvirixAPI
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.api.helpers.FileBodyProperty
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.BaseInstance
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.network.HttpClient

import java.io.InputStreamReader
import java.net.HttpURLConnection

import org.koin.core.KoinComponent

import retrofit.RetrofitError
import retrofit.client.Response

class CommandHelper constructor(val httpClient: HttpClient,
                                val sessionInfo: SessionInfo,
                                val gson: Gson,
                                val cortexParser: CortexParser,
                                val notificationCenter: NotificationCenter,
                                private val assetUploader: AssetUploader,
                                val cortexUtils: CortexUtils) : KoinComponent {

    /**
     * LorvirixAPI is resolved from the Koin root scope on first access, not at construction.
     */
    private val apiDelegate = lazy { getKoin().rootScope.get<LorvirixAPI>() }
    val api: LorvirixAPI
        get() = apiDelegate.value

    /**
     * Finds this method's own frame in the current stack trace and returns the name of the next
     * frame, its caller; for example, when called from handleFailure it returns "handleFailure".
     * An empty trace or a missing frame gives an empty string.
     */
    internal fun currentMethodName() = Thread.currentThread().stackTrace.let {
        when {
            it.isEmpty() -> ""
            else -> it.indexOfFirst { e -> e.methodName == "currentMethodName" }.let { i -> if (i < 0) "" else it.getOrNull(i + 1)?.methodName ?: "" }
        }
    }

    /**
     * Copies the server's CSRF token into the HTTP client's headers so that later requests send it
     * back. A response with no headers or no token header leaves the client unchanged.
     */
    fun addCRSFTokenToHeadersIfExistsIn(response: Response) {
        val headers = response.headers
        if (headers != null) {
            for (header in headers) {
                // The name match ignores case, and only the first matching header is copied.
                if ("Lorvirix-Csrf-Token".equals(header.name, ignoreCase = true)) {
                    httpClient.addHeader("Lorvirix-Csrf-Token", header.value)
                    break
                }
            }
        }
    }

    /**
     * Posts only when the JSON has a "key" object, and that object must contain both "secret" and
     * "fingerprint". Listeners receive them in a map under the keys "key" and "fingerprint".
     */
    fun checkForFingerprintAndKey(json: JsonObject?) {
        if (json == null) {
            return
        }

        val key = json.getAsJsonObject("key")

        if (key != null) {
            val encryptKey = key.getAsJsonPrimitive("secret").asString
            val encryptFingerPrint = key.getAsJsonPrimitive("fingerprint").asString

            val map = HashMap<String, String>().apply {
                put("key", encryptKey)
                put("fingerprint", encryptFingerPrint)
            }

            notificationCenter.postNotification("kMDNotificationAPIFingerprintAndSecretDidChange", map)
        }
    }

    /**
     * Tries three sources in order: Retrofit's decoding of the body, then the body re-serialized
     * and parsed by Gson, then a local can't-parse fault built from the error message. Parse
     * exceptions are printed and swallowed so the next source is tried. Returns null only if all
     * of them fail and the message is null.
     */
    fun faultFromError(error: RetrofitError): Fault? {
        var fault: Fault? = null
        try {
            // A null body makes this cast throw, so it is caught like a parse error.
            fault = error.getBodyAs(Fault::class.java) as Fault
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }

        if (fault == null) {
            try {
                val content = gson.toJson(error.body)
                fault = gson.fromJson(content, Fault::class.java)
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }

        }

        if (fault == null && error.localizedMessage != null) {
            fault = LocalFault.cantParseErrorOrFaultWithMessage(error.localizedMessage, null)
        }

        return fault
    }

    /**
     * Turns a gateway timeout into a local timeout fault; otherwise parses the response body as a Fault.
     */
    fun getFaultFromResponse(response: Response): Fault {
        return when {
            // A 504 status becomes a kTimeout fault without reading the body.
            response.status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> LocalFault.createLocalFault("kTimeout", "Server timeout.", null)
            else -> try {
                // Any exception while reading or parsing the body, including a missing body, falls
                // through to a kInvalidJSON fault.
                gson.fromJson(InputStreamReader(response.body.`in`()), Fault::class.java)
            } catch (e: Exception) {
                // Unable to parse content as Fault
                LocalFault.createLocalFault("kInvalidJSON", "Can't parse data into NSError nor MDFault objects.", null)
            }
        }
    }

    fun handleFailure(error: RetrofitError, callback: ObjectsListCallback<*>) =
            handleFailure(error, FaultCallback { fault -> callback.call(null, false, fault) })

    /**
     * The callback gets null when the payload is not marked as a fault.
     */
    fun handleSuccessWithFault(jsonObject: JsonObject, callback: FaultCallback?) {
        if (callback != null) {
            callback.call(getFaultFromResponse(jsonObject))
        }
    }

    fun uploadAttachments(objectInstance: BaseInstance, body: Body) {
        val uploads = body.attachments
        val attachments = body.attachmentsInfo
        uploadAttachments(objectInstance, uploads, attachments)
    }

    fun handleFailure(error: RetrofitError, callback: ObjectFaultCallback<*>) =
            handleFailure(error, FaultCallback { fault -> callback.call(null, fault) })

    fun handleFailure(error: RetrofitError, callback: FaultCallback) {
        // For example, a connection failure has no response, so the code is 0. A 401 keeps 401 and
        // builds its fault from the response body.
        val code = error.response?.status ?: 0
        // A status of 0 means the request never got a server response
        val fault = if (error.response != null && error.response?.status != 0) {
            getFaultFromResponse(error.response!!)
        } else {
            // If no fault can be derived, the fault records the name of the method that called
            // currentMethodName.
            faultFromError(error) ?: LocalFault.failureFlowNoFault(currentMethodName())
        }

        // The fault handed back by stillValidSession shadows the local one, and it is the one
        // passed to the caller.
        httpClient.stillValidSession(code, fault, ObjectFaultCallback { stillValidSession, fault ->
            if (!stillValidSession) {
                sessionInfo.cleanUpLoggedOutUserAndNotify()
            }
            callback.call(fault)
        })

    }

    /**
     * - parameter baseInstance:      the object instance.
     * - parameter bodyAttachments:    body is an array of upload.
     * - parameter attachmentsInfo:    info about every upload. different for images and normal assets.
     */
    fun uploadAttachments(baseInstance: BaseInstance, bodyAttachments: List<FileBodyProperty>, attachmentsInfo: Map<String, Any>) {
        // An empty upload list skips the recursive file-property scan entirely.
        if (bodyAttachments.isEmpty()) {
            return
        }
        val res = cortexUtils.getFilePropertiesRecursive(baseInstance, true) ?: return

        for (prop in res) {
            val value = prop.value ?: continue
            for (upload in value.uploads!!) {
                // Each upload is matched to its data by file name, and uploads with no entry in
                // attachmentsInfo are skipped.
                val attachment = attachmentsInfo[upload.fileName] ?: continue
                val cacheImageKey = value.getFacet(upload.name)

                // Bitmaps are uploaded as images with the facet cache key. Any other value is
                // serialized, uploaded by the asset uploader, and then cached under the facet key
                // when one exists.
                when (attachment) {
                    is Bitmap -> APIClient.uploadImage(attachment, upload, cacheImageKey, null)
                    else -> {
                        assetUploader.uploadData(cortexUtils.serializeObject(attachment), upload, null)
                        cacheImageKey?.cacheData(attachment, null)
                    }
                }
            }
        }
    }

    /**
     * A payload counts as a fault only when its "object" member is the string "fault". The whole
     * object is then mapped to Fault through Gson's adapter, and any other payload or null input
     * gives null.
     */
    fun getFaultFromResponse(response: JsonObject?): Fault? {
        if (null == response)
            return null

        val jsonFault = response.get("object")
        if (jsonFault != null && jsonFault.asString == "fault") {
            return gson.getAdapter(Fault::class.java).fromJsonTree(response)
        }
        return null
    }
}
