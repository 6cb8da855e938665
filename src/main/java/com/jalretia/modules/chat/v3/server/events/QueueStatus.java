/*
 * Queue states whose toString gives a lowercase name, plus a lenient parser from text back to a
 * constant.
 */
package com.jalretia.modules.chat.v3.server.events;

public enum QueueStatus {
  PENDING("pending"),
  ACCEPTED("accepted");

  private final String mQueueStatusName;

  QueueStatus(String queueStatusName) {
    mQueueStatusName = queueStatusName;
  }

  @Override
  public String toString() {
    return mQueueStatusName;
  }

  /**
   * Only a case-insensitive match of "PENDING" yields PENDING; anything else, null included, falls
   * through to ACCEPTED.
   */
  public static QueueStatus fromString(String statusString) {
    if (PENDING.name().equalsIgnoreCase(statusString)) {
      return PENDING;
    }
    return ACCEPTED;
  }
}
