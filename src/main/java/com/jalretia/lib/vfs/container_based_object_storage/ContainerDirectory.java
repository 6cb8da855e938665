/*
 * Represents one top-level container as a directory whose key is empty and whose parent is always
 * the root directory. Creating the directory creates the container, and a container that already
 * exists also counts as success. Child directories are resolved as key-based directories inside
 * this container. Recursive removal first empties the container through the inherited content
 * removal and deletes the container only once that succeeds.
 */
package com.jalretia.lib.vfs.container_based_object_storage;

import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageClient;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageDirectory;

import io.netty.util.concurrent.GenericFutureListener;
import io.openio.sds.exceptions.ContainerExistException;

import java.util.Iterator;
import java.util.Objects;

public class ContainerDirectory extends ContainerBasedObjectStorageDirectory {
  private final String mContainerName;
  private final ContainerBasedObjectStorageClient mClient;

  public ContainerDirectory(ContainerBasedObjectStorageClient client, String containerName) {
    // The container itself has an empty relative path, so keys of children start directly below
    // it.
    super(client, containerName, new RelativePath(""));
    mClient = client;
    mContainerName = containerName;
  }

  @Override
  protected String getKey() {
    return "";
  }

  @Override
  public ContainerBasedObjectStorageDirectory getParent() {
    return new RootDirectory(mClient);
  }

  @Override
  public Future<ContainerBasedObjectStorageDirectory, VfsError> create() {
    Promise<ContainerBasedObjectStorageDirectory, VfsError> promise = new VfsPromise<>();
    try {
      // Creation is idempotent: an existing container from the SDS client is reported as success.
      // Any other exception is wrapped in a VfsError.
      mClient.createContainer(mContainerName);
      return promise.setSuccess(this);
    } catch (ContainerExistException e) {
      return promise.setSuccess(this);
    } catch (Exception e) {
      return promise.setFailure(new VfsError(e));
    }
  }

  @Override
  public Future<Boolean, VfsError> exists() {
    try {
      return new VfsPromise<Boolean>().setSuccess(mClient.containerExists(mContainerName));
    } catch (VfsError e) {
      return new VfsPromise<Boolean>().setFailure(e);
    }
  }

  @Override
  public Future<ContainerBasedObjectStorageDirectory, VfsError> createRecursive() {
    // The parent is the root, which needs no creation, so recursive creation is the same as
    // creating the container.
    return create();
  }

  @Override
  public Directory resolveDirectory(String name) {
    // Only a single path level is accepted; a name such as a/b throws instead of resolving.
    if (name.contains("/")) {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return resolveDirectory(new RelativePath(name));
  }

  @Override
  public Directory resolveDirectory(RelativePath relativePath) {
    return new ContainerBasedObjectStorageDirectory(mClient, mContainerName, relativePath);
  }

  @Override
  public Future<Void, VfsError> removeRecursive() {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    // The container is deleted only after its content has been removed without error. Otherwise
    // the cause of the content failure is passed on and the container is kept.
    super.removeContent()
        .addListener(new GenericFutureListener<io.netty.util.concurrent.Future<? super Void>>() {
          @Override
          public void operationComplete(io.netty.util.concurrent.Future<? super Void> future) {
            if (!future.isSuccess()) {
              promise.setFailure(future.cause());
            } else {
              try {
                mClient.deleteContainer(mContainerName);
                promise.setSuccess(null);
              } catch (VfsError err) {
                promise.setFailure(err);
              }
            }
          }
        });

    return promise;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ContainerDirectory that = (ContainerDirectory) o;
    // Equality needs the same concrete class, client and container name, so a plain key-based
    // directory never equals a container directory.
    return Objects.equals(mClient, that.mClient) &&
        Objects.equals(mContainerName, that.mContainerName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mClient, mContainerName);
  }

  @Override
  public Future<Iterator<Node>, VfsError> iterator() {
    // Lists from the empty key, covering the whole container.
    return iterator(getKey());
  }
}
