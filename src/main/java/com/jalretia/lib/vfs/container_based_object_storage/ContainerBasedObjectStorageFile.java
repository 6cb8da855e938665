/*
 * Represents one object in a container as a file whose absolute path is /container followed by the
 * tokens of the object key. Each operation passes the container name and the key string to the
 * shared client. Most results come back as promises that are already completed, because the client
 * calls run synchronously. Copy uses a copy inside the store when both files share a client that
 * supports it, and otherwise streams the bytes. Rename is a copy followed by removal of the
 * source.
 */
package com.jalretia.lib.vfs.container_based_object_storage;

import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.FutureFailureListener;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DummyVfsWriteInfo;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.StreamWrapper;
import com.jalretia.lib.vfs.StubStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageClient;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageDirectory;

import org.apache.commons.io.input.NullInputStream;

public class ContainerBasedObjectStorageFile implements File {

  private final AbsolutePath mPath;
  private final String mContainer;
  private final RelativePath mObjectKey;
  private final ContainerBasedObjectStorageClient mClient;
  /**
   * Wraps every reader and writer this file opens; it starts as a stub wrapper.
   */
  private StreamWrapper mStreamWrapper;

  public ContainerBasedObjectStorageFile(ContainerBasedObjectStorageClient client,
      String container, RelativePath objectKey) {
    mClient = client;
    // An empty container name is replaced by "/". The literal ZIMBRA_ROOT places the object
    // directly under the root with no container token. Otherwise, container photos with key
    // a/b.jpg gives the path /photos/a/b.jpg.
    if (container.isEmpty()) {
      container = "/";
    }
    AbsolutePath path;
    if (container.equals("ZIMBRA_ROOT")) {
      path = new RootPath();
    } else {
      path = new RootPath().addChild(container);
    }
    for (String pathToken : objectKey) {
      path = path.addChild(pathToken);
    }
    mPath = path;
    mContainer = container;
    mObjectKey = objectKey;
    mStreamWrapper = new StubStreamWrapper();
  }

  @Override
  public String getName() {
    return mPath.getName();
  }

  @Override
  public AbsolutePath getPath() {
    return mPath;
  }

  @Override
  public Directory getParent() {
    // Parent resolution has three cases. Objects in the ZIMBRA_ROOT container belong to the root
    // directory. A one-token key such as /photos/b.jpg, whose grandparent is the root named "/",
    // belongs to the container directory. Deeper keys such as /photos/a/b.jpg belong to a
    // directory for the key's parent, here a.
    if (mContainer.equals("ZIMBRA_ROOT")) {
      return new RootDirectory(mClient);
    }
    if (mPath.hasParent() && mPath.getParent().getName().equals(mContainer)
        && mPath.getParent().hasParent()
        && mPath.getParent().getParent().getName().equals("/")) {
      return new ContainerDirectory(mClient, mContainer);
    }

    return new ContainerBasedObjectStorageDirectory(mClient, mContainer, mObjectKey.getParent());
  }

