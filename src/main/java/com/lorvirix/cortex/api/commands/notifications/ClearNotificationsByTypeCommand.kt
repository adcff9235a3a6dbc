/*
 * Asks the API to clear notifications for one object within a context, optionally limited to one
 * notification type. The context is rewritten into the API's path form, and the type becomes an
 * optional query string. The reply goes to the command helper, which extracts any fault for the
 * caller.
 */
package com.lorvirix.cortex.api.commands.notifications

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.notifications.Notification
import com.lorvirix.cortex.notifications.NotificationType
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class ClearNotificationsByTypeCommand(private val commandHelper: CommandHelper) {

    fun execute(type: NotificationType, context: String, objectId: ObjectId,
                callback: FaultCallback) {

        val lorvirixCompatibleContext = commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context)

        // NotSpecified means no type filter: both the parameters and the query string stay null,
        // and null is passed to the API call.
        val parameters = if (type != NotificationType.NotSpecified) APIParameterFactory.parametersWithNotificationType(Notification.typeIdWithType(type)) else null
        val parametersString = if (null != parameters) "?" + parameters.parametersAsJson else null

        val responseCallback = object : Callback<JsonObject> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(jsonObject: JsonObject?, response: Response) {
                // A missing body is replaced by an empty JSON object, so the helper always has an
                // object to inspect.
                commandHelper.handleSuccessWithFault(jsonObject ?: JsonObject(), callback)
            }
        }

        commandHelper.api
                .clearNotifications(lorvirixCompatibleContext, objectId.stringRepresentation(),
                        parametersString, responseCallback)
    }
}
