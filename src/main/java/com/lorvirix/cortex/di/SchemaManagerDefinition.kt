/*
 * Builds the SchemaManager over the app files folder, looked up under the same
 * KOIN_APP_FILES_FOLDER qualifier that BundleManager reads, so both use one directory.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.contextobjects.SchemaManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import java.io.File

object SchemaManagerDefinition : Function2<Scope, DefinitionParameters, SchemaManager> {

    override fun invoke(scope: Scope, data: DefinitionParameters) =
        SchemaManager(scope.get<File>(named(KOIN_APP_FILES_FOLDER)))
}
