/*
 * Serves the drive half of account backups. The drive accessor dumps nodes into containers, and
 * each dump becomes single-state metadata stamped with the current time. Content is exposed
 * lazily, one DriveContentAccessor for each revision. Node ids are rebuilt from the account id and
 * the node uuid carried by the dump or the item id. Failures are handed to the ExceptionReceiver
 * and replaced by an empty result: an empty state, the stub factory, an empty map or an empty
 * iterator. The Drive sequence keys both incremental visits and the tombstone listing.
 */
package com.jalretia.modules.backup.v2.zimbrastore.extractor.drive;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataStateImpl;
import com.jalretia.modules.backup.v2.MetadataVisitor;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.jalretia.modules.backup.v2.StubContentAccessorFactory;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractor;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveContentAccessor;
import com.jalretia.modules.drive.accessor.LocalDriveAccessor;
import com.jalretia.modules.drive.exceptions.NoSuchDriveItem;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.utils.ExceptionReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.lib.ActualClock;

/**
 * Backup extractor over the drive store: an account's drive nodes, each dumped with its
 * revisions, shares and links as the drive accessor lays it out for backups, and the content of
 * each revision read through the drive accessor. Its sequence is the owner's latest node update.
 */
public class DriveExtractorImpl implements BackupExtractor
{
  private final LocalDriveAccessor mDriveAccessor;
  private final DriveStoreProvider mDriveStoreProvider;
  private final DriveUserFactory   mDriveUserFactory;

  @Inject
  public DriveExtractorImpl(
    LocalDriveAccessor driveAccessor,
    DriveStoreProvider driveStoreProvider,
    DriveUserFactory driveUserFactory
  )
  {
    mDriveAccessor = driveAccessor;
    mDriveStoreProvider = driveStoreProvider;
    mDriveUserFactory = driveUserFactory;
  }

  /**
   * The dumped node as the state of a backup item, dated now; the older revisions go with it.
   */
  private MetadataState toState(Container dump)
  {
    MetadataState state = new MetadataStateImpl(dump);
    // The start date is the time of extraction, not a time read from the node.
    state.getContainer().putLong(MetadataState.START_DATE, ActualClock.sInstance.now());
    return state;
  }

  private ContentAccessorFactory contentOf(final DriveNodeId nodeId)
  {
    return new ContentAccessorFactory()
    {
      @Override
      public Optional<Collection<ContentAccessor>> get(MetadataState state)
      {
        // The dump is read from the state given at get time, not captured when the factory is
        // created.
        Container node = state.getContainer().getContainer("metadata");
        List<ContentAccessor> contents = new ArrayList<>();
        for (Container revision : node.optListContainer("revision", Collections.<Container>emptyList()))
        {
          DriveContentAccessor content = new DriveContentAccessor(mDriveAccessor, mDriveStoreProvider, nodeId, revision);
          // Revisions without a digest are skipped: with three revisions of which one lacks a
          // digest, two accessors are returned.
          if (content.hasDigest())
          {
            contents.add(content);
          }
        }
        // No usable revision, and also no revision list at all, gives an empty Optional rather
        // than an empty collection.
        if (contents.isEmpty())
        {
          return Optional.empty();
        }
        return Optional.<Collection<ContentAccessor>>of(contents);
      }
    };
  }

  private DriveNodeId nodeId(Account account, String nodeUuid) throws Exception
  {
    return DriveNodeId.fromString(account.getId(), nodeUuid, mDriveUserFactory);
  }

  @Override
  public MetadataState createItemState(Account account, BackupItemId itemId, ExceptionReceiver exceptionReceiver)
  {
    try
    {
      // The cast holds because the aggregator routes only drive ids here.
      DriveNodeId nodeId = nodeId(account, ((BackupDriveItemId) itemId).getNodeId());
      Optional<Container> dump = mDriveAccessor.dumpItemForBackup(nodeId);
      if (!dump.hasValue())
      {
        // A missing node is turned into an exception so that it is reported like any other
        // failure.
        throw new NoSuchDriveItem(nodeId);
      }
      return toState(dump.getValue());
    }
    catch (Exception e)
    {
      exceptionReceiver.continueAfterException(e);
      // On any failure the item gets a state with an empty container instead of none.
      return new MetadataStateImpl(new ContainerImpl());
    }
  }

