/*
 * Implements the MDAxon facade on top of the Cortex API client. initialize resolves the study id
 * from the config or the app manifest, then starts the client. On success it fills the session and
 * registers for login and logout notifications. Most other methods turn a call into a Cortex
 * object query or route request and convert the returned ObjectInstance data into model types
 * through objectFactory, reporting through callbacks. Shared state lives in sessionInfo: study id,
 * cached study, public user and token, current group id and invitation token. Wherever a subject
 * is needed, a logged-in account is preferred over the public-user token.
 */
package com.lorvirix.axon;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.lorvirix.axon.analytics.Analytics;
import com.lorvirix.axon.analytics.HockeyAppAnalytics;
import com.lorvirix.axon.callbacks.GroupTasksFlowRulesCallback;
import com.lorvirix.axon.callbacks.JSonObjectParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectInstanceListParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.callbacks.ObjectsListOrFaultCallback;
import com.lorvirix.axon.callbacks.PasswordStrengthCallback;
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback;
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException;
import com.lorvirix.axon.exceptions.ObjectCreationException;
import com.lorvirix.axon.managers.ResponseUploader;
import com.lorvirix.axon.managers.UserTaskManager;
import com.lorvirix.axon.managers.assets.AssetDownloader;
import com.lorvirix.axon.managers.localization.ErrorMessageRepository;
import com.lorvirix.axon.managers.notification.UserNotificationManager;
import com.lorvirix.axon.managers.uploader.SampleUploader;
import com.lorvirix.axon.model.AxonConfig;
import com.lorvirix.axon.model.PublicUser;
import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.axon.model.group.Group;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.researchstack.ResearchStackConverter;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.study.SignedConsentInfo;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.axon.model.task.TaskType;
import com.lorvirix.axon.response.PasswordResponse;
import com.lorvirix.axon.utils.AxonAssert;
import com.lorvirix.axon.utils.AxonLogger;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.api.APIParameterFactory;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.api.APIPathFactory;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.callbacks.ObjectsListCallback;
import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.LocalFault;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.model.primitives.Reference;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.storage.database.AppDatabase;
import org.researchstack.backbone.storage.file.PinCodeConfig;
import org.researchstack.backbone.storage.file.SimpleFileAccess;
import org.researchstack.backbone.storage.file.UnencryptedProvider;
import org.researchstack.backbone.ui.ConsentViewTaskActivity;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.utils.LocaleUtils;

public class Axon implements MDAxon, MDAxonInternal {

    public static String TAG = "Axon";

    /**
     * Returns the Axon instance provided by dependency injection.
     */
    public static MDAxon sharedInstance() {
        // Resolves whatever Koin has bound to MDAxon, so callers get the injected instance rather
        // than a new Axon.
        return KoinJavaComponent.get(MDAxon.class);
    }

    public final Resources resources;
    public final AxonSessionInfo sessionInfo;
    public final APIClient cortex;
    /**
     * Not final and not set by the constructor: it stays null until the initialize success path
     * assigns a new analytics instance, so getAnalytics returns null before that.
     */
    public Analytics analytics;
    public final CortexUtils cortexUtils;
    public final UserNotificationManager notificationManager;
    public final UserTaskManager taskManager;
    public final ResponseUploader responseUploader;
    public final AssetDownloader assetDownloader;
    public final SampleUploader sampleUploader;
    public final ResearchStackConverter researchStackConverter;
    public final AxonObjectFactory objectFactory;
    public final ErrorMessageRepository errorMessageRepository;

    /**
     * While this flag is true, downloadStudyInformation returns at once without ever invoking its
     * callback.
     */
    public final AtomicBoolean isStudyInformationDownloadInProgress = new AtomicBoolean(false);

    public Axon(Application application,
         AxonSessionInfo sessionInfo,
         APIClient cortex,
         CortexUtils cortexUtils,
         UserNotificationManager notificationManager,
         UserTaskManager taskManager,
         ResponseUploader responseUploader,
         AssetDownloader assetDownloader,
         SampleUploader sampleUploader,
         ResearchStackConverter researchStackConverter,
         AxonObjectFactory objectFactory,
         ErrorMessageRepository errorMessageRepository) {
        // Only the Resources are kept from the Application; extractMessageFrom uses them for the
        // generic error string when a fault carries no text.
        this.resources = application.getResources();
        this.sessionInfo = sessionInfo;
        this.cortex = cortex;
        this.cortexUtils = cortexUtils;
        this.notificationManager = notificationManager;
        this.taskManager = taskManager;
        this.responseUploader = responseUploader;
        this.assetDownloader = assetDownloader;
        this.sampleUploader = sampleUploader;
        this.researchStackConverter = researchStackConverter;
        this.objectFactory = objectFactory;
        this.errorMessageRepository = errorMessageRepository;
    }

    @Override
    public void initialize(Application application, AxonConfig config, SuccessOrFaultCallback callback) {

        // Runs before the client is initialized so that config holds the study id by the time the
        // success adapter copies it into the session.
        setupStudyId(application, config, callback);

        initializeCortex(config, getSuccessToFaultCallback(config, callback));
    }

    @VisibleForTesting
    public void setupStudyId(Application application, AxonConfig config, SuccessOrFaultCallback callback) {
        // The manifest meta-data key "lorvirix.StudyId" is consulted only when the config carries
        // no study id.
        if (config.getStudyId() == null) {
            try {
                ApplicationInfo app = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                // An app without any manifest meta-data cannot supply the fallback study id, so
                // the caller gets a configuration fault and the config is left unchanged.
                if (bundle == null) {
                    callback.onFault(LocalFault.createLocalFault("AxonInitialization", "Please configure the study id", null));
                    return;
                }
                // Bundle.getString returns null when the key is absent, so the study id can still
                // be null after this assignment.
                config.setStudyId(bundle.getString("lorvirix.StudyId"));
            } catch (PackageManager.NameNotFoundException e) {
                callback.onFault(LocalFault.createLocalFault("AxonInitialization", "Please configure the study id", null));
            }
        }
    }

    @VisibleForTesting
    public void initializeCortex(AxonConfig config, com.lorvirix.cortex.callbacks.SuccessOrFaultCallback callback) {

        if (cortex == null) {
            // Fails fast with an unchecked exception, because every later request goes through
            // this client.
            throw new RuntimeException("Cortex should not be null.");
        }

        cortex.initialize(config.getCortexConfig(), callback);
    }

