package com.jalretia.lib.operations.notifications.parts;

/**
 * Marker type for parts that NotificationBuilder.appendSubject accepts into the subject.
 */
public interface SubjectNotificationPart extends NotificationPart {
}
