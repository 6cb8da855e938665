/*
 * Operation-blocking error that refuses external restore on a trial, attaching the vendor name and
 * the sales contact as details.
 */
package com.jalretia.lib.Error;

public class ExternalRestoreNotAllowedOnTrial extends OperationBlockingError {

  public ExternalRestoreNotAllowedOnTrial(String vendorName, String salesContact) {
    super(ErrorCodes.EXTERNAL_RESTORE_NOT_ALLOWED_ON_TRIAL);
    setDetail( "vendor",vendorName );
    setDetail( "sales", salesContact );
  }
}
