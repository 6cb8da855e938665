package com.jalretia.lib.operations;

/**
 * Tags that describe what an operation touches. The operation manager runs one operation at a time
 * for each module and group set; SKIP_LICENSE_CHECK exempts an operation from the module licence
 * policy.
 */
public enum OperationGroup
{
  ACCOUNT,
  ADMIN,
  BACKUP,
  BLOB,
  CHAT,
  CHECK,
  COHERENCY,
  CONFIG,
  DEDUPLICATE,
  DOMAIN,
  DRIVE,
  EXTERNAL,
  FIX,
  HA,
  IMPORT,
  INDEX,
  ITEM,
  LOG,
  MIGRATE_BLOBS,
  MOVE,
  MOVE_MAILBOX,
  NEW,
  POWERSTORE,
  PURGE_MAILBOXES,
  REAL_TIME_SCAN,
  REPORT,
  RESTORE,
  SCAN,
  SHARES,
  SKIP_LICENSE_CHECK,
  SMART_SCAN,
  UNDELETE,
  VOLUME
}
