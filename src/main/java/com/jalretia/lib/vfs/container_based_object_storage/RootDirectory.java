/*
 * Presents a container-based object store as one directory tree. Files resolved directly under the
 * root live in ROOT_CONTAINER, and every other container appears as a ContainerDirectory child.
 * The resolve methods split a relative path so that its first token names a container, except that
 * a one-token file path names an object in ROOT_CONTAINER. removeContent, directoryIterator and
 * iterator run as activities on the client's activity manager and complete a VfsPromise later.
 * exists, create and fileIterator call the shared client on the calling thread and return promises
 * that are already complete. removeRecursive chains removeContent before it deletes
 * ROOT_CONTAINER.
 */
package com.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.filters.FilteredIterator;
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
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageClient;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageDirectory;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import org.openzal.zal.lib.Filter;

public class RootDirectory extends ContainerBasedObjectStorageDirectory
{

  /**
   * Names the container that holds files placed directly under the root. directoryIterator hides
   * it, and removeContent empties it but keeps it.
   */
  public static final String ROOT_CONTAINER = "ZIMBRA_ROOT";
  private final ContainerBasedObjectStorageClient mClient;

  public RootDirectory( ContainerBasedObjectStorageClient client )
  {
    // The root gets an empty name and an empty relative path; getPath is overridden to return a
    // RootPath instead.
    super(client, "", new RelativePath(""));
    mClient = client;
  }

  @Override
  public ContainerBasedObjectStorageDirectory getParent()
  {
    return null;
  }

  @Override
  public AbsolutePath getPath()
  {
    return new RootPath();
  }

  @Override
  public Future<Boolean, VfsError> exists()
  {
    try
    {
      // Only ROOT_CONTAINER is checked, so the root reports false even when other containers
      // exist.
      return new VfsPromise<Boolean>().setSuccess(mClient.containerExists(ROOT_CONTAINER));
    }
    catch( VfsError error )
    {
      return new VfsPromise<Boolean>().setFailure(error);
    }
  }

