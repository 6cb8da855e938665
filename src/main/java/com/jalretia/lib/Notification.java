/*
 * Describes what a notification carries: an operation id, subject and text, its group and
 * severity, and extra recipient addresses.
 */
package com.jalretia.lib;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.notification.NotificationGroup;

import java.util.Set;

public interface Notification
{
  String notificationOpId();

  String notificationText();

  String notificationSubject();

  NotificationGroup notificationGroup();

  SeverityLevel notificationLevel();

  Set<String> additionalNotificationEmails();
}
