/*
 * Holds one AtomicLong per move counter, registered in the constructor and raised by the increment
 * methods, and turns them into a Container on request. Increment methods may be called from many
 * threads at once, while getStatistics or getContainer can be called at any time.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of a mailbox move, under the MailboxMoveOperation keys its progress template reads.
 * They are updated from the copy threads at the same time.
 */
public class MailboxMoveStatistics
{
  /**
   * Keys are inserted only in the constructor, so the map's structure never changes afterwards and
   * concurrent callers only touch the AtomicLong values. Insertion order is the key order of every
   * snapshot.
   */
  private final Map<String, AtomicLong> mCounters = new LinkedHashMap<>();

  public MailboxMoveStatistics()
  {
    // Every key used by an increment method must appear here: add looks the key up with get, and a
    // missing key would give a null AtomicLong. Every counter starts at 0.
    for (String key : new String[] {
      MailboxMoveOperation.KEY_COUNT_ACCOUNTS, MailboxMoveOperation.KEY_MOVED_ACCOUNTS,
      MailboxMoveOperation.KEY_COUNT_DOMAINS, MailboxMoveOperation.KEY_MOVED_DOMAINS,
      MailboxMoveOperation.KEY_COUNT_ITEMS, MailboxMoveOperation.KEY_COUNT_BLOBS,
      MailboxMoveOperation.KEY_MOVED_BLOB_ITEMS, MailboxMoveOperation.KEY_ERR_BLOB_ITEMS,
      MailboxMoveOperation.KEY_MOVED_DB_ITEMS, MailboxMoveOperation.KEY_ERR_DB_ITEMS,
      MailboxMoveOperation.KEY_BACKUP_ITEMS_MOVED, MailboxMoveOperation.KEY_ERR_BACKUP,
      MailboxMoveOperation.KEY_COUNT_INDEXES, MailboxMoveOperation.KEY_ERR_INDEXES,
      MailboxMoveOperation.KEY_SKIPPED_NON_LOCAL_ACCOUNTS,
      MailboxMoveOperation.KEY_MOVED_DRIVE_BLOB, MailboxMoveOperation.KEY_COUNT_DRIVE_BLOB,
      MailboxMoveOperation.KEY_ERROR_DRIVE_BLOB,
      MailboxMoveOperation.KEY_MOVED_DRIVE_DB, MailboxMoveOperation.KEY_ERR_DRIVE_DB,
      MailboxMoveOperation.KEY_MOVED_CHAT_DB, MailboxMoveOperation.KEY_ERR_CHAT_DB,
      MailboxMoveOperation.KEY_MOVED_AUTH_DB, MailboxMoveOperation.KEY_ERR_AUTH_DB})
    {
      mCounters.put(key, new AtomicLong());
    }
  }

  private void add(String key, long delta)
  {
    // The delta is not checked: a negative delta lowers the counter, and AtomicLong wraps on
    // overflow.
    mCounters.get(key).addAndGet(delta);
  }

  public void incrementCountAccounts()          { add(MailboxMoveOperation.KEY_COUNT_ACCOUNTS, 1); }

  public void incrementMovedAccounts()          { add(MailboxMoveOperation.KEY_MOVED_ACCOUNTS, 1); }

  public void incrementCountDomains()           { add(MailboxMoveOperation.KEY_COUNT_DOMAINS, 1); }

  public void incrementMovedDomains()           { add(MailboxMoveOperation.KEY_MOVED_DOMAINS, 1); }

  /**
   * Count methods take a batch size, so incrementCountItems(250) adds 250 in one step, while the
   * moved and error counters mostly go up by one.
   */
  public void incrementCountItems(long count)   { add(MailboxMoveOperation.KEY_COUNT_ITEMS, count); }

  public void incrementCountBlobs(long count)   { add(MailboxMoveOperation.KEY_COUNT_BLOBS, count); }

  public void incrementMovedBlobs()             { add(MailboxMoveOperation.KEY_MOVED_BLOB_ITEMS, 1); }

