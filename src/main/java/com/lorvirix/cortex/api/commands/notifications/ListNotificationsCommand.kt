/*
 * Fetches notifications, optionally filtered by query parameters. The parsed list, a has-more flag
 * and any fault found in the reply are passed to the caller.
 */
package com.lorvirix.cortex.api.commands.notifications

import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.notifications.Notification
import retrofit.RetrofitError
import retrofit.client.Response

class ListNotificationsCommand(private val commandHelper: CommandHelper) {

    fun execute(parameters: APIParameters?, callback: ObjectsListCallback<Notification>) {
        // Null parameters give an empty suffix; otherwise the query string is prefixed with a
        // question mark.
        val parametersString = if (null == parameters) "" else "?" + parameters.parametersAsQueryString

        val responseCallback = object : retrofit.Callback<LorvirixResponse> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(lorvirixResponse: LorvirixResponse?, response: Response) {
                if (null != lorvirixResponse) {
                    val parsedData = lorvirixResponse.parsedData
                    // A fault is looked for only when the data element is a JSON object; data of
                    // any other shape gives no fault.
                    val fault = if (lorvirixResponse.data.isJsonObject) commandHelper.getFaultFromResponse(lorvirixResponse.data.asJsonObject) else null
                    // Only the List type is checked at runtime, and the element type is assumed to
                    // be Notification.
                    @Suppress("UNCHECKED_CAST")
                    callback.call(parsedData as List<Notification>, lorvirixResponse.hasMore(), fault)
                } else {
                    // With no parsed body, the caller gets no list, no further pages and a fault
                    // taken from the raw response.
                    callback.call(null, false, commandHelper.getFaultFromResponse(response))
                }
            }
        }

        commandHelper.api.getNotifications(parametersString, responseCallback)
    }
}
