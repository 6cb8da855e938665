/*
 * Adapts CopyBackupVisitor to the BackupItemVisitor type, so single backup items can be copied by
 * the multi-item traversal of the backup store. It does no work of its own beyond forwarding.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.Mailbox;

class CopyBackupItemVisitor extends BackupItemVisitor
{
  /**
   * Built once in the constructor and reused for every item this visitor receives, possibly from
   * several threads at once.
   */
  private CopyBackupVisitor visitor;

  public CopyBackupItemVisitor(ZxLinkStreamProvider zxLinkStreamProvider,
                               StoreAccessorProvider storeAccessorProvider,
                               String destinationHost,
                               Mailbox mailbox,
                               MailboxMoveStatistics statistics,
                               GenericOperationStopper operationStopper,
                               boolean checkDigest,
                               boolean overwrite,
                               ConcurrentHashMap<String, String> digests,
                               BackupStoreAccessor backupAccessor,
                               MailboxMoveExceptionReceiver exceptionReceiver)
  {
    // Receives the same digest map and exception receiver as the caller, so items share
    // deduplication and error tracking with the account copy.
    visitor = new CopyBackupVisitor(zxLinkStreamProvider,
        storeAccessorProvider,
        destinationHost,
        mailbox,
        statistics,
        operationStopper,
        checkDigest,
        overwrite,
        digests,
        backupAccessor,
        exceptionReceiver);
  }

  @Override
  protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
      throws Exception
  {
    // Delegates unchanged; filtering, sending and error recording all happen in CopyBackupVisitor.
    visitor.visit(entry, contentAccessorFactory, readInfo);
  }
}
