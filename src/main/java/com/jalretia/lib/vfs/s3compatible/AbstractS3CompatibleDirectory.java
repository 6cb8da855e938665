package com.jalretia.lib.vfs.s3compatible;

import com.jalretia.lib.SimpleFutureListener;
import com.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.FutureFailureListener;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.utils.IteratorAggregator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nullable;

import org.openzal.zal.lib.Filter;

/**
 * Abstract S3 Compatible Directory, which implements the basic directory operations like rename,
 * copy, remove and retrieve elements.
 */
public abstract class AbstractS3CompatibleDirectory implements Directory {
  /**
   * The path of this directory.
   */
  protected final AbsolutePath mPath;

  /**
   * Constructor, which sets the path.
   *
   * @param path of the directory.
   */
  public AbstractS3CompatibleDirectory(AbsolutePath path) {
    super();
    mPath = path;
  }

  /**
   * Return the name of the directory.
   *
   * @return directory's name in String.
   */
  @Override
  public String getName() {
    return mPath.getName();
  }

  /**
   * Return the path of the directory.
   *
   * @return directory's path.
   */
  @Override
  public AbsolutePath getPath() {
    return mPath;
  }

  /**
   * Return the parent's directory of the current directory.
   *
   * @return parent's directory in a AbstractS3CompatibleDirectory.
   */
  @Nullable
  @Override
  public AbstractS3CompatibleDirectory getParent() {
    // Returns null when this path, taken relative to the root, has no parent; createRecursive
    // tests the same condition before it calls getParent().
    if (getPath().relativeTo(getFS().getRoot().getPath()).hasParent()) {
      AbstractS3CompatibleDirectory parentDirectory =
          getFS().buildDirectoryInstance(getPath().getParent());
      // Hands back the filesystem's own root instance instead of a newly built equal one, so
      // callers get the object that getFS().getRoot() returns.
      if (parentDirectory.equals(getFS().getRoot())) {
        return (AbstractS3CompatibleDirectory) getFS().getRoot();
      }
      return parentDirectory;
    }
    return null;
  }

  /**
   * Method used to obtain the filesystem where the file belongs.
   *
   * @return the filesystem where the file belongs to.
   */
  protected abstract AbstractS3CompatibleFS getFS();

