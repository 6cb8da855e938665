/*
 * Runs AlibabaFS against a local S3Server. A bucket is created through the client, and a blob is
 * written from memory under accounts. The blob is then listed, read back, removed and found
 * missing. The logging binding is set before any client is built.
 */
package com.jalretia.lib.vfs.alibaba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.VfsUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.storage.S3Server;

class AlibabaFSTest
{
  /**
   * Eighteen bytes repeated 500 times, 9000 bytes in all.
   */
  private static final byte[] CONTENT = "some mail content\n".repeat(500).getBytes(StandardCharsets.UTF_8);

  /**
   * The OSS client expects commons-logging bound to log4j, as the host binds it; the test classpath
   * also holds the SLF4J bridge, so the binding is chosen here.
   */
  @BeforeAll
  static void bindCommonsLoggingToLog4j()
  {
    System.setProperty("org.apache.commons.logging.LogFactory", "org.apache.commons.logging.impl.LogFactoryImpl");
    System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Log4JLogger");
    // Drops any factory already cached, so the properties above apply to loggers created
    // afterwards.
    LogFactory.releaseAll();
  }

  @Test
  void writeListReadAndDeleteInTheBucket() throws Exception
  {
    ActivityManager activityManager = new ActivityManager();
    // Closed by the try block when the test ends, even on failure.
    try (S3Server server = new S3Server(0))
    {
      AlibabaFS fs = new AlibabaFS(activityManager, "access", "secret", "bucket", Optional.of(server.getEndpoint()),
        Optional.empty(), "store");
      // The bucket must exist before any write through the file system.
      fs.getClient().createBucket();
      Directory directory = fs.getRoot().resolveDirectory("accounts");
      File file = directory.resolveFile("blob");

      // syncAndGet waits for the copy to finish before the listing looks for the blob.
      VfsUtils.copy(new InputStreamReader(activityManager, new ByteArrayInputStream(CONTENT)), file).syncAndGet();

      List<String> names = new ArrayList<>();
      directory.fileIterator().syncAndGet().forEachRemaining(f -> names.add(f.getName()));
      assertEquals(List.of("blob"), names);
      assertArrayEquals(CONTENT, file.readAll().syncAndGet());
      file.remove().syncAndGet();
      assertFalse(file.exists().syncAndGet());
      // After removal, opening a reader fails at once rather than yielding a stream.
      assertThrows(FileDoesNotExist.class, file::openReaderStream);
    }
  }
}
