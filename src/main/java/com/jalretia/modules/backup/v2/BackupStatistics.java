package com.jalretia.modules.backup.v2;

import com.google.inject.Singleton;

/**
 * The statistics of what the coherency fixes copy into the backup (ModifiedItemVisitor). It keeps
 * no counts, as nothing would read them.
 */
@Singleton
public class BackupStatistics
{
}
