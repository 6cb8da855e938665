/*
 * Defines how one storage volume holds mailbox blobs through a VFS. Callers map a mailbox and an
 * item to files and paths, then copy, link or delete blobs, list them, and read the volume's
 * identity, size, compression and type.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.UnableToFindVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.drive.server.BlobCompression;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.Iterator;

import org.openzal.zal.Blob;
import org.openzal.zal.MailboxData;

public interface StoreAccessor extends RawStoreAccessor
{
  File                       getVfsFile(MailboxData mailboxData, ItemData itemData);

  /**
   * Looks a blob up by mailbox, content modification number and item id instead of by ItemData.
   */
  VfsMailboxBlob getMailboxBlob(MailboxData itemId, int modContent, int id);

  /**
   * Both copy variants report the result or the VFS error through a Future rather than by
   * throwing; the stream form needs the byte size passed in.
   */
  Future<WriteInfo,VfsError> copy(FileStreamReader fileStreamReader, MailboxData mailboxData, ItemData itemData, long size)  ;

  Future<WriteInfo,VfsError> copy(File file, MailboxData mailboxData, ItemData itemData)    ;

  /**
   * Unlike copy, link fails at once with a thrown VfsError and returns the blob directly.
   */
  VfsMailboxBlob link(Blob blob, MailboxData mailboxData, ItemData itemData) throws VfsError;

  boolean isLinkSupported();

  /**
   * Deleting by mailbox alone covers the whole mailbox, while the two-argument form covers one
   * item; both report through a Future.
   */
  Future<Boolean,VfsError> delete(MailboxData mailboxData);

  Future<Boolean,VfsError> delete(MailboxData mailboxData, ItemData itemData);

  String                     getVolumeId();

  String                     getVolumeName();

  AbsolutePath buildPath(MailboxData mailboxData, ItemData itemData);

  AbsolutePath buildPath(MailboxData mailboxData);

  /**
   * Builds a mailbox path for a given short type in place of a specific item.
   */
  AbsolutePath buildPath(MailboxData mailboxData, short type);

  /**
   * Works the reverse way from buildPath, getting blob information back from a path, and throws
   * ZxError if it cannot.
   */
  BlobInfoFromPath           fromPath(AbsolutePath path) throws ZxError;

  VolumeSpaceLeftAudit getVolumeSpaceLeftAudit(ZEOperation operation);

  String                     getRootPath();

  boolean isCompressed();

  long getCompressionThreshold();

  StoreType getType();

  File getStatsFile();

  long getSize() throws VfsError;

  ZxVFS getVfs();

  /**
   * Lists mailbox directories; blobIterator then lists the blob files under one of them, by
   * Directory or by AbsolutePath.
   */
  Iterator<Directory>        mailboxIterator() throws VfsError;

  Iterator<File>             blobIterator(Directory mailboxes) throws VfsError;

  Iterator<File>             blobIterator(AbsolutePath mailboxes) throws VfsError;

  @Override
  boolean isCentralizedStore();

  StoreDescriptor            getStoreDescriptor() throws UnableToFindVolumeError;

  /**
   * Both cached variants are synchronous and throw VfsError instead of returning a Future.
   */
  FileStreamReader           cachedContent(MailboxData mailbox, ItemData itemData, BlobCompression compression) throws VfsError;

  WriteInfo                  cachedCopy(FileStreamReader fileStreamReader, MailboxData mailbox, ItemData itemData, long bufferSize) throws VfsError;


  void                       startup();

  boolean isListingSupported();
}
