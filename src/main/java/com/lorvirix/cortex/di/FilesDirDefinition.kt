/*
 * Supplies Koin with the Android application's private files directory, read from the application
 * that the scope holds.
 */
package com.lorvirix.cortex.di

import java.io.File
import kotlin.jvm.functions.Function2
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FilesDirDefinition : Function2<Scope, DefinitionParameters, File?> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): File? {
        // androidApplication() only works when Koin was started with an Android context, so this
        // definition needs that setup.
        return scope.androidApplication().filesDir
    }
}
