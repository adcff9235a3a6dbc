/*
 * Builds one Koin module, cortexModule, that wires JSON tooling, session and cookie handling,
 * notifications, network clients, managers and the API command classes together. Each private
 * value is a Koin Definition: a lambda run inside a resolution scope, where get() looks up a
 * dependency by the type the constructor parameter expects. Shared infrastructure is registered
 * with single, so one instance is built lazily on first request and then reused. The uploader, the
 * app files folder and every *Command type are registered with factory, so each request builds a
 * new object whose constructor arguments are resolved again.
 */
package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.CustomCookieManager
import com.lorvirix.cortex.api.APIClient
import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.api.LorvirixAPI
import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.account.AccountActivationCommand
import com.lorvirix.cortex.api.commands.account.AccountLoginCommand
import com.lorvirix.cortex.api.commands.account.AccountLogoutCommand
import com.lorvirix.cortex.api.commands.account.GetCurrentAccountCommand
import com.lorvirix.cortex.api.commands.account.RegisterAccountCommand
import com.lorvirix.cortex.api.commands.account.RequestPasswordResetCommand
import com.lorvirix.cortex.api.commands.account.ResendAccountVerificationCommand
import com.lorvirix.cortex.api.commands.account.ResetPasswordCommand
import com.lorvirix.cortex.api.commands.account.UpdateAccountCommand
import com.lorvirix.cortex.api.commands.account.UpdatePasswordCommand
import com.lorvirix.cortex.api.commands.connections.AcceptConnectionCommand
import com.lorvirix.cortex.api.commands.connections.CreateConnectionCommand
import com.lorvirix.cortex.api.commands.connections.GetConnectionCommand
import com.lorvirix.cortex.api.commands.connections.GetConnectionCreatorThumbnailCommand
import com.lorvirix.cortex.api.commands.connections.GetConnectionTargetThumbnailCommand
import com.lorvirix.cortex.api.commands.connections.ListConnectionsCommand
import com.lorvirix.cortex.api.commands.connections.RejectConnectionCommand
import com.lorvirix.cortex.api.commands.connections.RemoveConnectionCommand
import com.lorvirix.cortex.api.commands.invite.InviteByAccountIdCommand
import com.lorvirix.cortex.api.commands.invite.InviteByEmailCommand
import com.lorvirix.cortex.api.commands.invite.InviteByTeamIdCommand
import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand
import com.lorvirix.cortex.api.commands.misc.DownloadFileCommand
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsByTypeCommand
import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsCommand
import com.lorvirix.cortex.api.commands.notifications.ListNotificationsCommand
import com.lorvirix.cortex.api.commands.objects.CreateListObjectCommand
import com.lorvirix.cortex.api.commands.objects.CreateObjectCommand
import com.lorvirix.cortex.api.commands.objects.DeleteObjectCommand
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.api.commands.org.GetOrgBundleCommand
import com.lorvirix.cortex.api.commands.org.GetOrgCommand
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import com.lorvirix.cortex.api.commands.org.GetOrgSchemasCommand
import com.lorvirix.cortex.api.commands.org.UpdateOrgCommand
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import com.lorvirix.cortex.network.HttpClient
import com.lorvirix.cortex.notifications.NotificationsManager
import com.lorvirix.cortex.utils.CortexAssert
import com.squareup.okhttp.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit.client.OkClient
import java.io.File

/**
 * One shared builder that both Gson singles below are created from. Gson's create() captures the
 * builder's settings at that moment, so anything registered on the builder before a Gson is first
 * resolved is carried into it.
 */
private val gsonBuilderDefinition: Definition<GsonBuilder> = { GsonBuilder() }

/**
 * Reachable only through the qualifier named("gson"). An unqualified get<Gson>() does not match a
 * definition that carries a qualifier.
 */
private val gsonDefinition: Definition<Gson> = { get<GsonBuilder>().create() }

/**
 * Calls setPrettyPrinting() on the shared builder before create(). The result is an
 * indented-output Gson, registered under named("prettyGson").
 */
private val prettyGsonDefinition: Definition<Gson> = { get<GsonBuilder>().setPrettyPrinting().create() }

/**
 * Registered as a single, so every consumer that resolves JsonParser receives the same instance.
 */
