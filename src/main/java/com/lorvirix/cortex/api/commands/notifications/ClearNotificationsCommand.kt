/*
 * Clears a single notification by its id and reports the outcome to the caller as a fault or null.
 */
package com.lorvirix.cortex.api.commands.notifications

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class ClearNotificationsCommand(private val commandHelper: CommandHelper) {

    fun execute(notificationId: ObjectId, callback: FaultCallback) {

        val responseCallback = object : Callback<JsonObject> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(jsonObject: JsonObject?, response: Response) {
                // A null body becomes an empty JSON object before the helper looks for a fault in
                // it.
                commandHelper.handleSuccessWithFault(jsonObject ?: JsonObject(), callback)
            }
        }

        commandHelper.api
                .clearNotification(notificationId.stringRepresentation(),
                        responseCallback)
    }
}