  @Override
  public ContentAccessorFactory contentAccessorFor(Account account, BackupItemId itemId, ExceptionReceiver exceptionReceiver)
  {
    try
    {
      return contentOf(nodeId(account, ((BackupDriveItemId) itemId).getNodeId()));
    }
    catch (Exception e)
    {
      exceptionReceiver.continueAfterException(e);
      // On failure the shared stub factory is returned instead.
      return StubContentAccessorFactory.sStubContentAccessorFactory;
    }
  }

  /**
   * Drive keeps nothing of its own in the account's state.
   */
  @Override
  public MetadataState createAccountState(Account account, ExceptionReceiver exceptionReceiver)
  {
    return new MetadataStateImpl(new ContainerImpl());
  }

  @Override
  public Container createGlobalContainer(List<String> domains, List<String> cosIdList, ExceptionReceiver exceptionReceiver)
  {
    // The aggregator takes global configuration from the mailbox extractor only, so it never reads
    // this result.
    return new ContainerImpl();
  }

  /**
   * Drive has no dumpster: its deleted nodes are kept with their deleted flag and visited with the
   * others.
   */
  @Override
  public void visitAllItems(Account account, MetadataVisitor metadataVisitor, ExceptionReceiver exceptionReceiver, boolean inDumpster)
  {
    // A dumpster pass visits nothing here, and a regular pass visits every node.
    if (!inDumpster)
    {
      visitSince(account, "", metadataVisitor, exceptionReceiver);
    }
  }

  @Override
  public void visitAllItemsSince(Account account, SequenceMap sequence, MetadataVisitor metadataVisitor, ExceptionReceiver exceptionReceiver)
  {
    // Only the Drive entry of the sequence map is used.
    visitSince(account, sequence.getSequenceFor(SequenceType.Drive), metadataVisitor, exceptionReceiver);
  }

  private void visitSince(Account account, String sequence, MetadataVisitor metadataVisitor, ExceptionReceiver exceptionReceiver)
  {
    // One ReadInfo with no members of its own is shared by every visit in this pass.
    ReadInfo readInfo = new ReadInfo() {};
    Iterator<Container> dumps;
    try
    {
      // If the listing itself fails, the failure is reported and nothing is visited.
      dumps = mDriveAccessor.dumpAllItemsForBackup(mDriveUserFactory.createFromZimbraAccount(account), sequence);
    }
    catch (Exception e)
    {
      exceptionReceiver.continueAfterException(e);
      return;
    }
    boolean goOn = true;
    while (goOn && dumps.hasNext())
    {
      try
      {
        Container dump = dumps.next();
        // The node uuid is read from the dump's metadata container and used for both the item id
        // and the content factory.
        String nodeUuid = dump.getContainer("metadata").getString("node_id");
        metadataVisitor.visit(
          new MetadataImpl(new BackupDriveItemId(account.getId(), nodeUuid), Collections.singletonList(toState(dump))),
          contentOf(nodeId(account, nodeUuid)),
          readInfo
        );
      }
      catch (Throwable e)
      {
        // Throwables are caught too, and the receiver's answer decides whether the remaining dumps
        // are visited; false stops the loop after the failing one.
        goOn = exceptionReceiver.continueAfterException(e);
      }
    }
  }

  @Override
  public Map<SequenceType, String> getSequenceMap(Account account, ExceptionReceiver exceptionReceiver)
  {
    try
    {
      DriveZimbraAccount owner = mDriveUserFactory.createFromZimbraAccount(account);
      // The map has a single entry: the owner's drive sequence under Drive.
      return Collections.singletonMap(SequenceType.Drive, mDriveAccessor.getSequence(owner));
    }
    catch (Exception e)
    {
      exceptionReceiver.continueAfterException(e);
      // An empty map leaves the merged sequence map without a Drive key.
      return Collections.emptyMap();
    }
  }

  @Override
  public Iterator<BackupItemId> iterateDeletedSince(Account account, SequenceMap sequence, ExceptionReceiver exceptionReceiver)
  {
    try
    {
      // Tombstones are listed for the owner from the Drive entry of the given sequence map.
      return mDriveAccessor.tombstoneSince(mDriveUserFactory.createFromZimbraAccount(account), sequence.getSequenceFor(SequenceType.Drive));
    }
    catch (Exception e)
    {
      exceptionReceiver.continueAfterException(e);
      // On failure no deleted drive items are reported.
      return Collections.emptyIterator();
    }
  }

  @Override
  public boolean canIterateDeletedItems(Account account, SequenceMap sequence, ExceptionReceiver exceptionReceiver)
  {
    // Always true, so the aggregator's answer rests on the other extractors alone.
    return true;
  }
}
