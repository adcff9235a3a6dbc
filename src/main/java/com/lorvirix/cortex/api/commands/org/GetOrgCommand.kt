package com.lorvirix.cortex.api.commands.org

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Command class Receive an 'Org' object from the server
 * @param orgId the id of the org. The session will have
 * to be created first!
 * @param parameters An `APIParameters` instance specifying GET parameters.
 * @param callback A callback function that will be called on command completion.
 */
class GetOrgCommand(private val commandHelper: CommandHelper, private val getObjectCommand: GetObjectCommand) {

    fun execute(orgId: ObjectId, parameters: APIParameters?, callback: ObjectFaultCallback<Org>) {
        val orgFaultCallback = object: ObjectFaultCallback<ObjectInstance?> {
            override fun call(objectInstance: ObjectInstance?, fault: Fault?) {
                objectInstance?.let { instance ->
                    val org = instance as Org
                    val sessionOrgId = commandHelper.sessionInfo.orgId
                    // The cached currentOrg is replaced only when the fetched org is the session's
                    // own org. A null session org id never matches.
                    if (sessionOrgId != null && sessionOrgId == org.id) {
                        commandHelper.sessionInfo.currentOrg = org
                    }
                    callback.call(org, null)
                }
                // This is not an else branch. When an instance and a fault both arrive, the
                // callback runs twice. When neither arrives, it never runs.
                fault?.let {
                    callback.call(null, it)
                }
            }
        }
        getObjectCommand.execute("orgs", orgId, parameters, orgFaultCallback)
    }

}