private val jsonParserDefinition: Definition<JsonParser> = { JsonParser() }

/**
 * Default OkHttpClient from the com.squareup.okhttp package. The OkClient definition below does
 * not take this single; it gets its client from APIClient.getOkClient().
 */
private val okHttpClientDefinition: Definition<OkHttpClient> = { OkHttpClient() }

/**
 * get() resolves whatever type CortexParser's constructor declares. That lookup happens when
 * CortexParser is first requested, not when the module is loaded.
 */
private val cortexParserDefinition: Definition<CortexParser> = { CortexParser(get()) }

private val cortexUtilsDefinition: Definition<CortexUtils> = { CortexUtils() }

/**
 * Registered as a single, so every definition that resolves SessionInfo shares one instance for
 * the life of the Koin container.
 */
private val sessionInfoDefinition: Definition<SessionInfo> = { SessionInfo() }

/**
 * Wraps the client returned by the static APIClient.getOkClient() in Retrofit 1's OkClient
 * adapter. Being a single, this lambda runs only on the first resolution, and later requests reuse
 * that adapter.
 */
private val okClientDefinition: Definition<OkClient> = { OkClient(APIClient.getOkClient()) }

/**
 * Built from the OkClient single, so the one LorvirixAPI instance shares that client.
 */
private val lorvirixAPIDefinition: Definition<LorvirixAPI> = { get<OkClient>().createLorvirixAPI() }

/**
 * Both arguments are resolved by parameter type when HttpClient is first requested. If either type
 * has no unqualified definition in the loaded modules, Koin throws at that point rather than at
 * startup.
 */
private val httpClientDefinition: Definition<HttpClient> = { HttpClient(get(), get()) }

/**
 * Builds one injectable APIClient instance. This is separate from the static getOkClient() call
 * used by the OkClient definition above.
 */
private val apiClientDefinition: Definition<APIClient> = { APIClient(get(), get()) }

/**
 * The cookie manager receives its single dependency once and, as a single, keeps it for the
 * container's lifetime.
 */
private val customCookieManagerDefinition: Definition<CustomCookieManager> = { CustomCookieManager(get()) }

/**
 * Hands Koin the object returned by NotificationCenter.getInstance(), and Koin caches that first
 * result. Injected users and direct getInstance() callers therefore share one object only while
 * getInstance() keeps returning the same instance.
 */
private val notificationCenterDefinition: Definition<NotificationCenter> = { NotificationCenter.getInstance() }

/**
 * Built on first request. Its one dependency is resolved at that time and held for the manager's
 * lifetime.
 */
private val notificationsManagerDefinition: Definition<NotificationsManager> = { NotificationsManager(get()) }

private val assetManagerDefinition: Definition<AssetManager> = { AssetManager() }

/**
 * Single; its dependency is fetched once, when SchemaManager is first requested.
 */
private val schemaManagerDefinition: Definition<SchemaManager> = { SchemaManager(get()) }

/**
 * Two constructor dependencies, each resolved by type when BundleManager is first requested.
 */
private val bundleManagerDefinition: Definition<BundleManager> = { BundleManager(get(), get()) }

/**
 * Single; its one constructor argument is resolved lazily on first use like the other singles.
 */
private val cortexAssertDefinition: Definition<CortexAssert> = { CortexAssert(get()) }

private val classContextMapperDefinition: Definition<ClassContextMapper> = { ClassContextMapper() }

/**
 * Registered as a single, so its two constructor dependencies are resolved only once, at its first
 * request, and then reused.
 */
private val commandHelperDefinition: Definition<CommandHelper> = { CommandHelper(get(), get()) }

/**
 * A factory reached through get<File>(named("appFilesFolder")), so filesDir is read again on every
 * resolution. androidApplication() needs the Koin application to have been given an Android
 * context; without one it throws before filesDir is reached.
 */
private val appFilesFolderDefinition: Definition<File> = {
    assert(androidApplication() != null) { "Application context must be set at module configuration." }

    androidApplication().filesDir
}

/**
 * Factory: each request yields a new AssetUploader. Its constructor argument is resolved again
 * each time, which returns the cached instance whenever that type is registered as a single.
 */
private val assetUploaderDefinition: Definition<AssetUploader> = { AssetUploader(get()) }

