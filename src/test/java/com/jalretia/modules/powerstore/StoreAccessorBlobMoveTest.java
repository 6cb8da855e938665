/*
 * Writes a blob into one file-backed volume and copies it into a second through StoreAccessor,
 * using a Guice injector built from the program's extension to get the accessor factory. Each test
 * makes two volumes under a fresh JUnit temp directory, and syncAndGet blocks on each result
 * before the next step. The first test reads the copy back and compares its bytes. The second
 * expects a VfsError when the source blob was never written.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Injector;
import com.jalretia.boot.JalretiaExtension;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.VfsError;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.extension.ZalExtensionController;
import org.openzal.zal.MailboxData;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A blob moved from the primary volume to a secondary one, the way the HSM move copies each blob:
 * through the volumes' store accessors as the program builds them.
 */
class StoreAccessorBlobMoveTest
{
  /**
   * Fifty copies of a 28-byte message, 1400 bytes in all, compared byte for byte after the copy.
   */
  private static final byte[] CONTENT = "Subject: hsm\r\n\r\nmoved blob\r\n".repeat(50).getBytes(StandardCharsets.UTF_8);

  @TempDir
  Path mDir;

  private final Injector mInjector = JalretiaExtension.createInjector(new ZalExtensionController());

  /**
   * Creates a volume of the given type rooted at a subdirectory of the temp directory. It returns
   * the accessor the factory builds for a file blob store at that same root, so the volume record
   * and the VFS root agree.
   */
  private StoreAccessor volume(String name, short type) throws Exception
  {
    String root = mDir.resolve(name).toString();
    // a volume name is unique in the host for the whole test run
    StoreVolume volume = new VolumeManager().create((short) -1, type, name + "-" + mDir.getFileName(), root, false, 0L, false);
    return mInjector.getInstance(StoreAccessorFactory.class)
      .build(FileBlobStoreDescriptor.build(new AbsolutePath(root)), volume);
  }

  private static byte[] read(File file) throws Exception
  {
    // The stored file is read through GZIPInputStream, so the comparison with CONTENT only passes
    // if the volume wrote it gzip-compressed.
    try (InputStream in = new GZIPInputStream(file.openInputStreamWrapper()))
    {
      return in.readAllBytes();
    }
  }

  @Test
  void aMovedBlobIsFoundOnTheTargetVolume() throws Exception
  {
    StoreAccessor primary = volume("primary", (short) 1);
    StoreAccessor secondary = volume("secondary", (short) 2);
    MailboxData mailbox = new MailboxData(7, "8c2e6f2a-0d5e-4c7a-9d1e-5b1f3c2a7e10");
    ItemData item = ZimbraItemData.of(257, 3);

    // The first write comes from an in-memory stream with its length given explicitly, and it
    // finishes before the copy reads the file back.
    primary.copy(new InputStreamReader(new ActivityManager(), new ByteArrayInputStream(CONTENT)), mailbox, item, CONTENT.length)
      .syncAndGet();
    // The copy takes the primary volume's file for the same mailbox and item and stores it under
    // that mailbox and item on the secondary volume.
    secondary.copy(primary.getVfsFile(mailbox, item), mailbox, item).syncAndGet();

    File moved = secondary.getVfsFile(mailbox, item);
    assertTrue(moved.exists().syncAndGet());
    assertArrayEquals(CONTENT, read(moved));
    // An item that was never written must not exist, so the exists check above is not true for any
    // path.
    assertFalse(secondary.getVfsFile(mailbox, ZimbraItemData.of(258, 1)).exists().syncAndGet());
  }

  @Test
  void movingABlobMissingFromTheSourceFails() throws Exception
  {
    StoreAccessor primary = volume("primary", (short) 1);
    StoreAccessor secondary = volume("secondary", (short) 2);
    MailboxData mailbox = new MailboxData(7, "8c2e6f2a-0d5e-4c7a-9d1e-5b1f3c2a7e10");
    ItemData item = ZimbraItemData.of(300, 1);

    // Item 300 was never written to the primary volume, so resolving and copying its file must end
    // in a VfsError.
    assertThrows(VfsError.class, () -> secondary.copy(primary.getVfsFile(mailbox, item), mailbox, item).syncAndGet());
  }
}