    @VisibleForTesting
    public com.lorvirix.cortex.callbacks.SuccessOrFaultCallback getSuccessToFaultCallback(AxonConfig config, SuccessOrFaultCallback callback) {
        // Adapts the caller's Axon callback to the Cortex callback type; faults pass straight
        // through, and success first prepares session state.
        return new com.lorvirix.cortex.callbacks.SuccessOrFaultCallback() {
            @Override
            public void onFault(@NotNull Fault fault) {
                callback.onFault(fault);
            }

            @Override
            public void onSuccess() {
                // Sets the study id from the config and clears any cached study, so the next
                // downloadStudyInformation fetches fresh data instead of reusing a study from an
                // earlier session.
                sessionInfo.setStudyId(config.getStudyId());
                sessionInfo.setStudy(null);

                analytics = new HockeyAppAnalytics();
                configureResearchStackStorageAccess();

                // The caller is told of success before the login and logout observers are
                // registered and before any public-user status is posted, so listeners attached
                // inside onSuccess still receive that notification.
                callback.onSuccess();

                if (NotificationCenter.defaultCenter() != null) {
                    registerForAccountNotifications(NotificationCenter.defaultCenter());
                }

                //CheckPublicUserStatus
                if (cortex.getCurrentUser() == null && !getPublicUserToken().isEmpty()) {
                    // With no account but a stored public-user token, listeners are told the
                    // context moved from no entity to a public user, which restores that state
                    // after a restart.
                    notifyAccountStatusChange("noAuthEntity", "publicUser");
                }
            }
        };
    }

    private void configureResearchStackStorageAccess() {
        PinCodeConfig pinCodeConfig = new PinCodeConfig();
        UnencryptedProvider encryptionProvider = new UnencryptedProvider();
        SimpleFileAccess fileAccess = new SimpleFileAccess();
        // The ResearchStack database is a no-op: saves and key settings are ignored and every load
        // returns null, so task results are not persisted through this storage layer.
        AppDatabase appDatabase = new AppDatabase() {
            @Override
            public void setEncryptionKey(String encryptionKey) {

            }

            @Override
            public void saveTaskResult(TaskResult taskResult) {

            }

            @Override
            public List<TaskResult> loadTaskResults(String taskIdentifier) {
                return null;
            }

            @Override
            public TaskResult loadLatestTaskResult(String taskIdentifier) {
                return null;
            }

            @Override
            public List<StepResult> loadStepResults(String stepIdentifier) {
                return null;
            }
        };
        // Registers the pin config, unencrypted provider, file access and database with the
        // ResearchStack StorageAccess singleton, which its task activities rely on.
        StorageAccess.getInstance().init(pinCodeConfig, encryptionProvider, fileAccess, appDatabase);
    }

