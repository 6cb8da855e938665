/*
 * Sends a backup item's content repair to one of two delegates, chosen by the "type" of the
 * container in the item's first metadata state. Message and chat items go to the email fix, and
 * every other type goes to the generic fix. After each call it keeps the digest set that the
 * chosen delegate reports, so getNewDigests returns the set from the most recent resolve call and
 * null before any call.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.google.inject.Inject;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MetadataState;

import java.util.Set;

import org.openzal.zal.MailItemType;

public class BackupItemInBackupContentFix implements BackupItemContentFix
{

  private final BackupEmailContentFix   mBackupEmailContentFix;
  private final BackupItemContentFixImpl mBackupItemContentFix;
  private Set<String>                   mDigests;


  @Inject
  public BackupItemInBackupContentFix(final BackupEmailContentFix backupEmailContentFix,
      final BackupItemContentFixImpl backupItemContentFix
  )
  {
    mBackupEmailContentFix = backupEmailContentFix;
    mBackupItemContentFix = backupItemContentFix;
  }

  @Override
  public boolean resolveContentIssuesInMetadata(final BackupItem entry,
      final ContentAccessorFactory contentAccessorFactory
  )
  {
    boolean fixed;
    // A container with no "type" gives the empty string, which matches neither mail type, so the
    // item falls through to the generic fix.
    final String type = entry.getMetadata().getStates().get(0).getContainer().optString("type", "");
    if (type.equalsIgnoreCase(MailItemType.MESSAGE.toString()) || type.equalsIgnoreCase(MailItemType.CHAT.toString()))
    {
        fixed = mBackupEmailContentFix.resolveContentIssuesInMetadata(entry, contentAccessorFactory);
        mDigests = mBackupEmailContentFix.getNewDigests();
    }
    else
    {
        fixed = mBackupItemContentFix.resolveContentIssuesInMetadata(entry, contentAccessorFactory);
        mDigests = mBackupItemContentFix.getNewDigests();
    }
    return fixed;
  }

  @Override
  public Set<String> getNewDigests()
  {
    return mDigests;
  }

}
