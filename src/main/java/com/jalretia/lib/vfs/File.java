package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * A file of a VFS. Resolving a file does not create it: use exists() and create().
 */
public interface File
{
  String getName();

  AbsolutePath getPath();

  Directory getParent();

  Future<Boolean, VfsError> exists();

  Future<Boolean, VfsError> isReadable();

  Future<Boolean, VfsError> isWriteable();

  FileStreamWriter openWriterStream() throws VfsError;

  FileStreamReader openReaderStream() throws VfsError;

  /**
   * A reader for at least the first bound bytes. Stores that cannot read a part of a file give a
   * reader of the whole file.
   */
  default FileStreamReader openReaderStream(int bound) throws VfsError
  {
    return openReaderStream();
  }

  Future<byte[], VfsError> readAll();

  Future<Long, VfsError> size();

  Future<Long, VfsError> lastModified();

  Future<File, VfsError> create();

  Future<Void, VfsError> remove();

  Future<WriteInfo, VfsError> copy(File destination);

  /**
   * Renames the file inside its parent directory.
   */
  Future<Void, VfsError> rename(String name);

  OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError;

  OutputStreamFileWriterWrapper openOutputStreamWrapper(long filePosition) throws VfsError;

  InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError;

  default InputStreamFileReaderWrapper openInputStreamWrapper(int bound) throws VfsError
  {
    return new InputStreamFileReaderWrapper(openReaderStream(bound));
  }

  /**
   * Whether the content starts with the gzip magic number; a file that cannot be read is not
   * gzipped.
   */
  default boolean isGzipped() throws IOException
  {
    try (InputStream in = openInputStreamWrapper(2))
    {
      // The two header bytes, first byte low, against the gzip magic number.
      return (in.read() | (in.read() << 8)) == GZIPInputStream.GZIP_MAGIC;
    }
    catch (VfsError error)
    {
      return false;
    }
  }
}
