/*
 * Tests NioFS on a temporary local folder. Writes land as plain files under the root, and missing
 * files and directories fail with their own errors. A second copy fully replaces a longer first
 * one, and bulk delete removes only paths truly below the root. A digest copy reports the digest
 * of what was written, and gzip wrapping compresses on write and expands on read. Content enters
 * through InputStreamReader with FakeActivityManager, and each asynchronous call is waited on with
 * syncAndGet before checking.
 */
package com.jalretia.lib.vfs.niofs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalretia.lib.activities.FakeActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntries;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntry;
import com.tordara.jalretia.lib.WriteInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NioFSTest
{
  private static final byte[] CONTENT = "some mail content\n".repeat(500).getBytes(StandardCharsets.UTF_8);

  @TempDir
  Path mFolder;

  /**
   * Wraps a byte array as the source stream that VfsUtils.copy reads from.
   */
  private FileStreamReader reader(byte[] content)
  {
    return new InputStreamReader(new FakeActivityManager(), new ByteArrayInputStream(content));
  }

  /**
   * Drains the iterator into a list of names, keeping the iteration order.
   */
  private static List<String> names(Iterator<File> files)
  {
    List<String> names = new ArrayList<>();
    files.forEachRemaining(file -> names.add(file.getName()));
    return names;
  }

  @Test
  void writeListReadAndDeleteOnTheLocalFolder() throws Exception
  {
    // Rooted at the temporary folder, so its paths can be checked directly with Files.
    ZxVFS vfs = new NioFS(new AbsolutePath(mFolder.toString()));
    Directory directory = vfs.getRoot().resolveDirectory("accounts").resolveDirectory("a1");
    File file = directory.resolveFile("blob");

    // The reported written length equals the input, 9000 bytes.
    assertEquals(CONTENT.length, VfsUtils.copy(reader(CONTENT), file).syncAndGet().getWrittenLength());

    // Virtual paths map one to one onto the folder, here accounts/a1/blob.
    assertArrayEquals(CONTENT, Files.readAllBytes(mFolder.resolve("accounts/a1/blob")));
    assertEquals(List.of("blob"), names(directory.fileIterator().syncAndGet()));
    assertArrayEquals(CONTENT, file.readAll().syncAndGet());
    assertEquals(CONTENT.length, file.size().syncAndGet());

    file.remove().syncAndGet();
    assertFalse(file.exists().syncAndGet());
    // Only the file was removed; the directory stays and is now empty.
    assertTrue(directory.isEmpty().syncAndGet());
  }

  @Test
  void aMissingFileOrDirectoryFailsWithItsError()
  {
    ZxVFS vfs = new NioFS(new AbsolutePath(mFolder.toString()));
    File missing = vfs.getRoot().resolveFile("missing");

    assertThrows(FileDoesNotExist.class, missing::openReaderStream);
    assertThrows(FileDoesNotExist.class, () -> missing.size().syncAndGet());
    // Iterating a missing directory fails with DirectoryDoesNotExist rather than giving an empty
    // iterator.
    assertThrows(DirectoryDoesNotExist.class,
      () -> vfs.getRoot().resolveDirectory("nowhere").iterator().syncAndGet());
    // create does not make the parent, so the missing directory makes it fail.
    assertThrows(DirectoryDoesNotExist.class,
      () -> vfs.getRoot().resolveDirectory("nowhere").resolveFile("f").create().syncAndGet());
  }

  @Test
  void copyingOverALongerFileLeavesNoStaleTail() throws Exception
  {
    ZxVFS vfs = new NioFS(new AbsolutePath(mFolder.toString()));
    File file = vfs.getRoot().resolveFile("file");
    VfsUtils.copy(reader(CONTENT), file).syncAndGet();

    // If the old bytes were kept past the new length, the 9000-byte first write would leave a tail
    // after short; the read must give exactly short.
    VfsUtils.copy(reader("short".getBytes(StandardCharsets.UTF_8)), file).syncAndGet();

    assertEquals("short", new String(file.readAll().syncAndGet(), StandardCharsets.UTF_8));
  }

  @Test
  void bulkDeleteRemovesWhatIsBelowTheRootAndReportsTheRest() throws Exception
  {
    // store/dir/a and store/b lie below the root, while outside lies next to store and must
    // survive.
    Path inside = Files.createDirectories(mFolder.resolve("store/dir"));
    Files.write(inside.resolve("a"), CONTENT);
    Path file = Files.write(mFolder.resolve("store/b"), CONTENT);
    Path outside = Files.write(mFolder.resolve("outside"), CONTENT);
    ZxVFS vfs = new NioFS(new AbsolutePath(mFolder.resolve("store").toString()));

    BulkDeleteEntries failed = vfs.delete(new BulkDeleteEntries()
      .add(new BulkDeleteEntry(inside.toString(), true))
      .add(new BulkDeleteEntry(file.toString(), false))
      .add(new BulkDeleteEntry(outside.toString(), false)));

    assertFalse(Files.exists(inside));
    assertFalse(Files.exists(file));
    assertTrue(Files.exists(outside));
    Iterator<BulkDeleteEntry> left = failed.entryIterator();
    // The only failed entry returned is the path outside the root, as given.
    assertEquals(outside.toString(), left.next().getPath());
    assertFalse(left.hasNext());
  }

  @Test
  void bulkDeleteKeepsWhatOnlySeemsToBeBelowTheRoot() throws Exception
  {
    // store-old shares the root's text as a prefix, and store/../outside passes through the root
    // before leaving it; neither may be deleted.
    Path sibling = Files.write(Files.createDirectories(mFolder.resolve("store-old")).resolve("a"), CONTENT);
    Path outside = Files.write(mFolder.resolve("outside"), CONTENT);
    ZxVFS vfs = new NioFS(new AbsolutePath(mFolder.resolve("store").toString()));

    vfs.delete(new BulkDeleteEntries()
      .add(new BulkDeleteEntry(sibling.toString(), false))
      .add(new BulkDeleteEntry(mFolder.resolve("store").toString() + "/../outside", false)));

    // Only the disk is checked here, not the returned entries.
    assertTrue(Files.exists(sibling));
    assertTrue(Files.exists(outside));
  }

  @Test
  void aCopyWithDigestGivesTheDigestsOfTheContent() throws Exception
  {
    ZxVFS vfs = new NioFS(new AbsolutePath(mFolder.toString()));
    File source = vfs.getRoot().resolveFile("source");
    VfsUtils.copy(reader(CONTENT), source).syncAndGet();

    File copy = vfs.getRoot().resolveDirectory("d").resolveFile("copy");
    // Writes source into copy, creating d, and returns the digests computed while writing.
    WriteInfo info = VfsUtils.copyGetDigest(source, copy).syncAndGet();

    assertArrayEquals(CONTENT, Files.readAllBytes(mFolder.resolve("d/copy")));
    // The digests written are those of the stored content, SHA-256 first.
    assertEquals(VfsUtils.computeUncompressedDigest(copy).getFirst().iterator().next(), info.getDigest("SHA-256"));
  }

  @Test
  void gzipWrappedStreamsStoreCompressedAndReadBackTheContent() throws Exception
  {
    ZxVFS vfs = new NioFS(new AbsolutePath(mFolder.toString()));
    File file = vfs.getRoot().resolveFile("blob.gz");
    GzipStreamWrapper gzip = new GzipStreamWrapper();

    // The writer stream is wrapped, so the file receives the compressed form of CONTENT.
    WriteInfo info = VfsUtils.copy(reader(CONTENT), gzip.wrap(file.openWriterStream())).syncAndGet();

    assertTrue(file.isGzipped());
    // Repeated text compresses well, so the stored file is smaller than its 9000-byte source.
    assertTrue(Files.size(mFolder.resolve("blob.gz")) < CONTENT.length);
    // The write info keeps the length before compression, 9000, apart from the smaller stored
    // size.
    assertEquals(CONTENT.length, info.getLengthBeforeCompression());
    // Reading needs the same wrapper on the reader stream to get the original bytes back.
    assertArrayEquals(CONTENT, VfsUtils.readAll(gzip.wrap(file.openReaderStream())).syncAndGet());
  }
}
