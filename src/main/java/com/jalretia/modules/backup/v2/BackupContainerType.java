package com.jalretia.modules.backup.v2;

/**
 * The containers a store keeps beside accounts and items.
 */
public enum BackupContainerType
{
  SERVER_CONFIG,
  SCAN_STATISTICS,
  ACCOUNT_SCAN_STATISTICS,
  PURGE_STATISTICS
}
