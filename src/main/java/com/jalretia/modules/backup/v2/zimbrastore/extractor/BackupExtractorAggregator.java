/*
 * Spreads account-wide backup work over a fixed list of extractors, mailbox first and drive
 * second, and routes single-item work to one of them by the type of the item id. Account metadata
 * merges every extractor's account state into one state and attaches the merged sequence map.
 * Visits run each extractor in turn with the same visitor. Listing deleted items is allowed only
 * if every extractor allows it, and the deleted ids of all extractors are gathered into one list.
 * Global configuration comes from the mailbox extractor alone.
 */
package com.jalretia.modules.backup.v2.zimbrastore.extractor;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataVisitor;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.drive.DriveExtractorImpl;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.zimbra.ZimbraExtractorImpl;
import com.jalretia.utils.ExceptionReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;

/**
 * Joins the extractors of every source into one view of an account: the account's state and
 * sequences come from all of them; an item is read by the extractor of its source (drive items by
 * the drive one, the others by the mailbox one).
 */
public class BackupExtractorAggregator
{
  private final List<BackupExtractor> mExtractors;
  private final BackupExtractor       mMailboxExtractor;
  private final BackupExtractor       mDriveExtractor;

  @Inject
  public BackupExtractorAggregator(ZimbraExtractorImpl zimbraExtractor, DriveExtractorImpl driveExtractor)
  {
    mMailboxExtractor = zimbraExtractor;
    mDriveExtractor = driveExtractor;
    // This order is the order of visits, of state merging and of deleted ids, and drive entries go
    // into the sequence map after the mailbox ones.
    mExtractors = Arrays.<BackupExtractor>asList(zimbraExtractor, driveExtractor);
  }

  private BackupExtractor extractorOf(BackupItemId itemId)
  {
    // Any id that is not a drive id, account ids included, goes to the mailbox extractor.
    return itemId instanceof BackupDriveItemId ? mDriveExtractor : mMailboxExtractor;
  }

  public Metadata getAccountMetadata(Account account, ExceptionReceiver exceptionReceiver) throws Exception
  {
    List<MetadataState> states = new ArrayList<>(1);
    MetadataState state = null;
    for (BackupExtractor extractor : mExtractors)
    {
      MetadataState extracted = extractor.createAccountState(account, exceptionReceiver);
      // The first extractor's state is the base, and each later one's container is merged into it
      // through update; the drive extractor's account state is an empty container.
      state = (state == null) ? extracted : state.update(extracted.getContainer());
    }
    // Without a state, the metadata is built with an empty state list.
    if (state != null)
    {
      states.add(state);
    }
    Metadata metadata = new MetadataImpl(new BackupAccountItemId(account.getId()), states);
    // The sequence map is read in a second pass over the extractors, after the states.
    metadata.setSequenceMap(getSequenceMap(account, exceptionReceiver));
    return metadata;
  }

  public Metadata getItemMetadata(Account account, BackupItemId itemId, ExceptionReceiver exceptionReceiver)
  {
    List<MetadataState> states = new ArrayList<>(1);
    // One state, from the extractor that owns the item.
    states.add(extractorOf(itemId).createItemState(account, itemId, exceptionReceiver));
    return new MetadataImpl(itemId, states);
  }

  public ContentAccessorFactory contentAccessorFor(Account account, BackupItemId itemId, ExceptionReceiver exceptionReceiver)
  {
    return extractorOf(itemId).contentAccessorFor(account, itemId, exceptionReceiver);
  }

  public void visitAll(Account account, MetadataVisitor visitor, ExceptionReceiver exceptionReceiver, boolean inDumpster)
  {
    for (BackupExtractor extractor : mExtractors)
    {
      extractor.visitAllItems(account, visitor, exceptionReceiver, inDumpster);
    }
  }

  public void visitSince(Account account, SequenceMap sequence, MetadataVisitor visitor, ExceptionReceiver exceptionReceiver)
  {
    for (BackupExtractor extractor : mExtractors)
    {
      extractor.visitAllItemsSince(account, sequence, visitor, exceptionReceiver);
    }
  }

  public Container getGlobalMetadata(ExceptionReceiver exceptionReceiver, List<String> domains, List<String> cosIdList)
  {
    // only the mailbox source keeps server-wide configuration
    return mMailboxExtractor.createGlobalContainer(domains, cosIdList, exceptionReceiver);
  }

  public Map<BackupExtractor.SequenceType, String> getSequenceMap(Account account, ExceptionReceiver exceptionReceiver)
  {
    Map<BackupExtractor.SequenceType, String> sequences = new HashMap<>();
    for (BackupExtractor extractor : mExtractors)
    {
      // The drive extractor returns an empty map when it fails, and the merged map then has no
      // Drive key.
      sequences.putAll(extractor.getSequenceMap(account, exceptionReceiver));
    }
    return sequences;
  }

  public boolean canIterateDeletedItems(Account account, SequenceMap sequence, ExceptionReceiver exceptionReceiver)
  {
    for (BackupExtractor extractor : mExtractors)
    {
      // Stops at the first extractor that cannot, so later ones are not asked.
      if (!extractor.canIterateDeletedItems(account, sequence, exceptionReceiver))
      {
        return false;
      }
    }
    return true;
  }

  public Iterator<BackupItemId> itemsDeletedSince(Account account, SequenceMap sequence, ExceptionReceiver exceptionReceiver)
  {
    List<BackupItemId> deleted = new ArrayList<>();
    for (BackupExtractor extractor : mExtractors)
    {
      // Drains each extractor's iterator fully before returning, so all deleted ids are held in
      // memory, with mailbox ids ahead of drive ids.
      extractor.iterateDeletedSince(account, sequence, exceptionReceiver).forEachRemaining(deleted::add);
    }
    return deleted.iterator();
  }
}
