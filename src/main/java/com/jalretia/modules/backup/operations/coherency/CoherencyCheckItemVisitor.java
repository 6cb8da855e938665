/*
 * Visits backup items, gathering every non-empty digest named by each state, by its revisions and
 * by the revisions nested under a state's metadata container, then runs the item metadata check
 * with the account-deleted flag the caller set beforehand. Digests go into a concurrent set, which
 * stays consistent if visits run on several threads, and getDigestList returns a snapshot of it.
 * When the check fails, the failure goes to the exception receiver and, when fixing, the same item
 * is visited again through the item-only visitor with all dates selected.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks each backup item of an account, with every state, and collects the digests the items
 * refer to for the check of the contents. A failed check is reported; when fixing, the item is
 * checked again after the error was dealt with.
 */
public class CoherencyCheckItemVisitor extends BackupItemVisitor
{
  private final CoherencyCheckMetadataItem     mCheckMetadata;
  private final BackupStoreReadOnlyAccessor    mDestinationAccessor;
  private final ExceptionReceiver              mExceptionReceiver;
  private final boolean                        mTryFix;
  private final CoherencyCheckItemOnlyVisitor  mItemOnlyVisitor;
  private final Set<String>                    mDigests;
  private final DateSelector                   mAllDatesSelector;
  /**
   * Volatile so a value set through setAccountDeleted is seen by visits on other threads; it
   * applies to every item visited until set again.
   */
  private volatile boolean                     mAccountDeleted;

  public CoherencyCheckItemVisitor(
    CoherencyCheckMetadataItem checkMetadata,
    BackupStoreReadOnlyAccessor destinationAccessor,
    ExceptionReceiver exceptionReceiver,
    boolean tryFix,
    Set<String> accountIds
  )
  {
    mCheckMetadata = checkMetadata;
    mDestinationAccessor = destinationAccessor;
    mExceptionReceiver = exceptionReceiver;
    mTryFix = tryFix;
    // One instance is reused for every fix, and resetStep is called on it before each reuse.
    mItemOnlyVisitor = new CoherencyCheckItemOnlyVisitor(checkMetadata, destinationAccessor, exceptionReceiver, accountIds);
    mDigests = ConcurrentHashMap.newKeySet();
    mAllDatesSelector = new AllDatesSelector();
    mAccountDeleted = false;
  }

  public void setAccountDeleted(boolean accountDeleted)
  {
    mAccountDeleted = accountDeleted;
  }

  public void resetCache()
  {
    // Clears the cache of parent folders kept by the item metadata check.
    mCheckMetadata.resetCache();
  }

  /**
   * A copy of the digests met so far.
   */
  public Set<String> getDigestList()
  {
    return new HashSet<>(mDigests);
  }

  @Override
  protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    // Digests are collected before the check, so an item whose check fails still contributes the
    // digests of its contents.
    for (MetadataState state : entry.getMetadata().getStates())
    {
      addDigest(state.getContainer());
      for (Container revision : state.getRevisions())
      {
        addDigest(revision);
      }
      for (Container revision : driveRevisions(state.getContainer()))
      {
        addDigest(revision);
      }
    }
    try
    {
      mCheckMetadata.checkMetadata(entry, contentAccessorFactory, mAccountDeleted);
    }
    catch (Throwable t)
    {
      // Any Throwable, errors included, is handed to the receiver; whether the visit goes on is
      // decided there.
      mExceptionReceiver.continueAfterException(t);
      if (mTryFix)
      {
        // Re-reads only this item, by its id, from the destination with every date, after the
        // receiver has had the failure.
        mDestinationAccessor.visitItemById(mItemOnlyVisitor.resetStep(), mExceptionReceiver, mAllDatesSelector, entry.getId());
      }
    }
  }

  /**
   * The revisions a drive item keeps in its metadata; none for the other items, whose metadata is
   * encoded text.
   */
  private static Iterable<Container> driveRevisions(Container state)
  {
    try
    {
      // A missing metadata entry gives an empty container and a missing revision list gives an
      // empty list; any RuntimeException from reading metadata that is not a container is taken as
      // no revisions.
      return state.optContainer("metadata", new ContainerImpl()).optListContainer("revision", Collections.emptyList());
    }
    catch (RuntimeException notAContainer)
    {
      return Collections.emptyList();
    }
  }

  private void addDigest(Container container)
  {
    // An absent digest reads as the empty string and is skipped, so the set never holds an empty
    // entry.
    String digest = container.optString("digest", "");
    if (!digest.isEmpty())
    {
      mDigests.add(digest);
    }
  }
}
