/*
 * Drive warning for a file over the size limit; the offending size is stored as a raw number under
 * size.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.modules.drive.exceptions.DriveError;

public class DriveFileSizeExceeded extends DriveError {

  public DriveFileSizeExceeded(long size) {
    super(SeverityLevel.WARNING, ErrorCodes.DRIVE_FILE_SIZE_EXCEEDED);
    setDetail("size",size);
  }
}
