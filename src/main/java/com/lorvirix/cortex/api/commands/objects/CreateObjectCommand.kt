/*
 * Creates one object through the Retrofit api interface and turns the JSON reply into an
 * ObjectInstance plus any fault it carries. Transport failures go to CommandHelper.handleFailure.
 * A null body falls back to a fault built from the raw Response.
 */
package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class CreateObjectCommand(private val commandHelper: CommandHelper) {

    fun execute(
        pluralContext: String,
        body: Body,
        callback: ObjectFaultCallback<ObjectInstance>
    ) {
        val objectCallback = object : Callback<JsonObject> {


            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(responseObject: JsonObject?, response: Response) {
                if (responseObject != null) {

                    val objectInstance = commandHelper.cortexParser.createObjectInstance(
                        responseObject
                    )

                    // The instance and the fault are both taken from the same reply, so the caller
                    // can receive both together.
                    val objectInstanceFault = commandHelper.getFaultFromResponse(responseObject)
                    callback.call(objectInstance, objectInstanceFault)

                    // Attachments are uploaded only after the caller's callback has run, and only
                    // when parsing produced an instance.
                    if (objectInstance != null) {
                        commandHelper.uploadAttachments(objectInstance, body)
                    }

                } else {
                    callback.call(null, commandHelper.getFaultFromResponse(response))
                }
            }
        }


        // The plural context is converted to the API path form before the request is sent.
        commandHelper.api.createObject(
            commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext), body.apiRepresentation(),
            objectCallback
        )


    }
}
