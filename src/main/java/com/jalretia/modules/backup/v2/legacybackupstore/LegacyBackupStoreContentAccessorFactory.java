/*
 * Builds content accessors for one backup item from a MetadataState: one for the state's own
 * container and one per stored revision container. An empty Optional means there is no usable
 * content, because the metadata is blank, no accessor qualifies, or any Throwable was raised while
 * reading.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.modules.backup.BackupBlobAccessor;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MetadataState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.openzal.zal.MailboxData;

public class LegacyBackupStoreContentAccessorFactory implements ContentAccessorFactory
{
  private final BackupItemId           mBackupItemId;
  private final BackupBlobAccessor mBackupBlobAccessor;
  private final Directory              mBackupDirectory;
  private final MailboxData            mMailboxData;

  public LegacyBackupStoreContentAccessorFactory(
    final BackupItemId backupItemId,
    final BackupBlobAccessor backupBlobAccessor,
    final Directory backupDirectory,
    final MailboxData mailboxData
  )
  {
    mBackupItemId = backupItemId;
    mBackupBlobAccessor = backupBlobAccessor;
    mBackupDirectory = backupDirectory;
    mMailboxData = mailboxData;
  }

  @Override
  public Optional<Collection<ContentAccessor>> get(final MetadataState state)
  {

    try {
      // Blank metadata, whose string form is empty, falls through to the empty result at the end.
      final boolean hasValue = !state.getContainer().get("metadata").toString().isEmpty();
      if (hasValue) {
        final ContentAccessor contentAccessor = new LegacyBackupStoreContentAccessor(
          mBackupItemId,
          mBackupDirectory,
          state,
          mBackupBlobAccessor,
          mMailboxData
        );
        final Collection<ContentAccessor> contentAccessors;
        // Without revisions the current version counts only if it has a digest. With revisions the
        // current version still needs a digest, but each revision is added without that test; e.g.
        // three revisions plus a current digest give four accessors, and three revisions without
        // one give three.
        if (state.getRevisions().isEmpty()) {
          if (!contentAccessor.hasDigest()) {
            return Optional.empty();
          }
          contentAccessors = Collections.singletonList(contentAccessor);
        } else {
          // Room for every revision plus the current version.
          contentAccessors = new ArrayList<>(state.getRevisions().size() + 1);
          if (contentAccessor.hasDigest()) {
            contentAccessors.add(contentAccessor);
          }
          for (final Container revision : state.getRevisions()) {
            final LegacyBackupStoreContentAccessor revisionContentAccessor = new LegacyBackupStoreContentAccessor(
              mBackupItemId,
              mBackupDirectory,
              revision,
              mBackupBlobAccessor,
              mMailboxData
            );
            contentAccessors.add(revisionContentAccessor);
          }
        }
        if (!contentAccessors.isEmpty()) {
          return new Optional<>(contentAccessors);
        } else {
          return Optional.empty();
        }
      }
    }
    catch (final Throwable e) {
      // Catches Throwable, so errors as well as exceptions become an empty result.
      return new Optional<>();
    }
    return new Optional<>();
  }
}
