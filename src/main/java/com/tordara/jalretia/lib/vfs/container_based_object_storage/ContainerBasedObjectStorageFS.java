/*
 * Exposes an object store organized into containers as a virtual file system volume, where the
 * first path segment names a container and the rest names an object key inside it. Most calls are
 * passed straight to the client, the root directory is built on each request, and free space is
 * reported as unlimited. Bulk delete runs in three phases. It first walks the requested entries,
 * grouping object keys per container and noting whole containers to drop. It then sends one batch
 * delete per container, and finally deletes the noted containers, collecting every entry that
 * could not be removed.
 */
package com.tordara.jalretia.lib.vfs.container_based_object_storage;

import com.google.common.annotations.VisibleForTesting;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.vfs.openio.DeleteObjectsFailures;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ContainerBasedObjectStorageFS implements ZxVFS {
   /**
    * All storage operations go through this client, and it alone decides equality and hash code.
    */
   private final ContainerBasedObjectStorageClient mClient;
   private final String mVolumeName;
   private final StoreType mStoreType;

   public ContainerBasedObjectStorageFS( ContainerBasedObjectStorageClient client, String volumeName,
                                         StoreType storeType ) {
      mClient = client;
      mVolumeName = volumeName;
      mStoreType = storeType;
   }

   public ActivityManager getActivityManager() {
      return mClient.getActivityManager();
   }

   @Override
   public Directory getRoot() {
      try {
         // Builds the root directory and blocks until it is ready; the VfsError is rethrown
         // unchecked because this interface method declares no checked exception.
         return new RootDirectory(mClient).create().syncAndGet();
      } catch ( VfsError vfsError ) {
         throw new RuntimeException( vfsError );
      }
   }

   @Override
   public long getAvailableSpace() {
      // Reported as unlimited, so any free-space check made before writing always passes.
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
    * Sends every key of one container to the client in a single call and returns the failures
    * carried by DeleteObjectsFailures, or an empty list when the call succeeds. Any other
    * exception propagates to the caller.
    */
   private IContainerList<IContainer> delete( String container, List<String> keys ) {
      try {
         mClient.deleteObjects( container, keys.iterator() );
      } catch ( DeleteObjectsFailures e ) {
         return e.getFailures();
      }

      return new ContainerList<>();
   }

   private boolean isContainer( IContainer entry, AbsolutePath path ) {
      // An entry is a whole container only when it is flagged as a directory and sits directly
      // under the root. For example "/photos" qualifies because its parent "/" has no parent, but
      // "/photos/2020" does not.
      return entry.getOrDefault( "isDirectory", false ) && !path.getParent().hasParent();
   }

   /**
    * Yields the path relative to the container's absolute path, i.e. the segments after the
    * container. A leading "/" is added to the container name only when it is missing.
    */
   private String getPathAsString( AbsolutePath path, String container ) {
      return path
              .relativeTo( new AbsolutePath( ( container.startsWith( "/" ) ? "" : "/" ) + container ) )
              .toString();
   }

   /*
   Build map of objects to remove:
   - entry is an object -> <container, toDeleteList[]>
   - entry is an Object with folder name -> <container, toDeleteList[]>
   - entry is a folder with at least one level -> call listIncludeAll <container, folder>
   - entry is a folder without parent directory -> call deleteContainer
    */
   @Override
   public IContainerList<IContainer> delete( IContainerList<IContainer> files ) {
      // failed collects entries that could not be removed, entries maps each container to the keys
      // to delete, and containers lists the containers to drop after their content is gone.
      IContainerList<IContainer> failed = new ContainerList<>();
      Iterator<IContainer> iterator = files.iterator();
      Map<String, List<String>> entries = new HashMap<>();
      List<String> containers = new ArrayList<>();

      while ( iterator.hasNext() ) {
         IContainer entry = iterator.next();
         // The "path" value must be a string; a missing or non-string value throws here and aborts
         // the whole call.
         AbsolutePath path = new AbsolutePath( ( String ) entry.get("path") );

         List<String> containerContent = new ArrayList<>();
         // A whole container has every object listed, so its content is deleted in the batch phase
         // before the container itself is removed in the last phase.
         if ( this.isContainer( entry, path ) ) {
            String containerName = path.iterator().next();
            try {
               Iterator<String> containerContentIterator = mClient.listIncludeAll( containerName );
               while( containerContentIterator.hasNext() ) {
                  String child = containerContentIterator.next();
                  containerContent.add( child );
               }
            } catch (Exception e) {
               // A listing failure records the entry with the exception message and skips it, so
               // neither its content nor the container is deleted.
               failed.add( entry.put( "message", IContainer.Value.from( e.getMessage() ) ) );
               continue;
            }
            // put replaces any key list already gathered for this container by earlier entries;
            // later entries for the same container append to this list.
            entries.put( containerName, containerContent );
            containers.add( containerName );
            continue;
         }
         // A path with no segments, such as the root itself, is only logged; it is not added to
         // the failed list.
         if ( path.iterator().hasNext() ) {
            String container = path.iterator().next();
            if ( !entries.containsKey( container ) ) {
               entries.put( container, new ArrayList<>() );
            }

            List<String> list = entries.get( container );
            // A deeper directory is expanded into the objects stored under its key prefix.
            if ( entry.getOrDefault( "isDirectory", false ) ) {
               try {
                  String pathToObject = ( String ) entry.get("path");
                  // Example: path "/photos/2020" in container "photos" gives the prefix "/2020"
                  // used for listing and filtering.
                  String prefix = "/" + container;
                  if ( pathToObject.startsWith( prefix ) ) {
                     pathToObject = pathToObject.substring( prefix.length() );
                  }

                  Iterator<String> containerContentIterator = mClient.listIncludeAll(
                      container, pathToObject
                  );
                  while ( containerContentIterator.hasNext() ) {
                     String content = containerContentIterator.next();
                     if ( content.startsWith( pathToObject ) ) {
                        list.add( content );
                     }
                  }
               } catch ( Exception e ) {
                  // This failure adds the entry without a message. Keys already taken from this
                  // directory stay in the list and are still deleted.
                  failed.add( entry );
               }
            } else {
               list.add( getPathAsString( path, container ) );
            }
         } else {
            ZELog.powerstore.warn( "Buolk delete - wrong path " + entry.toJsonString() );
         }
      }

      // Phase two: one batch delete per container, appending any keys the client reports as
      // failed.
      for ( Map.Entry<String, List<String>> entry : entries.entrySet() ) {
          failed.addAll( this.delete( entry.getKey(), entry.getValue() ) );
      }

      // Phase three runs only after every batch, so a container's objects are deleted before the
      // container itself.
      for ( String container : containers ) {
         try {
            mClient.deleteContainer( container );
         } catch ( VfsError vfsError ) {
            // A failed container is reported as a synthetic directory entry whose path is the bare
            // container name.
            failed.add( new Container()
                    .put( "path", IContainer.Value.from( container ) )
                    .put( "isDirectory", IContainer.Value.from( true ) )
            );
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
      // The batch limit comes from the client; delete(files) does not split its batches by it.
      return mClient.getBulkDeleteSize();
   }

   @Override
   public String normalizePath( AbsolutePath path ) {
      // Paths are used verbatim, with no normalization.
      return path.toString();
   }

   @Override
   public ZxVFS subFS( String path ) {
      throw new UnsupportedOperationException();
   }

   /**
    * Nothing to initialize; the client is ready when passed in.
    */
   @Override
   public void startup() {

   }

   public void empty() throws VfsError {
      // Removes every container the client lists. A failure on one container is swallowed, so the
      // loop goes on with the rest; only the listing itself can throw.
      Iterator<String> containers = mClient.listContainers();
      while ( containers.hasNext() ) {
         try {
            mClient.deleteContainer( containers.next() );
         } catch ( Exception ignore ) {}
      }
   }

   @Override
   public boolean equals( Object o ) {
      if ( this == o ) {
         return true;
      }
      if ( o == null || getClass() != o.getClass() ) {
         return false;
      }
      ContainerBasedObjectStorageFS oiofs = ( ContainerBasedObjectStorageFS ) o;
      // Two instances over the same client are equal even if their volume names or store types
      // differ.
      return Objects.equals( mClient, oiofs.mClient );
   }

   @Override
   public int hashCode() {
      return Objects.hash( mClient );
   }

   @VisibleForTesting
   public ContainerBasedObjectStorageClient getClient() {
      return mClient;
   }

    @Override
    public boolean supportCopy() {
       // Direct-copy support is decided by the client.
       return mClient.supportCopy();
    }
}
