/*
 * Holds the current session's state: the config, the signed-in account and org, and various
 * identifiers. configureWith fills any null or empty baseUrl, orgName or clientKey from the app
 * manifest's meta-data. It then throws IllegalStateException if any of the three is still missing.
 * On logout, the user and org are cleared and a notification is posted through the shared
 * NotificationCenter.
 */
package com.lorvirix.cortex.model

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

class SessionInfo(private val notificationCenter: NotificationCenter) {
    var config: CortexConfig? = null
    var currentUser: Account? = null
    var currentOrg: Org? = null
    private var _orgId: ObjectId? = null
    var bundleVersion: String? = null
    var invitationToken: String? = null
    var fcmRegid: String? = null
    /**
     * Returns the current org's id when there is one; the stored value is used only while
     * currentOrg or its id is null.
     */
    var orgId: ObjectId?
        get() = currentOrg?.id ?: _orgId
        set(value) {
            _orgId = value
        }

    /**
     * Uses the same fallback: the stored field is read only when there is no current org or its
     * ETag is null.
     */
    var schemasETag: String? = null
    get() = currentOrg?.schemasETag ?: field
    fun configureWith(context: Context, config: CortexConfig) {
        this.config = config

        try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // Missing meta-data becomes an empty Bundle, so the lookups return null and the checks
            // after the try block throw.
            val bundle = ai.metaData ?: Bundle.EMPTY

            if (config.baseUrl.isNullOrEmpty()) {
                config.baseUrl = bundle.getString("lorvirix.BaseUrl")
            }
            if (config.orgName.isNullOrEmpty()) {
                config.orgName = bundle.getString("lorvirix.Organization")
            }
            if (config.clientKey.isNullOrEmpty()) {
                config.clientKey = bundle.getString("lorvirix.ClientKey")
            }

        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package is only logged; the validation below still runs.
            e.printStackTrace()
        }

        if (config.baseUrl.isNullOrEmpty())
            throw  IllegalStateException("Please provide a value for 'baseUrl' param, it cannot be null or empty")
        if (config.orgName.isNullOrEmpty())
            throw IllegalStateException("Please provide a value for 'org' param, it cannot be null or empty")
        if (config.clientKey.isNullOrEmpty())
            throw  IllegalStateException("Please provide a value for 'clientKey' param, it cannot be null or empty")
    }

    fun cleanUpLoggedOutUserAndNotify() {
        currentUser = null
        currentOrg = null
        notificationCenter.postNotification("kMDNotificationUserDidLogout", null)
    }
}
