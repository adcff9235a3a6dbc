package com.lorvirix.axon.flask.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/**
 * Turns a locale code such as "en_US" or "es-MX" into a [Locale].
 */
fun String.toLocale(): Locale = Locale.forLanguageTag(replace('_', '-'))

/**
 * Returns a wrapper whose resources use [locale].
 */
fun ContextWrapper.wrap(locale: Locale): ContextWrapper =
    ContextWrapper(createConfigurationContext(Configuration(resources.configuration).apply { setLocale(locale) }))

/**
 * Reads a string in [locale], or in the context's own locale when it is null.
 */
fun Context.getLocalizedString(locale: String?, resId: Int, vararg formatArgs: Any?): String {
    val res = if (locale == null) resources else
        createConfigurationContext(Configuration(resources.configuration).apply { setLocale(locale.toLocale()) }).resources
    return if (formatArgs.isEmpty()) res.getString(resId) else res.getString(resId, *formatArgs)
}

@JvmName("getLocalizedStringOf")
fun getLocalizedString(context: Context, locale: String?, resId: Int, vararg formatArgs: Any?): String =
    context.getLocalizedString(locale, resId, *formatArgs)
