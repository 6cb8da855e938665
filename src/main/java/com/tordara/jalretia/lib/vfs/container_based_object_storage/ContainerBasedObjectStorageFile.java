/*
 * Represents one stored object as a file, addressed by a container name and an object key. Its
 * absolute path is the container segment followed by the key segments, or the key segments alone
 * when the container carries the special root name. Most operations make a blocking client call
 * and return an already completed promise; create instead completes when the upload of an empty
 * object finishes. Readers and writers come from the client and pass through a stream wrapper.
 * Copy uses a client-side copy when the destination allows a direct copy and otherwise streams
 * bytes, and rename is a copy followed by a remove.
 */
package com.tordara.jalretia.lib.vfs.container_based_object_storage;

import com.tordara.jalretia.lib.WriteInfo;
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

import org.apache.commons.io.input.NullInputStream;

public class ContainerBasedObjectStorageFile implements File {
   private final AbsolutePath mPath;
   private final String mContainer;
   private final RelativePath mObjectKey;

   private final ContainerBasedObjectStorageClient mClient;

   private StreamWrapper mStreamWrapper;

   public ContainerBasedObjectStorageFile(
       ContainerBasedObjectStorageClient client, String containerName, RelativePath objectKey ) {
      mClient = client;

      // An empty container name is stored as "/" and used both as the path segment and as the
      // container name passed to the client.
      containerName = containerName.isEmpty() ? "/" : containerName;
      AbsolutePath path;
      // For the special root name, objects sit directly under the root with no container segment:
      // key "a/b" yields "/a/b" rather than "/<container>/a/b".
      if ( containerName.equals("ZIMBRA_ROOT") ) {
         path = new RootPath();
      } else {
         path = new RootPath().addChild( containerName );
      }
      for ( String pathToken : objectKey ) {
         path = path.addChild( pathToken );
      }

      mPath = path;
      mContainer = containerName;
      mObjectKey = objectKey;
      // Every reader and writer this file returns is passed through this wrapper first.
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
      // The parent is chosen in three cases. For the special root container it is the root
      // directory. For a file directly inside a container, such as "/c/x" whose parent "c" sits
      // under "/", it is that container's directory. Otherwise it is a directory for the key's
      // parent.
      if (mContainer.equals("ZIMBRA_ROOT")) {
         return new RootDirectory(mClient);
      } else if ( mPath.hasParent() && mPath.getParent().getName().equals(mContainer)
			  && mPath.getParent().hasParent() && mPath.getParent().getParent().getName().equals("/")
			){
		  return new ContainerDirectory(mClient, mContainer);
	  }

	  return new ContainerBasedObjectStorageDirectory(
          mClient,
          mContainer,
          mObjectKey.getParent()
	  );
   }

   @Override
   public Future<Boolean, VfsError> exists() {
      Promise<Boolean, VfsError> promise = new VfsPromise<>();
      try {
         // The existence check is a blocking client call, so the returned promise is already
         // complete.
         return promise.setSuccess( mClient.exists( mContainer, mObjectKey.toString() ) );
      } catch ( VfsError e ) {
         return promise.setFailure( e );
      }
   }

   @Override
   public Future<Boolean, VfsError> isReadable() {
      // No permission model applies: a file is readable exactly when it exists.
      return this.exists();
   }

   @Override
   public Future<Boolean, VfsError> isWriteable() {
      // Writeability likewise reduces to existence.
      return this.exists();
   }

   @Override
   public FileStreamWriter openWriterStream() throws VfsError {
      return mStreamWrapper.wrap( mClient.buildFileWriter( mContainer, mObjectKey.toString() ) );
   }

   @Override
   public FileStreamReader openReaderStream() throws VfsError {
      // Checking first makes a missing object fail with FileDoesNotExist for the full path; this
      // costs one extra client call per open.
      if ( !exists().syncAndGet() ) {
         throw new FileDoesNotExist( mPath );
      }
      return mStreamWrapper.wrap( mClient.buildFileReader( mContainer, mObjectKey.toString() ) );
   }

   @Override
   public Future<byte[], VfsError> readAll() {
      return VfsUtils.readAll( this );
   }

