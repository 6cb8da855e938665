/*
 * Copies a 300000-byte file through AsyncFS with one reused 4096-byte buffer, hands the writer a
 * copy of each chunk, and compares the result on disk with the source.
 */
package com.jalretia.lib.vfs.asyncfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A copy as BenchmarkVFS WRITE makes it: chunks read and written without waiting, then closed.
 */
class AsyncFSTest
{
  @TempDir
  Path mFolder;

  @Test
  void aFileWrittenInChunksEqualsItsSource() throws Exception
  {
    byte[] content = new byte[300000];
    // The fixed seed 7 makes the content the same on every run.
    new Random(7).nextBytes(content);
    Files.write(mFolder.resolve("source"), content);
    AsyncFS fs = new AsyncFS(new AbsolutePath(mFolder.toString()));

    FileStreamReader reader = fs.getRoot().resolveFile("source").openReaderStream();
    FileStreamWriter writer = fs.getRoot().resolveFile("copy").openWriterStream();
    ByteBuf buffer = Unpooled.buffer(4096);
    // The first read comes before the loop, so its condition sees the chunk just read.
    reader.read(buffer);
    // A read that leaves the writer index at zero ends the loop as the end of the source.
    while (buffer.writerIndex() != 0)
    {
      // buffer.copy() gives the writer its own bytes, since the same buffer is filled again by the
      // next read.
      writer.write(buffer.copy());
      reader.read(buffer);
    }
    // The copy is read only after both streams are closed.
    reader.close();
    writer.close();

    assertArrayEquals(content, Files.readAllBytes(mFolder.resolve("copy")));
  }
}
