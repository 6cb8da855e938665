package com.jalretia.modules.powerstore;

import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.VfsError;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.drive.server.BlobCompression;

import org.openzal.zal.Blob;
import org.openzal.zal.MailboxData;

/**
 * Local copy of the blobs of remote stores. Reads and writes of a store accessor go through it, so
 * a blob read again is served from the local directory.
 */
public interface LocalStoreCache
{
  Blob getBlob(StoreAccessor storeAccessor, MailboxData mboxData, int msgId, int revision, long size) throws VfsError;

  WriteInfo copy(StoreAccessor storeAccessor, FileStreamReader reader, MailboxData mboxData, ItemData itemData, long size) throws VfsError;

  FileStreamReader getContent(StoreAccessor storeAccessor, MailboxData mboxData, ItemData itemData, BlobCompression compression) throws VfsError;

  boolean delete(StoreAccessor storeAccessor, MailboxData mboxData, ItemData itemData) throws VfsError;

  boolean delete(StoreAccessor storeAccessor, MailboxData mboxData) throws VfsError;

  boolean forceDelete(StoreAccessor storeAccessor, MailboxData mboxData) throws VfsError;

  AbsolutePath getPath();

  boolean exists() throws VfsError;

  boolean hasWritePermission() throws VfsError;

  void start() throws Service.ServiceStartException;

  void stop();

  void setCacheMaxSize(long value);
}
