/*
 * Coherency-check error for bad backup account metadata; it keeps the account id as a field and
 * stores its toString as the accountId detail.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.ZimbraId;

public class InvalidBackupAccountMetadata extends CoherencyCheckException {

  private final ZimbraId mZimbraId;

  public ZimbraId getZimbraId() {
    return mZimbraId;
  }

  public InvalidBackupAccountMetadata(ZimbraId zimbraId) {
    super(ErrorCodes.INVALID_BACKUP_ACCOUNT_METADATA);
    mZimbraId = zimbraId;
    setDetail("accountId", zimbraId.toString());
  }
}
