/*
 * License error with the LICENSE_NOT_VALID_FOR_ZIMBRA_SUITE_PLUS code and no details.
 */
package com.jalretia.lib.Error;

public class LicenseNotValidForZimbraSuitePlus extends LicenseError {
    public LicenseNotValidForZimbraSuitePlus() {
        super(ErrorCodes.LICENSE_NOT_VALID_FOR_ZIMBRA_SUITE_PLUS);
    }
}
