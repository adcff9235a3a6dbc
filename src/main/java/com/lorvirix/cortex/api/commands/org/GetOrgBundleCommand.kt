/*
 * Fetches the org's localized bundle in two steps: the public org info is requested first through
 * GetOrgPublicInfoCommand to learn the org's locale, then a GET to
 * "/bundles/<locale>/<bundleVersion>" goes through the helper's HTTP client and the body is parsed
 * into a JsonObject with Gson. A fault from either step reaches the caller with a null object, and
 * the second request starts only after the first answers without a fault.
 */
package com.lorvirix.cortex.api.commands.org

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.squareup.okhttp.Response
import java.io.IOException

/**
 * Command class for a function that fetches the org bundle for the org's locale.
 * @param bundleVersion current bundle version.
 * @param callback A callback function that will be called on command completion.
 */
class GetOrgBundleCommand(private val commandHelper: CommandHelper, private val getOrgPublicInfoCommand: GetOrgPublicInfoCommand) {

    private fun fetchBundle(path: String, callback: ObjectFaultCallback<JsonObject?>) {
        commandHelper.httpClient.execute(
                "GET",
                path,
                null,
                null,
                object: ObjectFaultCallback<Response> {
                    override fun call(response: Response?, fault: Fault?) {
                        fault?.let {
                            callback.call(null, it)
                        } ?: run {
                            try {
                                // Reached only when no fault was given; the response body is read
                                // as a character stream and parsed whole into a JsonObject.
                                val jsonObject = commandHelper.gson.fromJson(response!!.body().charStream(),
                                        JsonObject::class.java)
                                callback.call(jsonObject, null)
                            } catch (exception: IOException) {
                                exception.printStackTrace()
                                // On a read error the caller receives null for both the object and
                                // the fault.
                                callback.call(null, null)
                            }
                        }
                    }
                }
        )
    }

    fun execute(bundleVersion: String, callback: ObjectFaultCallback<JsonObject?>) {
        getOrgPublicInfoCommand.execute(object : ObjectFaultCallback<JsonObject> {
            override fun call(jsonObject: JsonObject?, fault: Fault?) {
                fault?.let {
                    callback.call(null, it)
                } ?: run {
                    val locale: JsonElement = jsonObject!!.get("locale")
                    // For example, locale "en" and bundleVersion "12" give the path
                    // /bundles/en/12.
                    fetchBundle("/bundles/${locale.asString}/$bundleVersion", callback)
                }
            }
        })
    }
}
