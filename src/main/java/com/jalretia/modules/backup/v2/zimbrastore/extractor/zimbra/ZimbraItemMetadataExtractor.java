/*
 * Builds backup metadata for one mail item and its older revisions. getMetadata wraps the single
 * state from getMetadataState in a MetadataImpl keyed by account id and item id. getMetadataState
 * fills a container with the digest, the type name, the encoded attribute map after stripping some
 * fields, and the clock time. It then adds one revision container per listed revision, built by
 * buildRevisionContainer, except the one whose modified sequence equals the item's own.
 */
package com.jalretia.modules.backup.v2.zimbrastore.extractor.zimbra;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataExtractor;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataStateImpl;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraMetadata;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.openzal.zal.Item;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ZimbraItemMetadataExtractor implements MetadataExtractor {

  /**
   * Keys shared by the item container and by each revision container.
   */
  public static final String METADATA = "metadata";
  public static final String DIGEST = "digest";
  private final Item mMailItem;
  private final List<Item> mRevisions;
  private final Clock mClock;

  public ZimbraItemMetadataExtractor(
    Item mailItem,
    List<Item> revisions
  )
  {
    this(mailItem, revisions, ActualClock.sInstance);
  }

  public ZimbraItemMetadataExtractor(
    Item mailItem,
    List<Item> revisions,
    Clock clock
  )
  {
    mMailItem = mailItem;
    mRevisions = revisions;
    mClock = clock;
  }

  @Override
  public Metadata getMetadata(ExceptionReceiver exceptionReceiver)
    throws ZimbraException
  {
    final MetadataState metadataState = getMetadataState(exceptionReceiver);
    // The returned list always holds exactly one state; revisions live inside that state, not as
    // further list entries.
    return new MetadataImpl(
      new BackupZimbraItemId(
        mMailItem.getMailbox().getAccount().getId(),
        mMailItem.getId()
      ),
      Collections.singletonList(metadataState)
    );
  }

  @Nonnull
  public MetadataState getMetadataState(ExceptionReceiver exceptionReceiver)
  {
    final Container metadataContainer = new ContainerImpl();

    String digest = mMailItem.getDigest();
    // A null digest leaves the key absent instead of storing a value.
    if (digest != null) {
      metadataContainer.putString(DIGEST, digest);
    }
    metadataContainer.putString("type", Item.getNameForType(mMailItem.getType()));

    ZimbraMetadata zimbraMetadata = new ZimbraMetadata(mMailItem.getAttrsMap());
    // Each strip call's result is reassigned and used; the index id and meta fields are dropped
    // for every item type.
    zimbraMetadata = zimbraMetadata.stripIndexId().stripMeta();
    // Items with type code 1 also lose unread count and folder size, while type code 4 drops
    // unread count and flags instead.
    if (mMailItem.getType() == 1){
      zimbraMetadata = zimbraMetadata.stripUnreadCount().stripFolderSize();
    }

    if (mMailItem.getType() == 4){
      zimbraMetadata = zimbraMetadata.stripUnreadCount().stripFlags();
    }

    // Non-positive imap ids are normalized to -1
    if(zimbraMetadata.getMap().containsKey("imap")) {
      Object imapIdObj = zimbraMetadata.getMap().get("imap");
      if(imapIdObj instanceof Long){
        Long imapId = (Long)imapIdObj;
        // For example an imap id of 0 becomes -1 while 37 stays; values not held as a Long are
        // left as they are.
        if( imapId <= 0){
          zimbraMetadata.setImapId(-1);
        }
      }
    }
    metadataContainer.putString(METADATA, zimbraMetadata.encode());
    // Read from the clock given to the constructor, so a fixed clock yields a predictable
    // start_date.
    metadataContainer.putLong("start_date", mClock.now());
    MetadataState metadataState = new MetadataStateImpl(metadataContainer);

    for (Item revision : mRevisions) {
      // Skip the revision whose modified sequence matches the current item
      if(revision.getModifiedSequence() != ((Long)zimbraMetadata.getMap().get("modm")).intValue()) {
        metadataState.addRevision(buildRevisionContainer(revision));
      }
    }

    return metadataState;
  }

  /**
   * Revision containers carry the digest, the type name and the metadata stripped of index id and
   * meta only, plus the revision's version in place of a start date.
   */
  private Container buildRevisionContainer(Item revision)
  {
    final Container metadataContainer = new ContainerImpl();
    final String digest = revision.getDigest();
    metadataContainer.putString(DIGEST, digest);
    metadataContainer.putString("type", Item.getNameForType(revision.getType()));

    ZimbraMetadata zimbraMetadata = new ZimbraMetadata(revision.getAttrsMap());
    zimbraMetadata = zimbraMetadata.stripIndexId().stripMeta();

    metadataContainer.putString(METADATA, zimbraMetadata.encode());
    metadataContainer.putLong("version", revision.getVersion());
    return metadataContainer;
  }
}
