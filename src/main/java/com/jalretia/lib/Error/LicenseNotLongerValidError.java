/*
 * License error for LICENSE_NOT_LONGER_VALID that records the order id under "orderID".
 */
package com.jalretia.lib.Error;

public class LicenseNotLongerValidError extends LicenseError {
 public LicenseNotLongerValidError(String orderId) {
     super(ErrorCodes.LICENSE_NOT_LONGER_VALID);
     setDetail("orderID", orderId);
 }
}
