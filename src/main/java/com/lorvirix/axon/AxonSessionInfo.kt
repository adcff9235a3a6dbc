/*
 * Holds per-session state for the axon layer and works out where output files go on disk. The
 * per-user path uses the Cortex current user's id when a user is present and otherwise the public
 * user token stored in AxonPrefs. That path sits under an "axon" folder in the app's files
 * directory, which is created on first access. Setting a non-null study posts a notification
 * through the NotificationCenter; the other fields are plain in-memory values.
 */
package com.lorvirix.axon

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.lorvirix.axon.model.PublicUser
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo

import java.io.File

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
class AxonSessionInfo(
        val context: Context,
        val cortexSessionInfo: SessionInfo,
        val axonPrefs: AxonPrefs,
        val notificationCenter: NotificationCenter
) {

    var currentGroupId: String? = null

    val outputDirectoryForCurrentUser: String?
        get() {
            // The branch checks only whether currentUser is non-null, so a present user with no id
            // gives null here and never falls back to the token.
            val userId: String? = if (cortexSessionInfo.currentUser != null) {
                cortexSessionInfo.currentUser?.id?.stringRepresentation()
            } else {
                publicUserToken
            }
            // An empty token, such as the "" stored when the token is set to null, yields no
            // directory.
            if (userId != null && !userId.isEmpty()) {
                return "$generalOutputDirectory/$userId"
            }
            return null
        }
    /**
     * Each read calls getGeneralOutputDirectory, so every access goes to the file system.
     */
    val generalOutputDirectory: String?
        get() = getGeneralOutputDirectory(
                context
        )
    var publicUserToken: String?
        get() = axonPrefs.getPublicUserId()
        set(publicUserToken) {
            // Null is stored as an empty string.
            axonPrefs.updatePublicUserId(publicUserToken ?: "")
        }

    // Callers get a copy so the stored user cannot be changed from outside
    var publicUser: PublicUser? = null
        get() = field?.clone()
        set(publicUser) {
            field = publicUser
        }

    var studyId: String? = null

    var study: Study? = null
        set(study) {
            field = study
            if (study != null)
                // The notification is posted after the field is assigned, so observers see the new
                // study; assigning null posts nothing.
                notificationCenter.postNotification("kStudySettedNotification", null)
        }

    var invitationToken: String? = null

    companion object {


        fun getGeneralOutputDirectory(context: Context): String? {
            val path = context.filesDir.path + "/axon"
            val file = File(path)
            // Only the final "axon" folder is created, and the path string is returned whatever
            // mkdir returns.
            if (!file.exists())
                file.mkdir()
            return path
        }

    }
}
