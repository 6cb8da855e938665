/*
 * Only logs the item and revision messages of the check results. Unlike
 * MissingBlobResultProcessor, it neither counts results nor searches other volumes, and it does
 * not call the operation's feedback.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.operations.ZECheckBlobOperation;

import org.openzal.zal.Connection;
import org.openzal.zal.MailboxData;

/**
 * Reports the blob files of a mailbox's directory that no database entry points at; the caller
 * counts them.
 */
public class UnexpectedBlobResultProcessor extends BlobResultProcessor
{
  /**
   * Takes the same collaborators as the other result processors and passes them all up unchanged.
   */
  public UnexpectedBlobResultProcessor(
    final MailboxData mboxData,
    final Connection connection,
    final ZECheckBlobOperation op,
    final CheckBlobResultStore checkBlobResultStore,
    final StoreAccessorProvider storeAccessorProvider,
    final DriveStoreProvider driveStoreProvider
  )
  {
    super(mboxData, connection, op, checkBlobResultStore, storeAccessorProvider, driveStoreProvider);
  }

  @Override
  public void process()
  {
    getCheckBlobResults().printItemMessageToLog(mOp);
    getCheckBlobResults().printRevisionMessageToLog(mOp);
  }
}
