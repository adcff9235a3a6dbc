/*
 * Lists the task kinds and maps the server's c_type strings onto them by exact, case-sensitive
 * match.
 */
package com.lorvirix.axon.model.task;

public enum TaskType {
    Unknown, Consent, Survey, PredefinedActiveTask, Eligibility, Authentication;

    /**
     * Maps the server's c_type; null or unrecognized strings give Unknown.
     */
    public static TaskType getTaskTypeFromString(String type) {
        // For example, "Survey" with a capital letter matches nothing and gives Unknown.
        if ("consent".equals(type)) return Consent;
        if ("survey".equals(type)) return Survey;
        if ("predefined_active_task".equals(type)) return PredefinedActiveTask;
        if ("eligibility".equals(type)) return Eligibility;
        if ("authentication".equals(type)) return Authentication;
        return Unknown;
    }
}
