package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

/**
 * Writes a file in chunks. close() completes the write and reports what was written.
 */
public interface FileStreamWriter
{
  Future<WriteInfo, VfsError> write(ByteBuf buffer);

  Future<Null, VfsError> truncate(long size);

  Future<Null, VfsError> seek(long position);

  Future<WriteInfo, VfsError> close();

  /**
   * Drops the current content of the file, so that what is written next is all it holds.
   */
  default Future<Null, VfsError> emptyFile()
  {
    return truncate(0);
  }
}
