/*
 * Keeps Powerstore run statistics in a ZxFileStats file that a StoreAccessor supplies. The
 * constructor loads the earlier last and total counters. For a write operation it also stamps the
 * start time, marks the outcome Failed and flushes the file at once. The register methods add to
 * this run's counters in memory only. close(outcome) folds those counters into the totals,
 * replaces the last values, and stores the elapsed time and outcome text before closing the file.
 * An instance that is not a write operation only closes the file.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.UnableToReadWriteFileError;
import com.jalretia.lib.Error.UnableToUpdateStatsError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZxFileStats;
import com.jalretia.lib.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ZEPowerstoreStatsImpl implements ZEPowerstoreStats
{
  public static final String FILENAME              = "ZxPowerstoreStat";
  public static final String KEY_MOVED_LAST        = "lastItemsMoved";
  public static final String KEY_MOVED_TOTAL       = "totalItemsMoved";
  public static final String KEY_CURRENT_ID        = "currentID";
  public static final String KEY_WRITTEN_LAST      = "bytesWritten";
  public static final String KEY_READ_LAST         = "bytesRead";
  public static final String KEY_READ_TOTAL        = "bytesReadTotal";
  public static final String KEY_WRITTEN_TOTAL     = "bytesWrittenTotal";
  public static final String KEY_IS_CURRENT        = "isCurrent";
  public static final String KEY_LAST_POLICIES     = "lastPolicies";
  public static final String KEY_MOVE_FIRST        = "firstMoveDate";
  public static final String KEY_LAST_MOVE_TIME    = "lastMoveDate";
  public static final String KEY_LAST_MOVE_DURATION= "lastElapsedTime";
  public static final String KEY_PATH              = "path";
  public static final String KEY_LAST_OUTCOME      = "lastSuccessful";
  /**
   * These are the outcome codes for close(int). outcomeMap turns each code into the text stored
   * under KEY_LAST_OUTCOME.
   */
  public static final int SUCCESSFUL = 0;
  public static final int INTERRUPTED = 1;
  public static final int FAILED = 2;
  public static final int NONE = 3;
  private ZxFileStats mStats;
  private Long mMovedLast    = 0L;
  private Long mMovedTotal   = 0L;
  /**
   * Counters for this run start at zero and reach the file only when a write operation is closed.
   */
  private Long mMovedCurrent = 0L;
  private Long mReadLast     = 0L;
  private Long mWrittenLast  = 0L;
  private Long mWrittenTotal = 0L;
  private Long mReadTotal    = 0L;
  private Long mWrittenCurrent = 0L;
  private Long mReadCurrent = 0L;
  /**
   * This is set only for write operations, and close reads it only in that case.
   */
  private Long mTimeStartOperation;
  private final boolean writeOperation;

  private static final Map<Integer, String> outcomeMap = new HashMap<Integer, String>();

  static
  {
    outcomeMap.put( SUCCESSFUL, "Success" );
    outcomeMap.put( FAILED, "Failed" );
    outcomeMap.put( NONE, "None" );
    outcomeMap.put( INTERRUPTED, "Interrupted" );
  }

  public ZEPowerstoreStatsImpl( final StoreAccessor storeAccessor, boolean writeOperation )
    throws ZxError
  {
    mStats = new ZxFileStats( storeAccessor.getStatsFile(), writeOperation );

    // When the stored version string is "1.4.0", the moved values are read crosswise. The stored
    // last value becomes the total, and the stored total becomes the last value.
    final String lastVersion = (String)mStats.get( "lastJalreTiaVersion" );

    if ( lastVersion != null && lastVersion.equals( "1.4.0" ) )
    {
      if( mStats.get( KEY_MOVED_LAST ) != null )
        mMovedTotal   = mStats.getLong( KEY_MOVED_LAST );

      if( mStats.get( KEY_MOVED_TOTAL ) != null )
        mMovedLast    = mStats.getLong( KEY_MOVED_TOTAL );
    }
    else
    {
      if(mStats.get(KEY_MOVED_LAST) != null)
        mMovedLast    = mStats.getLong( KEY_MOVED_LAST );

      if(mStats.get(KEY_MOVED_TOTAL) != null)
        mMovedTotal   = mStats.getLong( KEY_MOVED_TOTAL );
    }

    // Each counter keeps its zero default when its key is missing, as in a new stats file.
    if(mStats.get(KEY_WRITTEN_TOTAL) != null)
      mWrittenTotal = mStats.getLong( KEY_WRITTEN_TOTAL );

    if(mStats.get(KEY_WRITTEN_LAST) != null)
      mWrittenLast  = mStats.getLong( KEY_WRITTEN_LAST );

    if(mStats.get(KEY_READ_TOTAL) != null)
      mReadTotal    = mStats.getLong( KEY_READ_TOTAL );

    if(mStats.get(KEY_READ_LAST) != null)
      mReadLast     = mStats.getLong( KEY_READ_LAST );

    // A file with no outcome gets "None", so getLastOutcome has a value to call toString on.
    if( mStats.get(KEY_LAST_OUTCOME) == null )
      mStats.set( KEY_LAST_OUTCOME, outcomeMap.get( NONE ) );

    mStats.set( KEY_PATH, storeAccessor.getRootPath() );

    this.writeOperation = writeOperation;

    if( writeOperation )
    {
      // One timestamp serves as the first-move date (set only if none exists yet), as the
      // last-move date, and as the base for the elapsed time in close.
      mTimeStartOperation = System.currentTimeMillis();
      if(mStats.get( KEY_MOVE_FIRST ) == null)
        mStats.set( KEY_MOVE_FIRST, mTimeStartOperation );
      mStats.set( KEY_LAST_MOVE_TIME, mTimeStartOperation );
      mStats.set( KEY_LAST_OUTCOME, outcomeMap.get( FAILED ) ); // set as failed until close is called successfully
      try
      {
        // Flushing here stores the Failed mark and the dates before any work is done. A file
        // read/write error is rethrown as UnableToUpdateStatsError.
        mStats.close();
      }
      catch( UnableToReadWriteFileError ex )
      {
        throw new UnableToUpdateStatsError();
      }
    }
  }

  /**
   * Returns the stored value's text, such as "Success" or "Failed".
   */
  public String getLastOutcome() { return mStats.get( KEY_LAST_OUTCOME ).toString(); }

  /**
   * The register methods only add to this run's counters. Nothing is written until close.
   */
  public void registerMoved( final int moved ) { mMovedCurrent = mMovedCurrent + moved; }

  public void registerRead( final long size ) { mReadCurrent = mReadCurrent + size; }

  public void registerWritten( final long size ) { mWrittenCurrent = mWrittenCurrent + size; }

  public void registerLastPolicies( final String policies ) throws ZxError
  {
    mStats.set( KEY_LAST_POLICIES, policies );
  }

  public void close() throws ZxError
  {
    close( SUCCESSFUL );
  }

  public void close( final int outcome ) throws ZxError
  {
    // This instance is not a write operation, so the counters and outcome stay as loaded and the
    // file is only closed.
    if( ! writeOperation )
    {
      mStats.close();
      return;
    }

    final long now = System.currentTimeMillis();
    // For example, a start at 1000 ms and a close at 4500 ms stores 3500 as the last elapsed time.
    final long movementsTimeMillis = now - mTimeStartOperation;

    // For example, a stored total of 10 and 3 moved in this run give a total of 13 and a last
    // value of 3. Bytes read and written follow the same rule.
    mMovedTotal = mMovedTotal + mMovedCurrent;
    mWrittenTotal = mWrittenTotal + mWrittenCurrent;
    mReadTotal = mReadTotal + mReadCurrent;
    mMovedLast = mMovedCurrent;
    mReadLast = mReadCurrent;
    mWrittenLast = mWrittenCurrent;

    mStats.set( KEY_MOVED_LAST, mMovedLast );
    mStats.set( KEY_MOVED_TOTAL, mMovedTotal );
    mStats.set( KEY_WRITTEN_TOTAL, mWrittenTotal );
    mStats.set( KEY_WRITTEN_LAST, mWrittenLast );
    mStats.set( KEY_READ_TOTAL, mReadTotal );
    mStats.set( KEY_READ_LAST, mReadLast );
    mStats.set( KEY_LAST_MOVE_DURATION, movementsTimeMillis );

    mStats.set( KEY_LAST_OUTCOME, outcomeMap.get( outcome ) );

    mStats.close();
  }

  public JSONObject getStatistics()
  {
    return mStats.getAllStats();
  }
}