  /**
   * Method used to know if the directory exist in the filesystem.
   *
   * @return a boolean {@link Future<>} representing if the directory exist in the filesystem.
   */
  @Override
  public Future<Boolean, VfsError> exists() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(() -> {
      try {
        // Checks only the directory's marker object key, not whether any keys exist under the
        // prefix.
        promise.setSuccess(getFS().getClient().checkExists(getDirectoryObjectKey()));
      } catch (Exception err) {
        promise.setFailure(VfsError.wrapIfNeeded(err));
      }
    }, "Directory exists " + getClass().getSimpleName());
    return promise;
  }

  /**
   * Method used to know if the directory is possible to read or not.
   *
   * @return a boolean {@link Future<>} representing if the directory is possible to read.
   */
  @Override
  public Future<Boolean, VfsError> isReadable() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(() -> {
      try {
        // Reports whether the root exists, not this directory; isWriteable answers the same way.
        promise.setSuccess(getFS().getRoot().exists().syncAndGet());
      } catch (Exception err) {
        promise.setFailure(VfsError.wrapIfNeeded(err));
      }
    });
    return promise;
  }

  /**
   * Method used to know if the directory is possible to write or not.
   *
   * @return a boolean {@link Future<>} representing if the directory is possible to write.
   */
  @Override
  public Future<Boolean, VfsError> isWriteable() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(() -> {
      try {
        promise.setSuccess(getFS().getRoot().exists().syncAndGet());
      } catch (Exception err) {
        promise.setFailure(VfsError.wrapIfNeeded(err));
      }
    });
    return promise;
  }

  /**
   * Method used to know if the directory is possible to execute something in the directory.
   *
   * @return a boolean {@link Future<>} representing if the current directory is possible to execute
   * something.
   */
  @Override
  public Future<Boolean, VfsError> isExecutable() {
    // Always true, with no request to the store.
    return new VfsPromise<Boolean>().setSuccess(true);
  }

  /**
   * Method used to obtain a child directory with the current directory as parent.
   *
   * @param name of the child directory.
   *
   * @return a new Directory which contains the current directory as parent.
   */
  @Override
  public Directory resolveDirectory(String name) {
    // Any slash is rejected, including a multi-segment relative name such as "a/b"; use
    // resolveDirectory(RelativePath) for those.
    if (name.contains("/")) {
      throw new RuntimeException("Cannot resolve directory with absolute path");
    }
    return getFS().buildDirectoryInstance(getPath().addChild(name));
  }

  /**
   * Method used to obtain a descendant directory of the current directory.
   *
   * @param path to the descendant from the current directory.
   *
   * @return a new Directory which has the current directory as ancestor.
   */
  @Override
  public Directory resolveDirectory(RelativePath path) {
    AbsolutePath directoryPath = getPath();
    for (String p : path) {
      directoryPath = directoryPath.addChild(p);
    }

    return getFS().buildDirectoryInstance(directoryPath);
  }

  /**
   * Method used to obtain a File below the current directory.
   *
   * @param path of the file relative to the current directory.
   *
   * @return a new File which will be below the current directory.
   */
  @Override
  public File resolveFile(RelativePath path) {
    AbsolutePath directoryPath = getPath();
    for (String p : path) {
      directoryPath = directoryPath.addChild(p);
    }

    return getFS().buildFileInstance(directoryPath);
  }

  /**
   * Method used to obtain a File in the current directory.
   *
   * @param name of the new File which will be created in the current directory.
   *
   * @return a new File which will be in the current directory.
   */
  @Override
  public File resolveFile(String name) {
    if (name.contains("/")) {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return getFS().buildFileInstance(getPath().addChild(name));
  }

  /**
   * Method used to create the current directory.
   *
   * @return a {@link Future<>} representing a new AbstractS3CompatibleDirectory which is the
   *     directory created, which will provide access to the new directory if it exist in the
   *     filesystem.
   */
  @Override
  public Future<AbstractS3CompatibleDirectory, VfsError> create() {
    Promise<AbstractS3CompatibleDirectory, VfsError> promise = new VfsPromise<>();
    try {
      // The root's key is "", so creating the root succeeds without touching any object; every
      // other directory key ends in "/" and has at least two characters.
      if (getDirectoryKey().length() > 1) {
        AbstractS3CompatibleDirectory directory = this;
        getFS().getActivityManager().addActivity(() -> {
          try {
            // Creating a directory means writing an empty marker object at its object key.
            getFS().getClient().touch(getDirectoryObjectKey());
            promise.setSuccess(directory);
          } catch (Exception err) {
            promise.setFailure(new VfsError(err));
          }
        });
      } else {
        promise.setSuccess(this);
      }
    } catch (Throwable err) {
      // Catches failures raised on the calling thread, such as building the key or queuing the
      // activity, so they go to the promise instead of the caller.
      promise.setFailure(VfsError.wrapIfNeeded(err));
    }
    return promise;
  }

  /**
   * Method used to create a directory chain from the current directory. Given a chain of parent
   * directories with this last parent directory, if some parent directory doesn't exist in the
   * filesystem, it should be created. This recursivelly process should continue until all the
   * parent directories should exists in the filesystem.
   *
   * @return a {@link Future<>} representing the last directory created (current directory) which
   *     provide access to the new directory if it exist in the filesystem.
   */
  @Override
  public Future<AbstractS3CompatibleDirectory, VfsError> createRecursive() {
    Promise<AbstractS3CompatibleDirectory, VfsError> promise = new VfsPromise<>();
    // Parents are created before this directory, from the top down. A parent failure reaches the
    // promise through the failure listener, and this directory is then not created.
    if (getPath().relativeTo(getFS().getRoot().getPath()).hasParent()) {
      getParent().createRecursive().addListener(
          new FutureFailureListener<>(promise, (createPromise, createResult) -> {
            try {
              // Blocks the listener thread until this directory's own create() finishes.
              createPromise.setSuccess(create().syncAndGet());
            } catch (VfsError err) {
              createPromise.setFailure(err);
            }
          })
      );
    } else {
      create().addListener(new SimpleFutureListener<>(promise));
    }
    return promise;
  }

  /**
   * Method used to check if an object equals to the current directory.
   *
   * @return a boolean representing that the directories are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    AbstractS3CompatibleDirectory that = (AbstractS3CompatibleDirectory) o;

    // Equality needs the same filesystem and path. hashCode uses only the path, which still agrees
    // with equals.
    if (getFS() != null ? !getFS().equals(that.getFS()) : that.getFS() != null) {
      return false;
    }
    return Objects.equals(mPath, that.mPath);


  }

  /**
   * Method used to obtain the hashcode of this directory.
   *
   * @return the hashcode of this directory.
   */
  @Override
  public int hashCode() {
    return Objects.hash(mPath);
  }

  /**
   * Method used to remove the directory if it is empty.
   *
   * @return a {@link Future<>} representing when the directory was removed if it was empty.
   */
  @Override
  public Future<Void, VfsError> removeIfEmpty() {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    try {
      // Runs on the caller's thread and blocks on the listing. Only the directory's own marker
      // object is deleted.
      Iterator<Node> iterator = iterator().syncAndGet();
      if (iterator.hasNext()) {
        throw new VfsError(new IOException(getPath().toString() + " is not empty."));
      }
      ZELog.powerstore.debug("Remove empty directory " + getDirectoryKey() + ".");
      getFS().getClient().delete(getDirectoryObjectKey());
      promise.setSuccess(null);
    } catch (Exception err) {
      promise.setFailure(VfsError.wrapIfNeeded(err));
    }
    return promise;
  }

  /**
   * Method used to remove the directory and all of its contents.
   *
   * @return a {@link Future<>} representing when the directory with all of its contents were
   *     removed.
   */
  @Override
  public Future<Void, VfsError> removeRecursive() {
    return removeAllSubKeys(true);
  }

  /**
   * Filter the iterator to remove the key representing this directory. This allow access to the
   * iterator without the directory key itself.
   *
   * @param iterator being filtered.
   *
   * @return a filtered iterator without the directory key itself.
   */
  protected Iterator<String> filterIteratorDirectoryObjectKey(Iterator<String> iterator) {
    Iterator<String> result = iterator;
    // In this class both keys are equal and the iterator is returned unchanged. The filter only
    // applies when a subclass returns a different object key.
    if (!getDirectoryKey().equals(getDirectoryObjectKey())) {
      result = new FilteredIterator<>(new Filter<String>() {
        @Override
        public boolean filterOut(String itemInfo) {
          // Drops every key that ends with the object key.
          return itemInfo.endsWith(getDirectoryObjectKey());
        }

        @Override
        public void setChildFilter(Filter<String> filter) {

        }
      }, iterator);
    }
    return result;
  }

  /**
   * Method used to return the {@link Iterator<>} of the directory.
   *
   * @return a {@link Future<>} representing the {@link Iterator<Node>} of the directory.
   */
  @Override
  public Future<Iterator<Node>, VfsError> iterator() {
    Promise<Iterator<Node>, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(
        () -> {
          Iterator<String> objectIterator;
          try {
            objectIterator = filterIteratorDirectoryObjectKey(
                getFS().getClient().getKeysWithPrefix(getDirectoryKey())
            );
          } catch (Exception err) {
            promise.setFailure(VfsError.wrapIfNeeded(err));
            // Returns so that success is never set after a failure.
            return;
          }
          // Keys are turned into nodes lazily, as the caller iterates.
          promise.setSuccess(new S3CompatibleNodeIterator(objectIterator));
        },
        "AbstractS3Compatible directory iterator " + getDirectoryKey()
    );
    return promise;
  }

  /**
   * Get the correct child path according to the provided path.
   *
   * @param path which we want to access.
   *
   * @return correct child path according to the provided path.
   */
  protected AbsolutePath getChildPath(AbsolutePath path) {
    // Walks up from the given path and returns the ancestor that is a direct child of this
    // directory. Example: with this at /a, /a/b/c/d gives /a/b, and /x/y gives null.
    while (path.hasParent()) {
      if (path.getParent().equals(this.mPath)) {
        return path;
      }
      path = path.getParent();
    }
    return null;
  }

  /**
   * Method used to obtain a new {@link Iterator<Directory>}, which contains all the sub directories
   * of the current directory.
   *
   * @return a {@link Future<>} representing the {@link Iterator<Directory>} of the sub directories.
   */
  @Override
  public Future<Iterator<Directory>, VfsError> directoryIterator() {
    Promise<Iterator<Directory>, VfsError> promise = new VfsPromise<>();
    iterator().addListener(new FutureFailureListener<>(
        promise, (handlePromise, iterator) -> {
      List<Directory> directories = new ArrayList<>();
      // Drains the whole listing into memory before completing.
      while (iterator.hasNext()) {
        Node nextNode = iterator.next();
        if (nextNode.isDirectory()) {
          directories.add(nextNode.getDirectory());
        }
      }
      handlePromise.setSuccess(directories.iterator());
    }
    ));
    return promise;
  }

  /**
   * Method used to obtain a new {@link Iterator<File>}, which contains all the files (but not the
   * files which belongs to the sub directories) of the current directory.
   *
   * @return a {@link Future<>} representing the {@link Iterator<File>} of the current directory.
   */
  @Override
  public Future<Iterator<File>, VfsError> fileIterator() {
    Promise<Iterator<File>, VfsError> promise = new VfsPromise<>();
    iterator().addListener(
        new FutureFailureListener<>(promise, (handlePromise, iterator) -> {
          List<File> files = new ArrayList<>();
          while (iterator.hasNext()) {
            Node nextNode = iterator.next();
            if (nextNode.isFile()) {
              files.add(nextNode.getFile());
            }
          }
          handlePromise.setSuccess(files.iterator());
        })
    );
    return promise;
  }

  /**
   * Method used to copy the current directory into the desired directory.
   *
   * @param copy destination directory, containing the copy of the current directory.
   *
   * @return a {@link Future<>} representing the write information obtained from the
   *     copy destination.
   */
  @Override
  public Future<WriteInfo, VfsError> copy(Directory copy) {
    return VfsUtils.copy(this, copy);
  }

  /**
   * Method used to know if the directory is empty or not.
   *
   * @return a {@link Future<>} representing if the directory is empty or not.
   */
  @Override
  public Future<Boolean, VfsError> isEmpty() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();

    iterator().addListener(new FutureFailureListener<>(promise, (handlePromise, iterator) -> {
      // Only the first element is read.
      handlePromise.setSuccess(!iterator.hasNext());
    }));

    return promise;
  }

  /**
   * Method used to remove all the contents inside the current directory, avoiding to remove the
   * directory itself.
   *
   * @return a {@link Future<>} representing when the contents inside the current directory has been
   *     removed.
   */
  @Override
  public Future<Void, VfsError> removeContent() {
    return removeAllSubKeys(false);
  }

  /**
   * Method used to remove all the keys of the current directory.
   *
   * @param includeSelf define if the removal operation should remove the directory own key.
   *
   * @return a {@link Future<>} representing when the keys were removed depending if the self
   *     directory key should be removed or not.
   */
  protected Future<Void, VfsError> removeAllSubKeys(boolean includeSelf) {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    exists().addListener(new FutureFailureListener<>(promise, (handlePromise, exists) -> {
      // The keys under the prefix are listed and deleted even when the marker object is missing;
      // the marker itself is only appended when it exists.
      try {
        Iterator<String> keys = getFS().getClient().getKeysWithPrefixIncludeAllSubKeys(
            getDirectoryKey()
        );
        if (includeSelf && exists) {
          // The directory's own object key is appended after all of its sub keys, so it is
          // deleted last.
          keys = new IteratorAggregator<>(keys, Collections.singletonList(getDirectoryObjectKey())
              .iterator());
        } else {
          keys = filterIteratorDirectoryObjectKey(keys);
        }
        getFS().getClient().delete(keys);
        handlePromise.setSuccess(null);
      } catch (Exception err) {
        handlePromise.setFailure(VfsError.wrapIfNeeded(err));
      }
    }));
    return promise;
  }

  /**
   * Return the directory key of the current directory.
   *
   * @return directory key in String.
   */
  public String getDirectoryKey() {
    return getDirectoryKey(mPath);
  }

  /**
   * Return the directory object key of the current directory.
   *
   * @return directory object key in String.
   */
  public String getDirectoryObjectKey() {
    // Public and non-final, so subclasses may point the marker object at a different key; several
    // methods compare the two keys.
    return getDirectoryKey();
  }

  /**
   * Method used to get the directory key according to a {@link AbsolutePath}.
   *
   * @return the directory key which its path is the same as the param.
   */
  public static String getDirectoryKey(AbsolutePath mPath) {
    // The root maps to "". Any other path maps to its relative form plus "/", e.g. /a/b gives
    // "a/b/".
    return mPath.toString().equals("/") ? "" : (mPath.toRelative().toString() + "/");
  }

  /**
   * Method used to retrieve the size of the directory (in this case is always 0).
   *
   * @return always 0 because it is not applicable to AbstractS3Compatible directories.
   */
  @Override
  public Future<Long, VfsError> size() {
    return new VfsPromise<Long>().setSuccess(0L);
  }

  /**
   * Inner class to iterate in other AbstractS3Compatible directories.
   */
  protected class S3CompatibleNodeIterator implements Iterator<Node> {
    /**
     * One-element lookahead. hasNext() may consume keys from the underlying iterator to fill it.
     */
    private Node mNext = null;
    private final Iterator<String> mObjectIterator;

    public S3CompatibleNodeIterator(Iterator<String> objectIterator) {
      super();
      mObjectIterator = objectIterator;
    }

    @Override
    public boolean hasNext() {
      return mNext != null || readNext();
    }

    @Override
    public Node next() {
      try {
        if (mNext == null && !readNext()) {
          throw new NoSuchElementException();
        }
        return mNext;
      } finally {
        // Cleared even when NoSuchElementException is thrown, so each node is handed out at most
        // once.
        mNext = null;
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Method in charge to fulfill the mNext attribute with the next element of the iterator.
     *
     * @return a boolean representing if the mNext attribute could be fulfilled.
     */
    private boolean readNext() {
      while (mObjectIterator.hasNext()) {
        String nextKey = mObjectIterator.next();
        // Store keys have no leading slash; one is added to build an absolute path.
        AbsolutePath nextPath = new AbsolutePath("/" + nextKey);
        if (nextPath.hasParent()
            && nextPath.getParent().equals(AbstractS3CompatibleDirectory.this.mPath)) {
          // For a direct child, a key without a trailing "/" is a file and a key ending in "/" is
          // a directory.
          if (!nextKey.endsWith("/")) {
            File file = resolveFile(nextPath.getName());
            mNext = new Node(file);
            return true;
          }
          Directory directory = resolveDirectory(nextPath.getName());
          mNext = new Node(directory);
          return true;
        }
        // A deeper key yields the direct child directory that contains it. Each such key produces
        // its own node, and repeats are not collapsed here.
        if (getChildPath(nextPath) != null) {
          Directory directory = resolveDirectory(getChildPath(nextPath).getName());
          mNext = new Node(directory);
          return true;
        }
      }
      return false;
    }
  }
}
