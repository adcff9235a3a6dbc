package com.lorvirix.axon.flask.resourcesmanager;

import androidx.annotation.NonNull;

import com.lorvirix.axon.flask.models.Resource;
import com.lorvirix.axon.flask.models.StudyConfiguration;
import com.lorvirix.axon.model.study.Study;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a study's resources, information sections and configuration, and downloads the files
 * they point to (logos, consent PDF, resource assets).
 */
public interface ResourcesManager {

    interface ResourcesDownloadListener {
        void onResourceDownloadSuccess();

        void onResourceDownloadFault(List<DownloadItem> failedItems);
    }

    interface ProcessListener {
        void onResourceProcessFinish();
    }

    ArrayList<Resource> getStudyResources();

    ArrayList<Resource> getStudyInformation();

    StudyConfiguration getStudyConfiguration();

    void processResources(@NonNull Study study, ResourcesDownloadListener listener);

    /**
     * Processes the study and tells the listener once the downloads have ended, whatever their
     * outcome.
     */
    default void processResources(@NonNull Study study, ProcessListener listener) {
        processResources(study, new ResourcesDownloadListener() {
            @Override
            public void onResourceDownloadSuccess() {
                listener.onResourceProcessFinish();
            }

            @Override
            public void onResourceDownloadFault(List<DownloadItem> failedItems) {
                listener.onResourceProcessFinish();
            }
        });
    }

    void reset();

    void retry();
}
