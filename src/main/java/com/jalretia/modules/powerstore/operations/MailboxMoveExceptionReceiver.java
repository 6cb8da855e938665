/*
 * Wraps a BlobMoverExceptionReceiver and forwards every decision and setting to it, adding only a
 * queue of failed item ids alongside.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.modules.powerstore.services.TrivialIOAudit;
import com.jalretia.utils.ExceptionReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The errors of a mailbox move. They are judged as blob-move errors are; besides, the items an
 * error was about are kept as failed, so the move notes can list them for a retry.
 */
public class MailboxMoveExceptionReceiver implements ExceptionReceiver
{
  private final BlobMoverExceptionReceiver          mReceiver;
  /**
   * A concurrent queue, so copy threads can add failed items at the same time; the same id can be
   * added more than once.
   */
  private final ConcurrentLinkedQueue<BackupItemId> mFailedItems;

  public MailboxMoveExceptionReceiver(BlobMoverExceptionReceiver receiver)
  {
    mReceiver = receiver;
    mFailedItems = new ConcurrentLinkedQueue<>();
  }

  @Override
  public boolean continueAfterException(Throwable exception)
  {
    return mReceiver.continueAfterException(exception);
  }

  public boolean continueAfterException(Throwable exception, BackupItemId failedItem)
  {
    // The item is recorded before the wrapped receiver decides, so it stays failed whatever answer
    // is returned.
    mFailedItems.add(failedItem);
    return mReceiver.continueAfterException(exception);
  }

  @Override
  public boolean hasExceptions()
  {
    return mReceiver.hasExceptions();
  }

  @Override
  public List<Throwable> getExceptionList()
  {
    return mReceiver.getExceptionList();
  }

  @Override
  public void throwsBlockingErrorIfNeeded() throws OperationBlockingError
  {
    mReceiver.throwsBlockingErrorIfNeeded();
  }

  public Collection<BackupItemId> getFailedItems()
  {
    // Returns a copy, so later failures or a resetFailedItems call do not change a list already
    // handed out.
    return new ArrayList<>(mFailedItems);
  }

  public void resetFailedItems()
  {
    // Clears only the failed items; the exceptions held by the wrapped receiver are kept.
    mFailedItems.clear();
  }

  public void addProcessedIO(int nOperations)
  {
    mReceiver.addProcessedIO(nOperations);
  }

  public void setTrivialIOAudit(TrivialIOAudit trivialIOAudit)
  {
    mReceiver.setTrivialIOAudit(trivialIOAudit);
  }

  public void setMaxErrors(int maxErrors)
  {
    mReceiver.setMaxErrors(maxErrors);
  }
}
