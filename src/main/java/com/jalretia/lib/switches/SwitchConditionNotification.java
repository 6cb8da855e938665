package com.jalretia.lib.switches;

/**
 * Carries the reason a condition gives for refusing to turn a switch on.
 */
public class SwitchConditionNotification {

  private String mNotificationMessage = "";

  public void setNotificationMessage(final String notificationMessage) {
    mNotificationMessage = notificationMessage;
  }

  public String getNotificationMessage() {
    return mNotificationMessage;
  }
}
