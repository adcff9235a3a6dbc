/*
 * Builds a study's resource and information lists and its configuration from a Study, and starts a
 * file download for each asset, icon, logo and consent PDF they reference. Each download is first
 * registered in fileToItemMap under its file name and counted in requestCount, and each download
 * callback marks its item and decrements that count. The callback that brings the count to zero
 * ends the round: failed items are downloaded again in a new round, up to MAX_RETRY_COUNT rounds,
 * before the listener hears success or gets the list of failed items. processResources must be
 * called before the other methods, since it stores the listener that the completion paths call.
 */
package com.lorvirix.axon.flask.resourcesmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.lorvirix.axon.flask.exceptions.FileStorageException;
import com.lorvirix.axon.flask.models.Resource;
import com.lorvirix.axon.flask.models.StudyConfiguration;
import com.lorvirix.axon.flask.utils.AppUtils;
import com.lorvirix.axon.flask.utils.MDLog;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.contextobjects.BooleanPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourcesManagerImpl implements ResourcesManager {

    public static final String TAG = "ResourcesManagerImpl";

    /**
     * Counts rounds with the first round included: retryInternal reports the fault on the round
     * that brings retryCount up to this value.
     */
    public static final int MAX_RETRY_COUNT = 3; // Number of times to conduct the recursion
    /**
     * Smallest round in which the failure of every request ends the attempt at once, with no
     * further retry; see onFailDownloadItem.
     */
    public static final int FAIL_NET_COUNT = 3; // Number of requests to fail to cause the fail of the recursion

    public final Context context;
    public final APIClient apiClient;
    public StudyConfiguration studyConfiguration;
    public ArrayList<Resource> studyResources;
    public ArrayList<Resource> studyInformation;

    /**
     * Downloads registered in the current round that have not yet answered; the callback that
     * takes it to zero decides the round's outcome.
     */
    public AtomicInteger requestCount;
    public ResourcesDownloadListener resourcesDownloadListener;
    /**
     * Keyed by file name, so two downloads with the same name share one entry: the later put
     * replaces the earlier item, though both are counted in requestCount.
     */
    public Map<String, DownloadItem> fileToItemMap;
    /**
     * This and totalFailCount count requests and failures since the last resetCounters, that is,
     * within the current round; they are compared when a round ends on a failure.
     */
    public int totalRequestCount;
    public int totalFailCount;
    /**
     * Rounds counted by retryInternal; set back to zero by processResources and retry.
     */
    public int retryCount;

    public ResourcesManagerImpl(Context context, APIClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;
        this.studyResources = new ArrayList<>();
        this.studyInformation = new ArrayList<>();
        this.fileToItemMap = new ConcurrentHashMap<>();
        this.requestCount = new AtomicInteger();
        resetCounters();
    }

    @Override
    public ArrayList<Resource> getStudyResources() {
        return studyResources;
    }

    @Override
    public ArrayList<Resource> getStudyInformation() {
        return studyInformation;
    }

    @Override
    public StudyConfiguration getStudyConfiguration() {
        return studyConfiguration;
    }

    @Override
    public void processResources(@NonNull final Study resourcesContainer, ResourcesManager.ResourcesDownloadListener listener) {

        this.resourcesDownloadListener = listener;
        // Counts from an earlier round are cleared only once its downloads have all answered.
        if (requestCount.get() == 0) {
            resetCounters();
        }
        // A new call gets the full retry budget, since retryCount is shared with any earlier
        // round.
        retryCount = 0;
        List<DocumentPropertyInstance> resourceData = resourcesContainer.getResourceSections();
        initializeResources(resourceData, studyResources);
        List<DocumentPropertyInstance> informationData = resourcesContainer.getInformationSections();
        initializeResources(informationData, studyInformation);
        // Runs last so its check of totalRequestCount already sees the downloads registered for
        // resource and information assets, and reports early success only when none of the three
        // steps started a download.
        setStudyConfigurationFromStudy(resourcesContainer);
    }

    /**
     * loads resources based of the document array and places them in the resourceList.
     */
    private void initializeResources(final List<DocumentPropertyInstance> resourcesDocList, final ArrayList<Resource> resourceList) {

        // Cleared first so a repeated call replaces the list instead of appending to it.
        resourceList.clear();
        for (final DocumentPropertyInstance resource : resourcesDocList) {

            Map<String, PropertyInstance> fullResource = resource.getValue();

            // c_assets is read for every section; a null or empty list starts no downloads. Each
            // asset is saved under its own file name, unlike the icon below.
            List<FilePropertyInstance> assets = (List)((PropertyInstance)fullResource.get("c_assets")).getValue();

            if (assets != null && !assets.isEmpty()) {
                for (FilePropertyInstance asset : assets) {
                    getAsset(asset, asset.getValue().getFilename());
                }
            }

            // _id and c_title are read for every section; content, web link, icon and the HTML
            // flag are set only when present.
            Resource res = new Resource(((StringPropertyInstance)fullResource.get("_id")).getValue(), ((StringPropertyInstance)fullResource.get("c_title")).getValue());

            if (fullResource.get("c_content") != null) {
                res.setContent(((StringPropertyInstance)fullResource.get("c_content")).getValue());
            }

            if (fullResource.get("c_web_link") != null) {
                res.setWebLink(((StringPropertyInstance)fullResource.get("c_web_link")).getValue());
            }

            if (fullResource.get("c_icon") != null) {
                FilePropertyInstance icon = (FilePropertyInstance)fullResource.get("c_icon");
                // Prefixing the resource id keeps icons of different resources apart in
                // fileToItemMap and on disk; id "r1" with file "icon.png" gives "r1_icon.png".
                final String resourceIconName = ((StringPropertyInstance)fullResource.get("_id")).getValue() + "_" + icon.getValue().getFilename();
                getAsset(icon, resourceIconName);
                // The icon name is set on the Resource right away, whether or not its download
                // later succeeds.
                res.setIconName(resourceIconName);
            }

            if (fullResource.get("c_content_is_html") != null) {
                res.setIsHTML(((BooleanPropertyInstance)fullResource.get("c_content_is_html")).getValue());
            }

            resourceList.add(res);
        }
    }

    @Override
    public void reset() {
        studyConfiguration = null;
        studyResources.clear();
        studyInformation.clear();
    }

    private void setStudyConfigurationFromStudy(Study study) {

        // A fresh configuration is made on every call, so one from an earlier study does not
        // remain even when this study has no c_configuration.
        studyConfiguration = new StudyConfiguration(context);

        if (study.valueForPropertyWithName("c_configuration") != null) {

            Map<String, PropertyInstance> configuration = (Map)study.valueForPropertyWithName("c_configuration");
            studyConfiguration.setConfiguration(configuration);

            if (studyConfiguration.getStudyLogo() != null) {
                getLogoImage(studyConfiguration.getStudyLogo(), "studyLogo.png");
            }

            if (studyConfiguration.getOrganizationLogo() != null) {
                getLogoImage(studyConfiguration.getOrganizationLogo(), "orgLogo.png");
            }

            if (studyConfiguration.getStudyConsent() != null) {
                getConsentPdf(studyConfiguration.getStudyConsent(), "consent.pdf");
            } else {
                // With no consent in the configuration, any consent PDF saved earlier is deleted;
                // a storage error there is only printed.
                try {
                    AppUtils.deleteConsentPDF(context);
                } catch (FileStorageException e) {
                    e.printStackTrace();
                }
            }
        }

        // Nothing to download, so report success right away
        if (totalRequestCount == 0) {
            resourcesDownloadListener.onResourceDownloadSuccess();
        }
    }

    private void getLogoImage(@NonNull FilePropertyInstance fileReference, String filename) {

        if (filename != null) {
            if (filename.equals("studyLogo.png")) {
                addDownloadItem(DownloadItemType.studyLogo, fileReference, filename);
            } else if (filename.equals("orgLogo.png")) {
                addDownloadItem(DownloadItemType.organizationLogo, fileReference, filename);
            }
        }

        apiClient.downloadFileAtPath(fileReference.getValue().getPath(), (inputStream, fault) -> {

            if (fault != null) {
                onFailDownloadItem(filename);
                MDLog.e(TAG, "on getLogoImage Fault(): " + fault.getMessage());
            } else {
                if (filename != null) {
                    onSuccessDownloadItem(filename);
                    // The item is marked successful before decoding and saving, so a storage error
                    // while saving is only printed and the item still counts as downloaded.
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        AppUtils.saveLogoToDevice(context, filename, bitmap);

                        if (filename.equals("studyLogo.png")) {
                            // Posted only after a save that threw no exception, with one
                            // notification name for each logo.
                            NotificationCenter.defaultCenter().postNotification("study_logo_download_complete", null);
                        } else if (filename.equals("orgLogo.png")) {
                            NotificationCenter.defaultCenter().postNotification("org_logo_download_complete", null);
                        }

                    } catch (FileStorageException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getConsentPdf(@NonNull FilePropertyInstance fileReference, String filename) {

        addDownloadItem(DownloadItemType.consentPdf, fileReference, filename);

        apiClient.downloadFileAtPath(fileReference.getValue().getPath(), (inputStream, fault) -> {

            if (fault != null) {
                onFailDownloadItem(filename);
                MDLog.e(TAG, "on getConsentPdf Fault(): " + fault.getMessage());
            } else {
                onSuccessDownloadItem(filename);
                try {

                    AppUtils.savePdfToDevice(context, filename, inputStream);
                    // The download-complete notification is posted only when the save threw no
                    // exception; on a storage error the item still counts as succeeded.
                    NotificationCenter.defaultCenter().postNotification("consent_file_download_complete", null);
                } catch (FileStorageException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getAsset(@NonNull FilePropertyInstance fileReference, String filename) {

        addDownloadItem(DownloadItemType.asset, fileReference, filename);

        apiClient.downloadFileAtPath(fileReference.getValue().getPath(), (inputStream, fault) -> {

            // Asset failures are not logged, unlike logo and consent failures; the item is only
            // marked failed and counted.
            if (fault != null) {
                onFailDownloadItem(filename);
            } else {
                onSuccessDownloadItem(filename);

                try {

                    AppUtils.saveAssetToDevice(context, filename, inputStream);
                } catch (FileStorageException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void retryInternal() {

        // The failed list must be taken before resetCounters below clears fileToItemMap, or
        // nothing would be retried and the fault would carry an empty list.
        List<DownloadItem> failedDownloadItemList = getDownloadItemFailList();

        retryCount++;
        // Trace: after a failing first round retryCount becomes 1 and after a failing second round
        // 2, both retried; a third failing round makes it 3 and reports the fault.
        if (retryCount >= MAX_RETRY_COUNT) {
            if (resourcesDownloadListener != null) {
                MDLog.i(TAG, "DownloadItem retryInternal notify fail!");
                resourcesDownloadListener.onResourceDownloadFault(failedDownloadItemList);
            }
            return;
        }

        // Starting the new round from zero means totalRequestCount then equals the number of items
        // retried, and each retried download registers its item again.
        resetCounters();
        for (DownloadItem downloadItem : failedDownloadItemList) {
            switch (downloadItem.getType()) {
                case studyLogo:
                    getLogoImage(downloadItem.getAssetFilePropertyInstance(), downloadItem.getFileName());
                    break;
                case organizationLogo:
                    getLogoImage(downloadItem.getAssetFilePropertyInstance(), downloadItem.getFileName());
                    break;
                case consentPdf:
                    getConsentPdf(downloadItem.getAssetFilePropertyInstance(), downloadItem.getFileName());
                    break;
                case asset:
                    getAsset(downloadItem.getAssetFilePropertyInstance(), downloadItem.getFileName());
                    break;
                // Any other type is logged and not downloaded again, so it does not count in the
                // new round.
                default:
                    MDLog.e(TAG, "Wrong Item type: " + downloadItem.getType());
                    break;
            }
        }
    }

    @Override
    public void retry() {
        retryCount = 0;
        retryInternal();
    }

    private void resetCounters() {
        // Clears registered items as well as counts, so only items added afterwards are judged at
        // the end of the next round.
        fileToItemMap.clear();
        requestCount.set(0);
        totalRequestCount = 0;
        totalFailCount = 0;
    }

    /**
     * Called before each download request, so requestCount is raised before that request's
     * callback can lower it.
     */
    private void addDownloadItem(DownloadItemType type, FilePropertyInstance assetFilePropertyInstance, String fileName){
        DownloadItem downloadItem = new DownloadItem(type, assetFilePropertyInstance, fileName);
        fileToItemMap.put(fileName, downloadItem);
        requestCount.incrementAndGet();
        totalRequestCount++;
    }

    private void onSuccessDownloadItem(String fileName) {
        // A name never registered, such as a logo under another name, has no item to mark, but the
        // count still drops.
        DownloadItem downloadItem = fileToItemMap.get(fileName);
        if (downloadItem != null) {
            downloadItem.setSuccess(true);
        }
        if (requestCount.decrementAndGet() == 0) {

            // A round can end on a success callback even though earlier items failed, so the whole
            // map is checked before reporting success.
            if (anyDownloadItemFail()) {
                retryInternal();
            } else {
                if (resourcesDownloadListener != null) {
                    MDLog.i(TAG, "DownloadItem notify success!");
                    resourcesDownloadListener.onResourceDownloadSuccess();
                }
            }
        }
    }

    private boolean anyDownloadItemFail() {
        for (Map.Entry<String, DownloadItem> entry : fileToItemMap.entrySet()) {
            if (entry.getValue().isNotSuccess()) {
                return true;
            }
        }
        return false;
    }

    private void onFailDownloadItem(String fileName) {
        DownloadItem downloadItem = fileToItemMap.get(fileName);
        if (downloadItem != null) {
            downloadItem.setSuccess(false);
        }
        totalFailCount++;
        if (requestCount.decrementAndGet() == 0) {

            // A round where every request failed ends at once only if it had at least
            // FAIL_NET_COUNT requests: 3 of 3 failing reports the fault, while 2 of 2 failing goes
            // to retryInternal, as does 1 failure among 4. This path does not advance retryCount.
            if (totalFailCount == totalRequestCount && totalRequestCount >= FAIL_NET_COUNT) {
                MDLog.i(TAG, "DownloadItem notify fail!");
                resourcesDownloadListener.onResourceDownloadFault(getDownloadItemFailList());
            } else {
                retryInternal();
            }
        }
    }

    /**
     * Collects every item currently marked not successful; used both for the retry round and for
     * the list handed to the listener.
     */
    private List<DownloadItem> getDownloadItemFailList() {

        List<DownloadItem> failed = new ArrayList<>();
        for (Map.Entry<String, DownloadItem> entry : fileToItemMap.entrySet()) {

            if (entry.getValue().isNotSuccess()) {
                failed.add(entry.getValue());
            }
        }
        return failed;
    }
}