  @Override
  public Future<Boolean, VfsError> exists() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    try {
      return promise.setSuccess(mClient.exists(mContainer, mObjectKey.toString()));
    } catch (VfsError e) {
      return promise.setFailure(e);
    }
  }

  @Override
  public Future<Boolean, VfsError> isReadable() {
    // Readability and writability are not checked separately; both reduce to whether the object
    // exists.
    return exists();
  }

  @Override
  public Future<Boolean, VfsError> isWriteable() {
    return exists();
  }

  @Override
  public FileStreamWriter openWriterStream() throws VfsError {
    return mStreamWrapper.wrap(
        mClient.buildFileWriter(mContainer, mObjectKey.toString()));
  }

  @Override
  public FileStreamReader openReaderStream() throws VfsError {
    // The existence check is a separate synchronous client call made before the reader is built,
    // so a missing object fails with FileDoesNotExist carrying this path.
    if (!exists().syncAndGet()) {
      throw new FileDoesNotExist(mPath);
    }
    return mStreamWrapper.wrap(
        mClient.buildFileReader(mContainer, mObjectKey.toString()));
  }

  @Override
  public Future<byte[], VfsError> readAll() {
    return VfsUtils.readAll(this);
  }

  @Override
  public Future<Long, VfsError> size() {
    try {
      return new VfsPromise<Long>().setSuccess(mClient.size(mContainer, mObjectKey.toString()));
    } catch (VfsError e) {
      return new VfsPromise<Long>().setFailure(e);
    }
  }

  @Override
  public Future<File, VfsError> create() {
    Promise<File, VfsError> promise = new VfsPromise<>();
    File thisFile = this;
    // Creating a file uploads a zero-length object. The promise is completed with this file by the
    // success handler once the upload's future succeeds.
    mClient.upload(mContainer, mObjectKey.toString(), 0L, new NullInputStream(0L))
        .addListener(
            new FutureFailureListener<>(promise,
                new FutureFailureListener.FutureSuccessHandler<File, Void, VfsError>() {
              @Override
              public void handle(Promise<File, VfsError> promise, Void value) {
                promise.setSuccess(thisFile);
              }
            }));
    return promise;
  }

  @Override
  public Future<Void, VfsError> remove() {
    try {
      mClient.deleteObject(mContainer, mObjectKey.toString());
      return new VfsPromise<Void>().setSuccess(null);
    } catch (VfsError e) {
      return new VfsPromise<Void>().setFailure(e);
    }
  }

  @Override
  public Future<WriteInfo, VfsError> copy(File destination) {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    try {
      // The store-side copy is taken only when the destination is an object file on an equal
      // client that reports copy support. Any other destination is filled by streaming this
      // object's bytes into it.
      if (destination instanceof ContainerBasedObjectStorageFile
          && mClient.supportCopy() && mClient.equals(((ContainerBasedObjectStorageFile) destination).getClient())) {
        ContainerBasedObjectStorageFile containerBasedFileDestination = (ContainerBasedObjectStorageFile) destination;
        // make sure the destination's parent exists before the server-side copy
        destination.getParent().createRecursive().syncAndGet();
        getClient().copy(mContainer, mObjectKey.toString(),
            containerBasedFileDestination.mContainer,
            containerBasedFileDestination.mObjectKey.toString());
        // No byte count is measured for a store-side copy; a placeholder write info for the
        // destination is returned.
        return promise.setSuccess(new DummyVfsWriteInfo(destination));
      } else {
        return VfsUtils.copy(openReaderStream(), destination, false);
      }
    } catch (VfsError vfsError) {
      return promise.setFailure(vfsError);
    }
  }

  @Override
  public Future<Void, VfsError> rename(String name) {
    VfsPromise<Void> promise = new VfsPromise<>();
    // The new name is resolved in the same parent directory. The source is removed only after the
    // copy succeeds, so a failed removal leaves both objects in place and fails the promise.
    VfsUtils.copy(this, getParent().resolveFile(name)).addListener(new FutureFailureListener(
        promise, new FutureFailureListener.FutureSuccessHandler<Void, WriteInfo, VfsError>() {
      @Override
      public void handle(Promise<Void, VfsError> promise, WriteInfo value) {
        try {
          ContainerBasedObjectStorageFile.this.remove().syncAndGet();
          promise.setSuccess(null);
        } catch (VfsError err) {
          promise.setFailure(err);
        }
      }
    }));
    return promise;
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
    return new OutputStreamFileWriterWrapper(openWriterStream());
  }

  @Override
  public OutputStreamFileWriterWrapper openOutputStreamWrapper(long filePosition) throws VfsError {
    // Objects cannot be written from an offset, so a positioned writer is not offered.
    throw new UnsupportedOperationException();
  }

  @Override
  public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
    return new InputStreamFileReaderWrapper(openReaderStream());
  }

  @Override
  public Future<Long, VfsError> lastModified() {
    try {
      return new VfsPromise<Long>().setSuccess(mClient.lastModified(mContainer, mObjectKey.toString()));
    } catch (VfsError e) {
      return new VfsPromise<Long>().setFailure(e);
    }
  }

  /**
   * Used by copy to check that the source and the destination share the same client.
   */
  public ContainerBasedObjectStorageClient getClient() {
    return mClient;
  }
}
