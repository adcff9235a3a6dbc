package com.lorvirix.axon.flask.models

import java.io.Serializable

/**
 * One study resource or information section: its text or HTML content, an optional web link and
 * the file name of its downloaded icon.
 */
class Resource(val id: String, val title: String) : Serializable {
    var content: String? = null
    var webLink: String? = null
    var iconName: String? = null
    @set:JvmName("setIsHTML")
    var isHTML: Boolean = false
}
