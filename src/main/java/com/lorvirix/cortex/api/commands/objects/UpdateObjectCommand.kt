package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Command class for function to update a `ObjectInstance` on the lorvirix server.
 * @param pluralContext The context parameter, remember: This is the plural version.
 *    `users`, `accounts`, `orgs` etc...
 * @param objectId Id of the instance to update.
 * @param body An `Body` instance, that will contain the post parameters.
 * @param callback A callback function that will be called on command completion.
 */
class UpdateObjectCommand(private val commandHelper: CommandHelper) {

    fun execute(pluralContext: String, objectId: ObjectId, body: Body, callback: ObjectFaultCallback<ObjectInstance?>) {
        // The plural context goes through transformToLorvirixApiCompatiblePath before it becomes
        // part of the request path.
        commandHelper.api.editObject(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext), objectId.stringRepresentation(), body.apiRepresentation(), object : Callback<JsonObject> {
            override fun success(jsonObject: JsonObject?, response: Response) {
                jsonObject?.let {
                    val instance = commandHelper.cortexParser.createObjectInstance(it)
                    val fault = commandHelper.getFaultFromResponse(it)
                    // Attachments in the body are uploaded only when the response parses into an
                    // instance, and only after the update itself has succeeded.
                    instance?.let {
                        commandHelper.uploadAttachments(it, body)
                    }
                    // Both values go to the callback as they are, so either one may be null.
                    callback.call(instance, fault)
                } ?: run {
                    // An empty body carries no fault, so the fault is read from the raw response
                    // instead.
                    callback.call(null, commandHelper.getFaultFromResponse(response))
                }
            }

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

        })
    }

}
