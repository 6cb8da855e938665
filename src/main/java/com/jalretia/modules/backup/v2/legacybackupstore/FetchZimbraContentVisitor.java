/*
 * Visits one backup item and, for every metadata state that has content, writes that content's
 * digest through the store accessor and records it. Afterwards hasDigest and getDigest report the
 * digest from the last state that had content, or null if none did.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Optional;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.ReadInfo;

import java.util.Collection;

public class FetchZimbraContentVisitor extends BackupItemVisitor
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  private String mDigest;

  @Inject
  public FetchZimbraContentVisitor(
    @Assisted BackupStoreAccessor backupStoreAccessor
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mDigest = null;
  }

  @Override
  protected void _visit(final BackupItem entry, final ContentAccessorFactory contentAccessorFactory, final ReadInfo readInfo) throws Exception
  {
    // Reset per visit, so a null digest always means the current entry had no content, never a
    // leftover from an earlier entry.
    mDigest = null;
    final Metadata metadata = entry.getMetadata();
    // Every state is processed and writeDigest runs for each one with content. The recorded digest
    // is overwritten each time, so the last such state wins.
    for (MetadataState state : metadata.getStates())
    {
      Optional<Collection<ContentAccessor>> optContentAccessor = contentAccessorFactory.get(state);
      if(optContentAccessor.hasValue() && !optContentAccessor.getValue().isEmpty())
      {
        // Only the first accessor in the collection is used; any others are ignored.
        ContentAccessor contentAccessor = optContentAccessor.getValue().iterator().next();
        // Blocks until the write completes. If it throws, mDigest keeps the value from the
        // previous state.
        mBackupStoreAccessor.writeDigest(contentAccessor).syncAndGet();
        mDigest = contentAccessor.getDigest();
      }
    }
  }

  public String getDigest()
  {
    return mDigest;
  }

  public boolean hasDigest()
  {
    return mDigest != null;
  }
}
