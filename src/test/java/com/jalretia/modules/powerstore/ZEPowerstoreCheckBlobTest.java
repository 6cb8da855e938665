/*
 * Runs two database-backed checks against the host's own schema. The first inserts a mailbox row
 * and two revision rows straight through SQL, asks ZEPowerstoreCheckBlob for blobs on deleted
 * stores, and reads the count the operation records in its context, removing the rows afterwards.
 * The second creates an account and a document with 150 extra revisions through the mailbox API,
 * then counts the revision blobs HSMBlobInfoIterator returns across all of its batches.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Injector;
import com.jalretia.boot.JalretiaExtension;
import com.jalretia.lib.BlobType;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.ZxPair;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.hsm.HSMBlobInfoIterator;
import com.jalretia.modules.powerstore.analytics.CheckBlobsAnalytics;
import com.jalretia.modules.powerstore.operations.ZECheckBlobOperation;
import com.jalretia.utils.PackageVendor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.ParsedDocument;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.extension.ZalExtensionController;
import org.openzal.zal.lib.ZimbraDatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The blob check's search for blobs whose volume was deleted, on the host's database.
 */
class ZEPowerstoreCheckBlobTest
{
  private static final int MAILBOX = 4242;
  /**
   * The group schema follows (id - 1) % 100 + 1, so mailbox 4242 gives 4241 % 100 + 1 = 42 and
   * lands in mboxgroup42. The same formula fills group_id in the mailbox insert.
   */
  private static final String GROUP = "mboxgroup" + ((MAILBOX - 1) % 100 + 1);

  /**
   * Supplies every collaborator the operation and the check need, as the program's extension binds
   * them.
   */
  private final Injector mInjector = JalretiaExtension.createInjector(new ZalExtensionController());

  /**
   * Runs each statement in order on one legacy connection and commits once at the end. The
   * connection is closed even when a statement throws, and in that case this method does not
   * commit.
   */
  private static void execute(String... sql) throws Exception
  {
    Connection connection = ZimbraDatabase.getConnectionLegacy();
    try (Statement statement = connection.createStatement())
    {
      for (String line : sql)
      {
        statement.execute(line);
      }
      connection.commit();
    }
    finally
    {
      connection.close();
    }
  }

  @Test
  void everyRevisionOnADeletedVolumeIsReported() throws Exception
  {
    // Two revision rows, items 257 and 258, share the same locator, and the assertion below
    // expects both to be counted.
    execute(
      "INSERT INTO zimbra.mailbox (id, group_id, account_id, index_volume_id) VALUES (" + MAILBOX + ", " + ((MAILBOX - 1) % 100 + 1) + ", 'check-blob-test', 2)",
      "INSERT INTO " + GROUP + ".revision (mailbox_id, item_id, version, date, size, locator, blob_digest, mod_metadata, mod_content)"
        + " VALUES (" + MAILBOX + ", 257, 1, 0, 100, '4321', 'digest1', 1, 5), (" + MAILBOX + ", 258, 1, 0, 100, '4321', 'digest2', 1, 6)"
    );
    try
    {
      // The check writes its results into this operation's context, which is where the assertion
      // reads them.
      ZECheckBlobOperation op = new ZECheckBlobOperation(
        null, "test", true,
        mInjector.getInstance(Provisioning.class),
        mInjector.getInstance(StoreAccessorProvider.class),
        mInjector.getInstance(ConfigAccessor.class),
        mInjector.getInstance(MailboxManager.class),
        mInjector.getInstance(DatabaseAccessor.class),
        mInjector.getInstance(LegacyBackupStoreProvider.class),
        mInjector.getInstance(DriveStatements.class),
        mInjector.getInstance(DriveStoreProvider.class),
        mInjector.getInstance(VolumeManager.class),
        mInjector.getInstance(CheckBlobsAnalytics.class),
        mInjector.getInstance(ReplicaDataAccessor.class),
        mInjector.getInstance(ConfigProvider.class).getServerConfig(),
        mInjector.getInstance(PackageVendor.class)
      );
      // Only the inserted mailbox id is passed, together with every volume the host knows.
      new ZEPowerstoreCheckBlob(op,
        mInjector.getInstance(Provisioning.class),
        mInjector.getInstance(StoreAccessorProvider.class),
        mInjector.getInstance(DatabaseAccessor.class),
        mInjector.getInstance(MailboxManager.class),
        mInjector.getInstance(LegacyBackupStoreProvider.class),
        mInjector.getInstance(DriveStatements.class),
        mInjector.getInstance(DriveStoreProvider.class),
        BlobType.ZIMBRA
      ).findBlobsOnDeletedStores(StoreVolume.getAll(), List.of(MAILBOX));

      // Two rows were inserted, so any other count means a revision was skipped or counted twice.
      assertEquals(2, op.getContext().getAttr("numBlobsOnDeletedVolumes"));
    }
    finally
    {
      // Cleanup runs whether or not the check or the assertion failed, and it removes the revision
      // rows before the mailbox row.
      execute(
        "DELETE FROM " + GROUP + ".revision WHERE mailbox_id = " + MAILBOX,
        "DELETE FROM zimbra.mailbox WHERE id = " + MAILBOX
      );
    }
  }

  @Test
  void everyRevisionOfADocumentIsIteratedThoughTheyFillMoreThanOneBatch() throws Exception
  {
    ProvisioningImp provisioning = new ProvisioningImp();
    provisioning.createDomain("revisions.check.example.com", new HashMap<String, Object>());
    Account account = provisioning.createAccount("many@revisions.check.example.com", null, new HashMap<String, Object>());
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(account);
    // The document starts with content "0", and the loop then adds revisions "1" to "150", each
    // with distinct text.
    int id = mailbox.createDocument(mailbox.newOperationContext(), 16, document("0"), (byte) 8, 0).getId();
    for (int i = 1; i <= 150; i++)
    {
      mailbox.addDocumentRevision(mailbox.newOperationContext(), id, document(String.valueOf(i)));
    }

    int revisions = 0;
    // Walks the single mailbox with its schema group over the store that the provider returns for
    // "1".
    HSMBlobInfoIterator iterator = new HSMBlobInfoIterator(ZimbraDatabase.getConnectionLegacy(),
      List.of(new ZxPair<>(mailbox.getId(), mailbox.getSchemaGroupId())), mInjector.getInstance(StoreAccessorProvider.class).get("1"), false);
    try
    {
      while (iterator.hasNext())
      {
        // Each next() returns blobs grouped by mailbox id, and only those whose item id is a
        // revision are counted. The expected total is therefore 150 of the 151 versions written.
        revisions += (int) iterator.next().get(mailbox.getId()).stream().filter(blob -> blob.getItemId().isRevision()).count();
      }
    }
    finally
    {
      // close runs in finally, so it happens even when hasNext or next throws.
      iterator.close();
    }
    assertEquals(150, revisions);
  }

  /**
   * Parses the text as a small plain-text file named notes.txt.
   */
  private static ParsedDocument document(String text)
  {
    return new ParsedDocument(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "notes.txt", "text/plain",
      System.currentTimeMillis(), "me", "");
  }
}
