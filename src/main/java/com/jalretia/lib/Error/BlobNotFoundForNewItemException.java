/*
 * Error for a new backup item whose blob cannot be found in a volume. The code depends on whether
 * a revision is available, and four details are recorded: account name, item id, volume reference
 * and path. The same values stay available through getters.
 */
package com.jalretia.lib.Error;

import com.jalretia.modules.backup.v2.BackupItemId;

public class BlobNotFoundForNewItemException extends ZxError {

  private final String volumeId;
  private final BackupItemId itemId;
  private final String accountId;
  private final String path;

  public BlobNotFoundForNewItemException(String accountName, BackupItemId itemId, String volumeReference, String path) {
    // Defaults revisionAvailable to true, which selects BLOB_NOT_FOUND_FOR_NEW_ITEM.
    this(accountName, itemId, volumeReference, path, true);
  }

  public BlobNotFoundForNewItemException(String accountName, BackupItemId itemId, String volumeReference, String path,
      boolean revisionAvailable) {
    // When revisionAvailable is false, the code BLOB_NOT_FOUND_FOR_NEW_ITEM_NO_PATH is used
    // instead; the path detail is still set either way.
    super(revisionAvailable ? ErrorCodes.BLOB_NOT_FOUND_FOR_NEW_ITEM : ErrorCodes.BLOB_NOT_FOUND_FOR_NEW_ITEM_NO_PATH);
    this.volumeId = volumeReference;
    this.itemId = itemId;
    // The accountId field holds the accountName argument, and getAccountId returns that name.
    this.accountId = accountName;
    this.path = path;
    setDetail("accountName", accountName);
    setDetail("itemId", itemId.onlyIdWithoutAccount());
    // Reads the volumeId field, so it must stay after the assignment from volumeReference.
    setDetail("volumeId", volumeId);
    setDetail("path", path);
  }

  public String getVolumeId() {
    return volumeId;
  }

  public BackupItemId getItemId() {
    return itemId;
  }

  public String getAccountId() {
    return accountId;
  }

  public String getPath() {
    return path;
  }
}
