/*
 * Loads the full list of states for one backup id, from the shared cache when it is there and
 * otherwise by reading the file through the limited reader and parsing it. It then builds a new
 * Metadata that holds clones of only the states the date selector matches. readAllStates fills the
 * cache, so later calls for the same id skip the file whatever their selector. getMetadata always
 * goes through readAllStates and copies the sequence map and failed items of the full metadata
 * into its result.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.Error.UnableToReadBackupFileError;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.backup.operations.MetadataHasNoStatesException;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.CachedMap;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataExtractor;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.utils.ExceptionReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the metadata of one account or item from its file of the legacy store (through the cache
 * of the store) and keeps the states the date selector chooses.
 */
public class LegacyBackupStoreMetadataExtractor implements MetadataExtractor
{
  private final BackupItemId                     mId;
  private final CachedMap<BackupItemId, Metadata> mCache;
  private final File                             mFile;
  private final DateSelector                     mDateSelector;
  private final LimitedMetadataReader            mLimitedMetadataReader;

  public LegacyBackupStoreMetadataExtractor(
    BackupItemId id,
    CachedMap<BackupItemId, Metadata> cache,
    File file,
    DateSelector dateSelector,
    LimitedMetadataReader limitedMetadataReader
  )
  {
    mId = id;
    mCache = cache;
    mFile = file;
    mDateSelector = dateSelector;
    mLimitedMetadataReader = limitedMetadataReader;
  }

  protected BackupItemId getId()
  {
    return mId;
  }

  protected File getFile()
  {
    return mFile;
  }

  /**
   * Every state of the file, whatever the date selector.
   */
  public Metadata readAllStates() throws Exception
  {
    // The cache is keyed by id, so a hit returns metadata that any extractor for the same id
    // stored earlier, without touching the file.
    Metadata metadata = mCache.get(mId);
    if (metadata == null)
    {
      byte[] bytes = mLimitedMetadataReader.read(mFile).syncAndGet();
      // A zero-length read is reported with the same exception as a parsed file that holds no
      // states.
      if (bytes.length == 0)
      {
        throw new MetadataHasNoStatesException(mId.toString());
      }
      try
      {
        metadata = LegacyBackupStoreMetadataFile.parse(mId, bytes);
      }
      catch (Exception e)
      {
        // A parse failure becomes an error naming the file path and id, with the parse exception
        // kept as its cause.
        UnableToReadBackupFileError error = new UnableToReadBackupFileError(mFile.getPath(), mId);
        error.initCause(e);
        throw error;
      }
      // Only metadata with at least one state reaches the cache, so readAllStates never returns an
      // empty state list; the coherency check relies on this when it reads the last state.
      if (metadata.getStates().isEmpty())
      {
        throw new MetadataHasNoStatesException(mId.toString());
      }
      mCache.put(mId, metadata);
    }
    return metadata;
  }

  @Override
  public Metadata getMetadata(ExceptionReceiver exceptionReceiver) throws Exception
  {
    Metadata all = readAllStates();
    List<MetadataState> selected = new ArrayList<>();
    // When no state matches the selector, the result still carries the sequences and failed items,
    // with an empty state list.
    if (all.hasStateOn(mDateSelector))
    {
      for (MetadataState state : all.get(mDateSelector))
      {
        // States are cloned so that callers can change the returned states without altering the
        // cached ones.
        selected.add(state.clone());
      }
    }
    Metadata metadata = new MetadataImpl(mId, selected);
    metadata.setSequenceMap(all.getSequenceMap().getRawMap());
    metadata.setFailedItems(all.getFailedItems());
    return metadata;
  }
}
