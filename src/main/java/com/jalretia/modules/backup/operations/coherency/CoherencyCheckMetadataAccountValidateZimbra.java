/*
 * Runs the backup-only account checks first, then reads the newest state of the same account id
 * from the server store and hands it to a validating visitor. Failures raised while visiting are
 * collected by a local receiver and the first one is rethrown, wrapped in a RuntimeException when
 * it is not an Exception. A backup account found nowhere on the server but not marked deleted is
 * reported as not deleted.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.utils.ExceptionReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks the metadata of a backup account and compares it with the account the server has: a live
 * backup account the server lacks, a deleted one the server still has, or a newest state that
 * differs, fail the check.
 */
public class CoherencyCheckMetadataAccountValidateZimbra extends CoherencyCheckMetadataAccount
{
  private final BackupStoreReadOnlyAccessor mZimbraAccessor;

  public CoherencyCheckMetadataAccountValidateZimbra(
    ExceptionReceiver exceptionReceiver,
    BackupStoreReadOnlyAccessor zimbraAccessor
  )
  {
    super(exceptionReceiver);
    mZimbraAccessor = zimbraAccessor;
  }

  @Override
  public void checkMetadata(final BackupAccount entry) throws Exception
  {
    super.checkMetadata(entry);
    final AtomicBoolean found = new AtomicBoolean(false);
    CoherencyCheckBackupAccountValidateZimbraVisitor validateVisitor = new CoherencyCheckBackupAccountValidateZimbraVisitor(entry);
    EmptyExceptionReceiver receiver = new EmptyExceptionReceiver();
    mZimbraAccessor.visitAccountByIdIgnoreNotFound(
      new BackupAccountVisitor()
      {
        @Override
        protected void _visit(BackupAccount zimbraAccount, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
        {
          // Set before validating, so an account that exists but fails validation still counts as
          // found.
          found.set(true);
          validateVisitor.visit(zimbraAccount, contentAccessorFactory, readInfo);
        }
      },
      receiver,
      MostRecentDateSelector.sInstance,
      entry.getId().getAccountId()
    );
    if (receiver.hasExceptions())
    {
      // Only the first collected failure is thrown; any later ones are not reported.
      Throwable error = receiver.getExceptionList().get(0);
      throw error instanceof Exception ? (Exception) error : new RuntimeException(error);
    }
    // A deleted backup account that the server lacks is consistent and passes.
    if (!found.get() && !entry.isDeleted())
    {
      throw new CoherencyCheckBackupObjectIsNotDeleted("account", entry.getId());
    }
  }
}
