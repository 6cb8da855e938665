/*
 * Declares the two ways a legacy store obtains an extractor: one for an account, given both its
 * info and stat files, and one for a single item file. Each method receives the shared cache and
 * the limited reader, and returns the extractor class itself, so implementations can hand back
 * subclasses that change getMetadata.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.vfs.File;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.CachedMap;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.Metadata;

/**
 * Builds the metadata extractors a legacy store reads its accounts and items with.
 */
public interface LegacyBackupStoreMetadataExtractorFactory
{
  /**
   * accountInfo is the file whose states are read; accountStat is passed alongside for data the
   * info file lacks.
   */
  LegacyBackupStoreMetadataExtractor buildAccountMetadataExtractor(
    BackupAccountItemId accountId,
    CachedMap<BackupItemId, Metadata> cache,
    File accountInfo,
    File accountStat,
    DateSelector dateSelector,
    LimitedMetadataReader limitedMetadataReader
  );

  LegacyBackupStoreMetadataExtractor buildItemMetadataExtractor(
    BackupItemId itemId,
    CachedMap<BackupItemId, Metadata> cache,
    File itemFile,
    DateSelector dateSelector,
    LimitedMetadataReader limitedMetadataReader
  );
}
