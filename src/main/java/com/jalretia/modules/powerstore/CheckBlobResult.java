/*
 * Holds the outcome of checking one blob: a status, a readable message, the blob info that was
 * checked and a list of related results. Only OK counts as success, so the FIXED_ and PENDING_
 * statuses are logged as warnings. printToLog writes this result and then each related one by
 * calling itself on it.
 */
package com.jalretia.modules.powerstore;

import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.ZEOperation;

import java.util.ArrayList;
import java.util.List;

public class CheckBlobResult {

	public enum Status {
		OK,
		ON_OTHER_VOLUME,
		MISSING,
		SIZE_DIGEST_MISMATCH,
		UNEXPECTED,
		FIXED_INCORRECT_COMPRESSED,
		FIXED_DB_ON_MISSING,
		PENDING_FIX_DB_ON_MISSING,
		ON_DELETED_VOLUME,
		DOUBLE_COMPRESSION
	}

	private final Status                     mStatus;
	private final String                     mMessage;
  private final AbstractBlobInfo           mInfo;
  private final List<CheckBlobResult>      mRelatedResults;

  /**
   * A result built without a status is OK and carries a fixed message.
   */
  public CheckBlobResult( final AbstractBlobInfo info ) {
    this( Status.OK, "The item is correct.", info );
  }

  public CheckBlobResult( final Status status, final String message, final AbstractBlobInfo info ) {
    mStatus         = status;
    mMessage        = message;
    mInfo           = info;
    mRelatedResults = new ArrayList<CheckBlobResult>();
  }

  public Status getStatus() {
    return mStatus;
	}

  public String getMessage() {
		return mMessage;
	}

  public AbstractBlobInfo getBlobInfo() {
    return mInfo;
  }

	public Boolean isSuccess() {
		return mStatus == Status.OK;
	}

  /**
   * Related results are appended in order, duplicates included; they are logged after this result
   * but left out of toString.
   */
  public void addRelatedInfo( final List<CheckBlobResult> results) {
    mRelatedResults.addAll(results);
  }

  public void addRelatedInfo( final CheckBlobResult result) {
    mRelatedResults.add(result);
  }

	public void printToLog( final ZEOperation op ) {
		if ( isSuccess() ) {
			ZELog.powerstore.info(op, mMessage);
		} else {
			ZELog.powerstore.warn(op, mMessage);
		}

    if ( mRelatedResults.size() > 0 ) {
      ZELog.powerstore.info("Found the following related items:");
      for ( CheckBlobResult result : mRelatedResults ) {
        result.printToLog(op);
      }
    }
	}

  @Override
  public String toString() {
    return "CheckBlobResult{" +
      "mStatus=" + mStatus +
      ", mMessage='" + mMessage + '\'' +
      ", mInfo=" + mInfo +
      '}';
  }
}