/**
 * Account commands start here. Every command in this module is a factory, so two callers never
 * share one command object.
 */
private val accountActivationCommandDefinition: Definition<AccountActivationCommand> = { AccountActivationCommand(get()) }

/**
 * Takes two dependencies, the common shape for the commands in this module. Each new instance
 * resolves both again.
 */
private val accountLoginCommandDefinition: Definition<AccountLoginCommand> = { AccountLoginCommand(get(), get()) }

/**
 * One of the seven commands that take a single constructor argument.
 */
private val accountLogoutCommandDefinition: Definition<AccountLogoutCommand> = { AccountLogoutCommand(get()) }

private val getCurrentAccountCommandDefinition: Definition<GetCurrentAccountCommand> = { GetCurrentAccountCommand(get(), get()) }

private val registerAccountCommandDefinition: Definition<RegisterAccountCommand> = { RegisterAccountCommand(get()) }

private val requestPasswordResetCommandDefinition: Definition<RequestPasswordResetCommand> = { RequestPasswordResetCommand(get()) }

private val resendAccountVerificationCommandDefinition: Definition<ResendAccountVerificationCommand> = { ResendAccountVerificationCommand(get()) }

private val resetPasswordCommandDefinition: Definition<ResetPasswordCommand> = { ResetPasswordCommand(get()) }

/**
 * Two arguments resolved per instance. Because commands are factories, state kept inside one
 * update command does not leak into the next one requested.
 */
private val updateAccountCommandDefinition: Definition<UpdateAccountCommand> = { UpdateAccountCommand(get(), get()) }

private val updatePasswordCommandDefinition: Definition<UpdatePasswordCommand> = { UpdatePasswordCommand(get(), get()) }

/**
 * Connection commands follow. Each is a factory taking two dependencies, except
 * CreateConnectionCommand, which takes three.
 */
private val acceptConnectionCommandDefinition: Definition<AcceptConnectionCommand> = { AcceptConnectionCommand(get(), get()) }

/**
 * Takes three constructor arguments, resolved by parameter type on every request. A missing
 * definition for any of them fails only when this command is requested.
 */
private val createConnectionCommandDefinition: Definition<CreateConnectionCommand> = { CreateConnectionCommand(get(), get(), get()) }

private val getConnectionCommandDefinition: Definition<GetConnectionCommand> = { GetConnectionCommand(get(), get()) }

/**
 * The creator and target thumbnail commands are declared alike, each with two dependencies
 * resolved per request.
 */
private val getConnectionCreatorThumbnailCommandDefinition: Definition<GetConnectionCreatorThumbnailCommand> = { GetConnectionCreatorThumbnailCommand(get(), get()) }

private val getConnectionTargetThumbnailCommandDefinition: Definition<GetConnectionTargetThumbnailCommand> = { GetConnectionTargetThumbnailCommand(get(), get()) }

private val listConnectionsCommandDefinition: Definition<ListConnectionsCommand> = { ListConnectionsCommand(get(), get()) }

private val rejectConnectionCommandDefinition: Definition<RejectConnectionCommand> = { RejectConnectionCommand(get(), get()) }

private val removeConnectionCommandDefinition: Definition<RemoveConnectionCommand> = { RemoveConnectionCommand(get(), get()) }

/**
 * Invite commands: three factories, each taking two dependencies.
 */
private val inviteByAccountIdCommandDefinition: Definition<InviteByAccountIdCommand> = { InviteByAccountIdCommand(get(), get()) }

private val inviteByEmailCommandDefinition: Definition<InviteByEmailCommand> = { InviteByEmailCommand(get(), get()) }

private val inviteByTeamIdCommandDefinition: Definition<InviteByTeamIdCommand> = { InviteByTeamIdCommand(get(), get()) }

/**
 * The other three-argument command. All three arguments are unqualified get() calls, so none of
 * them resolves the named("appFilesFolder") File.
 */
private val downloadFileCommandDefinition: Definition<DownloadFileCommand> = { DownloadFileCommand(get(), get(), get()) }

private val downloadImageCommandDefinition: Definition<DownloadImageCommand> = { DownloadImageCommand(get(), get()) }

