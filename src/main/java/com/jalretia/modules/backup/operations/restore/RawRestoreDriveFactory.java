package com.jalretia.modules.backup.operations.restore;

import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.accessor.DriveAccessor;

/**
 * Guice assisted factory: the accessor and the user are both supplied per call.
 */
public interface RawRestoreDriveFactory
{
  RawRestoreDrive create(
    DriveAccessor driveAccessor,
    DriveUser user
  );
}
