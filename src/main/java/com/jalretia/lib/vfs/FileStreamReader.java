package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

/**
 * Reads a file in chunks. A read fills the buffer from index 0 and leaves its writer index at the
 * number of bytes read, so a writer index of 0 means the end of the file.
 */
public interface FileStreamReader
{
  Future<Void, VfsError> read(ByteBuf buffer);

  Future<Void, VfsError> read(ByteBuf buffer, long length);

  long size() throws VfsError;

  void seek(long position) throws VfsError;

  long getCurrentSeek();

  Future<IoStats, VfsError> close();
}