  public void incrementErrorBlob()              { add(MailboxMoveOperation.KEY_ERR_BLOB_ITEMS, 1); }

  public void incrementCountDriveBlobs(long count) { add(MailboxMoveOperation.KEY_COUNT_DRIVE_BLOB, count); }

  public void incrementMovedDriveBlobs()        { add(MailboxMoveOperation.KEY_MOVED_DRIVE_BLOB, 1); }

  public void incrementErrorDriveBlobs()        { add(MailboxMoveOperation.KEY_ERROR_DRIVE_BLOB, 1); }

  /**
   * The DB counters take an int delta for batch updates; incrementMovedDB exists only in this
   * form, while the error counters also have a single-step overload.
   */
  public void incrementMovedDB(int delta)       { add(MailboxMoveOperation.KEY_MOVED_DB_ITEMS, delta); }

  public void incrementErrorDB()                { add(MailboxMoveOperation.KEY_ERR_DB_ITEMS, 1); }

  public void incrementErrorDB(int delta)       { add(MailboxMoveOperation.KEY_ERR_DB_ITEMS, delta); }

  public void incrementMovedDriveDB()           { add(MailboxMoveOperation.KEY_MOVED_DRIVE_DB, 1); }

  public void incrementMovedDriveDB(int delta)  { add(MailboxMoveOperation.KEY_MOVED_DRIVE_DB, delta); }

  public void incrementErrorDriveDB()           { add(MailboxMoveOperation.KEY_ERR_DRIVE_DB, 1); }

  public void incrementErrorDriveDB(int delta)  { add(MailboxMoveOperation.KEY_ERR_DRIVE_DB, delta); }

  public void incrementMovedChatDB()            { add(MailboxMoveOperation.KEY_MOVED_CHAT_DB, 1); }

  public void incrementMovedChatDB(int delta)   { add(MailboxMoveOperation.KEY_MOVED_CHAT_DB, delta); }

  public void incrementErrorChatDB()            { add(MailboxMoveOperation.KEY_ERR_CHAT_DB, 1); }

  public void incrementErrorChatDB(int delta)   { add(MailboxMoveOperation.KEY_ERR_CHAT_DB, delta); }

  public void incrementMovedAuthDB()            { add(MailboxMoveOperation.KEY_MOVED_AUTH_DB, 1); }

  public void incrementMovedAuthDB(int delta)   { add(MailboxMoveOperation.KEY_MOVED_AUTH_DB, delta); }

  public void incrementErrorAuthDB()            { add(MailboxMoveOperation.KEY_ERR_AUTH_DB, 1); }

  public void incrementErrorAuthDB(int delta)   { add(MailboxMoveOperation.KEY_ERR_AUTH_DB, delta); }

  public void incrementMovedBackupItems()       { add(MailboxMoveOperation.KEY_BACKUP_ITEMS_MOVED, 1); }

  public void incrementErrorBackup()            { add(MailboxMoveOperation.KEY_ERR_BACKUP, 1); }

  public void incrementIndexes()                { add(MailboxMoveOperation.KEY_COUNT_INDEXES, 1); }

  public void incrementErrorIndexes()           { add(MailboxMoveOperation.KEY_ERR_INDEXES, 1); }

  public void incrementSkippedNonLocalAccounts() { add(MailboxMoveOperation.KEY_SKIPPED_NON_LOCAL_ACCOUNTS, 1); }

  /**
   * A snapshot of the counters.
   */
  public Container getStatistics()
  {
    // Builds a new container on each call, one counter at a time. During a move the values may
    // come from slightly different moments, and later increments do not reach a container already
    // returned.
    Container container = new ContainerImpl();
    for (Map.Entry<String, AtomicLong> counter : mCounters.entrySet())
    {
      container.putLong(counter.getKey(), counter.getValue().get());
    }
    return container;
  }

  public Container getContainer()
  {
    // Same as getStatistics: a fresh snapshot on each call.
    return getStatistics();
  }
}
