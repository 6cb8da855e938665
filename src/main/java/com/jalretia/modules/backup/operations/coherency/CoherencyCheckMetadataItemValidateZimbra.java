/*
 * Runs the backup-only item checks, then looks up the newest state of the same item on the server
 * and validates the backup item against it. Items of deleted accounts, chat items and items whose
 * last state started after this checker was built are not compared; that cutoff is read once from
 * the clock in the constructor. Failures while visiting are collected and the first is rethrown,
 * and a live backup item the server lacks is reported as not deleted.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.modules.backup.cli.DoCoherencyCheck;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;
import com.jalretia.utils.ExceptionReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import org.openzal.zal.lib.Clock;

/**
 * Checks the metadata of a backup item and compares it with the item the server has: a live backup
 * item the server lacks, or a newest state that differs, fail the check. States the backup took
 * after the check started are not compared, the server may have changed the item meanwhile.
 */
public class CoherencyCheckMetadataItemValidateZimbra extends CoherencyCheckMetadataItem
{
  private final BackupStoreReadOnlyAccessor mZimbraAccessor;
  private final long                        mCheckStart;

  public CoherencyCheckMetadataItemValidateZimbra(
    LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
    ExceptionReceiver exceptionReceiver,
    BackupStoreReadOnlyAccessor zimbraAccessor,
    BackupStoreAccessor backupStoreAccessor,
    Clock clock,
    DoCoherencyCheck.FixDoubleGzipParameter fixDoubleGzip
  )
  {
    super(legacyBackupMetadataPathProvider, exceptionReceiver, backupStoreAccessor, fixDoubleGzip);
    mZimbraAccessor = zimbraAccessor;
    // The cutoff is fixed here, so a last state starting later than the construction of this
    // checker is too recent to compare.
    mCheckStart = clock.now();
  }

  @Override
  public void checkMetadata(final BackupItem entry, ContentAccessorFactory contentAccessorFactory, boolean accountDeleted) throws Exception
  {
    super.checkMetadata(entry, contentAccessorFactory, accountDeleted);
    // The skip comes after the base checks, so skipped items still get the content and folder
    // checks; the state list is not empty here, since the base check throws on empty.
    if (accountDeleted || entry.getId() instanceof BackupChatItemId
      || entry.getMetadata().getStates().get(entry.getMetadata().getStates().size() - 1).getStart() > mCheckStart)
    {
      return;
    }
    final AtomicBoolean found = new AtomicBoolean(false);
    final CoherencyCheckBackupItemValidateZimbraVisitor validateVisitor = new CoherencyCheckBackupItemValidateZimbraVisitor(entry, false);
    EmptyExceptionReceiver receiver = new EmptyExceptionReceiver();
    try
    {
      // An account missing from the server's paths is caught below and leaves found false, so a
      // live item of it is reported as not deleted.
      mZimbraAccessor.visitItemByIdIgnoreNotFound(
        new BackupItemVisitor()
        {
          @Override
          protected void _visit(BackupItem zimbraItem, ContentAccessorFactory zimbraContent, ReadInfo readInfo) throws Exception
          {
            found.set(true);
            validateVisitor.visit(zimbraItem, zimbraContent, readInfo);
          }
        },
        receiver,
        MostRecentDateSelector.sInstance,
        entry.getId()
      );
    }
    catch (UnableToFindAccountInPathError e)
    {
      // the account is not on this server any more
    }
    if (receiver.hasExceptions())
    {
      Throwable error = receiver.getExceptionList().get(0);
      // Only the first failure is rethrown, wrapped when it is not an Exception.
      throw error instanceof Exception ? (Exception) error : new RuntimeException(error);
    }
    if (!found.get() && !entry.isDeleted())
    {
      throw new CoherencyCheckBackupObjectIsNotDeleted("item", entry.getId());
    }
  }
}
