package com.lorvirix.axon.flask.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity
import java.io.File

/**
 * Get the value from the payload [Map]
 */
@Suppress("UNCHECKED_CAST")
fun Bundle.info(key: String): String? =
    (get("object") as Map<String, String>?)?.get(key)

/**
 * Get the value from the Intent [extras]
 */
fun Intent.info(key: String): String? = extras!!.info(key)

/**
 * Navigates to Login Screen while clearing the whole activities stack.
 */
fun Fragment.navigateToLogin() {
    val activity = requireActivity()
    val intent = Intent(activity, InitialConfigurationActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    startActivity(intent)
    activity.finishAffinity()
    activity.overridePendingTransition(0, 0)
}

/**
 * Opens a PDF kept in the app's private files in a viewer, as a content Uri of the app's
 * FileProvider that the viewer may read.
 */
fun Context.viewPdf(path: String) {
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(path))
    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, AppConstants.PDF_MIMETYPE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}

inline fun <T> LifecycleOwner.observe(liveData: LiveData<T>, crossinline lambda: (T) -> Unit) {
    liveData.observe(this, Observer { it?.let { t -> lambda(t) } })
}

@JvmName("observeOn")
inline fun <T> observe(owner: LifecycleOwner, liveData: LiveData<T>, crossinline lambda: (T) -> Unit) {
    owner.observe(liveData, lambda)
}

/**
 * Hands the next value to [block] once, without a lifecycle owner.
 */
fun <T> LiveData<T>.observeOnce(block: (T) -> Unit) {
    observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            removeObserver(this)
            block(value)
        }
    })
}
