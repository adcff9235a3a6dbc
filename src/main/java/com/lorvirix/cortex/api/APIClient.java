/*
 * Exposes the Cortex client API as one facade: most calls check their required arguments with
 * cortexAssert, resolve a command object from Koin and hand over the arguments and callback. Raw
 * HTTP verbs and header changes go straight to the injected HttpClient, and notification listing
 * goes through the NotificationsManager. The shared SessionInfo holds the current org, user,
 * invitation token, FCM id, schemas ETag and config, and several getters read from it. initialize
 * must run first: it loads SoLoader, configures the session, sets the Accept-Language header and
 * then fetches the public org info, reporting through a success-or-fault callback.
 */
package com.lorvirix.cortex.api;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.facebook.soloader.SoLoader;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.ClassContextMapper;
import com.lorvirix.cortex.LorvirixResponse;
import com.lorvirix.cortex.api.commands.account.AccountActivationCommand;
import com.lorvirix.cortex.api.commands.account.AccountLoginCommand;
import com.lorvirix.cortex.api.commands.account.AccountLogoutCommand;
import com.lorvirix.cortex.api.commands.account.GetCurrentAccountCommand;
import com.lorvirix.cortex.api.commands.account.RegisterAccountCommand;
import com.lorvirix.cortex.api.commands.account.RequestPasswordResetCommand;
import com.lorvirix.cortex.api.commands.account.ResendAccountVerificationCommand;
import com.lorvirix.cortex.api.commands.account.ResetPasswordCommand;
import com.lorvirix.cortex.api.commands.account.UpdateAccountCommand;
import com.lorvirix.cortex.api.commands.account.UpdatePasswordCommand;
import com.lorvirix.cortex.api.commands.connections.AcceptConnectionCommand;
import com.lorvirix.cortex.api.commands.connections.CreateConnectionCommand;
import com.lorvirix.cortex.api.commands.connections.GetConnectionCommand;
import com.lorvirix.cortex.api.commands.connections.GetConnectionCreatorThumbnailCommand;
import com.lorvirix.cortex.api.commands.connections.GetConnectionTargetThumbnailCommand;
import com.lorvirix.cortex.api.commands.connections.ListConnectionsCommand;
import com.lorvirix.cortex.api.commands.connections.RejectConnectionCommand;
import com.lorvirix.cortex.api.commands.connections.RemoveConnectionCommand;
import com.lorvirix.cortex.api.commands.invite.InviteByAccountIdCommand;
import com.lorvirix.cortex.api.commands.invite.InviteByEmailCommand;
import com.lorvirix.cortex.api.commands.invite.InviteByTeamIdCommand;
import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand;
import com.lorvirix.cortex.api.commands.misc.DownloadFileCommand;
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand;
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand;
import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsByTypeCommand;
import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsCommand;
import com.lorvirix.cortex.api.commands.objects.CreateListObjectCommand;
import com.lorvirix.cortex.api.commands.objects.CreateObjectCommand;
import com.lorvirix.cortex.api.commands.objects.DeleteObjectCommand;
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand;
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand;
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand;
import com.lorvirix.cortex.api.commands.org.GetOrgBundleCommand;
import com.lorvirix.cortex.api.commands.org.GetOrgCommand;
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand;
import com.lorvirix.cortex.api.commands.org.GetOrgSchemasCommand;
import com.lorvirix.cortex.api.commands.org.UpdateOrgCommand;
import com.lorvirix.cortex.api.helpers.Body;
import com.lorvirix.cortex.api.helpers.FastBodyProperty;
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock;
import com.lorvirix.cortex.callbacks.FaultCallback;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.callbacks.ObjectsListCallback;
import com.lorvirix.cortex.callbacks.SuccessOrFaultCallback;
import com.lorvirix.cortex.model.ACLLevel;
import com.lorvirix.cortex.model.AccountInfo;
import com.lorvirix.cortex.model.AccountRole;
import com.lorvirix.cortex.model.CortexConfig;
import com.lorvirix.cortex.model.SessionInfo;
import com.lorvirix.cortex.model.Targets;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.Connection;
import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.FileUpload;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.Org;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.network.HttpClient;
import com.lorvirix.cortex.notifications.Notification;
import com.lorvirix.cortex.notifications.NotificationType;
import com.lorvirix.cortex.notifications.NotificationsManager;
import com.lorvirix.cortex.utils.CortexAssert;
import com.squareup.okhttp.Response;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

