/*
 * Each test builds a store accessor over a temporary directory and wraps it in the scan's accessor
 * wrapper, with new statistics and a set that records modified accounts. Writes go through the
 * wrapper, and each is awaited with syncAndGet before the next starts. The first test then reads
 * the store back by visiting the account's items with the most-recent-date selector and opening
 * their content. The second checks how repeated account writes are counted.
 */
package com.jalretia.modules.backup.v2;

import com.google.inject.Injector;
import com.jalretia.boot.JalretiaExtension;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.niofs.NioFS;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraMetadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.extension.ZalExtensionController;
import org.openzal.zal.ZimbraId;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * What a SmartScan writes into the backup store (through the scan's own accessor wrapper), read
 * back the way the restores read it: by visiting the account's items and opening their content.
 */
class SmartScanStoreRoundTripTest
{
  /**
   * The same account id is used for the account record and as the owner of the item.
   */
  private static final String ACCOUNT = "0f6d3b1e-9a4c-4e7b-8c2d-1a5e7f9b3c40";
  private static final String DIGEST  = "Xk3vQ8dLz1pRtY7uWm2sNa4bCe6fGh9iJo0lKq5rSt_";
  private static final byte[] CONTENT = "Subject: scan\r\n\r\nbacked up body\r\n".repeat(40).getBytes(StandardCharsets.UTF_8);

  @TempDir
  Path mDir;

  /**
   * A new injector on every call. The custom accessor gets the directory path and a file system
   * rooted at its items subdirectory.
   */
  private BackupStoreAccessor store()
  {
    Injector injector = JalretiaExtension.createInjector(new ZalExtensionController());
    return injector.getInstance(LegacyBackupStoreProvider.class)
      .buildCustomStoreAccessor(mDir.toString(), new NioFS(new AbsolutePath(mDir.resolve("items").toString())));
  }

  /**
   * The single state starts one second in the past, so by the time it is read it has already
   * begun. The metadata holds only that state.
   */
  private static Metadata metadata(BackupItemId id, ContainerImpl state)
  {
    state.putLong(MetadataState.START_DATE, System.currentTimeMillis() - 1000L);
    List<MetadataState> states = new ArrayList<>();
    states.add(new MetadataStateImpl(state));
    return new MetadataImpl(id, states);
  }

  private static ContainerImpl itemState()
  {
    ContainerImpl state = new ContainerImpl();
    state.putString("digest", DIGEST);
    state.putLong("size", CONTENT.length);
    // The encoded id 257 matches the item id the test writes. digest and size match the content
    // stored by writeDigest.
    state.putString("metadata", new ZimbraMetadata().setId(257).encode());
    return state;
  }

  @Test
  void aScannedAccountIsReadBackWithItsItemContent() throws Exception
  {
    BackupStoreAccessor store = store();
    ScanStatistics statistics = new ScanStatistics();
    Set<String> modified = new HashSet<>();
    SmartScanOperationStoreAccessorWrapper scan = new SmartScanOperationStoreAccessorWrapper(null, store, statistics, modified);
    BackupZimbraItemId itemId = new BackupZimbraItemId(ACCOUNT, 257);

    // The content is written first, then the account, then the item whose state refers to that
    // content by digest.
    scan.writeDigest(new DirectContentAccessor(DIGEST, new ByteArrayInputStream(CONTENT), itemId, 1, CONTENT.length)).syncAndGet();
    ContainerImpl accountState = new ContainerImpl();
    accountState.putString("name", "john@example.com");
    scan.writeBackupAccount(new BackupAccountImpl(ACCOUNT, metadata(new BackupAccountItemId(ACCOUNT), accountState))).syncAndGet();
    scan.writeBackupItem(new BackupItemImpl(itemId, metadata(itemId, itemState()))).syncAndGet();

    assertEquals(1L, statistics.getCountNewAccounts());
    assertEquals(1L, statistics.getCountNewItems());
    // The modified set receives the account id once, even though both an account and an item of
    // that account were written.
    assertEquals(Collections.singleton(ACCOUNT), modified);

    List<byte[]> contents = new ArrayList<>();
    store.visitItems(new BackupItemVisitor()
    {
      @Override
      protected void _visit(BackupItem item, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
      {
        // Takes the last of the selected states and opens its content accessors. Each stream is
        // read fully and closed by try-with-resources.
        List<MetadataState> states = item.getMetadata().get(MostRecentDateSelector.sInstance);
        for (ContentAccessor content : contentAccessorFactory.get(states.get(states.size() - 1)).getValue())
        {
          try (InputStream in = content.getDigestContent())
          {
            contents.add(in.readAllBytes());
          }
        }
      }
    }, new EmptyExceptionReceiver(), MostRecentDateSelector.sInstance, new FilterPassAll<>(), new ZimbraId(ACCOUNT));

    assertEquals(1, contents.size());
    assertArrayEquals(CONTENT, contents.get(0));
  }

  @Test
  void writingTheSameAccountAgainCountsAsAnUpdate() throws Exception
  {
    BackupStoreAccessor store = store();
    ScanStatistics statistics = new ScanStatistics();
    SmartScanOperationStoreAccessorWrapper scan = new SmartScanOperationStoreAccessorWrapper(null, store, statistics, new HashSet<>());
    ContainerImpl state = new ContainerImpl();
    state.putString("name", "john@example.com");

    scan.writeBackupAccount(new BackupAccountImpl(ACCOUNT, metadata(new BackupAccountItemId(ACCOUNT), state))).syncAndGet();
    scan.writeBackupAccount(new BackupAccountImpl(ACCOUNT, metadata(new BackupAccountItemId(ACCOUNT), state))).syncAndGet();

    // The second identical write counts as an update, not as a second new account.
    assertEquals(1L, statistics.getCountNewAccounts());
    assertEquals(1L, statistics.getCountUpdatedAccounts());
  }
}
