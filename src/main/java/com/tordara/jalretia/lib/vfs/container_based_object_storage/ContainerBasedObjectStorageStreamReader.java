/*
 * Reads an object as a stream: the provider given to the base reader downloads the object through
 * the client, wrapped in a buffer, only when the base reader opens it. The size is fetched from
 * the client on the first request and cached.
 */
package com.tordara.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.FileStreamReaderImpl;
import com.jalretia.lib.vfs.VfsError;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class ContainerBasedObjectStorageStreamReader extends FileStreamReaderImpl {
   private final ContainerBasedObjectStorageClient mClient;
   private final String mContainer;
   private final String mObjectKey;
   private long mSize;

   public ContainerBasedObjectStorageStreamReader(
       ActivityManager activityManager, final ContainerBasedObjectStorageClient client,
       final String container, final String objectKey ) {
      super( activityManager, new InputStreamProvider() {
         @Override
         public InputStream open() throws VfsError {
            return new BufferedInputStream( client.download( container, objectKey ) );
         }
      } );

      mClient = client;
      mContainer = container;
      mObjectKey = objectKey;
      // -1 means the size has not been fetched yet; if a fetch throws, it stays -1 and the next
      // call retries.
      mSize = -1;
   }

   @Override
   public long size() throws VfsError {
      if ( mSize == -1 ) {
         mSize = mClient.size( mContainer, mObjectKey );
      }
      return mSize;
   }
}
