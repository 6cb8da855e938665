/*
 * Drive warning naming an HSM policy that Drive does not support; the policy string is stored
 * under the policy detail key.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.modules.drive.exceptions.DriveError;

public class DriveUnsupportedHSMPolicy extends DriveError {

  public DriveUnsupportedHSMPolicy(String policy) {
    super(SeverityLevel.WARNING, ErrorCodes.DRIVE_UNSUPPORTED_HSM_POLICY);
    setDetail( "policy",policy );
  }
}
