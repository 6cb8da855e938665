/*
 * Wraps each item extractor so that, before the usual selection, a file whose name ends with the
 * deleted extension has its full state list checked. A last state that is not deleted is passed to
 * the receiver without stopping the read. Account extractors are inherited unchanged from the
 * plain factory, including its sequence fallback.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.Error.CoherencyCheckFileEndsWithDelButIsNotDeleted;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.CachedMap;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.utils.ExceptionReceiver;

import java.util.List;

/**
 * Extractors for the coherency check: an item file named ".del" whose last state is not a deleted
 * one is reported to the receiver as CoherencyCheckFileEndsWithDelButIsNotDeleted.
 */
public class LegacyBackupStoreMetadataExtractorCheckDeletedStateFactory extends LegacyBackupStoreMetadataExtractorFactoryImpl
{
  @Override
  public LegacyBackupStoreMetadataExtractor buildItemMetadataExtractor(
    BackupItemId itemId,
    CachedMap<BackupItemId, Metadata> cache,
    File itemFile,
    DateSelector dateSelector,
    LimitedMetadataReader limitedMetadataReader
  )
  {
    return new LegacyBackupStoreMetadataExtractor(itemId, cache, itemFile, dateSelector, limitedMetadataReader)
    {
      @Override
      public Metadata getMetadata(ExceptionReceiver exceptionReceiver) throws Exception
      {
        // Files without the deleted extension skip the check and go straight to the selection.
        if (getFile().getName().endsWith(LegacyBackupStoreReadOnly.DEL_EXT))
        {
          // readAllStates throws rather than return an empty list, so a last element always exists
          // here. The read also fills the cache, so the super call below does not parse the file
          // again.
          List<MetadataState> states = readAllStates().getStates();
          if (!states.get(states.size() - 1).isDeleted())
          {
            // continueAfterException reports the mismatch and lets the call go on, so the metadata
            // is still returned.
            exceptionReceiver.continueAfterException(new CoherencyCheckFileEndsWithDelButIsNotDeleted(getId()));
          }
        }
        return super.getMetadata(exceptionReceiver);
      }
    };
  }
}
