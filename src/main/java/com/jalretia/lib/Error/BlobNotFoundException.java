/*
 * Error with the BLOB_NOT_FOUND code for a backup item whose blob file is missing. It keeps the
 * file path, item id and account name as fields. Two details are set: the file path and a combined
 * account-and-item identifier.
 */
package com.jalretia.lib.Error;

import com.jalretia.modules.backup.v2.BackupItemId;

public class BlobNotFoundException extends ZxError
{

  private final String mFilePath;
  private final BackupItemId mItemId;
  private final String mAccountName;

  public BlobNotFoundException(String filePath, BackupItemId itemId, String accountName)
  {
    super(ErrorCodes.BLOB_NOT_FOUND);
    mFilePath = filePath;
    mItemId = itemId;
    mAccountName = accountName;
    setDetail("file", filePath);
    // Joins the account name and the account-less item id with a slash; for example, account
    // "acct" and id part "42" give "acct/42". A null itemId fails here.
    setDetail("id", mAccountName + "/" + itemId.onlyIdWithoutAccount());
  }

    public String getFilePath() {
        return mFilePath;
    }

    public BackupItemId getItemId() {
        return mItemId;
    }
}
