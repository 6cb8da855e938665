/*
 * Models a directory in a container-based object store as a key prefix inside a container, with an
 * object whose key ends in "/" acting as the directory's marker. Its absolute path is built as
 * root, then container, then each key token, and every storage operation goes to the shared
 * client. Listing reads keys under the marker prefix and turns keys ending in "/" into directories
 * and others into files; the directory and file iterators filter that stream lazily. Creation
 * uploads an empty marker, recursive creation does the parents first, and removal deletes the
 * content before the marker. isEmpty and removeContent run on the client's ActivityManager.
 */
package com.tordara.jalretia.lib.vfs.container_based_object_storage;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.FutureFailureListener;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageFile;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerDirectory;
import com.tordara.jalretia.lib.vfs.openio.DeleteObjectsFailures;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import org.apache.commons.io.input.NullInputStream;

public class ContainerBasedObjectStorageDirectory implements Directory {

  private final ContainerBasedObjectStorageClient mClient;
  private final AbsolutePath mPath;
  /**
   * Container name as passed to the client; it is "/" when the constructor received an empty name.
   */
  private String mContainer;
  /**
   * Key inside the container, kept without the trailing "/" that getKey adds.
   */
  private RelativePath mObjectKey;

  public ContainerBasedObjectStorageDirectory(
      final ContainerBasedObjectStorageClient client,
      final String container,
      final RelativePath objectKey) {
    mClient = client;
    String containerPath = container;
    // An empty container name is replaced by "/", both in the built path and in every later client
    // call.
    if (container.isEmpty()) {
      containerPath = "/";
    }

    // For example, container "bucket" with key tokens a and b gives the path root/bucket/a/b.
    AbsolutePath generatedPath = new RootPath().addChild(containerPath);

    for (final String token : objectKey) {
      generatedPath = generatedPath.addChild(token);
    }

    mPath = generatedPath;
    mContainer = containerPath;
    mObjectKey = objectKey;
  }

  /**
   * Key of the marker object, formed from the key's string form plus "/"; exists, listing and
   * deletion all use it.
   */
  protected String getKey() {
    return mObjectKey.toString() + "/";
  }

  @Override
  public String getName() {
    return getPath().getName();
  }

  @Override
  public AbsolutePath getPath() {
    return mPath;
  }

  @Override
  public ContainerBasedObjectStorageDirectory getParent() {
    // A key whose parent renders as an empty string lies directly under the container, so the
    // parent is the container node; any other key yields a directory for the parent key.
    if (mObjectKey.hasParent() && mObjectKey.getParent().toString().isEmpty()) {
      // The parent of dirA with objectKey = /dirA/ is just the container, not
      // /dirA/..
      return new ContainerDirectory(mClient, mContainer);
    } else {
      return new ContainerBasedObjectStorageDirectory(mClient, mContainer,
          mObjectKey.getParent());
    }
  }

  @Override
  public Future<Boolean,VfsError> exists() {
    final Promise<Boolean,VfsError> promise = new VfsPromise<>();
    try {
      // Existence is that of the marker object alone, checked synchronously before the promise is
      // returned.
      return promise.setSuccess(mClient.exists(mContainer, getKey()));
    } catch (VfsError vfsError) {
      return promise.setFailure(vfsError);
    }
  }

  @Override
  public Future<Boolean,VfsError> isReadable() {
    // No separate permission check is made: readable, writeable and executable all report
    // existence.
    return exists();
  }

  @Override
  public Future<Boolean,VfsError> isWriteable() {
    return exists();
  }

  @Override
  public Future<Boolean,VfsError> isExecutable() {
    return exists();
  }

