/*
 * Fetches the session's account and, when the server reports no fault, parses it and stores it as
 * the session's current user before calling back.
 */
package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Account

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Reads the account of the current session, which becomes the session's user.
 */
class GetCurrentAccountCommand(private val commandHelper: CommandHelper) {
    fun execute(callback: ObjectFaultCallback<Account>) {
        commandHelper.api.currentAccount(object : Callback<JsonObject> {
            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }
            override fun success(jsonObject: JsonObject, response: Response) {
                val fault = commandHelper.getFaultFromResponse(jsonObject)
                // On a fault the account stays null, so the callback gets (null, fault) and the
                // session user is left unchanged; otherwise it gets (account, null).
                val account = if (fault == null) commandHelper.cortexParser.createObjectInstance(jsonObject) as Account else null
                account?.let { commandHelper.sessionInfo.currentUser = it }
                callback.call(account, fault)
            }
        })
    }
}
