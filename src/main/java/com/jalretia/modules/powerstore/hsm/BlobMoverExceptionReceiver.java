/*
 * Collects the errors raised while blobs are moved and decides whether the move may go on.
 * _receiveException records every throwable and feeds I/O-type errors to the shared
 * TrivialIOAudit. It turns interruptions, blocking errors or an audit overflow into one stored
 * blocking error. Callers then check the boolean it returns or call _throwsBlockingErrorIfNeeded.
 * Failed HSM policies are kept in a separate map for reporting.
 */
package com.jalretia.modules.powerstore.hsm;

import com.google.inject.Inject;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.MailboxMoveError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.TooManyIOErrorsError;
import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.modules.powerstore.services.TrivialIOAudit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlobMoverExceptionReceiver extends AbstractBackupStoreExceptionReceiver
{
  private TrivialIOAudit              mTrivialIOAudit;
  private OperationBlockingError      mBlockingError;
  /**
   * Every throwable passed in, including a cause re-received from a MailboxMoveError, so one
   * failure can be recorded twice.
   */
  private final List<Throwable>       mExceptions;
  private final Map<HSMPolicy,String> mFailedPolicies;

  @Inject
  public BlobMoverExceptionReceiver(TrivialIOAudit trivialIOAudit)
  {
    mTrivialIOAudit = trivialIOAudit;
    mBlockingError = null;
    mExceptions = new ArrayList<>();
    mFailedPolicies = new HashMap<>();
  }

  @Override
  public boolean _receiveException(Throwable t) {
    try {
      mExceptions.add(t);
      throw t;
    }
    catch (InterruptedException e) {
      setBlockingError(new OperationBlockingError(e));
    }
    catch (OperationBlockingError err) {
      setBlockingError(err);
    }
    catch (Throwable err) {
      ZELog.powerstore.err(ZEUtils.exceptionToString(err));
      try {
        if(err instanceof  VfsError) {
          mTrivialIOAudit.addException((VfsError)err);
        } else if (err instanceof IOException) {
          mTrivialIOAudit.addException(new VfsError((IOException)err));
        } else if (err instanceof MailboxMoveError && err.getCause() != null) {
          // The cause is received recursively and its result returned, so a wrapped I/O error is
          // audited as itself rather than as the MailboxMoveError.
          return _receiveException(err.getCause());
        } else if (err instanceof MailboxMoveError) {
            mTrivialIOAudit.addException(new VfsError(err));
        } else {
          mTrivialIOAudit.addException(new VfsError(new IOException(err)));
        }
      } catch (TrivialIOError e) {
        // The audit reports too many errors by throwing TrivialIOError. That becomes a
        // TooManyIOErrorsError carrying the audit's limit and the message of the error that
        // triggered it.
        setBlockingError(new TooManyIOErrorsError(mTrivialIOAudit.getMaxIoErrors(), err.getMessage()));
      }
    }

    return (mBlockingError == null);
  }

  @Override
  public synchronized List<Throwable> _getExceptionList() {
    return mExceptions;
  }

  private void setBlockingError(OperationBlockingError err) {
    // Only the first blocking error is kept; later ones are dropped until reset.
    if (mBlockingError == null)
      mBlockingError = err;
  }

  @Override
  public void _throwsBlockingErrorIfNeeded() throws OperationBlockingError {
    if (mBlockingError != null)
      throw mBlockingError;
  }

  @Override
  public boolean _hasExceptions() {
    return !mExceptions.isEmpty();
  }

  public synchronized void reset() {
    // Clears only the blocking error; recorded exceptions, audit counts and failed policies stay.
    mBlockingError = null;
  }

  public synchronized void addProcessedIO(int nOperations) {
    mTrivialIOAudit.addProcessedIO(nOperations);
  }

  @VisibleForTesting
  public void setMaxErrors(int max) {
    mTrivialIOAudit.setMaxIOErrors(max);
  }

  public void setTrivialIOAudit(TrivialIOAudit trivialIOAudit)
  {
    mTrivialIOAudit = trivialIOAudit;
  }

  public TrivialIOAudit getTrivialIOAudit()
  {
    return mTrivialIOAudit;
  }

  public Map<HSMPolicy,String> getFailedPolicies()
  {
    return mFailedPolicies;
  }

  public void addFailedPolicy(HSMPolicy policy, String cause)
  {
    mFailedPolicies.put(policy, cause);
  }

  public void addFailedPolicy(HSMPolicy policy)
  {
    mFailedPolicies.put(policy, "");
  }
}
