package com.lorvirix.cortex.di

import com.google.gson.Gson
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.io.File

/**
 * Koin builds these lazily on first get, so declaration order does not matter and a definition
 * only fails when something requests it.
 */
val cortexModule = module {

    // A factory builds a new instance on every get, while the single entries below are built once
    // and shared.
    factory { AssetManagerDefinition.invoke(this, it) }
    factory { CortexUtilsDefinition.invoke(this, it) }
    factory { SessionInfoDefinition.invoke(this, it) }
    factory { InternalNotificationCenterDefinition.invoke(this, it) }
    factory { InternalNotificationManagerDefinition.invoke(this, it) }

    single { HttpClientDefinition.invoke(this, it) }
    single { OkClientDefinition.invoke(this, it) }
    single { OkHttpClientDefinition.invoke(this, it) }

    single { LorvirixAPIDefinition.invoke(this, it) }
    single { NotificationCenterDefinition.invoke(this, it) }
    single { NotificationsManagerDefinition.invoke(this, it) }
    single { InternalAPIClientDefinition.invoke(this, it) }
    single { ClassContextMapperDefinition.invoke(this, it) }
    single { SchemaManagerDefinition.invoke(this, it) }
    single { BundleManagerDefinition.invoke(this, it) }
    single { CortexAssertDefinition.invoke(this, it) }
    single { AssetUploaderDefinition.invoke(this, it) }

    // Gson is registered under a qualifier, so lookups must pass named(KOIN_GSON).
    single<Gson>(named(KOIN_GSON)) { GsonDefinition.invoke(this, it) }

    single { CortexParserDefinition.invoke(this, it) }
    single { CommandHelperDefinition.invoke(this, it) }

    single<File>(named(KOIN_APP_FILES_FOLDER)) { AppFilesFolderDefinition.invoke(this, it) }
}

const val KOIN_APP_FILES_FOLDER = "appFilesFolder"
const val KOIN_GSON = "gson"
const val KOIN_PRETTY_GSON = "prettyGson"
