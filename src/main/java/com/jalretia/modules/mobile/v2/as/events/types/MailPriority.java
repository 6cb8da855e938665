/*
 * Three mail priority levels with no attached codes; the ordinal order is NORMAL, HIGH, LOW.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum MailPriority {
  NORMAL,
  HIGH,
  LOW,
}
