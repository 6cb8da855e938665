/*
 * Drive error for an unacceptable storage location, raised at WARNING severity with no details.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.modules.drive.exceptions.DriveError;

public class UnacceptableStorageLocation extends DriveError
{
    public UnacceptableStorageLocation()
    {
        super( SeverityLevel.WARNING, ErrorCodes.UNACCEPTABLE_STORAGE_LOCATION );
    }
}
