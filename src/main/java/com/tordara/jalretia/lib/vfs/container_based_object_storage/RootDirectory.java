/*
 * Presents an object store as a directory tree whose root maps to one reserved container,
 * ROOT_CONTAINER. Objects in that container are the root's files, and every other container
 * appears as a child ContainerDirectory. Path resolution treats the first path token as a
 * container name and the remaining tokens as an object path inside that container. Listing and
 * bulk deletion are queued on the client's activity manager and return a VfsPromise that the
 * activity completes later. exists and create call the client directly and return a promise that
 * is already completed. removeRecursive chains on removeContent, so the root container is emptied
 * before it is deleted.
 */
package com.tordara.jalretia.lib.vfs.container_based_object_storage;

import com.tordara.jalretia.lib.filters.Filter;
import com.tordara.jalretia.lib.filters.FilteredIterator;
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
import com.tordara.jalretia.lib.vfs.openio.DeleteObjectsFailures;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

public class RootDirectory extends ContainerBasedObjectStorageDirectory {
  /**
   * Name of the container that holds the root's own files. It is hidden from directory listings,
   * and removeContent empties it but does not delete it.
   */
  public static final String ROOT_CONTAINER = "ZIMBRA_ROOT";

  private final ContainerBasedObjectStorageClient mClient;

  /**
   * The root has an empty name and an empty relative path. mClient keeps a direct reference to the
   * client for the calls below.
   */
  public RootDirectory(ContainerBasedObjectStorageClient client) {
    super(client, "", new RelativePath(""));
    mClient = client;
  }

  @Override
  public ContainerBasedObjectStorageDirectory getParent() {
    // The root has no parent, so walking up from any node ends here with null.
    return null;
  }

  @Override
  public AbsolutePath getPath() {
    return new RootPath();
  }

  @Override
  public Future<Boolean, VfsError> exists() {
    // The root exists exactly when its backing container exists. A VfsError from the client
    // becomes a failed promise instead of propagating.
    try {
      return new VfsPromise<Boolean>().setSuccess(mClient.containerExists("ZIMBRA_ROOT"));
    } catch (VfsError e) {
      return new VfsPromise<Boolean>().setFailure(e);
    }
  }

