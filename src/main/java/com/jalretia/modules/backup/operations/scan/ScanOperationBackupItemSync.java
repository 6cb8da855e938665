package com.jalretia.modules.backup.operations.scan;

import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemImpl;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.ModifiedItemVisitor;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Copies one account or item of a local account again from the live mail store into the backup,
 * as a scan would, e.g. after its metadata in the backup was found corrupted and moved aside.
 */
public class ScanOperationBackupItemSync
{
  private final BackupStoreReadOnlyAccessor mZimbraAccessor;
  private final BackupStoreAccessor         mDestinationAccessor;
  private final ModifiedItemVisitor         mModifiedItemVisitor;
  private final Provisioning                mProvisioning;

  /**
   * The configuration is read by the item visitor given, which knows whether contents are kept.
   */
  public ScanOperationBackupItemSync(
    BackupStoreReadOnlyAccessor zimbraAccessor,
    BackupStoreAccessor destinationAccessor,
    ModifiedItemVisitor modifiedItemVisitor,
    ConfigProvider configProvider,
    Provisioning provisioning
  )
  {
    mZimbraAccessor = zimbraAccessor;
    mDestinationAccessor = destinationAccessor;
    mModifiedItemVisitor = modifiedItemVisitor;
    mProvisioning = provisioning;
  }

  /**
   * False when the account is not on this server, so there is nothing to copy from.
   */
  public boolean sync(BackupItemId id) throws Exception
  {
    Account account = mProvisioning.getAccountById(id.getAccountId().getId());
    if (account == null || !mProvisioning.onLocalServer(account))
    {
      return false;
    }
    if (id.isAccount())
    {
      final Exception[] failure = new Exception[1];
      final boolean[] written = new boolean[1];
      mZimbraAccessor.visitAccountById(
        new BackupAccountVisitor()
        {
          @Override
          protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
          {
            try
            {
              mDestinationAccessor.writeBackupAccount(entry).syncAndGet();
              written[0] = true;
            }
            catch (Exception e)
            {
              failure[0] = e;
              throw e;
            }
          }
        },
        new EmptyExceptionReceiver(),
        MostRecentDateSelector.sInstance,
        id.getAccountId()
      );
      if (failure[0] != null)
      {
        throw failure[0];
      }
      if (!written[0])
      {
        throw new Exception("Account " + id.getAccountId().getId() + " could not be copied from the mail store");
      }
    }
    else
    {
      mModifiedItemVisitor.visit(new BackupItemImpl(id, new MetadataImpl(id), new AllDatesSelector()));
    }
    return true;
  }
}
