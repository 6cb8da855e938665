/*
 * Declares what a container-based object store must offer the virtual file system: creating,
 * checking, listing and deleting containers, and for each object, which is named by a container
 * plus a key string, size, modification time, existence, upload, download and deletion. It also
 * builds stream readers and writers for single objects and optional server-side copy. An
 * ActivityManager is exposed so that callers can run work in the background.
 */
package com.tordara.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.tordara.jalretia.lib.vfs.openio.DeleteObjectsFailures;

import java.io.InputStream;
import java.util.Iterator;

import javax.annotation.Nonnull;

public interface ContainerBasedObjectStorageClient {

  ActivityManager getActivityManager();

  void createContainer(@Nonnull String containerName) throws VfsError;

  void deleteContainer(@Nonnull String containerName) throws VfsError;

  void deleteObject(String containerName, String objectName) throws VfsError;

  /**
   * Bulk deletion reports problems as DeleteObjectsFailures rather than VfsError; callers take
   * keys in batches sized by getBulkDeleteSize.
   */
  void deleteObjects(String containerName, Iterator<String> objectPath)
      throws DeleteObjectsFailures;

  boolean containerExists(@Nonnull String containerName) throws VfsError;

  long size(String containerName, String objectKey) throws VfsError;

  long lastModified(String containerName, String objectKey) throws VfsError;

  boolean exists(String containerName, String objectKey) throws VfsError;

  /**
   * Unlike the other calls, upload completes through a Future instead of throwing, and needs the
   * object size in advance.
   */
  Future<Void,VfsError> upload(String containerName, String objectKey, long objectSize, InputStream
    content);

  Iterator<String> list(String containerName) throws VfsError;

  Iterator<String> list(String containerName, String prefix) throws VfsError;

  /**
   * Paired with list; the directory class uses this variant to collect every key under a prefix
   * when removing content.
   */
  Iterator<String> listIncludeAll(String containerName) throws VfsError;

  Iterator<String> listIncludeAll(String containerName, String prefix) throws VfsError;

  InputStream download(String containerName, String objectKey) throws VfsError;

  Iterator<String> listContainers() throws VfsError;

  FileStreamWriter buildFileWriter(String containerName, String objectKey);

  FileStreamReader buildFileReader(String containerName, String objectKey);

  int getBulkDeleteSize();

  /**
   * Tells whether copy is available on this store.
   */
  boolean supportCopy();

  long copy(String sourceContainer, String sourceObject, String
    destinationContainer, String destinationObject);
}
