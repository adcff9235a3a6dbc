package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.org.GetOrgCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.ObjectDefinition
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.contextobjects.SchemaManager

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Logs in with the given credentials body.
 */
class AccountLoginCommand(
    private val commandHelper: CommandHelper,
    private val getOrgCommand: GetOrgCommand,
    private val schemaManager: SchemaManager
) {
    /**
     * The headers are kept for every later request. On success the session gets the user and its
     * org, the server's file key is handed on, and kMDNotificationUserDidLogin is posted before the
     * callback. The definitions are made sure of first, because the account is parsed with them.
     */
    fun execute(body: JsonObject, headers: Map<String, String>?, callback: ObjectFaultCallback<Account>) {
        headers?.forEach { (name, value) -> commandHelper.httpClient.addHeader(name, value) }
        commandHelper.api.login(body, object : Callback<JsonObject> {
            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }
            override fun success(jsonObject: JsonObject, response: Response) {
                commandHelper.addCRSFTokenToHeadersIfExistsIn(response)
                val serverFault = commandHelper.getFaultFromResponse(jsonObject)
                if (serverFault != null) {
                    callback.call(null, serverFault)
                    return
                }
                schemaManager.getObjectDefinitions(ObjectFaultCallback<List<ObjectDefinition>> { _, schemasFault ->
                    if (schemasFault != null) {
                        callback.call(null, schemasFault)
                        return@ObjectFaultCallback
                    }
                    val account = commandHelper.cortexParser.createObjectInstance(jsonObject) as Account
                    // A missing orgId (initialize never ran) is reported as a local fault.
                    val orgId = commandHelper.sessionInfo.orgId ?: return@ObjectFaultCallback callback.call(null, LocalFault.invalidParameter("orgId"))
                    getOrgCommand.execute(orgId, null, ObjectFaultCallback<Org> { _, orgFault ->
                        if (orgFault != null) {
                            callback.call(null, orgFault)
                        } else {
                            commandHelper.sessionInfo.currentUser = account
                            commandHelper.checkForFingerprintAndKey(jsonObject)
                            commandHelper.notificationCenter.postNotification("kMDNotificationUserDidLogin", null)
                            callback.call(account, null)
                        }
                    })
                })
            }
        })
    }
}
