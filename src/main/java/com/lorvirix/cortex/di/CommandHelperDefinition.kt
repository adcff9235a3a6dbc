/*
 * Builds the CommandHelper from the HTTP client, the session, the qualified Gson, the parser, the
 * notification center, the asset uploader and the utilities, all resolved from the Koin scope.
 */
package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.network.HttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object CommandHelperDefinition : Function2<Scope, DefinitionParameters, CommandHelper> {

    /**
     * The argument order must match the CommandHelper constructor. The Gson comes from the
     * KOIN_GSON qualifier, not the pretty one. CortexUtils is a factory, so this helper gets its
     * own instance, while the other dependencies are shared singles.
     */
    override fun invoke(scope: Scope, data: DefinitionParameters) =
        CommandHelper(
            scope.get<HttpClient>(),
            scope.get<SessionInfo>(),
            scope.get<Gson>(named(KOIN_GSON)),
            scope.get<CortexParser>(),
            scope.get<NotificationCenter>(),
            scope.get<AssetUploader>(),
            scope.get<CortexUtils>()
        )
}
