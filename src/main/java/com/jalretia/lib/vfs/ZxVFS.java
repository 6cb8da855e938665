package com.jalretia.lib.vfs;

import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntries;
import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * A file system: a local folder or an object store, seen as a tree of directories and files.
 */
public interface ZxVFS
{
  Directory getRoot();

  long getAvailableSpace();

  boolean hasReadCapability();

  boolean hasWriteCapability();

  StoreType getStoreType();

  /**
   * Deletes the given entries and returns those that could not be deleted, each with its message.
   */
  BulkDeleteEntries delete(BulkDeleteEntries files);

  String getName();

  /**
   * How many entries one call to delete should carry; 0 means no limit.
   */
  int getBulkDeleteSize();

  String normalizePath(AbsolutePath path);

  ZxVFS subFS(String path);

  void startup();

  /**
   * Whether directories can be listed; a key/value store without listing answers false.
   */
  default boolean isListingSupported()
  {
    return true;
  }

  /**
   * Whether the store can copy objects itself, without streaming them through this process.
   */
  default boolean supportCopy()
  {
    return false;
  }
}
