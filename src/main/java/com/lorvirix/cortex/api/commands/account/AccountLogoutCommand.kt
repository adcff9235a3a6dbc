package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Ends the current session.
 */
class AccountLogoutCommand(private val commandHelper: CommandHelper) {
    /**
     * On success the session forgets its user and org and posts kMDNotificationUserDidLogout,
     * which clears the session cookies and the file key, before the callback.
     */
    fun execute(callback: FaultCallback) {
        commandHelper.api.logout(JsonObject(), object : Callback<LorvirixResponse> {
            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }
            override fun success(lorvirixResponse: LorvirixResponse?, response: Response) {
                commandHelper.sessionInfo.cleanUpLoggedOutUserAndNotify()
                callback.call(null)
            }
        })
    }
}