  @Override
  public Directory resolveDirectory(String directory) {
    // Only a single name component is accepted here; deeper paths go through the RelativePath
    // overload.
    if (directory.contains("/")) {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return new ContainerBasedObjectStorageDirectory(mClient, mContainer,
        mObjectKey.addChild(directory));
  }

  @Override
  public Directory resolveDirectory(RelativePath path) {
    RelativePath finalRelativePath = mObjectKey;
    // Each token is appended to this directory's key, so the result stays in the same container.
    for (final String pathToken : path) {
      finalRelativePath = finalRelativePath.addChild(pathToken);
    }
    return new ContainerBasedObjectStorageDirectory(mClient, mContainer, finalRelativePath);
  }

  @Override
  public File resolveFile(RelativePath path) {
    RelativePath finalRelativePath = mObjectKey;
    for (final String pathToken : path) {
      finalRelativePath = finalRelativePath.addChild(pathToken);
    }
    return new ContainerBasedObjectStorageFile(mClient, mContainer, finalRelativePath);
  }

  @Override
  public File resolveFile(String file) {
    if (file.contains("/")) {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return new ContainerBasedObjectStorageFile(mClient, mContainer, mObjectKey.addChild(file));
  }

  @Override
  public Future<ContainerBasedObjectStorageDirectory,VfsError> create() {
    // The success handler fills _promise with a new directory for the same key; the upload's
    // failure is handled by FutureFailureListener.
    VfsPromise<ContainerBasedObjectStorageDirectory>
        _promise = new VfsPromise<>();
    // The marker is an empty object, uploaded with size 0 from a zero-length stream under the
    // "/"-terminated key.
    mClient.upload(
        mContainer,
        getKey(),
        0,
        new NullInputStream(0))
        .addListener(
            new FutureFailureListener<>(
                _promise,
                new FutureFailureListener.FutureSuccessHandler<ContainerBasedObjectStorageDirectory, Void,
                    VfsError>() {
                  @Override
                  public void handle(
                      Promise<ContainerBasedObjectStorageDirectory,VfsError> promise,
                      Void value) {
                    promise.setSuccess(new ContainerBasedObjectStorageDirectory(mClient,
                        mContainer, mObjectKey));
                  }
                }));
    return _promise;
  }

  @Override
  public Future<ContainerBasedObjectStorageDirectory,VfsError> createRecursive() {
    Promise<ContainerBasedObjectStorageDirectory,VfsError> promise = new VfsPromise<>();
    // Creation walks up through getParent until it reaches the container node, and this marker is
    // uploaded only after the parent's future succeeds.
    getParent().createRecursive().addListener(
        new FutureFailureListener<>(
            promise,
            new FutureFailureListener.FutureSuccessHandler<ContainerBasedObjectStorageDirectory,
                ContainerBasedObjectStorageDirectory, VfsError>() {
              @Override
              public void handle(
                  Promise<ContainerBasedObjectStorageDirectory,VfsError> promise,
                  ContainerBasedObjectStorageDirectory value) {
                try {
                  // syncAndGet blocks the listener's thread until this directory's own upload
                  // finishes.
                  promise.setSuccess(create().syncAndGet());
                } catch (VfsError error) {
                  promise.setFailure(error);
                }
              }
            }
        )
    );
    return promise;
  }

  @Override
  public Future<Void,VfsError> removeIfEmpty() {
    final Promise<Void,VfsError> promise = new VfsPromise<>();
    iterator().addListener(
        new FutureFailureListener<>(
            promise,
            new FutureFailureListener.FutureSuccessHandler<Void,
                Iterator<Node>, VfsError>() {
              @Override
              public void handle(Promise<Void, VfsError> promise, Iterator<Node> value) {
                // Any listed key under the prefix counts as content, so the marker is deleted only
                // for an empty listing.
                if (value.hasNext()) {
                  promise.setFailure(new VfsError(new IOException(getPath() + " is not empty. Cannot be "
                      + "removed.")));
                } else {
                  try {
                    mClient.deleteObject(mContainer, getKey());
                    promise.setSuccess(null);
                  } catch (Exception exception) {
                    promise.setFailure(new VfsError(exception));
                  }
                }
              }
            }
        )
    );
    return promise;
  }

  @Override
  public Future<Void,VfsError> removeRecursive() {
    final Promise<Void,VfsError> promise = new VfsPromise<>();
    // Content is deleted first, and the marker is deleted only once that succeeds.
    removeContent().addListener(
        new FutureFailureListener<>(
            promise,
            new FutureFailureListener.FutureSuccessHandler<Void, Void, VfsError>() {
              @Override
              public void handle(Promise<Void, VfsError> promise, Void value) {
                try {
                  mClient.deleteObject(mContainer, getKey());
                  promise.setSuccess(null);
                } catch (Exception exception) {
                  promise.setFailure(new VfsError(exception));
                }
              }
            }
        )
    );
    return promise;
  }

  @Override
  public Future<Iterator<Node>,VfsError> iterator() {
    return iterator(getKey());
  }

  /**
   * The path is a key prefix given to the client; each listed key is wrapped as a RelativePath
   * from the container root, not from this directory.
   */
  public Future<Iterator<Node>,VfsError> iterator(String path) {
    try {
      final Iterator<String> iterator = mClient.list(mContainer, path);
      // An empty listing short-cuts to an empty iterator instead of the mapping wrapper.
      if (!iterator.hasNext()) {
        return new VfsPromise<Iterator<Node>>().setSuccess(Collections.emptyIterator());
      }
      // Mapping is lazy and shares the client's iterator, so the result can be walked only once.
      return new VfsPromise<Iterator<Node>>().setSuccess(new Iterator<Node>() {
        @Override
        public boolean hasNext() {
          return iterator.hasNext();
        }

        @Override
        public Node next() {
          final String nextKey = iterator.next();
          // A trailing "/" is what marks a key as a directory; every other key becomes a file.
          if (nextKey.endsWith("/")) {
            return new Node(
                new ContainerBasedObjectStorageDirectory(
                    mClient,
                    mContainer,
                    new RelativePath(nextKey)
                )
            );
          } else {
            return new Node(
                new ContainerBasedObjectStorageFile(
                    mClient,
                    mContainer,
                    new RelativePath(nextKey)
                )
            );
          }
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      });
    } catch (final VfsError vfsError) {
      return new VfsPromise<Iterator<Node>>().setFailure(vfsError);
    }
  }

  @Override
  public Future<Iterator<Directory>,VfsError> directoryIterator() {
    Promise<Iterator<Directory>,VfsError> promise = new VfsPromise<>();
    iterator().addListener(
        new FutureFailureListener<>(
            promise,
            new FutureFailureListener.FutureSuccessHandler<Iterator<Directory>, Iterator<Node>,
                VfsError>() {
              @Override
              public void handle(
                  Promise<Iterator<Directory>,VfsError> promise,
                  final Iterator<Node> value) {
                promise.setSuccess(new Iterator<Directory>() {
                  // Lookahead slot: it holds the next directory found, or null when none is
                  // buffered yet.
                  Directory mNext = null;

                  @Override
                  public boolean hasNext() {
                    // The source is advanced past files only while the slot is empty, so repeated
                    // hasNext calls do not skip entries.
                    if (mNext == null) {
                      while (value.hasNext()) {
                        final Node node = value.next();
                        if (node.isDirectory()) {
                          mNext = node.getDirectory();
                          break;
                        }
                      }
                    }
                    return (mNext != null);
                  }

                  @Override
                  public Directory next() {
                    // next fills the slot through hasNext and throws a RuntimeException once no
                    // directory remains.
                    hasNext();
                    if (mNext == null) {
                      throw new RuntimeException();
                    }
                    final Directory next = mNext;
                    mNext = null;
                    return next;
                  }

                  @Override
                  public void remove() {
                    throw new UnsupportedOperationException();
                  }
                });
              }
            })
    );
    return promise;
  }

  @Override
  public Future<Iterator<File>,VfsError> fileIterator() {
    Promise<Iterator<File>,VfsError> promise = new VfsPromise<>();
    iterator().addListener(
        new FutureFailureListener<>(
            promise,
            new FutureFailureListener.FutureSuccessHandler<Iterator<File>, Iterator<Node>,
                VfsError>() {
              @Override
              public void handle(
                  Promise<Iterator<File>,VfsError> promise,
                  final Iterator<Node> value) {
                promise.setSuccess(new Iterator<File>() {
                  // Same lookahead scheme as the directory iterator, but it keeps files and skips
                  // directories.
                  File mNext = null;

                  @Override
                  public boolean hasNext() {
                    if (mNext == null) {
                      while (value.hasNext()) {
                        Node node = value.next();
                        if (node.isFile()) {
                          mNext = node.getFile();
                          break;
                        }
                      }
                    }
                    return (mNext != null);
                  }

                  @Override
                  public File next() {
                    hasNext();
                    if (mNext == null) {
                      throw new RuntimeException();
                    }
                    final File next = mNext;
                    mNext = null;
                    return next;
                  }

                  @Override
                  public void remove() {
                    throw new UnsupportedOperationException();
                  }
                });
              }
            })
    );
    return promise;
  }

  @Override
  public Future<WriteInfo,VfsError> copy(Directory destinationDirectory) {
    return VfsUtils.copy(this, destinationDirectory);
  }

  @Override
  public Future<Boolean,VfsError> isEmpty() {
    Promise<Boolean,VfsError> promise = new VfsPromise<>();
    // The check runs on the activity manager; calling syncAndGet there keeps the blocking listing
    // off the caller's thread.
    mClient.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          if (iterator().syncAndGet().hasNext()) {
            promise.setSuccess(false);
          } else {
            promise.setSuccess(true);
          }
        } catch (VfsError error) {
          promise.setFailure(error);
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Void,VfsError> removeContent() {
    Promise<Void,VfsError> promise = new VfsPromise<>();
    mClient.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          // Every key under the marker prefix, as given by listIncludeAll, is streamed straight
          // into the bulk delete; DeleteObjectsFailures is wrapped in a VfsError.
          mClient.deleteObjects(
              mContainer,
              mClient.listIncludeAll(mContainer, getKey())
          );
          promise.setSuccess(null);
        } catch (VfsError vfsError) {
          promise.setFailure(vfsError);
        } catch (DeleteObjectsFailures deleteObjectsFailures) {
          promise.setFailure(new VfsError(deleteObjectsFailures));
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Long,VfsError> size() {
    // Size is reported as 0 without asking the client.
    return new VfsPromise<Long>().setSuccess(0L);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    final ContainerBasedObjectStorageDirectory
        that =
        (ContainerBasedObjectStorageDirectory) o;
    // mPath is derived from the container and the key, so the key fields decide equality; two
    // directories are equal only when they also share the same client.
    return Objects.equals(mClient, that.mClient) &&
        Objects.equals(mPath, that.mPath) &&
        Objects.equals(mContainer, that.mContainer) &&
        Objects.equals(mObjectKey, that.mObjectKey);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mClient, mPath, mContainer, mObjectKey);
  }
}
