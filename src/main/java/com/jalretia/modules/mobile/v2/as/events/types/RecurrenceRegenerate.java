/*
 * Regeneration interval for a recurrence, from Not through Daily to Yearly.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum RecurrenceRegenerate {
  Not,
  Daily,
  Weekly,
  Monthly,
  Yearly
}