/**
 * The {@code APIClient} class defines methods for handling all of your API requests to Lorvirix Cortex.
 */
@SuppressWarnings({"unused", "rawtypes", "unchecked", "WeakerAccess", "DeprecatedIsStillUsed"})
public class APIClient {

    // Set once by the constructor and never reassigned; some accessors below check sessionInfo and
    // httpClient for null before using them, so callers may build the client without them.
    public final Context context;
    public final SessionInfo sessionInfo;
    public final HttpClient httpClient;
    public final NotificationsManager notificationManager;
    public final ClassContextMapper classContextMapper;
    public final CortexAssert cortexAssert;

    // Stores the injected collaborators as given, with no checks; the Application is kept as the
    // Context used by SoLoader and session setup.
    public APIClient(Application context, SessionInfo sessionInfo, HttpClient httpClient, NotificationsManager notificationManager, ClassContextMapper classContextMapper, CortexAssert cortexAssert) {
        this.context = context;
        this.sessionInfo = sessionInfo;
        this.httpClient = httpClient;
        this.notificationManager = notificationManager;
        this.classContextMapper = classContextMapper;
        this.cortexAssert = cortexAssert;
    }

    // Resolves a dependency from the global Koin container, by type alone when no qualifier is
    // given (null or empty varargs) and by the named qualifier otherwise; only named[0] is used,
    // so getKoin(Gson.class, "gson", "x") looks up the "gson" binding.
    public static <T> T getKoin(final Class<T> type, final String... named) {
        return (named == null || named.length == 0) ? KoinJavaComponent.get(type) : KoinJavaComponent.get(type, QualifierKt.named(named[0]));
    }

    // Account

    public void currentAccount(@NonNull ObjectFaultCallback<Account> userQueryCallback) {
        // Every command-backed method below follows this shape: each required argument is passed
        // to existsOrThrow with a label for the error, then the matching command is looked up
        // through getKoin and its execute receives the arguments in order along with the callback.
        cortexAssert.existsOrThrow(userQueryCallback, "callback");
        getKoin(GetCurrentAccountCommand.class).execute(userQueryCallback);
    }

    // The thumbnail and postToStream arguments are optional and not asserted; they are forwarded
    // unchanged, possibly null, to the registration command.
    public void registerAccount(@NonNull AccountInfo registerInfo, Bitmap userThumbnail, JsonObject postToStream, @NonNull ObjectFaultCallback<Account> callback) {
        cortexAssert.existsOrThrow(registerInfo, "registerInfo");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(RegisterAccountCommand.class).execute(registerInfo, userThumbnail, postToStream, callback);
    }

    // The label passed to the assertion is "token", so a missing activation token is reported
    // under that name.
    public void activateAccount(@NonNull String activationToken, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(activationToken, "token");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(AccountActivationCommand.class).execute(activationToken, callback);
    }

    // Builds the login request body from plain credentials and delegates to the JsonObject
    // overload, so both overloads end in the same AccountLoginCommand.
    public void login(@NonNull String email, @NonNull String password, String fcmToken, boolean doNotRememberSession, @NonNull ObjectFaultCallback<Account> callback) {
        cortexAssert.existsOrThrow(email, "email");
        cortexAssert.existsOrThrow(password, "password");
        cortexAssert.existsOrThrow(callback, "callback");

        // The body gets this shape: {"email":..., "password":...,
        // "location":{"singleUse":doNotRememberSession, "verificationToken":fcmToken}}, with
        // verificationToken present only when an FCM token was given.
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        JsonObject location = new JsonObject();
        // singleUse carries the doNotRememberSession flag as is, so passing true yields
        // "singleUse": true in the request.
        location.addProperty("singleUse", doNotRememberSession);
        // A null FCM token leaves the key out entirely rather than sending a JSON null.
        if (fcmToken != null) {
            location.addProperty("verificationToken", fcmToken);
        }
        body.add("location", location);

        // No extra headers are sent for credential logins; the header map stays null.
        login(body, null, callback);
    }

    // Takes a caller-built body as is, with no inspection of its fields, so custom login payloads
    // and per-request headers can pass through; headersMap may be null.
    public void login(@NonNull JsonObject body, Map<String, String> headersMap, @NonNull ObjectFaultCallback<Account> callback) {
        cortexAssert.existsOrThrow(body, "body");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(AccountLoginCommand.class).execute(body, headersMap, callback);
    }

    // Needs only the callback; the logout command works from whatever session state it holds
    // itself.
    public void logout(@NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(AccountLogoutCommand.class).execute(callback);
    }

