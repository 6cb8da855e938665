/*
 * Metadata coherency error that also keeps the account's COS id, readable through getCosId but
 * never added as a detail.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.ZimbraId;

public class InvalidBackupAccountCosMetadata extends InvalidBackupAccountMetadata {
  private final String mCosId;

  public InvalidBackupAccountCosMetadata(ZimbraId zimbraId, String cosId) {
    super(zimbraId);
    mCosId = cosId;
  }

  public String getCosId() {
    return mCosId;

  }

}
