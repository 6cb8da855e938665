/*
 * Tests the sproxyd-backed virtual file system end to end, and how the sproxyd client handles 404
 * answers. The first test starts a local SproxydServer on a port the system picks and builds a
 * client for it. It then copies CONTENT into a nested file, reads it back, removes it and checks
 * that it is gone. The second test runs the JDK's HttpServer, which answers every path with a 404
 * and a short body, and requires 25 failed reads to finish within 30 seconds.
 */
package com.jalretia.lib.vfs.sproxyd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.sproxyd.Sproxyd;
import com.jalretia.sproxyd.exception.http.NotFound;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.storage.SproxydServer;

class SproxydFSTest
{
  /**
   * 18 bytes × 500 = 9000 bytes of UTF-8 text, which readAll must return byte for byte.
   */
  private static final byte[] CONTENT = "some mail content\n".repeat(500).getBytes(StandardCharsets.UTF_8);

  @Test
  void writeReadAndDeleteThroughTheSproxyd() throws Exception
  {
    ActivityManager activityManager = new ActivityManager();
    // Port 0 lets the server bind any free port, and getPort reports the one chosen;
    // try-with-resources closes the server after the checks.
    try (SproxydServer server = new SproxydServer(0))
    {
      SproxydUtils.testConnection(server.getHost(), "chord", (long) server.getPort());
      SproxydFS fs = new SproxydFS(activityManager,
        SproxydUtils.buildClient(server.getHost(), "chord", (long) server.getPort()), "volume", "backup_server1");
      File file = fs.getRoot().resolveDirectory("items").resolveFile("blob");

      // syncAndGet blocks until the asynchronous copy completes, so the checks below see the
      // stored blob.
      VfsUtils.copy(new InputStreamReader(activityManager, new ByteArrayInputStream(CONTENT)), file).syncAndGet();

      // The directory items is never created explicitly, yet it must exist once a file under it is
      // written.
      assertTrue(file.getParent().exists().syncAndGet());
      assertArrayEquals(CONTENT, file.readAll().syncAndGet());
      file.remove().syncAndGet();
      assertFalse(file.exists().syncAndGet());
      // After removal, opening a reader fails with FileDoesNotExist.
      assertThrows(FileDoesNotExist.class, file::openReaderStream);
    }
  }

  @Test
  void readsOfMissingKeysDoNotUseUpTheConnections() throws Exception
  {
    // A sproxyd that answers 404 with a short body, as a proxy in front of it may do.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
      // A fixed-length body, which the client has to consume for the connection to be reused.
      exchange.sendResponseHeaders(404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try (Sproxyd client = SproxydUtils.buildClient("127.0.0.1", "chord", (long) server.getAddress().getPort()))
    {
      // If each 404 kept hold of its connection, later calls would block waiting for one, and the
      // preemptive timeout turns that hang into a failure.
      assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
        for (int i = 0; i < 25; i++)
        {
          assertThrows(NotFound.class, () -> client.get("volume/missing"));
        }
      });
    }
    finally
    {
      // Runs in finally with no delay, so the listener is released even when a client call or an
      // assertion fails.
      server.stop(0);
    }
  }
}
