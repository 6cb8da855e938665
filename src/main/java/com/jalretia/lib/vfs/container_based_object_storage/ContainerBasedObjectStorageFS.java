/*
 * Presents a container-based object store as a virtual filesystem volume whose top-level
 * directories are containers and whose deeper paths are object keys inside them. Most calls
 * delegate to the shared client. The root directory is built lazily on first use and then cached.
 * Bulk delete runs in three phases. First it collects object keys per container from the requested
 * entries. Then it deletes those keys container by container. Last it deletes the containers that
 * were requested whole, after their contents are gone. Every failure is returned as an entry
 * rather than thrown.
 */
package com.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.vfs.openio.DeleteObjectsFailures;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntries;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntry;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageClient;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageDirectory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ContainerBasedObjectStorageFS implements ZxVFS {

  private final ContainerBasedObjectStorageClient mClient;
  private final String mVolumeName;
  private final StoreType mStoreType;
  /**
   * Cached root, filled by the first getRoot call; volatile so other threads see the assigned
   * directory.
   */
  private volatile ContainerBasedObjectStorageDirectory mRoot = null;

  public ContainerBasedObjectStorageFS(
      ContainerBasedObjectStorageClient client, String volumeName, StoreType storeType) {
    mClient = client;
    mVolumeName = volumeName;
    mStoreType = storeType;

  }

  public ActivityManager getActivityManager() {
    return mClient.getActivityManager();
  }

  @Override
  public Directory getRoot() {
    // The root is created on first access by asking the store to create it synchronously. Because
    // getRoot declares no checked exception, a VfsError is rethrown wrapped in a RuntimeException.
    if (Objects.isNull(mRoot)) {
      try {
        mRoot = new RootDirectory(mClient).create()
            .syncAndGet();
      } catch (VfsError vfsError) {
        throw new RuntimeException(vfsError);
      }
    }
    return mRoot;
  }

  @Override
  public long getAvailableSpace() {
    // The store reports no limit, so the largest long is returned as the free space.
    return Long.MAX_VALUE;
  }

  @Override
  public boolean hasReadCapability() {
    return true;
  }

  @Override
  public boolean hasWriteCapability() {
    return true;
  }

  @Override
  public StoreType getStoreType() {
    return mStoreType;
  }

  /**
   * Deletes the keys of one container in one client call. A DeleteObjectsFailures carries the keys
   * that could not be removed, and they become the returned entries. A clean call returns an empty
   * set.
   */
  private BulkDeleteEntries delete(String container, List<String> keys) {
    try {
      mClient.deleteObjects(container, keys.iterator());
    } catch (DeleteObjectsFailures e) {
      return new BulkDeleteEntries(e.getFailures());
    }
    return new BulkDeleteEntries();
  }

  /**
   * A directory entry counts as a whole container only when its parent is the root. For example,
   * /photos has parent /, which has no parent, so it is a container; /photos/2020 is not.
   */
  private boolean isContainer(BulkDeleteEntry entry, AbsolutePath path) {
    return entry.isDirectory() && !path.getParent().hasParent();
  }

  /**
   * Turns an absolute path into the key relative to its container, adding a leading slash to the
   * container name only when it lacks one. For example, /photos/a/b.jpg relative to /photos gives
   * a/b.jpg.
   */
  private String getPathAsString(AbsolutePath path, String container) {
    return path.relativeTo(
            new AbsolutePath((container.startsWith("/") ? "" : "/") + container)).toString();
  }

  @Override
  public BulkDeleteEntries delete(BulkDeleteEntries files) {
    BulkDeleteEntries failed = new BulkDeleteEntries();
    Iterator<BulkDeleteEntry> iterator = files.entryIterator();
    Map<String, List<String>> entries = new HashMap<>();
    List<String> containers = new ArrayList<>();
    while (iterator.hasNext()) {
      BulkDeleteEntry entry = iterator.next();
      AbsolutePath path = new AbsolutePath(entry.getPath());
      List<String> containerContent = new ArrayList<>();
      if (isContainer(entry, path)) {
        String containerName = path.iterator().next();
        try {
          Iterator<String> containerContentIterator = mClient.listIncludeAll(containerName);
          while (containerContentIterator.hasNext()) {
            String child = containerContentIterator.next();
            containerContent.add(child);
          }
        } catch (Exception e) {
          failed.add(entry.setMessage(e.getMessage()));
          continue;
        }
        entries.put(containerName, containerContent);
        containers.add(containerName);
      } else {
        // A path with no tokens (the root itself) names no container; it is logged and left out of
        // both the failures and the deletion.
        if (path.iterator().hasNext()) {
          String container = path.iterator().next();
          if (!entries.containsKey(container)) {
            entries.put(container, new ArrayList<>());
          }
          List<String> list = entries.get(container);
          if (entry.isDirectory()) {
            try {
              String pathToObject = entry.getPath();
              // Strips the leading /container so the listing uses the in-container key. For
              // example, /photos/a becomes /a, and dirPrefix becomes /a/.
              String prefix = "/" + container;
              if (pathToObject.startsWith(prefix)) {
                pathToObject = pathToObject.substring(prefix.length());
              }
              String dirPrefix = pathToObject.endsWith("/") ? pathToObject : pathToObject + "/";
              Iterator<String> containerContentIterator = mClient.listIncludeAll(container,
                  pathToObject);
              while (containerContentIterator.hasNext()) {
                String content = containerContentIterator.next();
                // Listing by prefix can also match siblings: with prefix /a, the key /ab is
                // returned but rejected here, while /a and /a/x are kept.
                if (content.equals(pathToObject) || content.startsWith(dirPrefix)) {
                  list.add(content);
                }
              }
            } catch (Exception e) {
              failed.add(entry.setMessage(e.getMessage()));
              continue;
            }
          } else {
            list.add(getPathAsString(path, container));
          }
        } else {
          ZELog.powerstore.warn("Bulk delete - wrong path " + entry.toJsonString());
        }
      }
    }
    // Objects are deleted before any container, because a container is removed only after its
    // contents have been sent for deletion.
    for (Map.Entry<String, List<String>> entry : entries.entrySet()) {
      failed.addAll(delete(entry.getKey(), entry.getValue()));
    }
    for (String container : containers) {
      try {
        mClient.deleteContainer(container);
      } catch (VfsError vfsError) {
        // A container that cannot be deleted is reported as a directory entry carrying the error
        // message.
        failed.add(new BulkDeleteEntry(container, true)
            .setMessage(vfsError.getMessage()));
      }
    }
    return failed;
  }

  @Override
  public String getName() {
    return mVolumeName;
  }

  @Override
  public int getBulkDeleteSize() {
    return mClient.getBulkDeleteSize();
  }

  @Override
  public String normalizePath(AbsolutePath path) {
    return path.toString();
  }

  @Override
  public ZxVFS subFS(String path) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void startup() {

  }

  /**
   * Deletes each container the client lists. A failure on one container does not stop the loop,
   * but an error from listContainers itself propagates.
   */
  public void empty() throws VfsError {
    Iterator<String> containers = mClient.listContainers();
    while (containers.hasNext()) {
      try {
        mClient.deleteContainer(containers.next());
      } catch (Exception ignored) {
        // containers that cannot be deleted are skipped
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    // Identity depends only on the client: two filesystems sharing a client are equal whatever
    // their volume name or store type.
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ContainerBasedObjectStorageFS oiofs = (ContainerBasedObjectStorageFS) o;
    return Objects.equals(mClient, oiofs.mClient);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mClient);
  }

  @VisibleForTesting
  public ContainerBasedObjectStorageClient getClient() {
    return mClient;
  }

  @Override
  public boolean supportCopy() {
    return mClient.supportCopy();
  }

  @Override
  public String toString() {
    // Goes through getRoot, so the first toString can create the root directory in the store and
    // throw if that fails.
    return getRoot().getPath().toString();
  }
}
