/*
 * Builds backup metadata from a loaded mailbox Item and its revision Items instead of database
 * rows. The main container holds the optional digest, the type name, the item's attribute map
 * encoded as ZimbraMetadata and a start timestamp. Each revision whose modified sequence differs
 * from the item's "modm" attribute adds a revision container. getMetadataState is what
 * ZimbraExtractorImpl.createItemState calls; getMetadata wraps the same state with an id made from
 * the item's account and item id.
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

public class ZimbraItemFullMetadataExtractor implements MetadataExtractor {

  public static final String METADATA = "metadata";
  public static final String DIGEST = "digest";

  private final Item mMailItem;
  private final List<Item> mRevisions;
  /**
   * Source of start_date; the two-argument constructor uses ActualClock.sInstance.
   */
  private final Clock mClock;

  public ZimbraItemFullMetadataExtractor(Item mailItem, List<Item> revisions) {
    this(mailItem, revisions, ActualClock.sInstance);
  }

  public ZimbraItemFullMetadataExtractor(Item mailItem, List<Item> revisions, Clock clock) {
    mMailItem = mailItem;
    mRevisions = revisions;
    mClock = clock;
  }

  /**
   * The id takes the account id from the item's own mailbox, so the item must still be attached to
   * one.
   */
  @Override
  public Metadata getMetadata(ExceptionReceiver exceptionReceiver) throws ZimbraException {
    MetadataState metadataState = getMetadataState(exceptionReceiver);

    return new MetadataImpl(
        new BackupZimbraItemId(mMailItem.getMailbox().getAccount().getId(), mMailItem.getId()),
        Collections.singletonList(metadataState)
    );
  }

  @Nonnull
  public MetadataState getMetadataState(ExceptionReceiver exceptionReceiver) {
    Container metadataContainer = new ContainerImpl();

    String digest = mMailItem.getDigest();
    if (digest != null) {
      metadataContainer.putString(DIGEST, digest);
    }

    metadataContainer.putString("type",
        Item.getNameForType(mMailItem.getType()
        ));

    ZimbraMetadata zimbraMetadata = new ZimbraMetadata(mMailItem.getAttrsMap());
    metadataContainer.putString(
        METADATA,
        zimbraMetadata.encode()
    );

    metadataContainer.putLong("start_date", mClock.now());

    MetadataState metadataState = new MetadataStateImpl(metadataContainer);
    for (Item revision : mRevisions) {
      // The attribute map must hold a Long under "modm", because it is cast and unboxed here.
      // Example: with modm 30, a revision with modified sequence 30 is skipped and one with 28 is
      // added.
      if (revision.getModifiedSequence() == ((Long) zimbraMetadata.getMap().get("modm")).intValue()) {
        continue;
      }
      metadataState.addRevision(buildRevisionContainer(revision));
    }
    return metadataState;
  }

  /**
   * Public static, so it can build a revision container from an Item outside this class. Unlike
   * the main container, it stores the digest without a null check and adds the revision version.
   */
  public static Container buildRevisionContainer(Item revision) {
    Container metadataContainer = new ContainerImpl();

    String digest = revision.getDigest();
    metadataContainer.putString(DIGEST, digest);
    metadataContainer.putString("type", Item.getNameForType(revision.getType()));

    ZimbraMetadata zimbraMetadata = new ZimbraMetadata(revision.getAttrsMap());
    metadataContainer.putString(METADATA, zimbraMetadata.encode());

    metadataContainer.putLong("version", revision.getVersion());
    return metadataContainer;
  }

}
