/*
 * Static helpers for a virtual file system. They skip system directories by name, gunzip files,
 * detect gzip, dump a tree as indented text, copy trees, files and streams in 4096-byte chunks,
 * read whole files, compute SHA-384/256/1 digests, walk trees with visitors, and check whether a
 * new storage location overlaps existing ones. Most helpers block on each step with syncAndGet and
 * then hand back a future that is already complete. The readAll overload that takes a stream
 * reader instead chains its reads through a listener. The only shared state is the immutable list
 * of skipped directory names.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.UnacceptableStorageLocation;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.FutureListener;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.provisioning.ServerConfig;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageClient;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageFS;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageFile;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleClient;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFS;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;
import com.jalretia.lib.vfs.sproxyd.SproxydFS;
import com.tordara.jalretia.lib.SingleExceptionReceiver;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.tordara.jalretia.lib.ExceptionReceiver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.VolumeManager;

public class VfsUtils
{
   /**
    * Names are matched exactly and case-sensitively against a single path element, so "Lost+Found"
    * is not skipped.
    */
   private static final Collection<String> directoriesToSkip = Arrays.asList(
      "lost+found",
      "__MACOSX"
   );

   public static boolean skipSystemDirectoryByName(String dirName)
   {
      return directoriesToSkip.contains(dirName);
   }

   public static boolean skipSystemDirectoryByPath(String pathString)
   {
      // Only the last path element is checked: "/data/lost+found" is skipped, but "/lost+found/x"
      // is not.
      String dirName = Paths.get(pathString).getFileName().toString();
      return skipSystemDirectoryByName(dirName);
   }

   public static boolean skipSystemDirectory(Directory dir)
   {
      return skipSystemDirectoryByName(dir.getName());
   }

   /**
    * Decompresses in place by writing to a sibling named "<name>.new" and then renaming it over
    * the original name. The rename is awaited. If decompression throws, the rename never runs and
    * the original file keeps its compressed content.
    */
   public static void unzipFile(File src) throws VfsError
   {
      String fileName = src.getName();
      File dst = src.getParent().resolveFile(fileName + ".new");
      unzipFile(src, dst);
      dst.rename(fileName).syncAndGet();
   }

   public static void unzipFile(File src, File dst) throws VfsError
   {
      // Declared outside the try so the finally block can close whatever reader was opened,
      // including after a failed copy.
      FileStreamReader reader = null;

      try
      {
         reader = new GzipStreamReader(src.openReaderStream());
         VfsUtils.copy(reader, dst).syncAndGet();
      }
      finally
      {
         VfsUtils.closeQuietly(reader);
      }
   }

   /**
    * Returns true only when the file is gzipped and its decompressed content also starts with the
    * gzip magic number. Any exception while opening or decompressing is swallowed and yields
    * false.
    */
   public static boolean isDoubleGzipped(File file) throws IOException
   {
      if (file.isGzipped())
      {
         InputStream in = null;
         try
         {
            in = file.openInputStreamWrapper(1);
            in = new GZIPInputStream(in);
            // isGzipped closes the stream it is given, so this also closes the GZIPInputStream;
            // the closeQuietly in the finally block repeats that quietly.
            return isGzipped(in);
         }
         catch (Exception e)
         {
         }
         finally
         {
            ZEUtils.closeQuietly(in);
         }
      }
      return false;
   }

   public static boolean isGzipped(InputStream in) throws IOException
   {
      try
      {
         // The gzip header starts with bytes 0x1f then 0x8b, so "first | second << 8" gives
         // 0x8b1f, which equals GZIP_MAGIC. On an empty stream both reads return -1, the result is
         // -1, and the check is false.
         int magic = in.read() | (in.read() << 8);
         return magic == GZIPInputStream.GZIP_MAGIC;
      }
      finally
      {
         ZEUtils.closeQuietly(in);
      }
   }

   public static String printDir(Directory dir, String tabs) throws Exception
   {
      return printDir(dir, tabs, true);
   }

   /**
    * Each nesting level adds one space to the indent, and a directory's files are listed before
    * its subdirectories. For a directory "a" holding file "f", called with empty tabs, the result
    * is "\na/\n f". When printFile is true, a non-empty file's whole content follows its name as
    * Base64, so large files are read fully into memory. A directory that does not exist yields "".
    */
   public static String printDir(Directory dir, String tabs, boolean printFile) throws Exception
   {
      String toReturn = "";

      if (!dir.exists().syncAndGet())
      {
         return "";
      }

      toReturn += "\n" + tabs;
      toReturn += dir.getName() + "/";

      for (Iterator<File> iterator = dir.fileIterator().syncAndGet(); iterator.hasNext(); )
      {
         File file = iterator.next();
         toReturn += printFile(file, tabs + " ", printFile);
      }

      for (Iterator<Directory> iterator = dir.directoryIterator().syncAndGet(); iterator.hasNext(); )
      {
         Directory subDirectory = iterator.next();
         toReturn += printDir(subDirectory, tabs + " ", printFile);
      }
      return toReturn;
   }

   public static String printFile(File file, String tabs, boolean printFile) throws Exception
   {
      if (!file.exists().syncAndGet())
      {
         return "";
      }

      String toReturn = "";
      toReturn += "\n";
      toReturn += tabs;
      toReturn += file.getName();
      if (printFile)
      {
         if (file.size().syncAndGet() > 0)
         {
            byte[] fileContent = file.readAll().get();
            toReturn += "\n";
            toReturn += tabs;
            toReturn += Base64.encodeBase64String(fileContent);
         }
      }
      return toReturn;
   }
   
   /**
    * SHA-256 and SHA-1 are the pair computed while copying with a digest.
    * computeUncompressedDigest computes all three.
    */
   public static final String sDIGEST_ALGORITHM = "SHA-256";
   public static final String sDIGEST_ALGORITHM_LEGACY = "SHA-1";
   public static final String sDIGEST_ALGORITHM_NEW = "SHA-384";
   
   /**
    * Size in bytes of the ByteBuf used by the stream copy and append loops.
    */
   private static final int CHUNK_SIZE = 4096;

   /**
    * Parallel tree copy: the caller thread walks the source and queues every (source, destination)
    * file pair, and consumers named "VfsCopy" copy them. The queue is created with copyConcurrency
    * and copyConcurrency*10, for example 4 and 40. Per-file byte counts go into the shared
    * AtomicLong size. Errors are collected in one SingleExceptionReceiver, and only the first is
    * reported.
    */
   public static Future<WriteInfo, VfsError> copy(Directory source, final Directory dest, ActivityManager activityManager, int copyConcurrency)
   {
      final ExceptionReceiver exceptionReceiver = new SingleExceptionReceiver();
      final AtomicLong size = new AtomicLong();
      ConsumerQueue<ZxPair<File,File>> consumerQueue = activityManager.createNewConsumerQueue(
         new ConsumerQueue.Consumer<ZxPair<File, File>>()
         {
            @Override
            public void consume(ZxPair<File, File> filePair)
            {
               try
               {
                  // Consumers can run concurrently, so each file's written length is added
                  // atomically.
                  size.addAndGet(copy(filePair.first(), filePair.second()).syncAndGet().getWrittenLength());
               }
               catch (VfsError e)
               {
                  // Recording the error rather than throwing makes the walker stop queuing further
                  // files and directories, because it checks hasExceptions on every step.
                  exceptionReceiver.continueAfterException(e);
               }
            }
         },
         copyConcurrency,
         copyConcurrency*10,
         "VfsCopy"
      );

      // The walk receives its own AtomicLong that nothing increments, so its WriteInfo is ignored.
      // The total reported comes from size.
      Future<WriteInfo, VfsError> walkResult = copy(source, dest, exceptionReceiver, new AtomicLong(), consumerQueue);
      try
      {
         // The private walk returns only after every pair has been added, so the queue is finished
         // with all work already submitted. After that the walk result and any recorded error are
         // checked.
         consumerQueue.finish();
         walkResult.syncAndGet();
         if(exceptionReceiver.hasExceptions())
         {
            // If the first recorded exception is not a VfsError, it reaches the Throwable branch
            // below and is wrapped in a VfsError.
            throw exceptionReceiver.getExceptionList().get(0);
         }
         return new VfsPromise<WriteInfo>().setSuccess(new WriteInfoImpl(size.get()));
      }
      catch (VfsError e)
      {
         return new VfsPromise().setFailure(e);
      }
      catch (Throwable e)
      {
         return new VfsPromise().setFailure(new VfsError(e));
      }
   }

   /**
    * Depth-first walk that creates each destination directory and queues that directory's files
    * before recursing into its subdirectories. Destination entries keep the source names. A
    * failure while listing or creating ends this level with a failed future.
    */
   private static Future<WriteInfo, VfsError> copy(
      Directory source,
      Directory dest,
      ExceptionReceiver exceptionReceiver,
      AtomicLong size,
      ConsumerQueue<ZxPair<File,File>> consumerQueue
   )
   {
      Promise<WriteInfo, VfsError> retVal = new VfsPromise();

      try
      {
         dest.createRecursive().syncAndGet();

         //queue files for copy to destination
         Iterator<File> sourceFileIterator = source.fileIterator().syncAndGet();
         for (; sourceFileIterator.hasNext() && !exceptionReceiver.hasExceptions();)
         {
            File file = sourceFileIterator.next();
            ZxPair<File,File> copy = new ZxPair(file, dest.resolveFile(file.getName()));
            consumerQueue.add(copy);
         }

         for (Iterator<Directory> sourceDirectoryIterator = source.directoryIterator().syncAndGet(); sourceDirectoryIterator.hasNext() && !exceptionReceiver.hasExceptions();)
         {
            Directory file = sourceDirectoryIterator.next();
            // The recursive result is awaited, so a subdirectory failure surfaces here as a
            // VfsError and fails the parent level too.
            copy(file, dest.resolveDirectory(file.getName()), exceptionReceiver, size, consumerQueue).syncAndGet();
         }
      }
      catch (VfsError e)
      {
         return retVal.setFailure(e);
      }
      catch (Exception e)
      {
         return retVal.setFailure(new VfsError(e));
      }

      return retVal.setSuccess(new WriteInfoImpl(size.get()));
   }

   /**
    * Sequential tree copy: subdirectories are copied recursively before the current directory's
    * files, and every written length is summed. The first failure aborts the copy with a failed
    * future. Entries copied before that failure are left in place.
    */
   public static Future<WriteInfo, VfsError> copy(Directory source, final Directory dest)
   {
      Promise<WriteInfo, VfsError> retVal = new Promise<WriteInfo, VfsError>(VfsError.class);
      long copiedBytes = 0;

      try
      {
         dest.createRecursive().syncAndGet();

         Iterator<Directory> sourceDirectoryIterator = source.directoryIterator().syncAndGet();
         for (; sourceDirectoryIterator.hasNext(); )
         {
            Directory file = sourceDirectoryIterator.next();
            Directory nextDest = dest.resolveDirectory(file.getName());
            copiedBytes += copy(file, nextDest).syncAndGet().getWrittenLength();
         }

         //copy files to destination
         Iterator<File> sourceFileIterator = source.fileIterator().syncAndGet();
         for (; sourceFileIterator.hasNext(); )
         {
            File file = sourceFileIterator.next();
            File destFile = dest.resolveFile(file.getName());
            copiedBytes += copy(file, destFile).syncAndGet().getWrittenLength();
         }

      }
      catch (VfsError exception)
      {
         return retVal.setFailure(exception);
      }
      catch (Exception exception)
      {
         return retVal.setFailure(new VfsError(exception));
      }

      return retVal.setSuccess(new WriteInfoImpl(copiedBytes));
   }

   public static Future<WriteInfo, VfsError> copy( File src, File dst)
   {
      return copy(src, dst, false);
   }

   public static Future<WriteInfo, VfsError> copyGetDigest(File sourceFile, File destFile)
   {
      return copy(sourceFile, destFile, true);
   }

   /**
    * Without a digest, the copy is delegated to File.copy. With a digest, the source is streamed
    * through a reader so the digest writer sees every byte.
    */
   private static Future<WriteInfo, VfsError> copy(File sourceFile, File destFile, boolean getDigest)
   {
      try
      {
         if(!getDigest)
         {
            return sourceFile.copy(destFile);
         }
         else
         {
            FileStreamReader sourceReader = sourceFile.openReaderStream();
            return copy( sourceReader, destFile, true);
         }
      }
      catch( VfsError e)
      {
         return new VfsPromise().setFailure(e);
      }
      catch( Exception e)
      {
         return new VfsPromise().setFailure(new VfsError(e));
      }
   }

   public static Future<WriteInfo, VfsError> copy(FileStreamReader source, File dst)
   {
      return copy(source, dst, false);
   }

   /**
    * Ensures the parent directory exists, opens the destination writer and empties it first.
    * Without emptying, a shorter source could leave stale trailing bytes behind. On success both
    * streams are closed by the stream copy; on every failure here both are closed before
    * returning.
    */
   public static Future<WriteInfo, VfsError> copy(FileStreamReader sourceReader, File destFile, boolean digest)
   {
      Promise<WriteInfo, VfsError> retVal = new VfsPromise();
      FileStreamWriter destWriter = null;

      try
      {

         destFile.getParent().createRecursive().syncAndGet();

         destWriter = destFile.openWriterStream();
         destWriter.emptyFile().syncAndGet();

         // If required, compute the digest while writing.

         if( digest )
         {
            MessageDigest algorithm_oldest;
            MessageDigest algorithm_new;

            try
            {
               algorithm_new = MessageDigest.getInstance(sDIGEST_ALGORITHM);
               algorithm_oldest = MessageDigest.getInstance(sDIGEST_ALGORITHM_LEGACY);
            }
            catch( NoSuchAlgorithmException ex)
            {
               closeQuietly(destWriter);
               closeQuietly(sourceReader);
               return retVal.setFailure( ex);
            }

            // The wrapper computes SHA-256 and SHA-1 over the bytes as they are written.
            FileStreamWriterDigestCalculator digestWriter;

            digestWriter = new FileStreamWriterDigestCalculator(destWriter, algorithm_new, algorithm_oldest);
            // Reassigned so that the copy and the error-path closes below go through the digest
            // wrapper rather than the bare writer.
            destWriter = digestWriter;
         }

         return copy( sourceReader, destWriter);
      }
      catch( VfsError vfsError)
      {
         closeQuietly(sourceReader);
         closeQuietly(destWriter);
         return retVal.setFailure(vfsError);
      }
      catch( Exception e)
      {
         closeQuietly(sourceReader);
         closeQuietly(destWriter);
         return retVal.setFailure( new VfsError(e));
      }
   }

   /**
    * Chunked copy using one reusable 4096-byte buffer. The loop ends only when a read leaves the
    * buffer's writer index at zero, which is how end of stream is detected here. The source is
    * always closed in the finally block. The destination is closed by the success path, or quietly
    * on failure.
    */
   public static Future<WriteInfo, VfsError> copy( FileStreamReader source, FileStreamWriter dst)
   {
      Promise<WriteInfo, VfsError> retVal = new VfsPromise();

      ByteBuf buff = Unpooled.buffer(CHUNK_SIZE);
      try
      {
         Future<Void, VfsError> readFuture = source.read(buff);
         readFuture.syncAndGet();

         while( buff.writerIndex() > 0)
         {
            Future<WriteInfo, VfsError> writeFuture = dst.write( buff);
            writeFuture.syncAndGet();

            readFuture = source.read(buff);
            readFuture.syncAndGet();
         }

         // The returned future is the destination's close, so the caller's WriteInfo is whatever
         // close reports, after waiting with sync.
         return dst.close().sync();
      }
      catch( VfsError e)
      {
         closeQuietly(dst);
         return retVal.setFailure(e);
      }
      catch( Exception e)
      {
         closeQuietly(dst);
         return retVal.setFailure(new VfsError(e));
      }
      finally
      {
         closeQuietly(source);
      }
   }

   /**
    * Same chunk loop as the stream copy, but it closes neither stream and sums the lengths
    * reported by each write, so the caller keeps ownership of both streams. Errors propagate as
    * VfsError.
    */
   public static long append( FileStreamReader source, FileStreamWriter dst) throws VfsError
   {
      ByteBuf buff = Unpooled.buffer(CHUNK_SIZE);

      Future<Void, VfsError> readFuture = source.read(buff);
      readFuture.syncAndGet();

      long copySize = 0;

      while( buff.writerIndex() > 0)
      {
         Future<WriteInfo, VfsError> writeFuture = dst.write( buff);
         WriteInfo writeInfo = writeFuture.syncAndGet();
         copySize += writeInfo.getWrittenLength();

         readFuture = source.read(buff);
         readFuture.syncAndGet();
      }

      return copySize;
   }

   /**
    * A null reader is ignored. Closing is awaited, and only a VfsError from it is swallowed.
    */
   public static void closeQuietly(FileStreamReader reader)
   {
      if(reader != null)
      {
         try
         {
            reader.close().syncAndGet();
         }
         catch (VfsError ignored) { }
      }
   }

   /**
    * A null writer is ignored. Closing is awaited, and only a VfsError from it is swallowed.
    */
   public static void closeQuietly(FileStreamWriter writer)
   {
      if(writer != null)
      {
         try
         {
            writer.close().syncAndGet();
         }
         catch (VfsError e) { }
      }
   }

   /**
    * The file's size is used as the initial buffer size, so a typical file fits without the buffer
    * growing. A failure to get the size or open the reader returns a failed future.
    */
   public static Future<byte[], VfsError> readAll(File file)
   {
      Promise<byte[], VfsError> retVal = new VfsPromise();
      Long size;
      FileStreamReader streamReader;

      try
      {
         size = file.size().syncAndGet();
         streamReader = file.openReaderStream();
      }
      catch (VfsError err)
      {
         return retVal.setFailure(err);
      }

      return readAll(streamReader, size);
   }

   public static Future<byte[], VfsError> readAll(final FileStreamReader streamReader)
   {
      // With no size hint the buffers start at 1024 bytes and grow as data arrives.
      return readAll(streamReader, 1024L);
   }

   /**
    * Asynchronous loop that returns its promise right away. Each completed read appends tmpBuffer
    * to buffer and then issues the next read with this same listener. A read that leaves tmpBuffer
    * empty ends the loop and completes the promise with the bytes collected. The reader is closed
    * on both the end and failure paths.
    */
   public static Future<byte[], VfsError> readAll(final FileStreamReader streamReader, @Nonnull Long hintSize)
   {
      final Promise<byte[], VfsError> retVal = new VfsPromise();
      final ByteBuf tmpBuffer = Unpooled.buffer(hintSize.intValue());
      final ByteBuf buffer = Unpooled.buffer(hintSize.intValue());

      streamReader.read(tmpBuffer).addListener(new FutureListener<Void, VfsError>()
      {
         @Override
         public void operationComplete(Future<Void, VfsError> future) throws Exception
         {
            if(!future.isSuccess())
            {
               closeQuietly(streamReader);
               try
               {
                  retVal.setFailure(future.cause());
               }
               catch (Exception e)
               {
                  retVal.setFailure(new VfsError(e));
               }
            }
            else if (tmpBuffer.writerIndex() == 0)
            {
               closeQuietly(streamReader);
               // Copying exactly writerIndex bytes into a new heap buffer makes array() hold only
               // the content read, not the unused capacity.
               retVal.setSuccess(buffer.copy(0, buffer.writerIndex()).array());
            }
            else
            {
               // writeBytes consumes tmpBuffer's readable bytes, and the same tmpBuffer is then
               // handed to the next read.
               buffer.writeBytes(tmpBuffer);
               streamReader.read(tmpBuffer).addListener(this);
            }
         }
      });

      return retVal;

   }

   /**
    * Returns the digest set and the uncompressed byte count of a blob. A negative expectedSize
    * throws an unchecked RuntimeException that the IOException handler does not catch. When the
    * stored size equals expectedSize, the bytes are digested as they are. Otherwise the stream is
    * checked for gzip and decompressed if needed. For example, a 120-byte stored blob expected to
    * be 500 bytes is gunzipped, and the result counts 500 bytes. The outermost wrapper is closed
    * in the finally block.
    */
   public static Pair<Set<String>,Long> computeDigests(InputStream streamBlob, long totalBlobSize, long expectedSize) throws VfsError
   {
      InputStream uncompressedStream = streamBlob;
      try
      {
         long actualSize = expectedSize;

         if( actualSize < 0)
            throw new RuntimeException( );
         else if( totalBlobSize != actualSize )
         {
            // Mark support is guaranteed before the gzip check, which needs to read the header
            // without losing it from the stream.
            if( !uncompressedStream.markSupported())
               uncompressedStream = new BufferedInputStream( uncompressedStream);

            if( Utils.isGzipped( uncompressedStream))
               uncompressedStream = new GZIPInputStream( uncompressedStream);
         }

         return computeUncompressedDigest(uncompressedStream);
      }
      catch( IOException ex)
      {
         throw new VfsError(ex);
      }
      finally
      {
         ZEUtils.closeQuietly(uncompressedStream);
      }
   }
   
   /**
    * Same rule as the stream version, with the stored size taken from the file itself.
    */
   public static Pair<Set<String>,Long> computeDigests(File blobFile, long expectedSize) throws VfsError
   {
      InputStream streamBlob = blobFile.openInputStreamWrapper();
      try
      {
         if( expectedSize < 0)
            throw new RuntimeException( );
         else if( blobFile.size().syncAndGet() != expectedSize )
         {
            if( !streamBlob.markSupported())
               streamBlob = new BufferedInputStream( streamBlob);

            if( Utils.isGzipped( streamBlob))
               streamBlob = new GZIPInputStream( streamBlob);
         }

         return computeUncompressedDigest(streamBlob);
      }
      catch( IOException ex)
      {
         throw new VfsError(ex);
      }
      finally
      {
         ZEUtils.closeQuietly(streamBlob);
      }
   }
   
   /**
    * The three DigestInputStreams are chained, so each byte is hashed by SHA-384, SHA-256 and
    * SHA-1 in one pass while copyLarge drains it into a NullOutputStream. The returned set keeps
    * insertion order: SHA-256, SHA-1, then SHA-384, each as file-system-safe Base64. The stream is
    * not closed here; callers close it.
    */
   public static Pair<Set<String>,Long> computeUncompressedDigest(InputStream uncompressedStream) throws VfsError
   {
      try
      {
         MessageDigest digestSHA384 = MessageDigest.getInstance(sDIGEST_ALGORITHM_NEW);
         MessageDigest digestSHA256 = MessageDigest.getInstance(sDIGEST_ALGORITHM);
         MessageDigest digestSHA1 = MessageDigest.getInstance(sDIGEST_ALGORITHM_LEGACY);
         DigestInputStream digestInputStreamSHA384 = new DigestInputStream(uncompressedStream, digestSHA384);
         DigestInputStream digestInputStreamSHA256 = new DigestInputStream(digestInputStreamSHA384, digestSHA256);
   
         DigestInputStream digestInputStreamSHA1 = new DigestInputStream(digestInputStreamSHA256, digestSHA1);
   
         long size = IOUtils.copyLarge(digestInputStreamSHA1, new NullOutputStream());
   
         final Set<String> digestList = new LinkedHashSet<String>(3);
   
         digestList.add(Utils.encodeFSSafeBase64(digestSHA256.digest()));
         digestList.add(Utils.encodeFSSafeBase64(digestSHA1.digest()));
         digestList.add(Utils.encodeFSSafeBase64(digestSHA384.digest()));
   
         return new Pair<Set<String>, Long>(digestList, size);  
      }
      catch( Exception e)
      {
         throw new VfsError(e);
      }
   }
   
   /**
    * Digests the file's raw bytes with no gzip detection, and closes the stream afterwards.
    */
   public static Pair<Set<String>,Long> computeUncompressedDigest(File blobFile) throws VfsError
   {
      InputStream streamBlob = blobFile.openInputStreamWrapper();
      try
      {
         return computeUncompressedDigest(streamBlob);
      }
      finally
      {
         ZEUtils.closeQuietly(streamBlob);
      }
   }

   /**
    * Directory visitors may throw any Throwable, while file visitors may throw only VfsError.
    */
   public interface DirectoryVisitor
   {
      void visit(Directory dir) throws Throwable;
   }

   public interface FileVisitor
   {
      void visit(File file) throws VfsError;
   }

   public interface VfsVisitor extends DirectoryVisitor, FileVisitor{}

   /**
    * Pre-order walk: each subdirectory is visited before its own contents, and all subdirectories
    * come before the current directory's files. The starting directory itself is never passed to
    * the visitor. A directory that does not exist produces no calls.
    */
   public static void visitDirectory(Directory dir, VfsVisitor visitor) throws Throwable
   {
      if (!dir.exists().syncAndGet())
      {
         return;
      }

      for (Iterator<Directory> iterator = dir.directoryIterator().syncAndGet(); iterator.hasNext(); )
      {
         Directory subDir = iterator.next();
         visitor.visit(subDir);
         visitDirectory(subDir, visitor);
      }

      for (Iterator<File> iteratorFile = dir.fileIterator().syncAndGet(); iteratorFile.hasNext(); )
      {
         File file = iteratorFile.next();
         visitor.visit(file);
      }

   }

   /**
    * Visits directories only, in the same pre-order as the combined visitor.
    */
   public static void visitDirectory(Directory dir, DirectoryVisitor visitor) throws Throwable
   {
      if (!dir.exists().syncAndGet())
      {
         return;
      }

      for (Iterator<Directory> iterator = dir.directoryIterator().syncAndGet(); iterator.hasNext(); )
      {
         Directory subDir = iterator.next();
         visitor.visit(subDir);
         visitDirectory(subDir, visitor);
      }
   }

   /**
    * Visits files only, so files in subdirectories are reached before the current directory's own
    * files.
    */
   public static void visitDirectory(Directory dir, FileVisitor visitor) throws Throwable
   {
      if (!dir.exists().syncAndGet())
      {
         return;
      }

      for (Iterator<Directory> iterator = dir.directoryIterator().syncAndGet(); iterator.hasNext(); )
      {
         Directory subDir = iterator.next();
         visitDirectory(subDir, visitor);
      }

      for (Iterator<File> iteratorFile = dir.fileIterator().syncAndGet(); iteratorFile.hasNext(); )
      {
         File file = iteratorFile.next();
         visitor.visit(file);
      }

   }

   /**
    * Only two backends can copy directly: S3-compatible files whose file systems support copying
    * to each other, and container-based files of the same class sharing an equal client that
    * supports copy. Any exception, including a ClassCastException when dstFile is of another kind,
    * yields false.
    */
   public static boolean supportDirectCopy(File srcFile, File dstFile)
   {
      try
      {
         if (srcFile instanceof AbstractS3CompatibleFile)
         {
            return ((AbstractS3CompatibleFile)srcFile).getFS().supportCopy(
               ((AbstractS3CompatibleFile)dstFile).getFS()
            );
         }


         if (srcFile instanceof ContainerBasedObjectStorageFile)
         {
            return srcFile.getClass().equals(dstFile.getClass())
               &&
               ((ContainerBasedObjectStorageFile)srcFile).getClient().supportCopy()
               &&
               ((ContainerBasedObjectStorageFile)srcFile).getClient().equals(((ContainerBasedObjectStorageFile)dstFile).getClient())
               ;
         }
         
         return false;
      }
      catch (Throwable exception)
      {
         return false;
      }
   }

   /**
    * Compares the new storage with the local backup archiving root when archiving is enabled, with
    * the storage of every local volume, and with each other mailbox server's archiving root and
    * stores. The first overlap throws UnacceptableStorageLocation from checkStorageConflicts.
    */
   public static void checkNewStorageConflicts(
      Provisioning provisioning,
      StoreAccessorProvider storeAccessorProvider,
      VolumeManager volumeManager,
      ServerConfig serverConfig,
      FSFactory fsFactory,
      ZxVFS newStorage
   ) throws ZxError
   {
      Server localServer = provisioning.getLocalServer();
      if(serverConfig.isBackupArchivingEnabled(localServer))
      {
         ZxVFS backupStorage = serverConfig.getBackupArchivingRoot(localServer);
         checkStorageConflicts(newStorage, backupStorage);
      }
      for(StoreVolume volume : volumeManager.getAll())
      {
         StoreAccessor storeAccessor;
         try
         {
            storeAccessor = storeAccessorProvider.get(volume.getId());
         }
         catch(Exception ignored){continue;}
         ZxVFS otherVFS = storeAccessor.getVfs();
         checkStorageConflicts(newStorage, otherVFS);
      }

      for(Server server : provisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX))
      {
         if(server.equals(localServer))
         {
            continue;
         }
         if(serverConfig.isBackupArchivingEnabled(server))
         {
            ZxVFS otherArchivingRoot = serverConfig.getBackupArchivingRoot(server);
            // Another server's archiving root is compared only when its store type is not LOCAL,
            // so a local path on another server is never reported as a conflict.
            if(!otherArchivingRoot.getStoreType().equals(StoreType.LOCAL))
            {
               checkStorageConflicts(newStorage, serverConfig.getBackupArchivingRoot(server));
            }
         }

         for(StoreDescriptor storeDescriptor : serverConfig.getStores(server))
         {
            // Each remote store is rebuilt from its descriptor's container so it can be compared
            // like any local storage.
            ZxVFS otherVFS = fsFactory.build(storeDescriptor.getContainer());
            checkStorageConflicts(newStorage, otherVFS);
         }
      }

   }

   /**
    * Storages of different types never conflict. Object stores of the same type conflict only when
    * their clients are equal, while LOCAL storages always go on to the path comparison. Any type
    * not listed never conflicts.
    */
   public static void checkStorageConflicts(ZxVFS storage, ZxVFS otherStorage) throws UnacceptableStorageLocation
   {
      if(storage.getStoreType() == otherStorage.getStoreType())
      {
         switch (storage.getStoreType())
         {
            case S3:
            case EMC:
            case MINIO:
            case CEPH:
            case CLOUDIAN:
            case YANDEX:
            case ALIBABA:
            case SCALITY_S3:
            case CUSTOM_S3:
               // The casts rely on each store type being backed by the matching file system class.
               AbstractS3CompatibleClient s3Client = ((AbstractS3CompatibleFS) storage).getClient();
               AbstractS3CompatibleClient s3CompatibleClient = ((AbstractS3CompatibleFS) otherStorage).getClient();
               if(!s3Client.equals(s3CompatibleClient))
               {
                  return;
               }
               break;
            case OPENIO:
            case SWIFT:
               ContainerBasedObjectStorageClient client = (
                  (ContainerBasedObjectStorageFS) storage).getClient();
               ContainerBasedObjectStorageClient otherClient = (
                  (ContainerBasedObjectStorageFS) otherStorage).getClient();
               if(!client.equals(otherClient))
               {
                  return;
               }
               break;
            case SPROXYD:
               if(!(((SproxydFS) storage).getClient()).equals((
                  (SproxydFS) otherStorage).getClient()))
               {
                  return;
               }
               break;
            case LOCAL:
               break;
            default:
               return;
         }



         // Path tokens are compared over the length of the shorter path, and a "/" token on either
         // side matches anything. If no compared tokens differ, one root is equal to or nested in
         // the other, and the method throws. For example, ["opt","store"] against
         // ["opt","store","sub"] throws, while ["opt","a"] against ["opt","b"] returns.
         Iterator<String> pathTokensIterator = storage.getRoot().getPath().iterator();
         Iterator<String> otherPathTokensIterator = otherStorage.getRoot().getPath().iterator();
         while(pathTokensIterator.hasNext() && otherPathTokensIterator.hasNext()) {
            String pathToken = pathTokensIterator.next();
            String otherPathToken = otherPathTokensIterator.next();
            if (!"/".equals(pathToken) && !"/".equals(otherPathToken) && !pathToken.equals(
               otherPathToken)) {
               return;
            }
         }

         throw new UnacceptableStorageLocation();
      }
   }
}
