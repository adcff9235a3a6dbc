package com.lorvirix.cortex.api.commands.org

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Command class for retrieving public information about a specified organization.
 * @param callback A callback function that will be called on command completion.
 */
class GetOrgPublicInfoCommand(private val commandHelper: CommandHelper) {

    fun execute(callback: ObjectFaultCallback<JsonObject>) {
        commandHelper.api.getPublicOrgInfoWithCallback(object : Callback<JsonObject> {
            override fun success(jsonObject: JsonObject?, response: Response) {
                // The fault is read before the null check, so a null body is passed on as well.
                val fault = commandHelper.getFaultFromResponse(jsonObject)

                jsonObject?.let {
                    commandHelper.apply {
                        // These are safe casts, so a field that parse returns as null is skipped
                        // and the callback is still reached.
                        (cortexParser.parse(jsonObject, "_id", ObjectId::class.java) as? ObjectId)?.let { sessionInfo.orgId = it }
                        (cortexParser.parse(jsonObject, "bundleVersion", String::class.java) as? String)?.let { sessionInfo.bundleVersion = it }
                        (cortexParser.parse(jsonObject, "schemasETag", String::class.java) as? String)?.let { sessionInfo.schemasETag = it }
                    }
                }

                // The session fields are set before the callback runs, so the caller can already
                // read them.
                callback.call(jsonObject, fault)
            }

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }
        })
    }
}
