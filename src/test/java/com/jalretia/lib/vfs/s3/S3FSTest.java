/*
 * Tests S3FS against a local S3Server built fresh for each test, with the prefix store/server1 and
 * StoreType.CEPH. It covers a write that is read back, the error for a missing object, and a large
 * write read back whole. It also covers recursive bulk delete of a directory, emptying a prefix
 * through the client, and a copy inside the bucket. Object keys are checked directly through the
 * client to show where the file system puts them.
 */
package com.jalretia.lib.vfs.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntries;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntry;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.storage.S3Server;

class S3FSTest
{
  private static final byte[] CONTENT = "some mail content\n".repeat(500).getBytes(StandardCharsets.UTF_8);

  private final ActivityManager mActivityManager = new ActivityManager();
  /**
   * Replaced before each test and closed after it, so no objects carry over between tests.
   */
  private S3Server mServer;
  private S3FS     mFS;

  @BeforeEach
  void startStore() throws Exception
  {
    mServer = new S3Server(0);
    // Every path the file system writes is placed under store/server1 inside the bucket.
    mFS = new S3FS(mActivityManager, "access", "secret", "bucket", mServer.getEndpoint(), "store/server1",
      StoreType.CEPH, null);
    // Created before each test, since writes need the bucket to exist.
    mFS.getClient().createBucket();
  }

  @AfterEach
  void stopStore()
  {
    // Runs even when a test fails, so the server never outlives its test.
    mServer.close();
  }

  private void write(File file, byte[] content) throws Exception
  {
    VfsUtils.copy(new InputStreamReader(mActivityManager, new ByteArrayInputStream(content)), file).syncAndGet();
  }

  @Test
  void writeListReadAndDeleteInTheBucket() throws Exception
  {
    Directory directory = mFS.getRoot().resolveDirectory("accounts");
    File file = directory.resolveFile("blob");

    write(file, CONTENT);

    // The key is the prefix followed by the virtual path.
    assertTrue(mFS.getClient().checkExists("store/server1/accounts/blob"));
    List<String> names = new ArrayList<>();
    directory.fileIterator().syncAndGet().forEachRemaining(f -> names.add(f.getName()));
    assertEquals(List.of("blob"), names);
    assertArrayEquals(CONTENT, file.readAll().syncAndGet());
    assertEquals(CONTENT.length, file.size().syncAndGet());

    file.remove().syncAndGet();
    assertFalse(file.exists().syncAndGet());
  }

  @Test
  void aMissingObjectFailsWithFileDoesNotExist()
  {
    File missing = mFS.getRoot().resolveFile("missing");

    assertThrows(FileDoesNotExist.class, missing::openReaderStream);
  }

  @Test
  void aLargeFileIsUploadedInPartsAndReadsBackWhole() throws Exception
  {
    // 12 * 1024 * 1024 + 17 = 12582929 bytes; for any part size that divides 12 MiB, the extra 17
    // bytes form a short last part.
    byte[] large = new byte[12 * 1024 * 1024 + 17];
    // Seed 1 fixes the bytes, so a failure repeats on the next run.
    new Random(1).nextBytes(large);
    File file = mFS.getRoot().resolveFile("large");

    write(file, large);

    assertArrayEquals(large, file.readAll().syncAndGet());
  }

  @Test
  void bulkDeleteOfADirectoryRemovesEverythingBelowIt() throws Exception
  {
    Directory directory = mFS.getRoot().resolveDirectory("dir");
    write(directory.resolveDirectory("sub").resolveFile("a"), CONTENT);
    File kept = mFS.getRoot().resolveFile("kept");
    write(kept, CONTENT);

    // The single entry names the directory, not its file; everything below it must go.
    BulkDeleteEntries failed = mFS.delete(new BulkDeleteEntries()
      .add(new BulkDeleteEntry(mFS.normalizePath(directory.getPath()), true)));

    assertFalse(failed.entryIterator().hasNext());
    assertFalse(directory.exists().syncAndGet());
    // The nested object under dir/sub is gone from the bucket, while kept at the root stays.
    assertFalse(mFS.getClient().checkExists("store/server1/dir/sub/a"));
    assertTrue(kept.exists().syncAndGet());
  }

  @Test
  void emptyingAPrefixWithVersionsKeepsTheRestOfTheBucketAndThePrefixItself() throws Exception
  {
    // store/ is a key of its own, equal to the prefix; other/kept lies outside the prefix.
    for (String key : List.of("other/kept", "store/", "store/blob"))
    {
      mFS.getClient().touch(key);
    }

    // Only keys strictly under store/ go; the prefix key itself and other/kept remain.
    mFS.getClient().emptyBucket("store/", true);

    assertTrue(mFS.getClient().checkExists("other/kept"));
    assertTrue(mFS.getClient().checkExists("store/"));
    assertFalse(mFS.getClient().checkExists("store/blob"));
  }

  @Test
  void aCopyInsideTheBucketIsDoneByTheStore() throws Exception
  {
    File source = mFS.getRoot().resolveFile("source");
    write(source, CONTENT);
    File destination = mFS.getRoot().resolveDirectory("copies").resolveFile("copy");

    // Both files are in the same S3FS, and supportDirectCopy must report true for them.
    assertTrue(VfsUtils.supportDirectCopy(source, destination));
    // The written length reported is the full 9000 bytes of the source.
    assertEquals(CONTENT.length, source.copy(destination).syncAndGet().getWrittenLength());
    assertArrayEquals(CONTENT, destination.readAll().syncAndGet());
  }
}
