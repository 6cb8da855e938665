package com.jalretia.modules.mobile;

/**
 * Whether the folders of one kind (emails, contacts, calendars, tasks) are offered to devices.
 */
public enum FeatureSyncStatus
{
  ENABLED,
  DISABLED;

  /**
   * Parses "enabled" or "disabled", ignoring case; anything else throws IllegalArgumentException.
   */
  public static FeatureSyncStatus toFeatureSyncStatus(String value)
  {
    if (value == null)
    {
      throw new IllegalArgumentException("No sync status");
    }
    return valueOf(value.trim().toUpperCase());
  }

  public boolean isEnabled()
  {
    return this == ENABLED;
  }
}
