/*
 * What was done with a mail: forwarded, or replied to the sender or to all.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum MailAction {
  FORWARDED,
  REPLIED_TO_SENDER,
  REPLIED_TO_ALL
}
