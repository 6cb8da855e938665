/*
 * Outcomes of an item estimate, identified only by constant name and ordinal.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum ItemEstimateStatus {
  Success,
  NoCollection,
  InvalidSyncState,
  InvalidSyncKey
}
