package com.lorvirix.axon;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.callbacks.ObjectsListOrFaultCallback;
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback;
import com.lorvirix.axon.managers.ResponseUploader;
import com.lorvirix.axon.managers.UserTaskManager;
import com.lorvirix.axon.managers.assets.AssetDownloader;
import com.lorvirix.axon.model.AxonConfig;
import com.lorvirix.axon.model.PublicUser;
import com.lorvirix.axon.model.study.SignedConsentInfo;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.primitives.ObjectId;

import org.researchstack.backbone.result.TaskResult;

/**
 * Public entry point of the Axon SDK, built on the Cortex APIClient that getCortex returns.
 * Network operations report back through callbacks rather than return values. The docs state that
 * a callback runs before control goes back to the main UI thread, so callbacks should not block.
 * Some getters may return null when no user or study is set: getUserStudy, getLocalizedError and
 * getCurrentGroupId. setPublicUser takes null at logout, which clears the current public user. The
 * getTaskActivityIntent overload that takes a previous TaskResult resumes from that result.
 * themeTaskIntent changes an intent that already exists, so it applies to intents built by
 * getTaskActivityIntent.
 */
public interface MDAxon {

    /**
     * Notification name for auth entity changes. Senders and observers match on this exact string,
     * so changing the value disconnects them.
     */
    String NotificationAuthEntityChanged = "kAuthEntityChangedNotification";

    /**
     * Initialize Cortex SDK and start the Axon SDK.
     *
     */
    void initialize(final Application application, AxonConfig axonConfig, final SuccessOrFaultCallback callback);

    /**
     * Export the configured API client used in the Cortex SDK.
     *
     * @return APIClient
     */
    APIClient getCortex();

    /**
     * Used to set the invitation token.
     *
     * @param cid The invitation token.
     */
    void setInvitationToken(final String cid);

    /**
     * Export the invitation token.
     *
     * @return String
     */
    String getInvitationToken();

    /**
     * Export the public user token.
     *
     * @return String
     */
    String getPublicUserToken();

    /**
     * Used to set the current public user token.
     *
     * @param publicUser User public token, must be null at logout.
     */
    void setPublicUser(@Nullable final PublicUser publicUser);

    /**
     * check Cortex-SDK if the current session is valid
     *
     * @param callback callback
     */
    void checkSessionIsValid(SuccessOrFaultCallback callback);

    /**
     * API Call to check the Study status by an authentication code.
     *
     * @param aCode The authentication code.
     * @param callback The method to execute before the control is given back to the main UI thread.
     */
    void verifyInvitationPin(@NonNull final String aCode, @NonNull final String password, @NonNull final SuccessOrFaultCallback callback);

    /**
     * Checks the given token and reports the result through the callback. Both arguments are
     * marked NonNull, like the other verification call, verifyInvitationPin.
     */
    void verifyToken (@NonNull String token, @NonNull SuccessOrFaultCallback callback);

    /**
     * Sends the study access code (PIN) to the given email again.
     */
    void resendVerificationPin(@NonNull String email, @NonNull SuccessOrFaultCallback callback);

    /**
     * Log in with the given credentials.
     *
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void logIn(@NonNull final String uname, @NonNull final String passw, String token, final ObjectOrFaultCallback<Account> callback);

    /**
     * If a user requires an invite to join the study.
     *
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void requiresInvite(@NonNull final ObjectOrFaultCallback<Boolean> callback);

    /**
     * Leave the assigned study.
     *
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void leaveStudy(final SuccessOrFaultCallback callback);

    /**
     * Get the study assigned to the current user.
     *
     * @return The study associated with the current user, or null.
     */
    @Nullable
    Study getUserStudy();

    /**
     * Download the study information.
     *
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void downloadStudyInformation(@NonNull final ObjectOrFaultCallback<Study> callback);

    /**
     * Download the consent document template from the server.
     *
     * @param task The task that contains the consent.
     * @param callback The block to be run after retrieving the consent document.
     */
    void getConsentDocumentForTask(@NonNull final ObjectId task, @NonNull final ObjectOrFaultCallback<SignedConsentInfo> callback);

    /**
     * Bulk download the consent documents from the server.
     *
     * @param callback The block to be run after retrieving the consent documents array.
     */
    void getConsentDocumentsForCurrentStudy(@NonNull final ObjectsListOrFaultCallback<SignedConsentInfo> callback);

    /**
     * Get local-level localized error message
     *
     * @param fault The Fault
     * @param errorDefault The default error message to display if not able to get a localized one
     *
     * @return The localized error/[errorDefault] message
     */
    @Nullable
    String getLocalizedError(@Nullable Fault fault, @Nullable String errorDefault);

    /**
     * Get current active user's group id, or null if no user logged
     *
     * @return The group id
     */
    String getCurrentGroupId();

    /**
     * @return Get the current manager for booking downloaded tasks and uploading results.
     */
    UserTaskManager getTaskManager();

    /**
     * @return The class that handles uploading answer items to the server.
     */
    ResponseUploader getResponseUploader();

    /**
     * @return The class that handles downloading assets internally.
     */
    AssetDownloader getAssetDownloader();

    /**
     * Sets the preferred app locale
     *
     * @param context - Preference Context
     * @param locale  - New locale
     */
    void setPreferredLocale(@NonNull final Context context, @NonNull final String locale);

    /**
     * Returns a task activity intent
     * @param context Launching context
     * @param task The target Task
     */
    Intent getTaskActivityIntent(@NonNull final Context context, @NonNull final Task task);

    /**
     * Returns a task activity intent
     * @param context Launching context
     * @param task The target Task
     * @param previousResult An old task result to resume from
     */
    Intent getTaskActivityIntent(@NonNull final Context context, @NonNull final Task task, @NonNull final TaskResult previousResult);

    /**
     * Updates a task activity intent using the given theme parts.
     * @param intent Task activity intent
     */
    void themeTaskIntent(@NonNull final Intent intent, final int primary,
                         final int secondary, final int background, final int text, final int link, final int button);
}
