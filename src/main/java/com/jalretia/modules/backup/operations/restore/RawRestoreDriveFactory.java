package com.jalretia.modules.backup.operations.restore;

import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.accessor.DriveAccessor;

/**
 * Guice assisted factory: the accessor, the user and the backup store are supplied per call.
 */
public interface RawRestoreDriveFactory
{
  RawRestoreDrive create(
    DriveAccessor driveAccessor,
    DriveUser user,
    BackupStoreAccessor backupStoreAccessor
  );
}
