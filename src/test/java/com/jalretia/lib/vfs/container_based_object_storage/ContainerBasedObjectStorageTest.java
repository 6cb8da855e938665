/*
 * Runs one write, list, read and delete routine against both OpenIOFS and SwiftFS. Each is built
 * by its factory from a settings Container pointing at a local server. The routine writes two
 * blobs into one directory and expects both listed in order. It removes one through File.remove
 * and the other through the file system's bulk delete, then checks that each is gone.
 */
package com.jalretia.lib.vfs.container_based_object_storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.openio.OpenIOFSFactory;
import com.jalretia.lib.vfs.openio.OpenIOStoreDescriptor;
import com.jalretia.lib.vfs.swift.SwiftFSFactory;
import com.jalretia.lib.vfs.swift.SwiftStoreDescriptor;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntries;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntry;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.storage.OpenIOServer;
import standin.storage.SwiftServer;

/**
 * The container-based stores, OpenIO and Swift, each against its stand-in server.
 */
class ContainerBasedObjectStorageTest
{
  private static final byte[] CONTENT = "some mail content\n".repeat(500).getBytes(StandardCharsets.UTF_8);

  /**
   * One activity manager per test, shared by the factory and by the readers that feed each write.
   */
  private final ActivityManager mActivityManager = new ActivityManager();

  private void writeListReadAndDelete(ZxVFS vfs) throws Exception
  {
    // Two levels below the root, so the blobs sit inside a directory rather than at the top.
    Directory directory = vfs.getRoot().resolveDirectory("container").resolveDirectory("dir");
    File file = directory.resolveFile("blob");
    File other = directory.resolveFile("other");

    VfsUtils.copy(new InputStreamReader(mActivityManager, new ByteArrayInputStream(CONTENT)), file).syncAndGet();
    VfsUtils.copy(new InputStreamReader(mActivityManager, new ByteArrayInputStream(CONTENT)), other).syncAndGet();

    List<String> names = new ArrayList<>();
    directory.fileIterator().syncAndGet().forEachRemaining(f -> names.add(f.getName()));
    // blob comes before other, which is both the write order and alphabetical order.
    assertEquals(List.of("blob", "other"), names);
    assertArrayEquals(CONTENT, file.readAll().syncAndGet());

    file.remove().syncAndGet();
    assertFalse(file.exists().syncAndGet());
    // After removal, opening a reader fails at once rather than yielding a stream.
    assertThrows(FileDoesNotExist.class, file::openReaderStream);

    // delete returns the entries it failed on; an empty result means other was removed, which
    // exists then confirms.
    BulkDeleteEntries failed = vfs.delete(new BulkDeleteEntries().add(new BulkDeleteEntry(other.getPath().toString(), false)));
    assertFalse(failed.entryIterator().hasNext());
    assertFalse(other.exists().syncAndGet());
  }

  @Test
  void openIOStore() throws Exception
  {
    // Closed by the try block after the routine, even when an assertion fails.
    try (OpenIOServer server = new OpenIOServer(0))
    {
      Container settings = new ContainerImpl();
      settings.putString("url", server.getUrl());
      // The same server port is given as both the proxy port and the account port.
      settings.putLong("proxyPort", server.getPort());
      settings.putLong("accountPort", server.getPort());
      settings.putString("namespace", "OPENIO");
      settings.putString("account", "account");
      settings.putString("volumeName", "openio");

      // fromContainer reads the settings above into a descriptor, and the factory builds the file
      // system from it.
      writeListReadAndDelete(new OpenIOFSFactory(mActivityManager).create(OpenIOStoreDescriptor.fromContainer(settings)));
    }
  }

  @Test
  void swiftStore() throws Exception
  {
    try (SwiftServer server = new SwiftServer(0))
    {
      Container settings = new ContainerImpl();
      settings.putString("url", server.getAuthUrl());
      settings.putString("username", "user");
      settings.putString("password", "password");
      // A per-request limit for bulk delete; the routine deletes only one object.
      settings.putLong("maxDeleteObjectsCount", 100);
      settings.putString("volumeName", "swift");

      writeListReadAndDelete(new SwiftFSFactory(mActivityManager).create(SwiftStoreDescriptor.fromContainer(settings)));
    }
  }
}
