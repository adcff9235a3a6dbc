/*
 * Declares the Koin module that wires the SDK: each line hands a definition object the current
 * Scope and DefinitionParameters and registers what it returns. A single is built once, on its
 * first lookup, and then shared. A factory builds a new instance on every lookup, so each resolved
 * command is fresh. Definitions reach each other only through scope.get, so their order in this
 * block does not matter. Every type and qualifier that is looked up must be registered somewhere,
 * or the lookup fails when it is first resolved.
 */
package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.lorvirix.cortex.api.APIClient
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.io.File

val cortexModule = module {

    // As factories, these give each consumer that asks for them its own instance, for example the
    // CortexUtils in HttpClient and in CommandHelper.
    factory { CortexUtilsDefinition.invoke(this, it) }
    factory { InternalNotificationCenterDefinition.invoke(this, it) }
    factory { InternalNotificationManagerDefinition.invoke(this, it) }

    // HttpClient, the Retrofit OkClient and the OkHttpClient it wraps are each built once, so all
    // requests go through one OkHttpClient.
    single { HttpClientDefinition.invoke(this, it) }
    single { OkClientDefinition.invoke(this, it) }
    single { OkHttpClientDefinition.invoke(this, it) }
    single { CookieManagerDefinition.invoke(this, it) }
    single { JsonParserFactory.invoke(this, it) }

    // The session and the file cache are shared by everything that uses them. The file cache is
    // built at start, so that it hears the file key that the login hands out.
    single { SessionInfoFactory.invoke(this, it) }
    // Because of createdAtStart, Context and NotificationCenter must already resolve when Koin
    // starts. A missing one makes startup fail instead of a later lookup.
    single(createdAtStart = true) { AssetManagerDefinition.invoke(this, it) }

    // Built lazily, and it throws unless the session config is set before its first lookup.
    single { LorvirixAPIDefinition.invoke(this, it) }
    single { NotificationCenterDefinition.invoke(this, it) }
    single { NotificationsManagerDefinition.invoke(this, it) }
    // Registered only under APIClient, so callers must ask for APIClient, and a lookup for
    // InternalAPIClient finds no definition.
    single<APIClient> { InternalAPIClientDefinition.invoke(this, it) }
    single { ClassContextMapperDefinition.invoke(this, it) }
    single { SchemaManagerDefinition.invoke(this, it) }
    single { BundleManagerDefinition.invoke(this, it) }
    single { CortexAssertDefinition.invoke(this, it) }
    single { AssetUploaderDefinition.invoke(this, it) }

    // Gson is registered under a qualifier, so lookups must pass named(KOIN_GSON). Each Gson gets
    // its own builder, so the pretty one's setting does not reach the other.
    factory { GsonBuilderDefinition.invoke(this, it) }
    single<Gson>(named(KOIN_GSON)) { GsonDefinition.invoke(this, it) }
    single<Gson>(named(KOIN_PRETTY_GSON)) { GsonFactory.invoke(this, it) }

    single { CortexParserDefinition.invoke(this, it) }
    single { CommandHelperDefinition.invoke(this, it) }

    // The !! turns a null files folder into a NullPointerException on the first lookup, such as
    // when BundleManager or SchemaManager is built.
    single<File>(named(KOIN_APP_FILES_FOLDER)) { FilesDirDefinition.invoke(this, it)!! }

    // Commands are built for each call.
    factory { AcceptConnectionCommandDefinition.invoke(this, it) }
    factory { AccountActivationCommandDefinition.invoke(this, it) }
    factory { AccountLoginCommandDefinition.invoke(this, it) }
    factory { AccountLogoutCommandDefinition.invoke(this, it) }
    factory { ClearNotificationsByTypeCommandDefinition.invoke(this, it) }
    factory { ClearNotificationsCommandFactory.invoke(this, it) }
    factory { ContentDownloaderCommandDefinition.invoke(this, it) }
    factory { CreateConnectionCommandDefinition.invoke(this, it) }
    factory { CreateListObjectCommandFactory.invoke(this, it) }
    factory { CreateObjectCommandFactory.invoke(this, it) }
    factory { DeleteObjectCommandFactory.invoke(this, it) }
    factory { DownloadFileCommandDefinition.invoke(this, it) }
    factory { DownloadImageCommandDefinition.invoke(this, it) }
    factory { GetConnectionCommandDefinition.invoke(this, it) }
    factory { GetConnectionCreatorThumbnailCommandDefinition.invoke(this, it) }
    factory { GetConnectionTargetThumbnailCommandDefinition.invoke(this, it) }
    factory { GetCurrentAccountCommandDefinition.invoke(this, it) }
    factory { GetObjectCommandFactory.invoke(this, it) }
    factory { GetOrgBundleCommandFactory.invoke(this, it) }
    factory { GetOrgCommandFactory.invoke(this, it) }
    factory { GetOrgPublicInfoCommandFactory.invoke(this, it) }
    factory { GetOrgSchemasCommandFactory.invoke(this, it) }
    factory { InviteByAccountIdCommandDefinition.invoke(this, it) }
    factory { InviteByEmailCommandDefinition.invoke(this, it) }
    factory { InviteByTeamIdCommandDefinition.invoke(this, it) }
    factory { ListConnectionsCommandDefinition.invoke(this, it) }
    factory { ListNotificationsCommandFactory.invoke(this, it) }
    factory { ListObjectsCommandFactory.invoke(this, it) }
    factory { RegisterAccountCommandDefinition.invoke(this, it) }
    factory { RejectConnectionCommandDefinition.invoke(this, it) }
    factory { RemoveConnectionCommandDefinition.invoke(this, it) }
    factory { RequestPasswordResetCommandDefinition.invoke(this, it) }
    factory { ResendAccountVerificationCommandDefinition.invoke(this, it) }
    factory { ResetPasswordCommandDefinition.invoke(this, it) }
    factory { UpdateAccountCommandDefinition.invoke(this, it) }
    factory { UpdateObjectCommandFactory.invoke(this, it) }
    factory { UpdateOrgCommandFactory.invoke(this, it) }
    factory { UpdatePasswordCommandDefinition.invoke(this, it) }
    factory { UploadImageCommandDefinition.invoke(this, it) }
}

/**
 * These are the qualifier names shared by the registrations and the lookups, and a lookup with any
 * other string does not find these definitions.
 */
const val KOIN_APP_FILES_FOLDER = "appFilesFolder"
const val KOIN_GSON = "gson"
const val KOIN_PRETTY_GSON = "prettyGson"
