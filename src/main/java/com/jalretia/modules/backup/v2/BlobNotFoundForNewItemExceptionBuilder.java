package com.jalretia.modules.backup.v2;

import com.google.inject.Inject;
import com.jalretia.lib.Error.BlobNotFoundForNewItemException;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Builds the error for an item whose content the mail store no longer has when it is first
 * copied into the backup, naming its account and the volume that should hold the content.
 */
public class BlobNotFoundForNewItemExceptionBuilder
{
  private final Provisioning mProvisioning;

  @Inject
  public BlobNotFoundForNewItemExceptionBuilder(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  public BlobNotFoundForNewItemException build(BackupItemId itemId, ContentAccessor contentAccessor, Throwable cause)
  {
    String accountName = itemId.getAccountId().getId();
    try
    {
      Account account = mProvisioning.getAccountById(itemId.getAccountId().getId());
      if (account != null)
      {
        accountName = account.getName();
      }
    }
    catch (ZimbraException ignored)
    {
      // the account id names it
    }
    String volumeId = contentAccessor.getVolumeId();
    BlobNotFoundForNewItemException exception = new BlobNotFoundForNewItemException(
      accountName,
      itemId,
      volumeId == null ? "" : volumeId,
      contentAccessor.getDigest(),
      contentAccessor.getRevision() > 0
    );
    exception.initCause(cause);
    return exception;
  }
}