private val uploadImageCommandDefinition: Definition<UploadImageCommand> = { UploadImageCommand(get(), get()) }

/**
 * Takes a single dependency, unlike the other three misc commands, which each take two or three.
 */
private val contentDownloaderCommandDefinition: Definition<ContentDownloaderCommand> = { ContentDownloaderCommand(get()) }

/**
 * Notification commands follow, each a factory with two constructor dependencies.
 */
private val clearNotificationsByTypeCommandDefinition: Definition<ClearNotificationsByTypeCommand> = { ClearNotificationsByTypeCommand(get(), get()) }

private val clearNotificationsCommandDefinition: Definition<ClearNotificationsCommand> = { ClearNotificationsCommand(get(), get()) }

private val listNotificationsCommandDefinition: Definition<ListNotificationsCommand> = { ListNotificationsCommand(get(), get()) }

/**
 * Object commands follow: six factories with two dependencies each, resolved anew per request.
 */
private val createListObjectCommandDefinition: Definition<CreateListObjectCommand> = { CreateListObjectCommand(get(), get()) }

private val createObjectCommandDefinition: Definition<CreateObjectCommand> = { CreateObjectCommand(get(), get()) }

private val deleteObjectCommandDefinition: Definition<DeleteObjectCommand> = { DeleteObjectCommand(get(), get()) }

private val getObjectCommandDefinition: Definition<GetObjectCommand> = { GetObjectCommand(get(), get()) }

private val listObjectsCommandDefinition: Definition<ListObjectsCommand> = { ListObjectsCommand(get(), get()) }

private val updateObjectCommandDefinition: Definition<UpdateObjectCommand> = { UpdateObjectCommand(get(), get()) }

/**
 * Org commands follow: five factories with two dependencies each.
 */
private val getOrgBundleCommandDefinition: Definition<GetOrgBundleCommand> = { GetOrgBundleCommand(get(), get()) }

private val getOrgCommandDefinition: Definition<GetOrgCommand> = { GetOrgCommand(get(), get()) }

private val getOrgPublicInfoCommandDefinition: Definition<GetOrgPublicInfoCommand> = { GetOrgPublicInfoCommand(get(), get()) }

private val getOrgSchemasCommandDefinition: Definition<GetOrgSchemasCommand> = { GetOrgSchemasCommand(get(), get()) }

/**
 * Last command definition; like the rest, it is only registered when listed inside cortexModule
 * below.
 */
private val updateOrgCommandDefinition: Definition<UpdateOrgCommand> = { UpdateOrgCommand(get(), get()) }

/**
 * Top-level properties in a file are initialised in declaration order, and module { } runs its
 * block immediately. Every definition value above must therefore stay declared before
 * cortexModule; moving one below it would hand Koin a null definition. Inside the block,
 * registration order does not affect resolution, because singles are built lazily on their first
 * get.
 */
