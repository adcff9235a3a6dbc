package com.lorvirix.axon.model.study;

/**
 * A subject status a study defines (c_subject_status_list): its value and what it means.
 */
public class Status {
    public final String value;
    public final String description;

    public Status(String value, String description) {
        this.value = value;
        this.description = description;
    }
}
