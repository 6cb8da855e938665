/*
 * Checks that writing a Netty buffer that wraps only part of a byte array stores just that slice
 * in the file. Offset 7 and length 4 of "header:body:trailer" cover exactly "body".
 */
package com.tordara.jalretia.lib.vfs.blockingfs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.FileStreamWriter;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BlockingFileStreamWriterTest
{
  @TempDir
  Path mDir;

  @Test
  void aSliceOfALargerArrayWritesItsOwnBytes() throws Exception
  {
    byte[] array = "header:body:trailer".getBytes(StandardCharsets.UTF_8);
    FileStreamWriter writer = new BlockingFS(new AbsolutePath(mDir.toString())).getRoot()
      .resolveFile("item").openWriterStream();
    // syncAndGet waits for the write, and then for the close, to finish before the file is read.
    writer.write(Unpooled.wrappedBuffer(array, 7, 4)).syncAndGet();
    writer.close().syncAndGet();

    assertEquals("body", new String(Files.readAllBytes(mDir.resolve("item")), StandardCharsets.UTF_8));
  }
}
