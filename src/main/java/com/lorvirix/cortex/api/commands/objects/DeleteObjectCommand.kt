/*
 * Deletes one object by id through the Retrofit api interface, sends an optional reason string,
 * and reports back only a fault. Network errors go to handleFailure. Every successful reply goes
 * to handleSuccessWithFault.
 */
package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class DeleteObjectCommand(private val commandHelper: CommandHelper) {

    fun execute(
        pluralContext: String,
        objectId: ObjectId,
        reason: APIParameters?,
        callback: FaultCallback
    ) {
        val objectCallback = object : Callback<JsonObject> {


            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(responseObject: JsonObject?, response: Response) {
                // A null body is replaced by an empty JsonObject, so the success handler always
                // receives a non-null object.
                commandHelper.handleSuccessWithFault(responseObject ?: JsonObject(), callback)
            }
        }

        val parametersAsJson = reason?.parametersAsJson
        // The reason is read from the "reason" key of the parameters' JSON. With no parameters, an
        // empty string is sent instead.
        val reasonAsString = if (parametersAsJson != null) {
            parametersAsJson.get("reason").asString
        } else {
            ""
        }

        commandHelper.api.deleteObject(
            commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext),
            objectId.stringRepresentation(), reasonAsString,
            objectCallback
        )
    }

}