    @Override
    public void checkSessionIsValid(@NonNull SuccessOrFaultCallback callback) {
        // A POST to accounts/me with no body only checks the session; the response content is
        // ignored and only the presence of a fault decides the outcome.
        cortex.post("accounts/me", null, null, (response, fault) -> {
            if (fault != null) {
                callback.onFault(fault);
            } else {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void downloadStudyInformation(@NonNull ObjectOrFaultCallback<Study> callback) {

        if (isStudyInformationDownloadInProgress.get()) {
            return;
        }

        // Without an account, the study comes from the public-information download; with one, it
        // is fetched directly by the session's study id.
        if (cortex.getCurrentUser() == null) {
            if (getUserStudy() == null) {
                // When the public download finishes, the tasks and flow rules it passes are
                // ignored; the study is read back from the session, its error map is pushed into
                // the repository, and it is returned.
                GroupTasksFlowRulesCallback groupTasksFlowRulesCallback = new GroupTasksFlowRulesCallback() {
                    @Override
                    public void onFault(Fault fault) {
                        callback.onFault(fault);
                    }

                    @Override
                    public void onResult(List<Task> tasks, List<TaskAssignment> flowRules) {
                        Study userStudy = getUserStudy();
                        updateLocalizedErrorRepositoryWith(userStudy);
                        callback.onObject(userStudy);
                    }
                };

                taskManager.downloadPublicInformation(groupTasksFlowRulesCallback);
            } else {
                // A study already cached in the session is returned without a network call in the
                // no-account case.
                callback.onObject(getUserStudy());
            }
        } else {
            // Asks the server to include the study's c_tasks in the same response.
            APIParameters parameters = APIParameterFactory.parametersWithIncludePaths(null, "c_tasks");

            ObjectId objectId = new ObjectId(sessionInfo.getStudyId());

            cortex.getObject("c_studies", objectId, parameters, (instance, fault) -> {
                if (fault != null) {
                    callback.onFault(fault);
                    return;
                } else if (instance != null) {
                    Study study = objectFactory.createStudy(instance);
                    // Storing the study also posts kStudySettedNotification through setUserStudy.
                    setUserStudy(study);
                    updateLocalizedErrorRepositoryWith(study);
                }

                // Reached both after storing a new study and when the server returns neither fault
                // nor instance; in the latter case the callback gets whatever study was cached
                // before, possibly null.
                callback.onObject(getUserStudy());
            });
        }
    }

    @Override
    public void leaveStudy(SuccessOrFaultCallback callback) {

        // On success the handler cancels scheduled local notifications and stops sample upload
        // before reporting; the no-user case below uses the same cleanup.
        SuccessOrFaultCallback leaveStudyHandler = new SuccessOrFaultCallback() {

            @Override
            public void onFault(Fault fault) {
                callback.onFault(fault);
            }

            @Override
            public void onSuccess() {
                notificationManager.cancelCurrentScheduledLocalNotifications(cortex.getContext());
                sampleUploader.stopSampleUpload(cortex.getContext());
                callback.onSuccess();
            }
        };

        String subjectId;
        String subjectKey;

        // Picks the leave-study subject: the account id under the key "account", otherwise the
        // public-user token under "c_public_user". For example, a public user with token "t1"
        // posts c_public_user=t1.
        if (cortex.getCurrentUser() != null) {
            subjectId = cortex.getCurrentUser().getId().stringRepresentation();
            subjectKey = "account";
        } else if (!getPublicUserToken().isEmpty()) {
            // With neither an account nor a token there is nothing to unregister on the server, so
            // only local cleanup runs.
            subjectId = getPublicUserToken();
            subjectKey = "c_public_user";
        } else {
            //no user logged
            leaveStudyHandler.onSuccess();
            return;
        }

        // A missing cached study or an empty subject id yields ILLEGAL_PARAMETERS before any
        // request is made.
        if (getUserStudy() == null || subjectKey.isEmpty() || subjectId.isEmpty()) {
            callback.onFault(AxonUtils.createLegacyAxonFault("ILLEGAL_PARAMETERS", null));
            return;
        }

        JsonObject parameters = new JsonObject();
        parameters.addProperty("c_study", getUserStudy().getId().stringRepresentation());
        parameters.addProperty(subjectKey, subjectId);

        // The request body carries c_study (the cached study's id) plus the single subject key
        // chosen above.
        String leaveStudyRoute = cortexUtils.routeFromComponents("routes", "leave_study");

        cortex.post(leaveStudyRoute, null, parameters, new ObjectFaultCallback<Response>() {

            @Override
            public void call(Response callbackObject, Fault fault) {
                if (fault != null) {
                    leaveStudyHandler.onFault(fault);
                } else {
                    leaveStudyHandler.onSuccess();
                }
            }
        });
    }

    @Override
    public void listTasks(@NonNull APIParameters parameters, @NonNull ObjectsListOrFaultCallback<Task> callback) {

        // A null callback returns silently, even though the parameter is annotated non-null.
        if (callback == null) {
            return;
        }

        ObjectsListCallback<ObjectInstance> listCallback = new ObjectsListCallback<ObjectInstance>() {
            @Override
            public void call(List<ObjectInstance> list, boolean hasMore, Fault fault) {
                if (fault != null) {
                    callback.onFault(fault, hasMore);
                } else {
                    // processList converts the raw instances and keeps the server's hasMore flag
                    // for paging.
                    processList(list, Task.class, hasMore, callback);
                }
            }
        };

        cortex.listObjects("c_tasks", parameters, listCallback);
    }

    @Override
    public void listTaskAssignment(APIParameters parameters, @NonNull ObjectsListOrFaultCallback<TaskAssignment> callback) {

        ObjectsListCallback<ObjectInstance> listCallback = new ObjectsListCallback<ObjectInstance>() {
            @Override
            public void call(List<ObjectInstance> list, boolean hasMore, Fault fault) {
                if (fault != null) {
                    callback.onFault(fault, hasMore);
                } else {
                    processList(list, TaskAssignment.class, hasMore, callback);
                }
            }
        };

        // Task assignments are read from the c_group_tasks object collection.
        cortex.listObjects("c_group_tasks", parameters, listCallback);
    }

    @Override
    public void listStudyTasks(@NonNull Study study, @NonNull ObjectsListOrFaultCallback<Task> callback) {

        if (callback == null) {
            return;
        }

        // A null study is reported as a null list with hasMore false rather than as a fault.
        if (study == null) {
            callback.onResult((List<Task>) null, false);
            return;
        }

        // The sort is applied to the nested path built from c_task and c_steps, ordering steps by
        // c_order ascending (value 1).
        String uriComponents = APIPathFactory.createPathWithComponents("c_task", "c_steps");

        JsonObject sortParams = new JsonObject();
        sortParams.addProperty("c_order", 1);
        APIParameters parameters = APIParameterFactory.parametersWithParameters(
                APIParameterFactory.parametersWithExpandPaths(null, "c_steps", "c_branches"),
                APIParameterFactory.parametersWithSort(sortParams, uriComponents));


        // Tasks are fetched through the study's own c_tasks route, expanding their steps and
        // branches.
        String route = cortexUtils.routeFromComponents("c_studies", study.getId().stringRepresentation(), "c_tasks");

        // Uses a raw GET rather than listObjects, so the body has to be parsed into
        // ObjectInstances by hand; every fault on this path reports hasMore false.
        cortex.get(route, parameters, new ObjectFaultCallback<Response>() {
            @Override
            public void call(Response response, Fault fault) {
                if (fault != null) {
                    callback.onFault(fault, false);
                } else {
                    ObjectInstanceListParseResponseCallback parseCallback = new ObjectInstanceListParseResponseCallback() {
                        @Override
                        public void onFaultResult(Fault fault) {
                            callback.onFault(fault, false);
                        }

                        @Override
                        public void onObjectResult(List<ObjectInstance> object, Boolean hasMore) {
                            processList(object, Task.class, hasMore, new ObjectsListOrFaultCallback<Task>() {

                                @Override
                                public void onFault(Fault fault, boolean hasMore) {
                                    callback.onFault(fault, hasMore);
                                }

                                @Override
                                public void onResult(List<Task> objects, boolean hasMore) {
                                    callback.onResult(objects, hasMore);
                                }
                            });
                        }
                    };
                    // The parse step delivers either a fault or the instance list plus the
                    // server's hasMore, which the inner callback forwards after conversion.
                    AxonUtils.getObjectInstanceListFromResponseBody(response, parseCallback);
                }
            }
        });
    }

    @Override
    public void listStudies(APIParameters parameters, @NonNull ObjectsListOrFaultCallback<Study> callback) {
        // Same shape as the other list calls: a transport fault keeps hasMore, and conversion goes
        // through processList.
        cortex.listObjects("c_studies", parameters, (list, hasMore, fault) -> {
            if (fault != null) {
                callback.onFault(fault, hasMore);
            } else {
                processList(list, Study.class, hasMore, callback);
            }
        });
    }

    @Override
    public void listGroups(APIParameters parameters, @NonNull ObjectsListOrFaultCallback<Group> callback) {
        cortex.listObjects("c_groups", parameters, new ObjectsListCallback<ObjectInstance>() {
            @Override
            public void call(List<ObjectInstance> list, boolean hasMore, Fault fault) {
                if (fault != null) {
                    callback.onFault(fault, hasMore);
                } else {
                    processList(list, Group.class, hasMore, callback);
                }
            }
        });
    }

    @Override
    public void listSteps(APIParameters parameters, @NonNull ObjectsListOrFaultCallback<Step> callback) {

        cortex.listObjects("c_steps", parameters, new ObjectsListCallback<ObjectInstance>() {
            @Override
            public void call(List<ObjectInstance> list, boolean hasMore, Fault fault) {
                if (fault != null) {
                    callback.onFault(fault, hasMore);
                } else {

                    processList(list, Step.class, hasMore, callback);
                }
            }
        });
    }

    @Override
    public void listTaskSteps(@NonNull Task task, ObjectsListOrFaultCallback<Step> callback) {
        // Filters steps whose c_task equals the task's id; the sort part is built with no fields,
        // so the server's default step order applies.
        JsonObject whereParams = new JsonObject();
        whereParams.addProperty("c_task", task.getId().stringRepresentation());
        listSteps(APIParameterFactory.parametersWithParameters(APIParameterFactory.parametersWithWhere(whereParams, null),
                APIParameterFactory.parametersWithSort(null, null)), callback);
    }

    @Override
    public void logIn(@NonNull String email, @NonNull String password, @Nullable String impersonatedUser, @NonNull ObjectOrFaultCallback<Account> callback) {

        // Throws before any network call if no callback is given.
        AxonAssert.existsOrThrow(callback, "You must supply a callback");

        // Login runs in three stages, each started from the previous one's success: credentials,
        // research authentication for the study, then an account re-sync including c_public_users.
        // A fault at any stage goes to the caller and stops the chain.
        cortex.login(email, password, impersonatedUser, false, (account, fault) -> {
            if (fault != null) {
                callback.onFault(fault);
            } else {
                researchAuthentication(new ObjectOrFaultCallback<Account>() {
                    @Override
                    public void onFault(Fault fault) {
                        callback.onFault(fault);
                    }

                    @Override
                    public void onObject(Account accountSynced) {
                        // The re-synced object, not the login result, is what the caller receives.
                        APIParameters parameters = APIParameterFactory.parametersWithIncludePaths(null, "c_public_users");
                        accountSynced.synchronizeObject(parameters, (object, fault) -> {
                            if (fault != null) {
                                callback.onFault(fault);
                            } else {
                                callback.onObject((Account) object);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void requiresInvite(@NonNull ObjectOrFaultCallback<Boolean> callback) {
        ObjectFaultCallback<JsonObject> responseHandler = (object, fault) -> {
            if (fault != null) {
                callback.onFault(fault);
            } else {
                try {
                    // Expects data.c_study in the response; a missing object or wrong type throws
                    // and is reported as FAULT_PARSE_ERROR.
                    JsonObject result = object.getAsJsonObject("data");
                    JsonObject study = result.getAsJsonObject("c_study");
                    // Defaults to false when the study omits c_requires_invite.
                    Boolean requiresInvite = false;
                    if (study.has("c_requires_invite")) {
                        requiresInvite = study.get("c_requires_invite").getAsBoolean();
                    }
                    callback.onObject(requiresInvite);
                } catch (Exception error) {
                    callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null));
                    error.printStackTrace();
                }
            }
        };
        // Only the stored invitation token is sent, with no email or access code.
        requestStudySubjectInfo(null, null, getInvitationToken(), responseHandler);
    }

    @Override
    public void verifyInvitationPin(@NonNull String email, @NonNull String pin, @NonNull SuccessOrFaultCallback callback) {

        // Empty or null input throws synchronously, before any request and without touching the
        // callback.
        if (email == null || email.isEmpty()) {
            throw new IllegalArgumentException("Email cannot be null or empty");
        }

        if (pin == null || pin.isEmpty()) {
            throw new IllegalArgumentException("Access code cannot be null or empty");
        }

        ObjectFaultCallback<JsonObject> responseHandler = (object, fault) -> {
            if (fault != null) {
                callback.onFault(fault);
            } else {
                callback.onSuccess();
            }
        };
        // Success means the server accepted the email and access code; the response body is not
        // inspected, though requestStudySubjectInfo may still store a public user from it.
        requestStudySubjectInfo(email, pin, null, responseHandler);
    }

	@Override
	public void resendVerificationPin(@NonNull String email, @NonNull SuccessOrFaultCallback callback) {
		// Posts the email as c_email to the resend_pin route; the response body is not read.
		String route = cortexUtils.routeFromComponents("routes", "resend_pin");
		JsonObject objectToPost = new JsonObject();
		objectToPost.addProperty("c_email", email);
		ObjectFaultCallback<Response> faultCallBack = new ObjectFaultCallback<Response>() {
			@Override
			public void call(Response callbackObject, Fault fault) {
				if (fault != null) {
					callback.onFault(fault);
				} else {
					callback.onSuccess();
				}
			}
		};
		cortex.post(route, null, objectToPost, faultCallBack);
	}

	@Override
    public void verifyToken(@NonNull String token, @NonNull SuccessOrFaultCallback callback) {

        ObjectFaultCallback<JsonObject> responseHandler = (object, fault) -> {
            if (fault != null) {
                callback.onFault(fault);
            } else {
                callback.onSuccess();
            }
        };
        // The token goes out as c_invite_token, so this shares the study-subject-information route
        // used for invitations.
        requestStudySubjectInfo(null, null, token, responseHandler);
    }

    @Override
    public <Type> void processList(List<ObjectInstance> list, Class type, boolean hasMore, ObjectsListOrFaultCallback<Type> callback) {

        try {
            // Any ObjectCreationException while building instances is replaced by a generic
            // FAULT_OBJECT_CREATION_ERROR, carrying the same hasMore value.
            callback.onResult(objectFactory.createInstances(type, list), hasMore);
        } catch (ObjectCreationException error) {
            callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_OBJECT_CREATION_ERROR", null), hasMore);
        }
    }

    @Override
    public void setPreferredLocale(@NonNull Context context, @NonNull String locale) {
        if (cortex == null) {
            throw new RuntimeException("Cortex should not be null.");
        }
        // The locale is applied in three places: ResearchStack's UI, the localized error
        // repository and the Cortex client's request locale.
        LocaleUtils.setPreferredLocale(context, locale);
        errorMessageRepository.setLocale(locale);
        cortex.setPreferredLocale(locale);
    }

    @Override
    public void setInvitationToken(@NonNull String token) {
        sessionInfo.setInvitationToken(token);
    }

    @Override
    public void getTask(@NonNull ObjectId taskId, @NonNull ObjectOrFaultCallback<Task> callback) {

        // Null arguments return silently without calling back.
        if (taskId == null || callback == null) {
            return;
        }

        // Fetching a single task requires a logged-in account; public users get
        // FAULT_NOT_LOGGED_IN.
        Fault userIsLoggedInFault = getFaultIfUserIsNotLoggedIn();

        if (userIsLoggedInFault != null) {
            callback.onFault(userIsLoggedInFault);
            return;
        }

        // get the steps, branches, and sort the steps.
        JsonObject sortParams = new JsonObject();
        sortParams.addProperty("c_order", 1);
        // Includes the task's steps and branches, with steps sorted by c_order ascending.
        APIParameters parameters = APIParameterFactory.parametersWithParameters(
                APIParameterFactory.parametersWithIncludePaths(null, "c_steps", "c_branches"),
                APIParameterFactory.parametersWithSort(sortParams, "c_steps"));

        cortex.getObject("c_tasks", taskId, parameters, new ObjectFaultCallback<ObjectInstance>() {
            @Override
            public void call(ObjectInstance object, Fault fault) {

                if (fault == null) {
                    try {
                        // A type that objectFactory cannot map becomes
                        // FAULT_OBJECT_CREATION_ERROR.
                        callback.onObject(objectFactory.createTask(object));
                    } catch (InstanceObjectTypeNotFoundException e) {
                        callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_OBJECT_CREATION_ERROR", null));
                    }
                } else {
                    callback.onFault(fault);
                }
            }
        });
    }

    @Override
    public void getConsentDocumentsForCurrentStudy(@NonNull ObjectsListOrFaultCallback<SignedConsentInfo> callback) {
        AxonObject userStudy = getUserStudy();
        if (getUserStudy() == null) {
            callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_NO_STUDY", null), false);
            return;
        }

        ObjectOrFaultCallback<List<SignedConsentInfo.Builder>> pendingDownloadListCallback = new ObjectOrFaultCallback<List<SignedConsentInfo.Builder>>() {

            @Override
            public void onFault(Fault fault) {
                callback.onFault(fault, false);
            }

            @Override
            public void onObject(List<SignedConsentInfo.Builder> consentBuilderList) {
                // Counts down one per document; whichever path brings it to zero delivers the
                // collected list. For example, with three documents where one is on disk, the
                // count goes 3 to 2 at once, then 1 and 0 as the two downloads finish.
                AtomicInteger downloadCount = new AtomicInteger(consentBuilderList.size());
                // Downloads finish on separate threads, so the list is synchronized and ends up in
                // completion order, not server order.
                List<SignedConsentInfo> signedConsentDownloadedList = Collections.synchronizedList(new ArrayList<>());

                // An empty server list is answered immediately with an empty result; the loop
                // below then has nothing to do.
                if (consentBuilderList.size() == 0) {
                    callback.onResult(Collections.emptyList(), false);
                }

                for (SignedConsentInfo.Builder consentSignedDownloadBuilder : consentBuilderList) {

                    String fileName = consentSignedDownloadBuilder.getFilename();
                    String consentUrl = consentSignedDownloadBuilder.getUrl();

                    // A file already inside the current user's consent directory is reused instead
                    // of downloaded again.
                    if (containsConsentFile(consentSignedDownloadBuilder.getFilename())) {
                        consentSignedDownloadBuilder.setUri(getUriForConsentFile(consentSignedDownloadBuilder.getFilename()));
                        signedConsentDownloadedList.add(consentSignedDownloadBuilder.build());
                        if (downloadCount.decrementAndGet() == 0) {
                            callback.onResult(signedConsentDownloadedList, false);
                        }
                    } else {
                        // A failed download forwards its fault with hasMore false.
                        downloadConsentFromUrlToFile(consentUrl, fileName, new ObjectOrFaultCallback<Uri>() {
                            @Override
                            public void onFault(Fault fault) {
                                callback.onFault(fault, false);
                            }

                            @Override
                            public void onObject(Uri uri) {
                                consentSignedDownloadBuilder.setUri(uri);
                                signedConsentDownloadedList.add(consentSignedDownloadBuilder.build());
                                if (downloadCount.decrementAndGet() == 0) {
                                    // Runs on the download thread, so the caller's onResult may
                                    // arrive off the main thread.
                                    callback.onResult(signedConsentDownloadedList, false);
                                }
                            }
                        });
                    }
                }

            }
        };

        requestConsentDocumentsUrlByFileForStudy(userStudy.getId(), pendingDownloadListCallback);
    }

    private boolean containsConsentFile(String fileName) {
        // The stored Uri is a bare path, so getPath returns the file location directly.
        Uri uriForConsentFile = getUriForConsentFile(fileName);
        File file = new File(uriForConsentFile.getPath());
        // The file must both resolve inside the consent directory and exist; a null consent
        // directory makes this false.
        return isInsideDirectory(responseUploader.getConsentDocumentsPathForCurrentUser(), file) && file.exists();
    }

    private static boolean isInsideDirectory(String directory, File file) {
        if (directory == null) {
            return false;
        }
        try {
            // Compares canonical paths, so "." and ".." segments and symbolic links are resolved
            // first. For example, with directory /d/consents, the name "../x.pdf" resolves to
            // /d/x.pdf and is rejected.
            String basePath = new File(directory).getCanonicalPath();
            // Appending the separator stops a sibling such as /d/consents2/x.pdf from matching the
            // prefix /d/consents, and the directory itself never counts as inside.
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void getConsentDocumentForTask(@NonNull ObjectId taskId, @NonNull ObjectOrFaultCallback<SignedConsentInfo> callback) {
        // The fault is only sent when a callback exists; otherwise the call returns quietly.
        if (taskId == null) {
            if (callback != null)
                callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_INCOMPLETE_PARAMS", null));
            return;
        }
        downloadConsentForTask(taskId, callback);
    }

    private void downloadConsentForTask(ObjectId taskId, ObjectOrFaultCallback<SignedConsentInfo> callback) {
        requestConsentDocumentsUrlByFileForTask(taskId, new ObjectOrFaultCallback<List<SignedConsentInfo.Builder>>() {
            @Override
            public void onFault(Fault fault) {
                callback.onFault(fault);
            }

            @Override
            public void onObject(List<SignedConsentInfo.Builder> consentDocumentList) {
                // Exactly one signed document per task is expected; zero, several or a null list
                // are all answered with a null object rather than a fault.
                if (consentDocumentList == null || consentDocumentList.size() != 1) {
                    callback.onObject(null);
                    return;
                }

                SignedConsentInfo.Builder scBuilder = consentDocumentList.get(0);

                // A copy already on disk is returned at once, skipping the download.
                if (containsConsentFile(scBuilder.getFilename())) {
                    scBuilder.setUri(getUriForConsentFile(scBuilder.getFilename()));
                    callback.onObject(scBuilder.build());
                    return;
                }

                String fileName = scBuilder.getFilename();
                String consetUrl = scBuilder.getUrl();

                downloadConsentFromUrlToFile(consetUrl, fileName, new ObjectOrFaultCallback<Uri>() {
                    @Override
                    public void onFault(Fault fault) {
                        callback.onFault(fault);
                    }

                    @Override
                    public void onObject(Uri uri) {
                        scBuilder.setUri(uri);
                        // When downloaded, this callback runs on the download thread.
                        callback.onObject(scBuilder.build());
                    }
                });
            }
        });
    }

    private Fault getFaultIfUserIsNotLoggedIn() {
        if (cortex.getCurrentUser() == null) {
            return AxonUtils.createLegacyAxonFault("FAULT_NOT_LOGGED_IN", null);
        }
        return null;
    }

    @Override
    public Intent getTaskActivityIntent(@NonNull Context activityContext, @NonNull Task task) {
        // Consent tasks open the consent activity, which also receives the general output
        // directory; all others use the plain task activity. Either way the task is converted to a
        // ResearchStack task on every call.
        return (task.getType() == TaskType.Consent) ?
            ConsentViewTaskActivity.newIntent(activityContext, researchStackConverter.convertLorvirixTaskToRSTask(task), sessionInfo.getGeneralOutputDirectory()) :
            ViewTaskActivity.newIntent(activityContext, researchStackConverter.convertLorvirixTaskToRSTask(task));
    }

    @Override
    public void themeTaskIntent(@NonNull Intent taskActivityIntent, int h1Color, int h2Color, int h3Color, int textColor, int backgroundColor, int separatorColor) {

        ViewTaskActivity.themeIntent(taskActivityIntent, h1Color, h2Color, h3Color, textColor, backgroundColor, separatorColor);
    }

    @Override
    public Study getUserStudy() {
        return sessionInfo.getStudy();
    }

    @Nullable
    @Override
    public String getInvitationToken() {
        return sessionInfo.getInvitationToken();
    }

    @Override
    public Intent getTaskActivityIntent(@NonNull Context activityContext, @NonNull Task task, @NonNull TaskResult taskResult) {
        Intent taskActivityIntent = getTaskActivityIntent(activityContext, task);
        // Lets the activity start from a previous result; the extra key must match what the
        // activity reads.
        taskActivityIntent.putExtra("ViewTaskActivity.ExtraTaskResult", taskResult);
        return taskActivityIntent;
    }

    @Override
    public ResponseUploader getResponseUploader() {
        return responseUploader;
    }

    @Override
    public AssetDownloader getAssetDownloader() {
        return assetDownloader;
    }

    @Override
    public APIClient getCortex() {
        return cortex;
    }

    @Override
    public Analytics getAnalytics() {
        return analytics;
    }

    private void setUserStudy(Study study) {
        sessionInfo.setStudy(study);
        if (study != null) {
            // Listeners are notified only when a real study is stored; clearing the study posts
            // nothing.
            NotificationCenter.defaultCenter().postNotification("kStudySettedNotification", null);
        }
    }

    private List<TaskAssignment> getFlowRulesFromGroup(Group group) {

        // Returns null for a null group but an empty list for a group without assignments, so
        // callers must tell the two apart.
        List<TaskAssignment> flowRules = null;

        if (group != null) {

            List<PropertyInstance> groupTasks = (List<PropertyInstance>) group.valueForPropertyWithName("c_group_tasks");

            flowRules = new LinkedList<>();

            for (PropertyInstance groupTask : groupTasks) {
                // Each c_group_tasks entry is expected to hold a Reference whose expanded object
                // carries the assignment data; assignments the factory returns as null are
                // dropped.
                Reference reference = (Reference) groupTask.getValue();
                ObjectInstance expandedObjectReference = reference.getExpandedObjectReference();
                TaskAssignment taskAssignment = objectFactory.createTaskAssignment(expandedObjectReference);
                if (taskAssignment != null) {
                    flowRules.add(taskAssignment);
                }
            }
        }

        return flowRules;
    }

    private List<Task> getTasksFromRules(List<TaskAssignment> flowRules) {

        List<Task> tasks = new LinkedList<>();

        for (TaskAssignment flowRule : flowRules) {
            // Builds each task from the assignment's expanded task reference; a type the factory
            // cannot map is printed and skipped, so the result can be shorter than the rules list.
            ObjectInstance taskGroupAssignment = flowRule.getTask().getExpandedObjectReference();
            try {
                tasks.add(objectFactory.createTask(taskGroupAssignment));
            } catch (InstanceObjectTypeNotFoundException e) {
                e.printStackTrace();
            }
        }

        return tasks;
    }

    @Override
    @Nullable
    public String getGeneralOutputDirectory() {
        Context context = cortex.getContext();
        // Returns null when the client has no Context yet.
        return (context != null) ? getGeneralOutputDirectory(context) : null;
    }

    @Nullable
    public static String getGeneralOutputDirectory(Context context) {

        if (context != null) {
            // For example, a files directory of /data/app/files gives /data/app/files/axon; mkdir
            // creates only that last level, since the files directory already exists.
            String path = context.getFilesDir().getPath() + "/axon";
            File outputDirectory = new File(path);
            if (!outputDirectory.exists()) {
                outputDirectory.mkdir();
            }
            // The path is returned whether or not mkdir reports success.
            return path;
        }

        return null;
    }

    @Override
    @Nullable
    public String getOutputDirectoryForCurrentUser() {

        String userId;

        // Uses the account id when logged in, otherwise the public-user token.
        if (cortex.getCurrentUser() != null) {
            userId = cortex.getCurrentUser().getId().stringRepresentation();
        } else {
            userId = getPublicUserToken();
        }

        // An empty id means no one is identified, so there is no per-user directory.
        if (userId.isEmpty()) {
            return null;
        }

        // For example, account id abc123 gives the general directory followed by /abc123; the
        // directory itself is not created here.
        return getGeneralOutputDirectory() + "/" + userId;
    }

    @Override
    @Nullable
    public PublicUser getPublicUser() {
        return sessionInfo.getPublicUser();
    }

    @Override
    public String getPublicUserToken() {
        return sessionInfo.getPublicUserToken();
    }

    @Override
    public UserTaskManager getTaskManager() {
        return taskManager;
    }

    private void updateLocalizedErrorRepositoryWith(@NonNull Study study) {
        Map<String, Map<String, String>> errorMap = study.getLocalizedErrorMap();
        if (errorMap != null) {
            // The repository is updated only when the study supplies a localized error map; a
            // study without one leaves earlier entries in place.
            errorMessageRepository.updateLocalizedMap(study, errorMap);
        }
    }

    @Override
    @Nullable
    public String getLocalizedError(@Nullable Fault fault, @Nullable String locale) {
        // Only faults with an error code can be looked up; anything else yields null.
        if ((fault == null) || (fault.getErrCode() == null)) {
            return null;
        }

        //if you receive as a parameter the locale, is because you could change it
        if (locale != null) {
            // Setting the locale on the shared repository persists and affects later lookups too.
            errorMessageRepository.setLocale(locale);
        }
        String messageToReturn = errorMessageRepository.getMessage(fault.getErrCode());

        // A null or empty translation falls back to the fault's own reason and message.
        if ((messageToReturn != null) && !messageToReturn.isEmpty()) {
            return messageToReturn;
        } else {
            return extractMessageFrom(fault);
        }
    }

    @Override
    public String getCurrentGroupId() {
        return sessionInfo.getCurrentGroupId();
    }

    @NonNull
    private String extractMessageFrom(@NotNull Fault fault) {
        String result;
        String augmentedMessage = fault.getMessage();
        String sentenceFromCortex = fault.getReason();

        // Combines the server reason with the message. For example, reason "Bad input" and message
        // "Bad input" give "Bad input", while reason "Bad input" and message "email missing" give
        // "Bad input" then a newline then "email missing".
        if ((sentenceFromCortex != null) && (sentenceFromCortex.equals(augmentedMessage))) {
            result = sentenceFromCortex;
        } else if (sentenceFromCortex != null && augmentedMessage != null) {
            result = sentenceFromCortex + "\n" + augmentedMessage;
        } else if (sentenceFromCortex != null) {
            result = sentenceFromCortex;
        } else if (augmentedMessage != null) {
            result = augmentedMessage;
        } else {
            // With neither text present, the generic error string from resources is used, so the
            // result is never null.
            result = resources.getString(R.string.generic_error);
        }
        return result;
    }

    public BroadcastReceiver handleUserDidLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The old context is read before the public user is cleared, because clearing it
            // empties the token this check relies on.
            String oldAuthEntity = (getPublicUserToken().isEmpty()) ? "noAuthEntity" : "publicUser";
            notifyAccountStatusChange(oldAuthEntity, "account");
            // Clears the public user and token; when the client already holds the account,
            // setPublicUser posts no second status notification.
            setPublicUser(null);
            configureAndStartSampleUploader(context);
        }
    };

    public BroadcastReceiver handleUserDidLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // After logout the context becomes the public user if a token is still stored,
            // otherwise no entity, and sample upload stops.
            notifyAccountStatusChange("account", (getPublicUserToken().isEmpty()) ? "noAuthEntity" : "publicUser");
            sampleUploader.stopSampleUpload(context);
        }
    };

    private void configureAndStartSampleUploader(Context context) {
        if (cortex.getCurrentUser() == null) {
            // Sample upload is only set up for an account; without one, a debug assertion fires
            // and the method returns.
            AxonUtils.assertDebugMode("Do not configure sample uploader if there is no account associated");
            return;
        }

        // Captured so the asynchronous token response can be matched to the account that requested
        // it.
        final Account account = cortex.getCurrentUser();

        requestUploadHealthDataAuthToken(new ObjectOrFaultCallback<String>() {
            @Override
            public void onFault(Fault fault) {
                // A token failure is only logged; upload is not started and no retry happens here.
                AxonLogger.log(TAG, "Couldn't get auth token this time");
            }

            @Override
            public void onObject(String authToken) {
                Account latestAccount = cortex.getCurrentUser();

                //CHECK IF THE USERS ARE THE SAME
                if (latestAccount == null || !latestAccount.equals(account)) {
                    return;
                }

                // The uploader receives the account, the upload token, and the client's app API
                // key and base URL.
                sampleUploader.configureSampleUploader(latestAccount, authToken, cortex.getAppAPIKey(), cortex.getAPIURL());
                sampleUploader.startSamplesUpload(context, true);
            }
        });
    }

    private void notifyAccountStatusChange(String oldContext, String newContext) {
        Map<String, String> info = new HashMap<String, String>();
        // Values posted in this class are "noAuthEntity", "publicUser" and "account", under the
        // keys old and new.
        info.put("old", oldContext);
        info.put("new", newContext);
        NotificationCenter.defaultCenter().postNotification("kAuthEntityChangedNotification", info);
    }

    private void registerForAccountNotifications(NotificationCenter notificationCenter) {
        // Registers this instance as observer for both notification names; called from the
        // initialize success path when a default center exists.
        notificationCenter.registerObserver(this, "kMDNotificationUserDidLogin", handleUserDidLoginReceiver);
        notificationCenter.registerObserver(this, "kMDNotificationUserDidLogout", handleUserDidLogoutReceiver);
    }

    private void requestUploadHealthDataAuthToken(final ObjectOrFaultCallback<String> callback) {
        String route = cortexUtils.routeFromComponents("routes", "healthDataUploadToken");

        cortex.get(route, null, new ObjectFaultCallback<Response>() {
            @Override
            public void call(Response response, Fault fault) {
                if (fault != null) {
                    callback.onFault(fault);
                } else {
                    AxonUtils.getJSonObjectFromResponseBody(response, new JSonObjectParseResponseCallback() {
                        @Override
                        public void onFaultResult(Fault fault) {
                            callback.onFault(fault);
                        }

                        @Override
                        public void onObjectResult(JsonObject object) {
                            // The token is expected as a plain string in the data field; a missing
                            // field becomes FAULT_PARSE_ERROR.
                            JsonElement element = object.get("data");
                            if (element != null) {
                                callback.onObject(element.getAsString());
                            } else {
                                callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null));
                            }
                        }
                    });
                }
            }
        });
    }

    private void downloadConsentFromUrlToFile(String consentUrl, String fileName, ObjectOrFaultCallback<Uri> callback) {
        String outputDirectory = responseUploader.getConsentDocumentsPathForCurrentUser();
        // Built before the null check, so it may read "null/<name>", but the check below returns
        // before it is used.
        String filePath = outputDirectory + "/" + fileName;

        // No consent directory means no identified user, reported as FAULT_NO_PUBLIC_INFO.
        if (outputDirectory == null) {
            callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_NO_PUBLIC_INFO", null));
            return;
        }

        // A missing name, or one that would resolve outside the consent directory, is refused
        // before any network access.
        if (fileName == null || !isInsideDirectory(outputDirectory, new File(filePath))) {
            callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null));
            return;
        }

        // Downloads on a new thread; once the download call returns, onObject receives a bare-path
        // Uri on that same thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AxonUtils.downloadFileFromUrl(consentUrl, new File(filePath));
                callback.onObject(Uri.parse(filePath));
            }
        }).start();
    }

    private Uri getUriForConsentFile(String fileName) {
        // Builds a scheme-less Uri from the current user's consent directory and the file name;
        // containsConsentFile and the downloader use the same layout, so cached files are found
        // again.
        return Uri.parse(responseUploader.getConsentDocumentsPathForCurrentUser() + "/" + fileName);
    }

    // Consent REQUEST
    private void requestConsentDocumentsUrlByFileForStudy(@NonNull ObjectId studyId, @NonNull ObjectOrFaultCallback<List<SignedConsentInfo.Builder>> callback) {
        JsonObject params = new JsonObject();
        params.addProperty("c_study", studyId.stringRepresentation());
        requestConsentDocumentsUrlByFileFromServer(params, callback);
    }

    private void requestConsentDocumentsUrlByFileForTask(@NonNull ObjectId taskId, @NonNull ObjectOrFaultCallback<List<SignedConsentInfo.Builder>> callback) {
        JsonObject params = new JsonObject();
        params.addProperty("c_task", taskId.stringRepresentation());
        requestConsentDocumentsUrlByFileFromServer(params, callback);
    }

    private void requestConsentDocumentsUrlByFileFromServer(JsonObject filters, @NonNull ObjectOrFaultCallback<List<SignedConsentInfo.Builder>> callback) {
        String accountId = (cortex.getCurrentUser() != null) ? cortex.getCurrentUser().getId().stringRepresentation() : "";
        String publicUserToken = getPublicUserToken();

        // Adds the subject filter, preferring the account id over the public-user token; with
        // neither, the request is not sent and FAULT_NO_PUBLIC_INFO is returned.
        if (!accountId.isEmpty()) {
            filters.addProperty("c_account", accountId);
        } else if (!publicUserToken.isEmpty()) {
            filters.addProperty("c_public_user", publicUserToken);
        } else {
            if (callback != null)
                callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_NO_PUBLIC_INFO", null));
            return;
        }

        APIParameters parameters = APIParameterFactory.parametersWithCustomParameters(filters);

        // The study or task filter added by the caller travels with the subject filter as custom
        // parameters to the get_signed_docs route.
        String route = cortexUtils.routeFromComponents("routes", "get_signed_docs");

        ObjectFaultCallback faultCallback = new ObjectFaultCallback<Response>() {
            @Override
            public void call(Response response, Fault fault) {

                List<SignedConsentInfo.Builder> downloadReturnObjectList = new ArrayList<SignedConsentInfo.Builder>();
                if (fault != null) {
                    callback.onFault(fault);
                    return;
                }

                // The parser comes from Koin, so this step depends on a CortexParser being bound.
                CortexParser parser = KoinJavaComponent.get(CortexParser.class);
                final JsonObject responseObject = parser.parseOkHttpResponse(response);

                // A null parse result or a missing data field still yields onObject with an empty
                // list rather than a fault.
                if (responseObject != null) {
                    JsonElement dataDictionary = responseObject.get("data");
                    if (dataDictionary != null) {

                        for (JsonElement jsonElement : dataDictionary.getAsJsonArray()) {
                            JsonElement fileData = jsonElement.getAsJsonObject().get("c_file");
                            // Entries without a c_file object are skipped; each kept entry becomes
                            // a builder with filename, url and created date.
                            if (fileData != null) {

                                Date createdDate = null;
                                try {
                                    String createdAt = jsonElement.getAsJsonObject().get("created").getAsString();
                                    createdDate = KoinJavaComponent.get(CortexParser.class).dateFromString(createdAt, DateParseFormat.Long);
                                } catch (Exception e) {
                                    AxonLogger.log(TAG, "Unable to parse date metadata from signed consent");
                                }

                                SignedConsentInfo.Builder downloadObjectBuilder = new SignedConsentInfo.Builder();

                                String fileName = fileData.getAsJsonObject().get("filename").getAsString();
                                downloadObjectBuilder.setFilename(fileName);
                                downloadObjectBuilder.setDate(createdDate);

                                String url = fileData.getAsJsonObject().get("url").getAsString();
                                downloadObjectBuilder.setUrl(url);

                                downloadReturnObjectList.add(downloadObjectBuilder);
                            }
                        }
                    }
                }
                callback.onObject(downloadReturnObjectList);
            }
        };

        cortex.get(route, parameters, faultCallback);
    }

    private void researchAuthentication(final ObjectOrFaultCallback<Account> callback) {

        final Account account = cortex.getCurrentUser();
        final String studyId = sessionInfo.getStudyId();

        // Research authentication needs an account with an id and a study id; otherwise it fails
        // locally with kResearchAuthenticationError.
        if (account == null || account.getId().stringRepresentation() == null || studyId == null) {
            if (callback != null) {
                callback.onFault(AxonUtils.createLegacyAxonFault("kResearchAuthenticationError", null));
            }
            return;
        }

        String route = cortexUtils.routeFromComponents("routes", "research_auth");
        JsonObject parametersObject = new JsonObject();

        parametersObject.addProperty("c_study", studyId);
        parametersObject.addProperty("account", account.getId().stringRepresentation());
        // The public-user token is sent along when present, so the server can relate the earlier
        // public user to this account.
        if (!getPublicUserToken().isEmpty()) {
            parametersObject.addProperty("c_public_user", getPublicUserToken());
        }

        ObjectFaultCallback<Response> faultCallback = new ObjectFaultCallback<Response>() {
            @Override
            public void call(Response callbackObject, Fault fault) {

                if (fault != null) {
                    callback.onFault(fault);
                } else {
                    JSonObjectParseResponseCallback parseCallback = new JSonObjectParseResponseCallback() {
                        @Override
                        public void onFaultResult(Fault fault) {
                            if (callback != null) {
                                callback.onFault(fault);
                            }
                        }

                        @Override
                        public void onObjectResult(JsonObject object) {

                            // Expects a data object in the response; a missing one throws here
                            // instead of producing a fault.
                            JsonElement responseDataElement = object.getAsJsonObject("data");
                            JsonElement groupElement = responseDataElement.getAsJsonObject().get("c_group");

                            JsonObject group = null;

                            // The server sends a JSON null when the account has no group; only a
                            // real object updates the session's group id, from its _id field.
                            if (!(groupElement instanceof JsonNull)) {
                                group = (com.google.gson.JsonObject) groupElement;
                            }

                            if (group != null) {
                                sessionInfo.setCurrentGroupId(group.get("_id").getAsString());
                            }

                            if (callback != null) {
                                // Returns the account captured before the request, not a value
                                // parsed from the response.
                                callback.onObject(account);
                            }

                        }
                    };
                    AxonUtils.getJSonObjectFromResponseBody(callbackObject, parseCallback);
                }
            }
        };

        cortex.post(route, null, parametersObject, faultCallback);
    }

    // study Subject information
    private void requestStudySubjectInfo(@Nullable String email, @Nullable String code, @Nullable String invitationToken, ObjectFaultCallback<JsonObject> callback) {

        String route = cortexUtils.routeFromComponents("routes", "study_subject_information");

        APIParameters parameters = new APIParameters();
        // The study id is always sent; the public-user token, email and access code, and invite
        // token are each added only when available.
        parameters.addParameters(APIParameterFactory.parametersWithCustomParameters("c_study", sessionInfo.getStudyId()));

        if (!getPublicUserToken().isEmpty()) {
            parameters.addParameters(APIParameterFactory.parametersWithCustomParameters("c_public_user", getPublicUserToken()));
        }

        // Email and access code are sent only as a pair; if either is null, neither is added.
        if (email != null && code != null) {
            parameters.addParameters(APIParameterFactory.parametersWithCustomParameters("c_email", email));
            parameters.addParameters(APIParameterFactory.parametersWithCustomParameters("c_access_code", code));
        }

        if (invitationToken != null) {
            parameters.addParameters(APIParameterFactory.parametersWithCustomParameters("c_invite_token", invitationToken));
        }

        ObjectFaultCallback<Response> responseHandler = ((response, fault) -> {
            try {
                if (fault == null) {
                    // The body is parsed here with Gson rather than the shared parser; a missing
                    // data object throws and ends in the catch below.
                    String responseString = response.body().string();
                    Gson gson = new Gson();
                    JsonObject jsonElement = gson.fromJson(responseString, JsonObject.class);
                    JsonObject data = jsonElement.getAsJsonObject("data");
                    JsonObject publicUserJsonObject = data.getAsJsonObject("c_public_user");

                    // When the server returns a public user, it is stored before the caller is
                    // called back, which may post an auth-entity change notification.
                    if (publicUserJsonObject != null) {
                        CortexParser cortexParser = KoinJavaComponent.get(CortexParser.class);
                        ObjectInstance publicUserInstance = cortexParser.createObjectInstance(publicUserJsonObject);
                        PublicUser publicUser = new PublicUser(publicUserInstance);
                        setPublicUser(publicUser);
                    }
                    callback.call(jsonElement, fault);
                } else {
                    callback.call(null, fault);
                }
            } catch (Exception e) {
                // Any exception, including a failed body read, becomes FAULT_PARSE_ERROR with a
                // null object.
                e.printStackTrace();
                callback.call(null, AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null));
            }
        });
        cortex.get(route, parameters, responseHandler);
    }

    @Override
    public void setPublicUser(PublicUser publicUser) {
        // The user object is stored first; the token comparison below uses the separate token
        // field that sessionInfo reports.
        sessionInfo.setPublicUser(publicUser);
        String oldAuthEntity = getPublicUserToken();
        final String newAuthEntity = (publicUser == null) ? "" : publicUser.getId().stringRepresentation();

        // Only a case-insensitive change of token counts. For example, old "" and new "abc"
        // updates the token and, with no account, notifies noAuthEntity to publicUser; clearing a
        // stored token with null notifies the reverse.
        if (oldAuthEntity != null && !oldAuthEntity.equalsIgnoreCase(newAuthEntity)) {

            sessionInfo.setPublicUserToken(newAuthEntity);
            // if there is an active account, changing the public user will have no effect on the context
            // else, there is a real change on the context
            if (cortex.getCurrentUser() == null) {
                notifyAccountStatusChange(oldAuthEntity.isEmpty() ? "noAuthEntity" : "publicUser", !newAuthEntity.isEmpty() ? "publicUser" : "noAuthEntity");
            }
        }
    }

    @Override
    public void validatePasswordStrength(@NonNull String password, @NonNull PasswordStrengthCallback callback) {
        // Unlike other routes here, this one is built with a leading "/" component.
        String route = cortexUtils.routeFromComponents("/", "routes", "password_strength");
        JsonObject objectToPost = new JsonObject();
        objectToPost.addProperty("password", password);
        ObjectFaultCallback<Response> faultCallBack = new ObjectFaultCallback<Response>() {
            @Override
            public void call(Response callbackObject, Fault fault) {
                if (fault != null) {
                    callback.onFault(fault);
                } else {
                    // The data field is mapped onto PasswordResponse; a mapping failure arrives
                    // through onFault.
                    AxonUtils.getObjectFromDataFieldInResponseBody(callbackObject, PasswordResponse.class, new ObjectOrFaultCallback<PasswordResponse>() {
                        @Override
                        public void onFault(Fault fault) {
                            callback.onFault(fault);
                        }

                        @Override
                        public void onObject(PasswordResponse passwordResponse) {
                            if (passwordResponse.isValid) {
                                callback.isValid();
                            } else {
                                String suggestions[] = passwordResponse.feedback.suggestions;
                                String message = passwordResponse.feedback.warning;
                                // A rejected password always carries a message: the server
                                // warning, or the invalid_password string from the client's
                                // Context resources when no warning is given.
                                if (message == null) {
                                    message = cortex.getContext().getResources().getString(R.string.invalid_password);
                                }
                                callback.isNotValid(message, Arrays.asList(suggestions));
                            }
                        }
                    });
                }
            }
        };

        cortex.post(route, null, objectToPost, faultCallBack);
    }
}
