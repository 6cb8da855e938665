/*
 * Walks each metadata state of an item and removes every state whose digest content cannot be
 * opened, returning whether anything was removed. For each state it asks the factory for content
 * accessors and tries only those that have a digest. The opened stream is closed at once because
 * only whether it can be opened matters. No new digests are ever produced, so getNewDigests always
 * returns an empty set.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class BackupItemInExportContentFix implements BackupItemContentFix
{

  public BackupItemInExportContentFix()
  {
  }

  @Override
  public boolean resolveContentIssuesInMetadata(final BackupItem entry,
      final ContentAccessorFactory contentAccessorFactory
  )
  {
    boolean fixed;
    fixed = false;
    Metadata metadata = entry.getMetadata();
    List<MetadataState> states = metadata.getStates();
    // A ListIterator is used so that states can be dropped through statesIterator.remove() while
    // the loop runs, which removing from the list directly would not allow.
    ListIterator<MetadataState> statesIterator = states.listIterator();
    while (statesIterator.hasNext())
    {
      MetadataState currentState = statesIterator.next();
      Optional<Collection<ContentAccessor>> optContentAccessor = contentAccessorFactory.get(currentState);
      if(optContentAccessor.hasValue())
      {
        for(ContentAccessor contentAccessor : optContentAccessor.getValue())
        {
          if (contentAccessor.hasDigest())
          {
            InputStream inputStream = null;
            try
            {
              inputStream = contentAccessor.getDigestContent();
            }
            catch (Exception e)
            {
              // Called after next(), nextIndex() is the failing state's index plus one, and the
              // size is read before removal, so dropping the first of three states logs "1/3".
              ZELog.backup.info("Removing state " + statesIterator.nextIndex() + "/" + states.size() + " with no available content " + entry.getId().toString());
              statesIterator.remove();
              fixed = true;
              // the state is gone, its other contents need no check
              break;
            }
            finally
            {
              // This also runs when getDigestContent threw and inputStream is still null.
              ZEUtils.closeQuietly(inputStream);
            }
          }
        }
      }
    }
    return fixed;
  }

  @Override
  public Set<String> getNewDigests()
  {
    return Collections.emptySet();
  }

}