  @Override
  public File resolveFile(String name) {
    // Only a single name is accepted here, and it is always resolved as an object inside
    // ROOT_CONTAINER.
    if (name.contains("/")) {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return new ContainerBasedObjectStorageFile(mClient, "ZIMBRA_ROOT", new RelativePath(name));
  }

  @Override
  public File resolveFile(RelativePath path) {
    // The first token names a container and the remaining tokens become the object path inside it,
    // so a/b/c gives object b/c in container a. A lone token x falls back to resolveFile(x) and
    // lands in ROOT_CONTAINER. An empty path names no file and throws.
    Iterator<String> tokenIterator = path.iterator();
    if (tokenIterator.hasNext()) {
      String firstToken = tokenIterator.next();
      if (!tokenIterator.hasNext()) {
        return resolveFile(firstToken);
      }
      RelativePath relativePath = new RelativePath(tokenIterator.next());
      while (tokenIterator.hasNext()) {
        relativePath = relativePath.addChild(tokenIterator.next());
      }
      return new ContainerBasedObjectStorageFile(mClient, firstToken, relativePath);
    }
    throw new RuntimeException();
  }

  @Override
  public Future<ContainerBasedObjectStorageDirectory, VfsError> create() {
    try {
      // Creating the root means creating ROOT_CONTAINER. On success the promise yields this root.
      mClient.createContainer("ZIMBRA_ROOT");
      return new VfsPromise<ContainerBasedObjectStorageDirectory>().setSuccess(this);
    } catch (VfsError e) {
      return new VfsPromise<ContainerBasedObjectStorageDirectory>().setFailure(e);
    }
  }

  @Override
  public Future<ContainerBasedObjectStorageDirectory, VfsError> createRecursive() {
    // The root has no ancestors to create, so the recursive form is the same as create.
    return create();
  }

  @Override
  public Directory resolveDirectory(String name) {
    // A plain name resolves to the container of that name, not to a folder inside ROOT_CONTAINER.
    if (name.contains("/")) {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return new ContainerDirectory(mClient, name);
  }

  @Override
  public Directory resolveDirectory(RelativePath relativePath) {
    // The first token picks the container. Any remaining tokens are joined into one relative path
    // and resolved inside that container, so x/y/z becomes directory y/z of container x.
    Iterator<String> iterator = relativePath.iterator();
    if (iterator.hasNext()) {
      ContainerDirectory containerDirectory = new ContainerDirectory(mClient, iterator.next());
      if (!iterator.hasNext()) {
        return containerDirectory;
      }
      RelativePath path = new RelativePath(iterator.next());
      while (iterator.hasNext()) {
        path = path.addChild(iterator.next());
      }
      return containerDirectory.resolveDirectory(path);
    }
    // an empty path resolves to the root itself
    return this;
  }

  @Override
  public Future<Void, VfsError> removeRecursive() {
    // The returned promise is handed to the listener on removeContent's future. Its success
    // handler deletes ROOT_CONTAINER once the content removal has succeeded, and a VfsError from
    // that delete fails the promise.
    Promise<Void, VfsError> promise = new VfsPromise<>();
    removeContent().addListener(new FutureFailureListener(promise,
        new FutureFailureListener.FutureSuccessHandler<Void, Void, VfsError>() {
          @Override
          public void handle(Promise<Void, VfsError> promise, Void value) {
            try {
              mClient.deleteContainer("ZIMBRA_ROOT");
              promise.setSuccess(null);
            } catch (VfsError e) {
              promise.setFailure(e);
            }
          }
        }));
    return promise;
  }

  @Override
  public Future<Void, VfsError> removeContent() {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    // Runs on the activity manager, so the caller gets the pending promise right away.
    // ROOT_CONTAINER is emptied first but left in place, then each other listed container is
    // emptied and deleted. A VfsError or DeleteObjectsFailures in the second phase stops the loop,
    // leaves later containers untouched, and fails the promise; DeleteObjectsFailures is wrapped
    // in a VfsError.
    mClient.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          try {
            // A VfsError aborts the whole removal. Any other exception while emptying the root
            // container also fails the removal. The VfsError catch
            // must stay ahead of the Exception catch.
            if (mClient.containerExists("ZIMBRA_ROOT")) {
              mClient.deleteObjects("ZIMBRA_ROOT", mClient.listIncludeAll("ZIMBRA_ROOT"));
            }
          } catch (VfsError err) {
            throw err;
          } catch (DeleteObjectsFailures failures) {
            throw failures;
          } catch (Exception e) {
            promise.setFailure(new VfsError(e));
            return;
          }
          Iterator<String> containerIterator = mClient.listContainers();
          while (containerIterator.hasNext()) {
            String container = containerIterator.next();
            // The root container is skipped because it was emptied above. removeContent leaves it
            // existing, and only removeRecursive deletes it.
            if (!container.equals("ZIMBRA_ROOT")) {
              mClient.deleteObjects(container, mClient.listIncludeAll(container));
              mClient.deleteContainer(container);
            }
          }
          promise.setSuccess(null);
        } catch (VfsError err) {
          promise.setFailure(err);
        } catch (DeleteObjectsFailures failures) {
          promise.setFailure(new VfsError(failures));
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Iterator<Directory>, VfsError> directoryIterator() {
    Promise<Iterator<Directory>, VfsError> promise = new VfsPromise<>();
    // Container names are listed inside the activity. ROOT_CONTAINER is filtered out because its
    // objects are the root's files, not a subdirectory.
    mClient.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          final Iterator<String> iterator = new FilteredIterator<>(new Filter<String>() {
            @Override
            public boolean filterOut(String itemInfo) {
              return ROOT_CONTAINER.equals(itemInfo);
            }

            @Override
            public void setChildFilter(Filter<String> filter) {
              throw new UnsupportedOperationException();
            }
          }, mClient.listContainers());
          // Wraps the filtered name iterator and builds a ContainerDirectory for a name only when
          // next is called. Removal through the iterator is not supported.
          promise.setSuccess(new Iterator<Directory>() {
            @Override
            public boolean hasNext() {
              return iterator.hasNext();
            }

            @Override
            public Directory next() {
              String container = iterator.next();
              return new ContainerDirectory(mClient, container);
            }

            @Override
            public void remove() {
              throw new UnsupportedOperationException();
            }
          });
        } catch (VfsError err) {
          promise.setFailure(err);
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Iterator<File>, VfsError> fileIterator() {
    try {
      // A missing ROOT_CONTAINER means the root has no files, so an empty iterator is returned
      // rather than a failure.
      if (!mClient.containerExists(ROOT_CONTAINER)) {
        return new VfsPromise<Iterator<File>>()
            .setSuccess(Collections.<File>emptyIterator());
      }
      return new ContainerDirectory(mClient, ROOT_CONTAINER).fileIterator();
    } catch (VfsError err) {
      return new VfsPromise<Iterator<File>>().setFailure(err);
    }
  }

  @Override
  public Future<Iterator<Node>, VfsError> iterator() {
    Promise<Iterator<Node>, VfsError> promise = new VfsPromise<>();
    // Inside the activity, waits for both listings, then yields every directory before any file.
    // next throws once both iterators are exhausted.
    mClient.getActivityManager().addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          // A VfsError from waiting on either listing fails this promise in the catch below.
          final Iterator<Directory> directoryIterator = directoryIterator().syncAndGet();
          final Iterator<File> fileIterator = fileIterator().syncAndGet();
          promise.setSuccess(new Iterator<Node>() {
            @Override
            public boolean hasNext() {
              return directoryIterator.hasNext() || fileIterator.hasNext();
            }

            @Override
            public Node next() {
              if (directoryIterator.hasNext()) {
                return new Node(directoryIterator.next());
              } else if (fileIterator.hasNext()) {
                return new Node(fileIterator.next());
              }
              throw new RuntimeException();
            }

            @Override
            public void remove() {
              throw new UnsupportedOperationException();
            }
          });
        } catch (VfsError err) {
          promise.setFailure(err);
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
    RootDirectory that = (RootDirectory) o;
    // Two roots are equal when they share an equal client, since the root carries no other state.
    // hashCode uses the same field so equal roots hash alike.
    return Objects.equals(mClient, that.mClient);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mClient);
  }
}
