package com.jalretia.lib.vfs.sproxyd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.VfsUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import standin.storage.SproxydServer;

class SproxydFSTest
{
  private static final byte[] CONTENT = "some mail content\n".repeat(500).getBytes(StandardCharsets.UTF_8);

  @Test
  void writeReadAndDeleteThroughTheSproxyd() throws Exception
  {
    ActivityManager activityManager = new ActivityManager();
    try (SproxydServer server = new SproxydServer(0))
    {
      SproxydUtils.testConnection(server.getHost(), "chord", (long) server.getPort());
      SproxydFS fs = new SproxydFS(activityManager,
        SproxydUtils.buildClient(server.getHost(), "chord", (long) server.getPort()), "volume", "backup_server1");
      File file = fs.getRoot().resolveDirectory("items").resolveFile("blob");

      VfsUtils.copy(new InputStreamReader(activityManager, new ByteArrayInputStream(CONTENT)), file).syncAndGet();

      assertTrue(file.getParent().exists().syncAndGet());
      assertArrayEquals(CONTENT, file.readAll().syncAndGet());
      file.remove().syncAndGet();
      assertFalse(file.exists().syncAndGet());
      assertThrows(FileDoesNotExist.class, file::openReaderStream);
    }
  }
}
