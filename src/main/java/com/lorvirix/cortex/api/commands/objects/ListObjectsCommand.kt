/*
 * Lists objects under a context path through the Retrofit api interface. It delivers the parsed
 * records, the hasMore flag and any fault to an ObjectsListCallback. CreateListObjectCommand uses
 * it to look up the newest object.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class ListObjectsCommand(private val commandHelper: CommandHelper) {

    fun execute(
        pluralContext: String,
        parameters: APIParameters?,
        callback: ObjectsListCallback<ObjectInstance>
    ) {
        // Follows the same query-string rule as the single fetch: "?" plus the parameters' query
        // string, or empty when there are no parameters.
        val parametersQueryString = if (parameters != null) {
            "?" + parameters.parametersAsQueryString
        } else {
            ""
        }

        val objectCallback = object : Callback<LorvirixResponse> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(listResponse: LorvirixResponse, response: Response) {
                // Records are parsed before the fault check, so parsed data and a fault can be
                // delivered together.
                val parsedData = listResponse.getParsedData()

                val dataObject = listResponse.data
                var fault: com.lorvirix.cortex.model.Fault? = null

                // A fault is looked for only when data is a JSON object. Any other data value,
                // such as an array of records, leaves the fault null.
                if (dataObject.isJsonObject) {
                    fault = commandHelper.getFaultFromResponse(dataObject.asJsonObject)
                }

                // hasMore comes from the list response and is passed on whether or not a fault was
                // found.
                callback.call(parsedData, listResponse.hasMore(), fault)
            }
        }

        commandHelper.api.listObjects(
            commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(
                pluralContext
            ), parametersQueryString, objectCallback
        )
    }

}