    // Only the email is sent here; the token that resetPassword needs is not produced by this
    // method.
    public void requestPasswordReset(@NonNull String email, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(email, "email");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(RequestPasswordResetCommand.class).execute(email, callback);
    }

    // Completes a reset started by requestPasswordReset, using the token obtained outside this
    // client together with the new password.
    public void resetPassword(@NonNull String token, @NonNull String newPassword, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(token, "token");
        cortexAssert.existsOrThrow(newPassword, "password");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(ResetPasswordCommand.class).execute(token, newPassword, callback);
    }

    public void resendAccountVerification(@NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(ResendAccountVerificationCommand.class).execute(callback);
    }

    // Only the account id and callback are required; every other argument may be null and is
    // forwarded in the same order to UpdateAccountCommand.
    public void updateAccount(@NonNull ObjectId accountId, AccountInfo accountInfo, Boolean onlyVerifiedEmail, JsonObject propSetter, Bitmap profileImage, JsonObject postToStream, @NonNull ObjectFaultCallback<Account> callback) {
        cortexAssert.existsOrThrow(accountId, "userId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(UpdateAccountCommand.class).execute(accountId, accountInfo, onlyVerifiedEmail, propSetter, profileImage, postToStream, callback);
    }

    // Accounts are removed through the generic object deletion command, with "accounts" as the
    // plural context name, so it behaves like deleteObject("accounts", ...).
    public void deleteAccount(@NonNull ObjectId accountId, APIParameters parameters, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(accountId, "accountId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(DeleteObjectCommand.class).execute("accounts", accountId, parameters, callback);
    }

    // The assertion labels are "currentPassword" and "newPassword"; both strings go to the command
    // unchanged.
    public void updatePassword(@NonNull String oldPassword, @NonNull String newPassword, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(oldPassword, "currentPassword");
        cortexAssert.existsOrThrow(newPassword, "newPassword");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(UpdatePasswordCommand.class).execute(oldPassword, newPassword, callback);
    }

    // connections

    public void listConnections(APIParameters queryParams, @NonNull ObjectsListCallback<Connection> callback) {
        // Lists the caller's connections as typed Connection objects; queryParams is optional and
        // may be null.
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(ListConnectionsCommand.class).execute(queryParams, callback);
    }

    public void listConnections(@NonNull String targetContext, @NonNull ObjectId targetId, APIParameters queryParams, @NonNull ObjectFaultCallback<LorvirixResponse> callback) {
        // This overload lists connections for one target object, and its callback gets the raw
        // LorvirixResponse rather than a typed list.
        cortexAssert.existsOrThrow(targetContext, "pluralContext");
        cortexAssert.existsOrThrow(targetId, "objectId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(ListConnectionsCommand.class).execute(targetContext, targetId, queryParams, callback);
    }

    // Shares GetConnectionCommand with getConnectionByToken: the ObjectId is turned into its
    // string representation, so the command receives a string either way.
    public void getConnectionById(@NonNull ObjectId connectionId, APIParameters apiParameters, @NonNull ObjectFaultCallback<Connection> callback) {
        cortexAssert.existsOrThrow(connectionId, "connectionId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(GetConnectionCommand.class).execute(connectionId.stringRepresentation(), apiParameters, callback);
    }

    // The token is passed in the same position the id string takes in getConnectionById.
    public void getConnectionByToken(@NonNull String token, APIParameters apiParameters, @NonNull ObjectFaultCallback<Connection> callback) {
        cortexAssert.existsOrThrow(token, "token");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(GetConnectionCommand.class).execute(token, apiParameters, callback);
    }

    // Fetches the image of the connection's creator as a Bitmap; the string is checked under the
    // label "tokenOrId".
    public void getConnectionCreatorThumbnail(@NonNull String invitationId, @NonNull BitmapCallbackBlock callback) {
        cortexAssert.existsOrThrow(invitationId, "tokenOrId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(GetConnectionCreatorThumbnailCommand.class).execute(invitationId, callback);
    }

    // Same as the creator variant but returns the target's thumbnail through
    // GetConnectionTargetThumbnailCommand.
    public void getConnectionTargetThumbnail(@NonNull String invitationId, @NonNull BitmapCallbackBlock callback) {
        cortexAssert.existsOrThrow(invitationId, "tokenOrId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(GetConnectionTargetThumbnailCommand.class).execute(invitationId, callback);
    }

    // Accepting and rejecting both take the invitation token string, not a connection ObjectId.
    public void acceptConnection(@NonNull String token, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(token, "token");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(AcceptConnectionCommand.class).execute(token, callback);
    }

    public void rejectConnection(@NonNull String token, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(token, "token");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(RejectConnectionCommand.class).execute(token, callback);
    }

    // All four arguments are required: the target's plural context, its id, the recipients and the
    // callback.
    public void createConnection(@NonNull String targetContext, @NonNull ObjectId targetId, @NonNull Targets targets, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(targetContext, "context");
        cortexAssert.existsOrThrow(targetId, "objectId");
        cortexAssert.existsOrThrow(targets, "targets");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(CreateConnectionCommand.class).execute(targetContext, targetId, targets, callback);
    }

    public void testConnection(@NonNull String token, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(token, "token");
        cortexAssert.existsOrThrow(callback, "callback");
        // Checks a token by resolving its connection with no extra parameters, then discards the
        // Connection and forwards only the fault, so a null fault means the token resolved.
        getConnectionByToken(token, null, (obj, fault) -> callback.call(fault));
    }

    // Unlike accept and reject, removal identifies the connection by its ObjectId.
    public void removeConnection(@NonNull ObjectId connectionId, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(connectionId, "connectionId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(RemoveConnectionCommand.class).execute(connectionId, callback);
    }


    //invite

    public void inviteByAccountId(@NonNull ObjectId accountId, String accessRole, String message, @NonNull String targetContext, @NonNull ObjectId targetId, @NonNull ACLLevel accessLevel, Boolean send, @NonNull FaultCallback callback) {
        // accessRole, message and send are optional and forwarded as given; the account id, target
        // context, target id and access level are required.
        cortexAssert.existsOrThrow(accountId, "accountId");
        cortexAssert.existsOrThrow(targetContext, "context");
        cortexAssert.existsOrThrow(targetId, "objectId");
        cortexAssert.existsOrThrow(accessLevel, "accessLevel");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(InviteByAccountIdCommand.class).execute(accountId, accessRole, message, targetContext, targetId, accessLevel, send, callback);
    }

    // accessRoles may be null or empty; it goes to the command together with the optional send
    // flag.
    public void inviteByTeamId(@NonNull ObjectId teamId, @NonNull String targetContext, @NonNull ObjectId targetId, @NonNull ACLLevel accessLevel, List<AccountRole> accessRoles, Boolean send, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(teamId, "teamId");
        cortexAssert.existsOrThrow(targetContext, "context");
        cortexAssert.existsOrThrow(targetId, "objectId");
        cortexAssert.existsOrThrow(accessLevel, "accessLevel");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(InviteByTeamIdCommand.class).execute(teamId, targetContext, targetId, accessLevel, accessRoles, send, callback);
    }

    // Unlike the id-based invites, this variant has no send flag; the email is required and the
    // role and message are optional.
    public void inviteByEmail(@NonNull String email, String accessRole, String message, @NonNull String targetContext, @NonNull ObjectId targetId, @NonNull ACLLevel accessLevel, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(email, "email");
        cortexAssert.existsOrThrow(targetContext, "context");
        cortexAssert.existsOrThrow(targetId, "objectId");
        cortexAssert.existsOrThrow(accessLevel, "accessLevel");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(InviteByEmailCommand.class).execute(email, accessRole, message, targetContext, targetId, accessLevel, callback);
    }


    // notifications

    public void listNotifications(APIParameters parameters, @NonNull ObjectsListCallback<Notification> callback) {
        cortexAssert.existsOrThrow(callback, "callback");
        // Notifications are listed through the NotificationsManager rather than a Koin command;
        // the parameters may be null.
        notificationManager.fetchNotifications(parameters, callback);
    }

    // Clears one notification by its id.
    public void clearNotification(@NonNull ObjectId notificationId, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(notificationId, "notificationId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(ClearNotificationsCommand.class).execute(notificationId, callback);
    }

    // Clears the notifications of one type attached to the object named by pluralContextName and
    // objectId; all four arguments are required.
    public void clearNotifications(@NonNull NotificationType type, @NonNull String pluralContextName, @NonNull ObjectId objectId, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(type, "type");
        cortexAssert.existsOrThrow(pluralContextName, "context");
        cortexAssert.existsOrThrow(objectId, "objectId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(ClearNotificationsByTypeCommand.class).execute(type, pluralContextName, objectId, callback);
    }

    // Server objects API
    public void listObjects(@NonNull String pluralContextName, APIParameters listQuery, @NonNull ObjectsListCallback<ObjectInstance> callback) {
        cortexAssert.existsOrThrow(pluralContextName, "pluralContext");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(ListObjectsCommand.class).execute(pluralContextName, listQuery, callback);
    }

    // parameters may be null; the plural context and id together identify the object.
    public void getObject(@NonNull String pluralContextName, @NonNull ObjectId objectId, APIParameters parameters, @NonNull ObjectFaultCallback<ObjectInstance> callback) {
        cortexAssert.existsOrThrow(pluralContextName, "pluralContext");
        cortexAssert.existsOrThrow(objectId, "objectId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(GetObjectCommand.class).execute(pluralContextName, objectId, parameters, callback);
    }

    // Checks the context name and callback, then passes the Body straight to CreateObjectCommand.
    public void createObject(@NonNull String pluralContextName, @NonNull Body body, @NonNull ObjectFaultCallback<ObjectInstance> callback) {
        cortexAssert.existsOrThrow(pluralContextName, "pluralContext");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(CreateObjectCommand.class).execute(pluralContextName, body, callback);
    }

    /**
     * Creates a list object from a map of properties on behalf of the given account.
     *
     * @param pluralContextName the path to create an object
     * @param body              the content to create
     * @param effectiveAccount  the account the object is created for
     * @param callback          callback function to catch the server response
     */
    public void createListObject(@NonNull String pluralContextName, @NonNull Map<String, Object> body, @NonNull Account effectiveAccount, @NonNull ObjectFaultCallback<ObjectInstance> callback) {
        // Converts the map into a Gson tree using the Koin binding named "gson" and wraps the
        // resulting JsonObject in one FastBodyProperty; for example {"name": "a", "count": 2}
        // becomes a Body holding that JSON object. The map must serialize to a JSON object, since
        // getAsJsonObject is applied to the tree.
        Body newBody = new Body();
        final var gson = APIClient.getKoin(Gson.class, "gson");
        newBody.addProperty(new FastBodyProperty(gson.toJsonTree(body, Map.class).getAsJsonObject()));
        // From here it follows the same path as the Body overload, sending the built body to
        // CreateListObjectCommand for the effective account.
        getKoin(CreateListObjectCommand.class).execute(pluralContextName, newBody, effectiveAccount, callback);
    }

    // Takes an already built Body; the path, body and account are asserted under the labels
    // "path", "body" and "account".
    public void createListObject(@NonNull String pluralContextName, @NonNull Body body, @NonNull Account effectiveAccount, @NonNull ObjectFaultCallback<ObjectInstance> callback) {
        cortexAssert.existsOrThrow(pluralContextName, "path");
        cortexAssert.existsOrThrow(body, "body");
        cortexAssert.existsOrThrow(effectiveAccount, "account");
        getKoin(CreateListObjectCommand.class).execute(pluralContextName, body, effectiveAccount, callback);
    }

    // The body holds only the properties to change; all four arguments are required.
    public void updateObject(@NonNull String pluralContextName, @NonNull ObjectId objectId, @NonNull Body body, @NonNull ObjectFaultCallback<ObjectInstance> callback) {
        cortexAssert.existsOrThrow(pluralContextName, "pluralContext");
        cortexAssert.existsOrThrow(objectId, "objectId");
        cortexAssert.existsOrThrow(body, "body");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(UpdateObjectCommand.class).execute(pluralContextName, objectId, body, callback);
    }

    // parameters may be null and is forwarded with the context and id to DeleteObjectCommand.
    public void deleteObject(@NonNull String pluralContextName, @NonNull ObjectId objectId, APIParameters parameters, @NonNull FaultCallback callback) {
        cortexAssert.existsOrThrow(pluralContextName, "pluralContext");
        cortexAssert.existsOrThrow(objectId, "objectId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(DeleteObjectCommand.class).execute(pluralContextName, objectId, parameters, callback);
    }

    public void modifyPropertyValue(@NonNull ObjectInstance targetObject, @NonNull String path, @NonNull Object value, @NonNull ObjectFaultCallback<Response> callback) {
        cortexAssert.existsOrThrow(targetObject, "instance");
        cortexAssert.existsOrThrow(path, "propertyPath");
        cortexAssert.existsOrThrow(value, "value");
        cortexAssert.existsOrThrow(callback, "callback");
        // The URL is the three parts joined with no separators, so each part must carry its own
        // slashes; for example a plural name "/accounts/", id "abc" and path "/name" give
        // "/accounts/abc/name".
        String url = String.format(Locale.getDefault(), "%s%s%s", targetObject.getObject().pluralNameForAPICalls(), targetObject.getId().stringRepresentation(), path);
        String propertyName = path;
        // The property name is the last path segment: for "/profile/name" lastIndexOf("/") is 8,
        // so the substring from 9 is "name"; a path with no slash is used whole.
        int startIndex = path.lastIndexOf("/");
        if ((startIndex != -1) && (startIndex < path.length())) {
            propertyName = propertyName.substring(path.lastIndexOf("/") + 1);
        }
        JsonObject body = new JsonObject();
        // The value is sent through toString, so every value becomes a JSON string: an Integer 5
        // is sent as "5" and true as "true".
        body.addProperty(propertyName, value.toString());
        // The update goes out as a raw PUT with no query parameters, and the callback gets the
        // HTTP Response, not a parsed object.
        put(url, null, body, callback);
    }

    public void getPropertyValue(@NonNull ObjectInstance object, @NonNull String propertyPath, @NonNull APIParameters queryParams, @NonNull ObjectFaultCallback callback) {
        cortexAssert.existsOrThrow(object, "instance");
        cortexAssert.existsOrThrow(propertyPath, "propertyPath");
        cortexAssert.existsOrThrow(callback, "callback");
        // Builds the URL the same way as modifyPropertyValue, then issues a raw GET with the given
        // query.
        String url = String.format(Locale.getDefault(), "%s%s%s", object.getObject().pluralNameForAPICalls(), object.getId().stringRepresentation(), propertyPath);
        get(url, queryParams, callback);
    }

    // file up/download

    public static void uploadImage(@NonNull Bitmap image, @NonNull FileUpload metadata, Facet queryParameters, final ObjectFaultCallback<Boolean> callback) {
        // Static, so it has no injected cortexAssert and builds its own to check the image and
        // metadata before the command runs.
        final CortexAssert cortexAssert = new CortexAssert();
        cortexAssert.existsOrThrow(image, "image");
        cortexAssert.existsOrThrow(metadata, "fileUpload");
        getKoin(UploadImageCommand.class).execute(image, metadata, queryParameters, callback);
    }

    // Data uploads go to the AssetUploader from Koin rather than to a command class.
    public void uploadData(@NonNull byte[] data, @NonNull FileUpload metadata, ObjectFaultCallback<Boolean> callback) {
        final CortexAssert cortexAssert = new CortexAssert();
        cortexAssert.existsOrThrow(data, "data");
        cortexAssert.existsOrThrow(metadata, "upload");
        getKoin(AssetUploader.class).uploadData(data, metadata, callback);
    }

    // The callback receives the file contents as an InputStream.
    public void downloadFileAtPath(@NonNull String path, @NonNull final ObjectFaultCallback<InputStream> callback) {
        cortexAssert.existsOrThrow(path, "filePath");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(DownloadFileCommand.class).execute(path, callback);
    }

    // variant is optional and passed as is; the download command decodes the result into a Bitmap.
    public void downloadImage(@NonNull String path, String variant, @NonNull final ObjectFaultCallback<Bitmap> callback) {
        cortexAssert.existsOrThrow(path, "filePath");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(DownloadImageCommand.class).execute(path, variant, callback);
    }

    // configuration

    /**
     * Downloads public information about the Lorvirix organization.
     * <p>
     * If the configuration flag {@code CortexConfig.getCheckForContentDownload} is {@code true},
     * the content downloader runs afterwards.
     *
     * @param config   cortex configuration
     * @param callback completion block
     */
    @VisibleForTesting
    public void downloadPublicOrgInfo(@NonNull CortexConfig config, @NonNull final SuccessOrFaultCallback callback) {
        // Maps the fault-only result to the two-way callback: a null fault calls onSuccess,
        // anything else calls onFault with that fault.
        FaultCallback onSchemaDownloaded = fault -> {
            if (fault == null) {
                callback.onSuccess();
            } else {
                callback.onFault(fault);
            }
        };

        // The returned JSON is not used here; only the fault decides whether the flow continues.
        getKoin(GetOrgPublicInfoCommand.class).execute((jsonObject, fault) -> {
            if (fault == null) {
                // When the config asks for a content check, success waits for
                // ContentDownloaderCommand, whose fault or null ends the flow; otherwise the flow
                // ends at once with success.
                if (config.getCheckForContentDownload()) {
                    getKoin(ContentDownloaderCommand.class).execute(onSchemaDownloaded);
                } else {
                    onSchemaDownloaded.call(null);
                }
            } else {
                onSchemaDownloaded.call(fault);
            }
        });
    }

    /**
     * Initializes SoLoader, the session info and the preferred locale, then downloads the public org info.
     */
    public void initialize(CortexConfig config, SuccessOrFaultCallback callback) {
        // The order matters: native libraries load first, the session gets its config before the
        // locale header is set, and the org info request is issued last so the header is already
        // in place.
        setupSoLoader();
        setupSessionInfo(config);
        setupPreferredLanguageFromConfig(config);
        downloadPublicOrgInfo(config, callback);
    }

    @VisibleForTesting
    public void setupSoLoader() {
        // Loads native libraries with the Application context; false is SoLoader's
        // nativeExopackage flag, so that mode stays off.
        SoLoader.init(context, false);
    }

    @VisibleForTesting
    public void setupSessionInfo(@NonNull CortexConfig config) {
        // With no session object the config is not applied at all.
        if (sessionInfo != null) {
            sessionInfo.configureWith(context, config);
        }
    }

    @VisibleForTesting
    public void setupPreferredLanguageFromConfig(@NonNull CortexConfig config) {
        // Reads the locale from the config and sets it as the Accept-Language header.
        setPreferredLocale(config.getPreferredLocale());
    }

    // parameters may be null; the org is identified by its ObjectId.
    public void getOrg(@NonNull ObjectId orgId, APIParameters parameters, @NonNull ObjectFaultCallback<Org> callback) {
        cortexAssert.existsOrThrow(orgId, "orgId");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(GetOrgCommand.class).execute(orgId, parameters, callback);
    }

    // Returns the org's schemas as a raw JsonArray.
    public void getOrgSchemas(@NonNull ObjectFaultCallback<JsonArray> callback) {
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(GetOrgSchemasCommand.class).execute(callback);
    }

    // Fetches the org bundle for the given version as raw JSON.
    public void getBundle(@NonNull String bundleVersion, @NonNull ObjectFaultCallback<JsonObject> callback) {
        cortexAssert.existsOrThrow(bundleVersion, "bundleVersion");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(GetOrgBundleCommand.class).execute(bundleVersion, callback);
    }

    // Sends the changes in the Body through UpdateOrgCommand and returns the updated Org.
    public void updateOrg(@NonNull ObjectId orgId, @NonNull Body body, @NonNull ObjectFaultCallback<Org> callback) {
        cortexAssert.existsOrThrow(orgId, "orgId");
        cortexAssert.existsOrThrow(body, "body");
        cortexAssert.existsOrThrow(callback, "callback");
        getKoin(UpdateOrgCommand.class).execute(orgId, body, callback);
    }

    /**
     * Get the {@code Org} of the current user.
     *
     * @return {@code Org}.
     */
    public Org getCurrentOrg() {
        // Stays null when there is no session or no org in it.
        Org currentOrg = null;
        if (sessionInfo != null) {
            currentOrg = sessionInfo.getCurrentOrg();
        }
        return currentOrg;
    }

    /**
     * Setter for connection token
     *
     * @param invitationToken connection invitation token
     */
    public void setInvitationToken(String invitationToken) {
        // Reads and writes the token in the session without a null check, so these two need a
        // session.
        sessionInfo.setInvitationToken(invitationToken);
    }

    @Nullable
    public String getInvitationToken() {
        return sessionInfo.getInvitationToken();
    }


    /**
     * Retrieve the current organization name.
     *
     * @return current organization name or null if no organization exists in the session.
     */
    @Nullable
    public String getOrgName() {
        // Uses getCurrentOrg, so it returns null both when there is no session and when no org is
        // loaded.
        String orgName = null;
        Org org = getCurrentOrg();
        if (org != null) {
            orgName = org.getName();
        }
        return orgName;
    }

    /**
     * Returns the ETag of the schemas stored in the session.
     *
     * @return String containing the ETag or null
     */
    public String getSchemasETag() {
        // Read straight from the session, with no null check.
        return sessionInfo.getSchemasETag();
    }

    /**
     * Get the current user for the session.
     *
     * @return User for the current session or null if it hasn't yet been loaded.
     */
    public Account getCurrentUser() {
        // Stays null when there is no session or no user in it.
        Account user = null;
        if (sessionInfo != null) {
            user = sessionInfo.getCurrentUser();
        }
        return user;
    }

    public Class<? extends ObjectInstance> getClassForContext(@NonNull String context, @Nullable String path) {
        // Looks up the ObjectInstance subclass registered for the context and optional path in the
        // ClassContextMapper.
        return classContextMapper.getClassForContext(context, path);
    }

    public boolean registerContextClass(@NonNull String pluralContextName, @NonNull String typeKey, @Nullable String path, @NonNull Class<? extends ObjectInstance> aClass) {
        // The boolean comes from the mapper's own registration result.
        return classContextMapper.registerContextClass(pluralContextName, typeKey, path, aClass);
    }

    public String getRegisteredContexts() {
        // Returns the mapper's registered contexts as a single string.
        return classContextMapper.getRegisteredContexts();
    }

    public String getAPIURL() {
        // Returns the endpoint as text; the client is not checked for null here.
        return httpClient.getEditableEndpoint().toString();
    }

    public void setFCMRegid(String regid) {
        // The FCM registration id lives in the session, alongside the value the getter below
        // reads.
        sessionInfo.setFcmRegid(regid);
    }

    @Nullable
    public String getFCMRegid() {
        return sessionInfo.getFcmRegid();
    }


    // Advanced

    /**
     * Get the bundle version of the current org, or the schemas ETag if there is no current org.
     *
     * @return the org bundle version or the schemas ETag.
     */
    public String getBundleVersion() {
        // Falls back to the session's schemas ETag when no org is loaded, so the value is either
        // the org bundle version or the ETag.
        String bundleVersion;
        Org org = getCurrentOrg();
        if (org != null) {
            bundleVersion = getCurrentOrg().getBundleVersion();
        } else {
            bundleVersion = sessionInfo.getSchemasETag();
        }
        return bundleVersion;
    }

    public void get(@NonNull String path, APIParameters query, @NonNull ObjectFaultCallback<Response> callback) {
        // Raw verb helpers: each hands the method name, path, query and body to
        // HttpClient.execute, and GET and DELETE always send a null body; the callback gets the
        // HTTP Response.
        httpClient.execute("GET", path, query, null, callback);
    }

    public void post(@NonNull String path, APIParameters query, JsonElement body, @NonNull ObjectFaultCallback<Response> callback) {
        httpClient.execute("POST", path, query, body, callback);
    }

    public void patch(@NonNull String path, APIParameters query, JsonElement body, @NonNull ObjectFaultCallback<Response> callback) {
        httpClient.execute("PATCH", path, query, body, callback);
    }

    public void put(@NonNull String path, APIParameters query, JsonElement body, @NonNull ObjectFaultCallback<Response> callback) {
        httpClient.execute("PUT", path, query, body, callback);
    }

    public void delete(@NonNull String path, APIParameters query, @NonNull ObjectFaultCallback<Response> callback) {
        httpClient.execute("DELETE", path, query, null, callback);
    }

    // Header changes go to the shared HttpClient, so they apply to the requests it sends after the
    // change.
    public void addHeader(@NonNull String headerName, @NonNull String headerValue) {
        httpClient.addHeader(headerName, headerValue);
    }

    public boolean removeHeader(@NonNull String headerName) {
        return httpClient.removeHeader(headerName);
    }

    public boolean headersContain(@NonNull String headerName) {
        return httpClient.containsHeader(headerName);
    }

    // Reads back the Accept-Language header, or returns null when no HTTP client was injected.
    public String getPreferredLocale() {
        if (httpClient != null) {
            return httpClient.getHeader("Accept-Language");
        }
        return null;
    }

    public void setPreferredLocale(@Nullable String localeName) {
        // With no session the header is removed whatever locale is given; with a session a null or
        // empty name leaves the current header alone, and otherwise underscores become hyphens, so
        // "en_US" is sent as "en-US".
        if (sessionInfo == null) {
            removeHeader("Accept-Language");
        } else if (localeName != null && !localeName.isEmpty()) {
            addHeader("Accept-Language", localeName.replace("_", "-"));
        }
    }

    public Context getContext() {
        return this.context;
    }

    @VisibleForTesting
    public SessionInfo getSessionInfo() {
        return this.sessionInfo;
    }

    public String getAppAPIKey() {
        // The client key comes from the config held in the session.
        return sessionInfo.getConfig().getClientKey();
    }

    public boolean isEnabledFileUploadExpiredHeadersAutoRefresh() {
        // Returns false when the session has no config; otherwise it returns the config's
        // auto-refresh flag.
        CortexConfig config = sessionInfo.getConfig();
        return config != null && config.getEnableFileUploadAutoRefreshHeaders();
    }
}
