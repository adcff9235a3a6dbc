/*
 * Builds a connection request that invites an existing account to an object and sends it through
 * the CommandHelper's API. The context is converted to an API path, optional name data is
 * assembled, and Targets wraps the target before the request is made. The outcome reaches the
 * FaultCallback through the helper.
 */
package com.lorvirix.cortex.api.commands.invite

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.ConnectTarget
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Invites an existing account to connect to a provided object
 *
 * The invitee's name is sent as connection data only when both first and last name are given.
 */
class InviteByAccountIdCommand(val commandHelper: CommandHelper) {

    fun execute(accountId: ObjectId, inviteeFirstName: String?, inviteeLastName: String?, context: String, objectId: ObjectId,
                accessLevel: ACLLevel, autoAccept: Boolean?, callback: FaultCallback) {

        val connectionContext = commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context)

        // The same variable first holds the name and then the data object that wraps it. With
        // first "A" and last "B" it ends as {"name":{"first":"A","last":"B"}}. If either name is
        // null, null is passed as data.
        var name: JsonObject? = null
        if (inviteeFirstName != null && inviteeLastName != null) {
            name = JsonObject()
            name.addProperty("first", inviteeFirstName)
            name.addProperty("last", inviteeLastName)
            val data = JsonObject()
            data.add("name", name)
            name = data
        }

        // The literal "account" is paired with the account id, access level, optional data and
        // autoAccept flag. The single target is then wrapped by Targets and converted with
        // apiFormat.
        val targets: JsonObject = Targets.createTargets(ConnectTarget
                .createTarget("account", accountId, accessLevel, name, autoAccept))
                .apiFormat()

        commandHelper.api.createConnection(connectionContext, objectId.stringRepresentation(), targets, object : Callback<JsonObject> {
            override fun success(arg: JsonObject, response: Response) {
                commandHelper.handleSuccessWithFault(arg, callback)
            }

            override fun failure(error: RetrofitError) {
                commandHelper.handleFailure(error, callback)
            }
        })
    }
}
