package com.jalretia.lib;

/**
 * Kinds of real-time backup work that BackupOperationQueue holds for an account. Within one
 * account's queue they run in the order they are declared here.
 */
public enum BackupOperation
{
  MAILBOX_CREATED,
  ACCOUNT_SCAN,
  ACCOUNT_INFO,
  ITEM_SCAN,
  BLOB_MOVED,
  MAILBOX_DELETED,
  SKIP;

  public static int compare( BackupOperation first, BackupOperation second )
  {
    return Integer.compare( first.ordinal(), second.ordinal() );
  }
}
