/*
 * Builds the BundleManager from the shared session, a GetOrgBundleCommand and the app files
 * folder.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.GetOrgBundleCommand
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.bundle.BundleManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import java.io.File

object BundleManagerDefinition : Function2<Scope, DefinitionParameters, BundleManager> {

    /**
     * The files folder must be looked up under the KOIN_APP_FILES_FOLDER qualifier, because a
     * plain File lookup finds no definition. The command is a factory, so this manager keeps its
     * own command instance.
     */
    override fun invoke(scope: Scope, data: DefinitionParameters) =
        BundleManager(
            scope.get<SessionInfo>(),
            scope.get<GetOrgBundleCommand>(),
            scope.get<File>(named(KOIN_APP_FILES_FOLDER))
        )
}
