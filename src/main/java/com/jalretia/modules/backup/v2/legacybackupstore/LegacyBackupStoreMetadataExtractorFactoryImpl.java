/*
 * Builds extractors that return the selected states as stored. The account extractor is an
 * anonymous subclass whose getMetadata runs the normal selection first. When the account_info
 * metadata has no sequences, it falls back to the account_stat file, parses it as a container, and
 * turns its single integer sequence field into a sequence map. Item extractors are plain, and the
 * coherency-check factory extends this class to replace only them.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.CachedMap;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.jalretia.utils.ExceptionReceiver;

import java.nio.charset.StandardCharsets;

/**
 * Plain extractors: the states of the file as they are. An account whose account_info keeps no
 * sequences takes the mailbox sequence from the "sequence" field of its account_stat file.
 */
public class LegacyBackupStoreMetadataExtractorFactoryImpl implements LegacyBackupStoreMetadataExtractorFactory
{
  @Override
  public LegacyBackupStoreMetadataExtractor buildAccountMetadataExtractor(
    BackupAccountItemId accountId,
    CachedMap<BackupItemId, Metadata> cache,
    File accountInfo,
    final File accountStat,
    DateSelector dateSelector,
    LimitedMetadataReader limitedMetadataReader
  )
  {
    return new LegacyBackupStoreMetadataExtractor(accountId, cache, accountInfo, dateSelector, limitedMetadataReader)
    {
      @Override
      public Metadata getMetadata(ExceptionReceiver exceptionReceiver) throws Exception
      {
        Metadata metadata = super.getMetadata(exceptionReceiver);
        // The fallback runs only when the selected metadata has an empty sequence map and the stat
        // file exists; otherwise the map from account_info is kept.
        if (metadata.getSequenceMap().isEmpty() && accountStat.exists().syncAndGet())
        {
          // The stat file is read whole and decoded as UTF-8 before it is parsed into a container.
          Container stat = ZEUtils.buildContainer(new String(accountStat.readAll().syncAndGet(), StandardCharsets.UTF_8));
          if (stat.has("sequence"))
          {
            // A non-numeric sequence value makes parseInt throw, so getMetadata fails instead of
            // returning the metadata without sequences.
            metadata.setSequenceMap(
              SequenceMap.fromZimbraInt(Integer.parseInt(stat.getString("sequence"))).getRawMap()
            );
          }
        }
        return metadata;
      }
    };
  }

  @Override
  public LegacyBackupStoreMetadataExtractor buildItemMetadataExtractor(
    BackupItemId itemId,
    CachedMap<BackupItemId, Metadata> cache,
    File itemFile,
    DateSelector dateSelector,
    LimitedMetadataReader limitedMetadataReader
  )
  {
    return new LegacyBackupStoreMetadataExtractor(itemId, cache, itemFile, dateSelector, limitedMetadataReader);
  }
}
