package com.lorvirix.cortex.notifications;

/**
 * Kinds of notification, each with the id the server gives it in a notification's "type";
 * NotSpecified stands for every kind.
 */
public enum NotificationType {
    NotSpecified(null),
    /** A task is ready for the account. */
    Task("task");

    final String typeId;

    NotificationType(String typeId) {
        this.typeId = typeId;
    }
}
