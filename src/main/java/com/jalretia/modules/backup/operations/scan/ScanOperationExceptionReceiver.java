/*
 * Sorts each exception met during a scan into go-on or stop. _receiveException passes it to an
 * aggregator of handlers built in the constructor; a false answer records the first cause as the
 * blocking error that _throwsBlockingErrorIfNeeded raises later. Kept exceptions sit in this
 * receiver's set or with the item-not-found handler, and _getExceptionList and _hasExceptions
 * combine both. Missing contents go to a list of their own. setReadErrorThreshold changes the
 * limit the trivial I/O handler starts with.
 */
package com.jalretia.modules.backup.operations.scan;

import com.jalretia.lib.Error.BlobNotFoundForNewItemException;
import com.jalretia.lib.Error.BlobNotFoundException;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.backup.operations.JSONExceptionHandlerTryToFixBackupFile;
import com.jalretia.modules.backup.operations.MaxTrivialIOHandlerExceptionHandler;
import com.jalretia.modules.backup.operations.OperationBlockingErrorHandler;
import com.jalretia.modules.backup.operations.ZimbraItemNotFoundExceptionHandler;
import com.jalretia.modules.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.modules.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.modules.backup.v2.DirectContentAccessor;
import com.jalretia.modules.backup.v2.ExceptionsHandlersAggregator;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.modules.backup.v2.SmartScanOperationStoreAccessorWrapper;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchBlobException;

/**
 * The errors of a scan: a blocking error stops it, read and write errors stop it once there are
 * too many, items vanished meanwhile are skipped, unreadable metadata is reported (and removed so
 * the next scan writes it again), and contents the mail store lacks are kept apart as storage
 * errors. With createFakeBlob, a missing content named by its digest gets an empty placeholder in
 * the backup, so that the item can be copied past it.
 */
public class ScanOperationExceptionReceiver extends AbstractBackupStoreExceptionReceiver
{
  private final MaxTrivialIOHandlerExceptionHandler    mMaxTrivialIOHandler;
  private final ZimbraItemNotFoundExceptionHandler     mZimbraItemNotFoundHandler;
  private final ExceptionsHandlersAggregator           mHandlers;
  /**
   * Keeps insertion order for the report, and holds the same Throwable object only once.
   */
  private final Set<Throwable>                         mExceptions;
  /**
   * Missing-content errors only, kept apart from the main list and returned through
   * getPowerstoreExceptions.
   */
  private final List<Throwable>                        mPowerstoreExceptions;
  /**
   * Set once: later stop answers keep the first cause.
   */
  private       OperationBlockingError                 mBlockingError;

  public ScanOperationExceptionReceiver(
    SmartScanOperationStoreAccessorWrapper destinationAccessor,
    ScanStatistics scanStatistics,
    Provisioning provisioning,
    MailboxManager mailboxManager,
    JSONExceptionHandlerTryToFixBackupFile jsonExceptionHandler,
    boolean createFakeBlob
  )
  {
    mExceptions = new LinkedHashSet<>();
    mPowerstoreExceptions = new ArrayList<>();
    mBlockingError = null;
    // Starts at the scan's default limit until setReadErrorThreshold replaces it.
    mMaxTrivialIOHandler = new MaxTrivialIOHandlerExceptionHandler(SmartScanOperation.DEFAULT_MAX_TRIVIAL_ALLOWED, scanStatistics);
    mZimbraItemNotFoundHandler = new ZimbraItemNotFoundExceptionHandler(provisioning, scanStatistics);
    BackupStoreExceptionHandler missingContentHandler = new BackupStoreExceptionHandler()
    {
      @Override
      public boolean _handleException(Throwable exception, Function<Throwable, Boolean> writeOperation) throws Throwable
      {
        try
        {
          // Rethrowing lets one catch clause test the three blob types. Any other exception leaves
          // this handler by the same throw.
          throw exception;
        }
        catch (NoSuchBlobException | BlobNotFoundException | BlobNotFoundForNewItemException e)
        {
          ZELog.backup.warn(ZEUtils.exceptionToString(e));
          mPowerstoreExceptions.add(e);
          // Only the new-item case gets a placeholder, written under the missing content's path
          // with an empty stream and zero lengths. The other two types are only recorded.
          if (createFakeBlob && e instanceof BlobNotFoundForNewItemException)
          {
            BlobNotFoundForNewItemException missing = (BlobNotFoundForNewItemException) e;
            destinationAccessor.writeDigest(new DirectContentAccessor(missing.getPath(),
              new ByteArrayInputStream(new byte[0]), missing.getItemId(), 0, 0)).syncAndGet();
          }
          // Returning true lets the scan go on past the missing content.
          return true;
        }
      }
    };
    // The handlers are passed in this order, with the blocking-error handler first.
    mHandlers = new ExceptionsHandlersAggregator(
      Optional.empty(),
      new OperationBlockingErrorHandler(),
      mMaxTrivialIOHandler,
      mZimbraItemNotFoundHandler,
      missingContentHandler,
      jsonExceptionHandler
    );
  }

  public void setReadErrorThreshold(int readErrorThreshold)
  {
    mMaxTrivialIOHandler.setMaxTrivialIOErrors(readErrorThreshold);
  }

  /**
   * The contents the mail store lacks, met while copying items.
   */
  public synchronized List<Throwable> getPowerstoreExceptions()
  {
    // Returns a copy, so later additions during the scan do not change a list a caller already
    // holds.
    return new ArrayList<>(mPowerstoreExceptions);
  }

  @Override
  protected boolean _receiveException(Throwable exception)
  {
    try
    {
      boolean goOn = mHandlers.handleException(exception, mExceptions);
      if (!goOn && mBlockingError == null)
      {
        // A cause that is not a blocking error is wrapped, so the error thrown later is always an
        // OperationBlockingError.
        mBlockingError = exception instanceof OperationBlockingError
          ? (OperationBlockingError) exception
          : new OperationBlockingError(exception);
      }
      return goOn;
    }
    catch (Throwable unexpected)
    {
      // A failure inside the handlers is kept in the list and does not stop the scan.
      mExceptions.add(unexpected);
      return true;
    }
  }

  @Override
  protected List<Throwable> _getExceptionList()
  {
    // Item-not-found exceptions come first, then the rest in the order they were received.
    List<Throwable> exceptions = new ArrayList<>(mZimbraItemNotFoundHandler.getExceptions());
    exceptions.addAll(mExceptions);
    return exceptions;
  }

  @Override
  protected void _throwsBlockingErrorIfNeeded() throws OperationBlockingError
  {
    if (mBlockingError != null)
    {
      throw mBlockingError;
    }
  }

  @Override
  protected boolean _hasExceptions()
  {
    return !mExceptions.isEmpty() || !mZimbraItemNotFoundHandler.getExceptions().isEmpty();
  }
}
