/*
 * Posts a new object to a list path with the raw HTTP client, then runs a follow-up list query
 * through ListObjectsCommand to fetch the object itself. The two steps are chained by callbacks.
 * The HTTP callback in execute calls getLastCreatedObjectForAccount, whose list callback passes on
 * the first record, a fault, or a local illegal-state fault. Attachments from the body are
 * uploaded only when that lookup returns an instance.
 */
package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.squareup.okhttp.Response

/**
 * Creates an object at a list path, then looks up the account's most recently created object to hand back to the caller.
 */
internal class CreateListObjectCommand(
    private val commandHelper: CommandHelper,
    private val listObjectsCommand: ListObjectsCommand
) {

    /**
     * Requests one record at path, sorted by descending _id and filtered to the account as
     * creator, and treats that record as the account's newest object there.
     */
    internal fun getLastCreatedObjectForAccount(
        path: String,
        account: Account,
        callback: ObjectFaultCallback<ObjectInstance>
    ) {
        val sortField = JsonObject()
        sortField.addProperty("_id", -1)

        val whereClause = JsonObject()
        whereClause.addProperty("creator", account.id.stringRepresentation())


        // Merges the limit of 1, the sort and the creator filter into one parameter set for the
        // list request.
        val parameters = APIParameterFactory.parametersWithParameters(
            APIParameterFactory.parametersWithLimitResultsTo(1),
            APIParameterFactory.parametersWithSort(
                sortField,
                null
            ),
            APIParameterFactory.parametersWithWhere(
                whereClause,
                null
            )
        )

        val objectListCallback = object : ObjectsListCallback<ObjectInstance> {
            override fun call(records: List<ObjectInstance>?, hasMore: Boolean, fault: Fault?) {
                // A fault from the list request is passed through unchanged, with no object.
                if (fault != null) {
                    callback.call(null, fault)
                    return
                }

                // A missing or empty result without a fault is reported as a local kIllegalState
                // fault rather than a bare null, because the POST had already reported a created
                // object.
                if (records == null || records.size == 0) {
                    val localFault = LocalFault.createLocalFault(
                        "kIllegalState",
                        "Couldn't create list object and did not receive a fault.",
                        commandHelper.currentMethodName()
                    )
                    callback.call(null, localFault)
                } else {
                    callback.call(records[0], null)
                }

            }
        }


        listObjectsCommand.execute(path, parameters, objectListCallback)

    }


    fun execute(
        path: String,
        body: Body,
        account: Account,
        callback: ObjectFaultCallback<ObjectInstance>
    ) {
        // Removes a single leading slash, so "/a/b" becomes "a/b". The trimmed path is used both
        // for the POST and for the follow-up lookup.
        val apiPath = if (path.startsWith("/")) path.substring(
            1
        ) else path

        commandHelper.httpClient.execute(
            "POST",
            apiPath,
            null,
            body.apiRepresentation(),
            object : ObjectFaultCallback<Response> {
                override fun call(response: Response?, fault: Fault?) {
                    if (fault != null) {
                        callback.call(null, fault)
                        return
                    }
                    val json =
                        commandHelper.cortexParser.parseOkHttpResponse(response)
                    val dataArray = json?.get("data")?.asJsonArray
                    // A missing or empty data array gives a callback with both the object and the
                    // fault null, and no lookup is made.
                    if (dataArray == null || dataArray.size() == 0) {  //no object was created
                        callback.call(null, null)
                    } else {
                        getLastCreatedObjectForAccount(
                            apiPath,
                            account,
                            object : ObjectFaultCallback<ObjectInstance> {

                                override fun call(objectInstance: ObjectInstance?, fault: Fault?) {
                                    // Attachments are uploaded before the caller is notified. Any
                                    // fault from the lookup is passed along with the instance as
                                    // is.
                                    if (objectInstance != null) commandHelper.uploadAttachments(objectInstance, body)
                                    callback.call(objectInstance, fault)
                                }
                            }
                        )
                    }
                }

            }
        )

    }

}
