package com.lorvirix.cortex.api.commands.connections

import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Gets the connections list using the Lorvirix org
 *
 * The results can be filtered/customized using APIParameters
 *
 *
 *
 * @param commandHelper the wrapper containing the config required to make the request
 */
class ListConnectionsCommand(private val commandHelper: CommandHelper) {

    /**
     * Gets the connections list using the standard/authenticated Lorvirix Org
     *
     * @param parameters the parameters
     * *
     * @param callback the callback
     */
    fun execute(parameters: APIParameters?, callback: ObjectsListCallback<Connection>) {

        // Same rule as elsewhere: null parameters give an empty string, otherwise "?" is added in
        // front of the parameters.
        val queryString = if (parameters != null)
            "?" + parameters.parametersAsQueryString
        else
            ""

        commandHelper.api.listConnections(queryString, object : Callback<LorvirixResponse> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(lorvirixResponse: LorvirixResponse, response: Response) {

                // A fault is looked for only when data is a JSON object; when data is any other
                // shape, such as an array, fault stays null.
                val fault = if (lorvirixResponse.data.isJsonObject)
                    commandHelper.getFaultFromResponse(lorvirixResponse.data.asJsonObject)
                else
                    null
                // parsedData is cast to a list of Connection and passed with the hasMore() result
                // and any fault.
                val data = lorvirixResponse.parsedData as List<Connection>
                callback.call(data, lorvirixResponse.hasMore(), fault)
            }
        })
    }

    /**
     * Executes the command with the passed object context id

     * @param pluralContext the context name
     * *
     * @param objectId the context object id
     * *
     * @param parameters the parameters
     * *
     * @param callback the callback
     */
    fun execute(pluralContext: String, objectId: ObjectId, parameters: APIParameters?,
                callback: ObjectFaultCallback<LorvirixResponse>) {

        // This overload lists the connections of one context object, so the plural name is turned
        // into the API's path form first.
        val context = commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext)

        val queryString = if (parameters != null)
            "?" + parameters.parametersAsQueryString
        else
            ""

        commandHelper.api.listConnections(context, objectId.stringRepresentation(), queryString, object : Callback<LorvirixResponse> {

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }

            override fun success(lorvirixResponse: LorvirixResponse, response: Response) {

                // Unlike the first overload, this passes the whole LorvirixResponse back unparsed
                // and leaves reading the list to the caller.
                val fault = if (lorvirixResponse.data.isJsonObject)
                    commandHelper.getFaultFromResponse(lorvirixResponse.data.asJsonObject)
                else
                    null
                callback.call(lorvirixResponse, fault)
            }
        })
    }
}
