/*
 * Requests the org's object schemas and hands the caller the "data" array of the reply, together
 * with any fault read from that same reply. Transport errors go to the helper's failure handling.
 */
package com.lorvirix.cortex.api.commands.org

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Command class to retrieve the object schemas of the organization.
 * @param callback A callback function that will be called on command completion.
 */
class GetOrgSchemasCommand(private val commandHelper: CommandHelper) {

    fun execute(callback: ObjectFaultCallback<JsonArray?>) {
        commandHelper.api.getOrgSchemasWillCallback(object : Callback<JsonObject> {
            override fun success(jsonObject: JsonObject?, response: Response) {
                // The "data" field is read as a JSON array, so the reply must carry it in that
                // form.
                jsonObject?.let {
                    callback.call(
                            it.get("data").asJsonArray,
                            commandHelper.getFaultFromResponse(it)
                    )
                } ?: run {
                    // With no body, only a fault derived from the raw response reaches the caller.
                    callback.call(null, commandHelper.getFaultFromResponse(response))
                }
            }

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }
        })
    }

}