  @Override
  public File resolveFile( String name )
  {
    // A single name may not hold "/"; multi-level paths go through resolveFile(RelativePath).
    if( name.contains("/") )
    {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    // The name becomes the object key inside ROOT_CONTAINER; nothing checks that the object
    // exists.
    return new ContainerBasedObjectStorageFile(mClient, ROOT_CONTAINER, new RelativePath(name));
  }

  @Override
  public File resolveFile( RelativePath path )
  {
    // A one-token path such as "x" becomes object "x" in ROOT_CONTAINER. A longer path such as
    // "a/b/c" becomes object "b/c" in container "a". An empty path throws.
    Iterator<String> tokenIterator = path.iterator();
    if( tokenIterator.hasNext() )
    {
      String firstToken = tokenIterator.next();
      if( !tokenIterator.hasNext() )
      {
        return resolveFile(firstToken);
      }

      // The remaining tokens are rebuilt with addChild, starting from the second token, so the
      // container token is left out of the object path.
      RelativePath relativePath = new RelativePath(tokenIterator.next());
      while( tokenIterator.hasNext() )
      {
        relativePath = relativePath.addChild(tokenIterator.next());
      }
      return new ContainerBasedObjectStorageFile(mClient, firstToken, relativePath);

    }
    else
    {
      throw new RuntimeException();
    }
  }

  @Override
  public Future<ContainerBasedObjectStorageDirectory, VfsError> create()
  {
    try
    {
      // Only ROOT_CONTAINER is created, and on success the promise carries this same root.
      mClient.createContainer(ROOT_CONTAINER);
      return new VfsPromise<ContainerBasedObjectStorageDirectory>().setSuccess(this);
    }
    catch( VfsError error )
    {
      return new VfsPromise<ContainerBasedObjectStorageDirectory>().setFailure(error);
    }
  }

  @Override
  public Future<ContainerBasedObjectStorageDirectory, VfsError> createRecursive()
  {
    // The root has no parent to create, so this does the same as create.
    return create();
  }

  @Override
  public Directory resolveDirectory( String name )
  {
    if( name.contains("/") )
    {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    // The name is used directly as a container name.
    return new ContainerDirectory(mClient, name);
  }

  @Override
  public Directory resolveDirectory( RelativePath relativePath )
  {
    Iterator<String> iterator = relativePath.iterator();
    if( iterator.hasNext() )
    {
      // The first token picks the container, and the directory resolves the remaining path itself.
      // For example, "a/b/c" becomes ContainerDirectory "a" resolving "b/c". An empty path returns
      // this root.
      ContainerDirectory containerDirectory = new ContainerDirectory(mClient, iterator.next());
      if( !iterator.hasNext() )
      {
        return containerDirectory;
      }

      RelativePath path = new RelativePath(iterator.next());
      while( iterator.hasNext() )
      {
        path = path.addChild(iterator.next());
      }
      return containerDirectory.resolveDirectory(path);
    }
    else
    {
      return this;
    }
  }

  @Override
  public Future<Void, VfsError> removeRecursive()
  {
    final Promise<Void, VfsError> promise = new VfsPromise<Void>();
    // The success handler runs only after removeContent succeeds, so ROOT_CONTAINER has been
    // emptied before it is deleted.
    removeContent().addListener(new FutureFailureListener<Void, Void, VfsError>(
        promise,
        new FutureFailureListener.FutureSuccessHandler<Void, Void, VfsError>()
        {
          @Override
          public void handle( Promise<Void, VfsError> promise, Void value )
          {
            try
            {
              mClient.deleteContainer(ROOT_CONTAINER);
              promise.setSuccess(null);
            }
            catch( VfsError error )
            {
              promise.setFailure(error);
            }
          }
        }
    ));
    return promise;
  }

  @Override
  public Future<Void, VfsError> removeContent()
  {
    final Promise<Void, VfsError> promise = new VfsPromise<Void>();
    // The work is queued as an activity and the promise is returned at once, so callers must wait
    // on it for the outcome.
    mClient.getActivityManager().addActivity(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // A VfsError from ROOT_CONTAINER is rethrown so that it fails the promise. Any other
          // exception is swallowed only if ROOT_CONTAINER no longer exists, and clearing goes on
          // with the other containers.
          try
          {
            if( mClient.containerExists(ROOT_CONTAINER) )
            {
              // listIncludeAll supplies every object name in ROOT_CONTAINER; its objects are
              // deleted but the container stays.
              mClient.deleteObjects(ROOT_CONTAINER, mClient.listIncludeAll(ROOT_CONTAINER));
            }
          }
          catch( VfsError err )
          {
            throw err;
          }
          catch( Exception e )
          {
            //It's ok if the ROOT_CONTAINER does not exists.
            if( mClient.containerExists(ROOT_CONTAINER) )
            {
              throw new VfsError(e);
            }
          }

          // Each other container is emptied and then deleted, in listing order. A failure ends the
          // loop, leaves later containers untouched, and fails the promise.
          Iterator<String> containerIterator = mClient.listContainers();
          while( containerIterator.hasNext() )
          {
            String container = containerIterator.next();
            if( !container.equals(ROOT_CONTAINER) )
            {
              mClient.deleteObjects(container, mClient.listIncludeAll(container));
              mClient.deleteContainer(container);
            }
          }
          promise.setSuccess(null);
        }
        catch( VfsError err )
        {
          promise.setFailure(err);
        }
        catch( DeleteObjectsFailures failures )
        {
          // Failures from deleteObjects are wrapped into a VfsError, so the promise only ever
          // fails with VfsError.
          promise.setFailure(new VfsError(failures));
        }
      }
    });
    return promise;
  }

  @Override
  public Future<Iterator<Directory>, VfsError> directoryIterator()
  {
    final Promise<Iterator<Directory>, VfsError> promise = new VfsPromise<Iterator<Directory>>();
    mClient.getActivityManager().addActivity(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // ROOT_CONTAINER is filtered out of the container listing because its objects are
          // reported by fileIterator, not as a subdirectory.
          final Iterator<String> iterator = new FilteredIterator<>(new Filter<String>()
          {
            @Override
            public boolean filterOut( String itemInfo )
            {
              return ROOT_CONTAINER.equals(itemInfo);
            }

            @Override
            public void setChildFilter( Filter<String> filter )
            {
              throw new UnsupportedOperationException();
            }
          }, mClient.listContainers());

          // The returned iterator builds a ContainerDirectory for each container name only when
          // next is called.
          promise.setSuccess(new Iterator<Directory>()
          {
            @Override
            public boolean hasNext()
            {
              return iterator.hasNext();
            }

            @Override
            public Directory next()
            {
              String container = iterator.next();
              return new ContainerDirectory(mClient, container);
            }

            @Override
            public void remove()
            {
              throw new UnsupportedOperationException();
            }
          });
        }
        catch( VfsError err )
        {
          promise.setFailure(err);
        }
      }
    });

    return promise;
  }

  @Override
  public Future<Iterator<File>, VfsError> fileIterator()
  {
    try
    {
      // A missing ROOT_CONTAINER yields an empty iterator rather than a failure. Otherwise the
      // listing is delegated to a ContainerDirectory on ROOT_CONTAINER.
      if( !mClient.containerExists(ROOT_CONTAINER) )
      {
        return new VfsPromise<Iterator<File>>().setSuccess(Collections.<File>emptyIterator());
      }
      return new ContainerDirectory(mClient, ROOT_CONTAINER).fileIterator();
    }
    catch( VfsError err )
    {
      return new VfsPromise<Iterator<File>>().setFailure(err);
    }
  }

  @Override
  public Future<Iterator<Node>, VfsError> iterator()
  {
    final Promise<Iterator<Node>, VfsError> promise = new VfsPromise<Iterator<Node>>();
    mClient.getActivityManager().addActivity(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // Both listings are awaited inside this activity. directoryIterator queues its own
          // activity, so this run blocks until that one completes.
          final Iterator<Directory> directoryIterator = directoryIterator().syncAndGet();
          final Iterator<File> fileIterator = fileIterator().syncAndGet();
          promise.setSuccess(new Iterator<Node>()
          {
            @Override
            public boolean hasNext()
            {
              return directoryIterator.hasNext() || fileIterator.hasNext();
            }

            @Override
            public Node next()
            {
              // All directories are returned before any file. Calling next after both iterators
              // are exhausted throws RuntimeException.
              if( directoryIterator.hasNext() )
              {
                return new Node(directoryIterator.next());
              }
              else if( fileIterator.hasNext() )
              {
                return new Node(fileIterator.next());
              }
              else
              {
                throw new RuntimeException();
              }
            }

            @Override
            public void remove()
            {
              throw new UnsupportedOperationException();
            }
          });
        }
        catch( VfsError err )
        {
          promise.setFailure(err);
        }
      }
    });
    return promise;
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
    {
      return true;
    }
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }
    RootDirectory that = (RootDirectory) o;
    // The path is always RootPath, so two roots are equal exactly when their clients are equal;
    // hashCode uses the same field.
    return Objects.equals(mClient, that.mClient);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mClient);
  }
}
