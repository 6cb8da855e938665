/*
 * Maps virtual-filesystem directories onto an S3-style bucket, where a directory is only a key
 * prefix ending in "/" and the root is the empty prefix. Path resolution only builds child paths
 * and hands them to the subclass factories createDirectory and createFile, without touching the
 * store. Store work runs as activities on the filesystem's activity manager and reports through
 * VfsPromise futures. Listing walks the client's key iterator lazily and turns each key into a
 * direct child node, making virtual directories for deeper keys. Emptiness checks, filtered
 * listings and removal are built on iterator() and exists().
 */
package com.tordara.jalretia.lib.vfs.s3compatible;

import com.tordara.jalretia.lib.IteratorAggregator;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.FutureFailureListener;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.future.SimpleFutureListener;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

public abstract class AbstractS3CompatibleDirectory
  implements Directory {

  protected abstract AbstractS3CompatibleDirectory createDirectory(AbsolutePath path);
  protected abstract AbstractS3CompatibleFile createFile(AbsolutePath path);

  protected abstract AbstractS3CompatibleFS getFS();

  /**
   * Absolute path of this directory; getDirectoryKey derives the key prefix from it, and the
   * listing compares each key's parent against it.
   */
  protected final AbsolutePath mPath;

  /**
   * Subclass hook that writes the marker object for a directory key; create() passes the
   * trailing-slash key and never calls it for the root.
   */
  protected abstract void create(String key);

  public AbstractS3CompatibleDirectory(AbsolutePath path) {
    mPath = path;
  }

  @Override
  public String getName() {
    return mPath.getName();
  }

  @Override
  public AbsolutePath getPath() {
    return mPath;
  }

  @Nullable
  @Override
  public AbstractS3CompatibleDirectory getParent() {
    // A parent is returned only when the path, taken relative to the filesystem root, has one;
    // otherwise the result is null, and createRecursive stops climbing at that point.
    if(getPath().relativeTo(
        this.getFS().getRoot().getPath()
    ).hasParent()) {
      return createDirectory(getPath().getParent());
    }
    return null;
  }

  @Override
  public Future<Boolean, VfsError> isReadable() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();

    // The check runs later as an activity; any exception, including one from the blocking wait
    // below, becomes a failure of the returned promise.
    getFS().getActivityManager().addActivity(() -> {
      try {
        // S3 directories only exists as an abstraction since there often is
        // no file with the directory matching its name.
        // We check the availability of the root directory
        // with the assumption that if we can, we can read files.
        ZELog.powerstore.debug("Check "+getDirectoryKey()+" readable.");
        promise.setSuccess(getFS().getRoot().exists().syncAndGet());
      } catch (Exception e) {
        promise.setFailure(e);
      }
    });

    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isWriteable() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();

    // Same probe as isReadable: only the root's existence is checked, and nothing is written to
    // find out whether writing works.
    getFS().getActivityManager().addActivity(() -> {
      try {
        ZELog.powerstore.debug("Check "+getDirectoryKey()+" writable.");
        // Check availability on root
        promise.setSuccess(getFS().getRoot().exists().syncAndGet());
      } catch (Exception e) {
        promise.setFailure(e);
      }
    });

    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isExecutable() {
    // Completes at once with true, without asking the store.
    return new VfsPromise<Boolean>().setSuccess(true);
  }

  @Override
  public Directory resolveDirectory(String subPath) {
    // Accepts a single name only; a value such as "a/b" throws, so multi-level lookups must use
    // the RelativePath overload.
    if(subPath.contains("/"))
      throw new RuntimeException("Cannot resolve directory with " +
          "absolute path");

    return createDirectory(getPath().addChild(subPath));
  }

  @Override
  public Directory resolveDirectory(RelativePath relativePath) {
    AbsolutePath path = getPath();
    // Appends each element in order, e.g. /data with [x, y] gives /data/x/y; the store is not
    // contacted, so the result may not exist.
    for(String elem: relativePath) {
      path = path.addChild(elem);
    }
    return createDirectory(path);
  }

  @Override
  public File resolveFile(RelativePath relativePath) {
    AbsolutePath path = getPath();
    for(String elem: relativePath) {
      path = path.addChild(elem);
    }
    return createFile(path);
  }

  @Override
  public File resolveFile(String fileName) {
    if(fileName.contains("/"))
      throw new RuntimeException("Cannot resolve file with " +
          "absolute path");

    return createFile(getPath().addChild(fileName));
  }

  @Override
  public Future<AbstractS3CompatibleDirectory, VfsError> create() {
    Promise<AbstractS3CompatibleDirectory, VfsError> promise = new VfsPromise<>();

    // Errors thrown while computing the key or scheduling the activity are caught here, so the
    // caller always gets a future, never an exception.
    try {
      // We consider the root
      // directory to be created already.
      final AbstractS3CompatibleDirectory self = this;
      // The root's key is "" and is treated as already created, so it completes at once; a
      // non-root key such as "a/" holds at least a name plus "/" and is written through the hook.
      if(getDirectoryKey().length() > 1) {
        getFS().getActivityManager().addActivity(() -> {
          try {
            ZELog.powerstore.debug("Create directory "+
                getDirectoryKey()+".");
            create(getDirectoryKey());
            promise.setSuccess(self);
          } catch (Exception e) {
            promise.setFailure(new VfsError(e));
          }
        });
      }else{
        promise.setSuccess(self);
      }
    }catch (Throwable e){
      promise.setFailure(VfsError.wrapIfNeeded(e));
    }
    return promise;
  }

  @Override
  public Future<AbstractS3CompatibleDirectory, VfsError> createRecursive() {
    Promise<AbstractS3CompatibleDirectory, VfsError> promise =
        new VfsPromise<>();
    
    // Below the top level, the parent chain is created first through recursion, and this
    // directory's own create() runs in the callback registered on the parent's future.
    if(getPath().relativeTo(
        this.getFS().getRoot().getPath()
      ).hasParent()){
      getParent().createRecursive().addListener(
          new FutureFailureListener<>(promise, (creationPromise, value) -> {
            try {
              // Waits on this directory's create() inside the callback and moves its result or
              // VfsError into the outer promise.
              creationPromise.setSuccess(create().syncAndGet());
            } catch (VfsError err){
              creationPromise.setFailure(err);
            }
          })
      );
    }else{
      // At the top level there is no parent to create, so the result of create() is passed
      // straight through.
      create().addListener(new SimpleFutureListener<>(promise));
    }

    return promise;
  }

  @Override
  public Future<Void, VfsError> removeIfEmpty() {
    Promise<Void, VfsError> promise = new VfsPromise<>();

    try {
      // Unlike the other operations, this blocks the calling thread on the listing and deletes
      // synchronously, not through the activity manager.
      Iterator<Node> iterator = iterator().syncAndGet();
      if (!iterator.hasNext()) {
        ZELog.powerstore.debug("Remove empty directory "+getDirectoryKey()+".");
        // Only the directory's own marker key is deleted.
        getFS().getClient().delete(getDirectoryKey());
        promise.setSuccess(null);
      }else{
        // Thrown so that the catch below reports the non-empty directory as a failed future
        // instead of letting it propagate.
        throw new VfsError(new IOException(getPath().toString()+" is not empty."));
      }
    } catch (Exception e) {
      promise.setFailure(e);
    }

    return promise;
  }

  @Override
  public Future<Void, VfsError> removeRecursive() {
    // Deletes every key under the prefix and then this directory's own key as well.
    return removeAllSubKeys(/* also remove self */ true);
  }

  @Override
  public Future<Iterator<Node>, VfsError> iterator() {
    Promise<Iterator<Node>, VfsError> promise = new VfsPromise<>();

    // Only fetching the key iterator happens inside the activity; a failure there fails the
    // promise, while later reads happen on whichever thread consumes the returned iterator.
    getFS().getActivityManager().addActivity(() -> {

      final Iterator<String> objectIterator;
      try {
        // Non-recursive prefix listing (includeAllSubKeys false) over this directory's key.
        objectIterator = getFS().getClient()
          .getKeysWithPrefix(getDirectoryKey());
      } catch (Exception e) {
        promise.setFailure(e);
        return;
      }
      promise.setSuccess(
        new Iterator<Node>() {
          // One-element lookahead buffer; null means nothing is buffered yet.
          private Node mNext = null;

          @Override
          public boolean hasNext() {
            // Repeated calls do not consume anything, because a read element waits in mNext until
            // next() takes it.
            return mNext != null || readNext();
          }

          @Override
          public Node next() {
            try {
              if (mNext == null) {
                if(!readNext()){
                  throw new NoSuchElementException();
                }
              }
              return mNext;
            } finally {
              // Clearing in finally means each buffered node is handed out once, and the buffer is
              // also reset when NoSuchElementException is thrown.
              mNext = null;
            }
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }

          private boolean readNext() {
            while (objectIterator.hasNext()) {
              String nextKey = objectIterator.next();
              // Keys have no leading slash, so one is added to compare with mPath, e.g. key
              // "a/b.txt" becomes /a/b.txt, whose parent /a matches a directory at /a.
              AbsolutePath nextPath = new AbsolutePath("/" + nextKey);

              // Check if we have the current file as a sub-resource
              if(nextPath.hasParent() && nextPath
                  .getParent().equals(mPath)) {
                // Our current directory is the direct parent: lets' serve that
                if(!nextKey.endsWith("/")){
                  File childFile = resolveFile
                      (nextPath.getName());
                  mNext = new Node(childFile);
                  return true;
                }else{
                  // object is a directory
                  Directory
                      directory = resolveDirectory(nextPath.getName());
                  mNext = new Node(directory);
                  return true;
                }

              }else{
                // Our current directory is not the direct parent: let's create a virtual directory if needed.
                if(getChildPath(nextPath) != null){
                  Directory directory = resolveDirectory(getChildPath(nextPath).getName());
                  mNext = new Node(directory);
                  return true;
                }
              }
            }

            // We could not find a next element
            return false;
          }
        });
    });

    return promise;
  }

  /**
   * Walks up from the given path until its parent equals mPath and returns that ancestor, e.g.
   * /a/b/c under /a gives /a/b; returns null if mPath is not an ancestor.
   */
  private AbsolutePath getChildPath(AbsolutePath path) {
    while(path.hasParent()) {
      if(path.getParent().equals(mPath))
        return path;

      path = path.getParent();
    }
    return null;
  }

  @Override
  public Future<Iterator<Directory>, VfsError> directoryIterator() {
    Promise<Iterator<Directory>, VfsError> promise = new VfsPromise<>();
    // Drains the whole listing into a list and keeps only directory nodes, so memory grows with
    // the number of children.
    iterator().addListener(new FutureFailureListener<>(promise,
        (handlePromise, nodeIterator) -> {
      List<Directory> directories = new ArrayList<>();
      while(nodeIterator.hasNext()){
        Node node = nodeIterator.next();
        if(node.isDirectory()){
          directories.add(node.getDirectory());
        }
      }
      handlePromise.setSuccess(directories.iterator());
    }));
    return promise;
  }

  @Override
  public Future<Iterator<File>, VfsError> fileIterator() {
    Promise<Iterator<File>, VfsError> promise = new VfsPromise<>();
    // Same draining as directoryIterator, but keeps only file nodes.
    iterator().addListener(new FutureFailureListener<>(promise,
        (handlePromise, nodeIterator) -> {
          List<File> files = new ArrayList<>();
          while(nodeIterator.hasNext()){
            Node node = nodeIterator.next();
            if(node.isFile()){
              files.add(node.getFile());
            }
          }
          handlePromise.setSuccess(files.iterator());
        }));
    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> copy(Directory copy) {
    return VfsUtils.copy(this, copy);
  }

  @Override
  public Future<Boolean, VfsError> isEmpty() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    // Only the first element is read, so a directory with any child is reported as non-empty
    // without listing the rest.
    iterator().addListener(new FutureFailureListener<>(promise,
        (handlePromise, iterator) -> handlePromise.setSuccess(!iterator.hasNext())));
    return promise;
  }

  @Override
  public Future<Void, VfsError> removeContent() {
    return removeAllSubKeys(false);
  }

  /**
   * A directory that does not exist completes with success and nothing is deleted. Otherwise all
   * keys under the prefix are listed recursively and passed as one iterator to the client's bulk
   * delete.
   */
  private Future<Void, VfsError> removeAllSubKeys(boolean includeSelf) {
    Promise<Void, VfsError> promise = new VfsPromise<>();

    exists().addListener(new FutureFailureListener<>(promise,
        (handlePromise, exists) -> {
      if(exists){
        try {
          Iterator<String> iterator = getFS().getClient().getKeysWithPrefixIncludeAllSubKeys(getDirectoryKey());

          if(includeSelf) {
            // When the directory itself is to go, its own key is added to the deletion stream
            // through a one-element iterator.
            iterator = new IteratorAggregator<>(
                iterator, Collections.singletonList(getDirectoryKey()).iterator());
          }

          getFS().getClient().delete(iterator);
          handlePromise.setSuccess(null);
        } catch (Exception e) {
          handlePromise.setFailure(e);
        }
      }else{
        handlePromise.setSuccess(null);
      }
    }));

    return promise;
  }

  public String getDirectoryKey() {
    return getDirectoryKey(mPath);
  }

  /**
   * This returns a standardized string to be used as a directory.
   * This is anyway only a matter of aesthetics as folders in s3 can anyway be lists of keys.
   * A / is appended to every directory except the root, which maps to the empty key.
   *
   * @param p directory path to be converted to string
   */
  public static String getDirectoryKey(AbsolutePath p) {
    // Take the absolute path and remove the leading
    // slash to have a relative directory path.
    return p.toString().equals("/")?"":p.toRelative()+"/";
  }


  @Override
  public Future<Long, VfsError> size() {
    // Always reports zero at once, without asking the store.
    return new VfsPromise<Long>().setSuccess(0L);
  }
}
