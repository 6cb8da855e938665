/*
 * Builds the full state list for one metadata file and writes it as a whole through
 * LegacyBackupStoreWriter. write reads the states of an existing, non-empty file through an
 * extractor that shares the same cache, appends clones of the new states, and fills in dates so
 * that each state without an end is closed at the start of the one after it. overwrite writes the
 * given states as they are. Both expire the cache entry for the id before writing, and both return
 * failures as a failed promise instead of throwing.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.CachedMap;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.tordara.jalretia.lib.WriteInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the metadata file of one account or item of the legacy store. write adds the given
 * states after the kept ones, closing the last kept state at the start of the first new one;
 * overwrite replaces the file with the given states.
 */
public class LegacyBackupStoreMetadataWriter
{
  private final BackupItemId                      mId;
  private final CachedMap<BackupItemId, Metadata> mCache;
  private final File                              mFile;
  private final LimitedMetadataReader             mLimitedMetadataReader;
  private final boolean                           mWriteOnTheFly;

  public LegacyBackupStoreMetadataWriter(
    BackupItemId id,
    CachedMap<BackupItemId, Metadata> cache,
    File file,
    LimitedMetadataReader limitedMetadataReader,
    boolean writeOnTheFly
  )
  {
    mId = id;
    mCache = cache;
    mFile = file;
    mLimitedMetadataReader = limitedMetadataReader;
    mWriteOnTheFly = writeOnTheFly;
  }

  public Promise<WriteInfo, VfsError> write(Metadata metadata)
  {
    try
    {
      List<MetadataState> states = new ArrayList<>();
      SequenceMap sequenceMap = metadata.getSequenceMap();
      // A file that exists but is empty counts as new, because readAllStates would throw on zero
      // bytes.
      boolean exists = mFile.exists().syncAndGet() && mFile.size().syncAndGet() > 0;
      if (exists)
      {
        // The selector does not affect readAllStates; the read fills the cache, and writeStates
        // expires that entry again.
        Metadata kept = new LegacyBackupStoreMetadataExtractor(
          mId,
          mCache,
          mFile,
          MostRecentDateSelector.sInstance,
          mLimitedMetadataReader
        ).readAllStates();
        for (MetadataState state : kept.getStates())
        {
          states.add(state.clone());
        }
        // When the incoming metadata brings no sequences, the file's map is kept, so appending
        // states does not drop them.
        if (sequenceMap.isEmpty())
        {
          sequenceMap = kept.getSequenceMap();
        }
      }
      // One timestamp serves the whole call, so every new state without a start date gets the same
      // start.
      long now = System.currentTimeMillis();
      for (MetadataState newState : metadata.getStates())
      {
        MetadataState state = newState.clone();
        if (!state.getContainer().has(MetadataState.START_DATE))
        {
          state.getContainer().putLong(MetadataState.START_DATE, now);
        }
        // Any end date on an incoming state is dropped; a state gets its end only when a later
        // state is appended, in this call or a later write.
        state.removeEndDate();
        if (!states.isEmpty())
        {
          MetadataState last = states.get(states.size() - 1);
          // Example: kept state A with start 100 and no end, then new states B with start 200 and
          // C with no start, at now 500. A gets end 200, B gets end 500, and C stays open. A last
          // state that already has an end is left alone.
          if (!last.getContainer().has(MetadataState.END_DATE))
          {
            last.getContainer().putLong(MetadataState.END_DATE, state.getStart());
          }
        }
        states.add(state);
      }
      // isNew is true when the file was missing or empty.
      return writeStates(states, sequenceMap, metadata, !exists);
    }
    catch (Exception e)
    {
      return new VfsPromise<WriteInfo>().setFailure(VfsError.wrapIfNeeded(e));
    }
  }

  public Promise<WriteInfo, VfsError> overwrite(Metadata metadata)
  {
    try
    {
      boolean exists = mFile.exists().syncAndGet();
      // overwrite checks only existence, so an empty existing file is not reported as new here,
      // unlike in write.
      return writeStates(metadata.getStates(), metadata.getSequenceMap(), metadata, !exists);
    }
    catch (Exception e)
    {
      return new VfsPromise<WriteInfo>().setFailure(VfsError.wrapIfNeeded(e));
    }
  }

  private Promise<WriteInfo, VfsError> writeStates(
    List<MetadataState> states,
    SequenceMap sequenceMap,
    Metadata metadata,
    boolean isNew
  ) throws Exception
  {
    // The entry is expired before serializing and writing, so a failed write still leaves no
    // cached metadata for the id.
    mCache.expire(mId);
    byte[] bytes = LegacyBackupStoreMetadataFile.serialize(states, sequenceMap, metadata.getFailedItems());
    // syncAndGet blocks until the write finishes, so the promise returned is already complete.
    WriteInfo writeInfo = new LegacyBackupStoreWriter(mFile, mWriteOnTheFly).write(bytes).syncAndGet();
    writeInfo.setIsNew(isNew);
    return new VfsPromise<WriteInfo>().setSuccess(writeInfo);
  }
}
