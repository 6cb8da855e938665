/*
 * Guice assisted-injection factory: the caller passes the DriveUser, and the accessor's other
 * constructor dependencies are injected.
 */
package com.jalretia.modules.drive.index;

import com.jalretia.modules.drive.DriveUser;

public interface DriveIndexAccessorFactory
{
  DriveIndexAccessor createIndexAccessorFromDriveUser(DriveUser driveUser);
}
