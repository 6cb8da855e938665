/*
 * Subtype of NotificationPart that NotificationBuilder.append accepts for body text.
 */
package com.jalretia.lib.operations.notifications.parts;

public interface BodyNotificationPart extends NotificationPart {
}