val cortexModule = module {

    /*
        General
    */
    // GsonBuilder
    single(definition = gsonBuilderDefinition)

    // CortexParser
    single(definition = cortexParserDefinition)

    // CortexUtils
    single(definition = cortexUtilsDefinition)

    // OkHttpClient
    single(definition = okHttpClientDefinition)

    // Gson
    single(named("gson"), definition = gsonDefinition)

    // JsonParser
    single(definition = jsonParserDefinition)

    // Pretty printing Gson
    single(named("prettyGson"), definition = prettyGsonDefinition)

    /*
        Session
    */
    single(definition = sessionInfoDefinition)

    // CustomCookieManager
    single(definition = customCookieManagerDefinition)

    /*
        Notifications
    */
    // NotificationCenter
    single(definition = notificationCenterDefinition)

    // NotificationsManager
    single(definition = notificationsManagerDefinition)

    /*
        contexts
     */
    // AssetManager
    single(definition = assetManagerDefinition)

    /*
        Network
    */
    // OkClient
    single(definition = okClientDefinition)

    // LorvirixAPI
    single(definition = lorvirixAPIDefinition)

    // HttpClient
    single(definition = httpClientDefinition)

    // ApiClient
    single(definition = apiClientDefinition)

    /*
        Managers
    */
    // SchemaManager
    single(definition = schemaManagerDefinition)

    // BundleManager
    single(definition = bundleManagerDefinition)

    // CortexAssert
    single(definition = cortexAssertDefinition)

    // ClassContextMapper
    single(definition = classContextMapperDefinition)

    /*
        commands
    */
    // CommandHelper
    single(definition = commandHelperDefinition)

    /*
        Uploader
        NOT SINGLETON
    */
    // AssetUploader
    factory(definition = assetUploaderDefinition)

    // App files folder
    factory(named("appFilesFolder"), definition = appFilesFolderDefinition)

    // AccountActivationCommand
    factory(definition = accountActivationCommandDefinition)

    // AccountLoginCommand
    factory(definition = accountLoginCommandDefinition)

    // AccountLogoutCommand
    factory(definition = accountLogoutCommandDefinition)

    // GetCurrentAccountCommand
    factory(definition = getCurrentAccountCommandDefinition)

    // RegisterAccountCommand
    factory(definition = registerAccountCommandDefinition)

    // RequestPasswordResetCommand
    factory(definition = requestPasswordResetCommandDefinition)

    // ResendAccountVerificationCommand
    factory(definition = resendAccountVerificationCommandDefinition)

    // ResetPasswordCommand
    factory(definition = resetPasswordCommandDefinition)

    // UpdateAccountCommand
    factory(definition = updateAccountCommandDefinition)

    // UpdatePasswordCommand
    factory(definition = updatePasswordCommandDefinition)

    /*
        Connections
    */
    // AcceptConnectionCommand
    factory(definition = acceptConnectionCommandDefinition)

    // CreateConnectionCommand
    factory(definition = createConnectionCommandDefinition)

    // GetConnectionCommand
    factory(definition = getConnectionCommandDefinition)

    // GetConnectionCreatorThumbnailCommand
    factory(definition = getConnectionCreatorThumbnailCommandDefinition)

    // GetConnectionTargetThumbnailCommand
    factory(definition = getConnectionTargetThumbnailCommandDefinition)

    // ListConnectionsCommand
    factory(definition = listConnectionsCommandDefinition)

    // RejectConnectionCommand
    factory(definition = rejectConnectionCommandDefinition)

    // RemoveConnectionCommand
    factory(definition = removeConnectionCommandDefinition)

    /*
        Invite
    */
    // InviteByAccountIdCommand
    factory(definition = inviteByAccountIdCommandDefinition)

    // InviteByEmailCommand
    factory(definition = inviteByEmailCommandDefinition)

    // InviteByTeamIdCommand
    factory(definition = inviteByTeamIdCommandDefinition)

    /*
        Misc
    */
    // DownloadFileCommand
    factory(definition = downloadFileCommandDefinition)

    // DownloadImageCommand
    factory(definition = downloadImageCommandDefinition)

    // UploadImageCommand
    factory(definition = uploadImageCommandDefinition)

    // ContentDownloaderCommand
    factory(definition = contentDownloaderCommandDefinition)

    /*
        Notifications
    */
    // ClearNotificationsByTypeCommand
    factory(definition = clearNotificationsByTypeCommandDefinition)

    // ClearNotificationsCommand
    factory(definition = clearNotificationsCommandDefinition)

    // ListNotificationsCommand
    factory(definition = listNotificationsCommandDefinition)

    /*
        Objects
    */
    // CreateListObjectCommand
    factory(definition = createListObjectCommandDefinition)

    // CreateObjectCommand
    factory(definition = createObjectCommandDefinition)

    // DeleteObjectCommand
    factory(definition = deleteObjectCommandDefinition)

    // GetObjectCommand
    factory(definition = getObjectCommandDefinition)

    // ListObjectsCommand
    factory(definition = listObjectsCommandDefinition)

    // UpdateObjectCommand
    factory(definition = updateObjectCommandDefinition)

    /*
        Org
    */
    // GetOrgBundleCommand
    factory(definition = getOrgBundleCommandDefinition)

    // GetOrgCommand
    factory(definition = getOrgCommandDefinition)

    // GetOrgPublicInfoCommand
    factory(definition = getOrgPublicInfoCommandDefinition)

    // GetOrgSchemasCommand
    factory(definition = getOrgSchemasCommandDefinition)

    // UpdateOrgCommand
    factory(definition = updateOrgCommandDefinition)
}
