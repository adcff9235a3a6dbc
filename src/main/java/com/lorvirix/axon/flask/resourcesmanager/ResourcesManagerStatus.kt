/*
 * Run result: Success, or Error carrying a list of DownloadItem values.
 */
package com.lorvirix.axon.flask.resourcesmanager

sealed class ResourcesManagerStatus {
    object Success : ResourcesManagerStatus()

    data class Error(val list: List<DownloadItem>) : ResourcesManagerStatus()
}
