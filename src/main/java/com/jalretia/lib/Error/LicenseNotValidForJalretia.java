/*
 * License error with the LICENSE_NOT_VALID_FOR_JALRETIA code and no details.
 */
package com.jalretia.lib.Error;

public class LicenseNotValidForJalretia extends LicenseError {
    public LicenseNotValidForJalretia() {
        super(ErrorCodes.LICENSE_NOT_VALID_FOR_JALRETIA);
    }
}
