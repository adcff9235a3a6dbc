// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.storage.database;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;

public interface AppDatabase {
    void setEncryptionKey(String key);

    void saveTaskResult(TaskResult taskResult);

    List<TaskResult> loadTaskResults(String taskIdentifier);

    TaskResult loadLatestTaskResult(String taskIdentifier);

    List<StepResult> loadStepResults(String stepIdentifier);
}
