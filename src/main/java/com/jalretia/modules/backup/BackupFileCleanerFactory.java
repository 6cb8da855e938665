package com.jalretia.modules.backup;

import com.google.inject.assistedinject.Assisted;

/**
 * Builds the cleaner of the archives of one directory (BackupFileCleanerImpl, through Guice's
 * assisted injection).
 */
public interface BackupFileCleanerFactory
{
  BackupFileCleaner create(
    @Assisted("retentionDays") int dataRetentionDays,
    @Assisted("directory") String directory,
    @Assisted("prefix") String prefix,
    @Assisted("suffix") String suffix
  );
}
