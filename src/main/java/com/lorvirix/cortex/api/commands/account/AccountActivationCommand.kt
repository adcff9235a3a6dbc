/*
 * Sends the activation token with an empty JSON body and hands the outcome to CommandHelper:
 * transport errors go to handleFailure and a returned JSON object to handleSuccessWithFault, both
 * with the caller's callback.
 */
package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Activates an account with the token the activation email carried.
 */
class AccountActivationCommand(private val commandHelper: CommandHelper) {
    fun execute(activationToken: String, callback: FaultCallback) {
        commandHelper.api.activateAccount(activationToken, JsonObject(), object : Callback<JsonObject> {
            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }
            override fun success(jsonObject: JsonObject, response: Response) {
                commandHelper.handleSuccessWithFault(jsonObject, callback)
            }
        })
    }
}
