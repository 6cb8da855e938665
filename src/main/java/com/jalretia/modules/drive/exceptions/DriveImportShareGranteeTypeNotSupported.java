package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;
import org.openzal.zal.Folder;
import org.openzal.zal.Grant;

/**
 * A share of a briefcase folder whose grantee type has no drive counterpart.
 */
public class DriveImportShareGranteeTypeNotSupported extends DriveError {

  public DriveImportShareGranteeTypeNotSupported(Folder folder, Grant grant) {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_IMPORT_SHARE_GRANTEE_TYPE_NOT_SUPPORTED);
    setDetail("folder", folder.getName());
    setDetail("grantee", grant.getGranteeId());
    setDetail("type", grant.getGranteeType());
  }
}
