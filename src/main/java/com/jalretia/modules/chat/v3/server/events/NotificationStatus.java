/*
 * Two notification states, each holding a lowercase name that toString returns instead of the
 * constant name, so MUTED prints "muted".
 */
package com.jalretia.modules.chat.v3.server.events;

public enum NotificationStatus {
  ACTIVE("active"),
  MUTED("muted");

  private final String mNotificationStatusName;

  NotificationStatus(final String pNotificationStatusName) {
    this.mNotificationStatusName = pNotificationStatusName;
  }

  @Override
  public String toString() {
    return mNotificationStatusName;
  }
}