   @Override
   public Future<Long, VfsError> size() {
      try {
         return new VfsPromise<Long>()
             .setSuccess( mClient.size( mContainer, mObjectKey.toString() ) );
      } catch ( VfsError e ) {
         return new VfsPromise<Long>().setFailure( e );
      }
   }

   @Override
   public Future<File, VfsError> create() {
      Promise<File, VfsError> promise = new VfsPromise<>();
      File thisFile = this;
      // Creating a file means uploading a zero-length object; the success handler then completes
      // the promise with this file.
      mClient
          .upload( mContainer, mObjectKey.toString(), 0L, new NullInputStream( 0L ) )
          .addListener( new FutureFailureListener<>(
              promise,
              new FutureFailureListener.FutureSuccessHandler<File, Void, VfsError>() {
                 @Override
                 public void handle( Promise<File, VfsError> promise, Void value ) {
                    promise.setSuccess( thisFile );
                 }
              }
          ) );

      return promise;
   }

   @Override
   public Future<Void, VfsError> remove() {
      try {
         mClient.deleteObject( mContainer, mObjectKey.toString() );
         return new VfsPromise<Void>().setSuccess( null );
      } catch ( VfsError e ) {
         return new VfsPromise<Void>().setFailure( e );
      }
   }

   @Override
   public Future<WriteInfo, VfsError> copy( File destination ) {
      Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
      try {
         // The cast below relies on supportDirectCopy only accepting destinations of this class;
         // any other type would throw ClassCastException.
         if ( VfsUtils.supportDirectCopy( this, destination ) ) {
            ContainerBasedObjectStorageFile containerBasedFileDestination =
                 ( ContainerBasedObjectStorageFile ) destination;
            // Make sure the destination's parent directories exist before copying
            destination.getParent().createRecursive().syncAndGet();
            // The bytes never pass through this process, so the returned write info is a dummy for
            // the destination.
            getClient().copy(
                    mContainer, mObjectKey.toString(),
                    containerBasedFileDestination.mContainer,
                    containerBasedFileDestination.mObjectKey.toString() );
            return promise.setSuccess( new DummyVfsWriteInfo( destination ) );
         } else {
            // Fallback: the bytes are streamed through a reader, which throws FileDoesNotExist if
            // this object is missing.
            return VfsUtils.copy( openReaderStream(), destination, false );
         }
      } catch ( VfsError vfsError ) {
         // Failures from creating the parent directories, the client copy or opening the reader
         // all end up as a failed future.
         return promise.setFailure( vfsError );
      }
   }

   @Override
   public Future<Void, VfsError> rename( String name ) {
      VfsPromise<Void> promise = new VfsPromise<>();
      // The target is a sibling in the same parent. The source is removed only after the copy
      // succeeds, so a failed copy leaves it intact. If the remove fails, both copies remain and
      // the future fails.
      VfsUtils
          .copy( this, getParent().resolveFile( name ) )
          .addListener( new FutureFailureListener<>(
              promise, new FutureFailureListener.FutureSuccessHandler<Void, WriteInfo, VfsError>() {
                 @Override
                 public void handle( Promise<Void, VfsError> promise, WriteInfo value ) {
                    try {
                       ContainerBasedObjectStorageFile.this.remove().syncAndGet();
                       promise.setSuccess( null );
                    } catch ( VfsError err ) {
                       promise.setFailure( err );
                    }
                 }
              }
          ) );
      return promise;
   }

   @Override
   public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
      return new OutputStreamFileWriterWrapper( this.openWriterStream() );
   }

   @Override
   public OutputStreamFileWriterWrapper openOutputStreamWrapper( long filePosition
   ) throws VfsError {
      // Positioned writes are not supported; an object is always written whole.
      throw new UnsupportedOperationException();
   }

   @Override
   public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
      return new InputStreamFileReaderWrapper( this.openReaderStream() );
   }

   @Override
   public Future<Long, VfsError> lastModified() {
      try {
         // The timestamp comes straight from the client, with no caching.
         return new VfsPromise<Long>()
             .setSuccess( mClient.lastModified( mContainer, mObjectKey.toString() ) );
      } catch ( VfsError e ) {
         return new VfsPromise<Long>().setFailure( e );
      }
   }

   public ContainerBasedObjectStorageClient getClient() {
      return mClient;
   }
}
