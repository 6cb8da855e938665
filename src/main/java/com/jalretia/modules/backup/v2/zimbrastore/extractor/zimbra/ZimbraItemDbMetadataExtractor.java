/*
 * Builds backup metadata for one item from database rows instead of loaded mailbox objects. The
 * main container holds the optional blob digest, the encoded item fields, a start timestamp from
 * the clock and the type name. The main row adds a revision container when it carries a revision
 * version, and each extra revision row whose two content-mod values differ adds one too. Item and
 * revision fields are encoded by the same fillMetadata, which switches to the revision_* columns
 * for revisions. The result is a MetadataImpl keyed by account id and item id, holding one state.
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

import org.openzal.zal.Flag;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Item;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ZimbraItemDbMetadataExtractor implements MetadataExtractor
{
  private static final String METADATA = "metadata";
  private static final String DIGEST = "digest";
  private final FullItemInfo mFullItemInfo;
  private final List<FullItemInfo> mRevisions;
  private final ZimbraId mZimbraId;
  /**
   * Source of the start_date value; the three-argument constructor uses ActualClock.sInstance.
   */
  private final Clock mClock;

  public ZimbraItemDbMetadataExtractor(FullItemInfo fullItemInfo, List<FullItemInfo> revisions,
                                       ZimbraId zimbraId, Clock clock)
  {
    mFullItemInfo = fullItemInfo;
    mRevisions = revisions;
    mZimbraId = zimbraId;
    mClock = clock;
  }

  public ZimbraItemDbMetadataExtractor(FullItemInfo fullItemInfo, List<FullItemInfo> revisions, ZimbraId zimbraId)
  {
    this(fullItemInfo, revisions, zimbraId, ActualClock.sInstance);
  }

  @Override
  public Metadata getMetadata(ExceptionReceiver exceptionReceiver)
  {
    Container metadataContainer = new ContainerImpl();

    // The digest key is present only when the row has a blob digest.
    if (mFullItemInfo.blobDigest != null) {
      metadataContainer.putString(DIGEST, mFullItemInfo.blobDigest);
    }
    metadataContainer.putString(METADATA, fillMetadata(mFullItemInfo).encode());
    metadataContainer.putLong("start_date", mClock.now());
    metadataContainer.putString("type", Item.getNameForType(mFullItemInfo.type));

    MetadataState metadataState = new MetadataStateImpl(metadataContainer);

    // The main row doubles as a revision when revision_version is set.
    if (mFullItemInfo.revision_version != null) {
      metadataState.addRevision(buildRevision(mFullItemInfo));
    }

    for (FullItemInfo revision : mRevisions) {
      // Compares two fields of the same revision row, not the revision against the main item. For
      // example, revision_mod_content 12 with modContent 12 is skipped, while 11 with 12 is added.
      if (revision.revision_mod_content.intValue() == revision.modContent) {
        continue;
      }
      metadataState.addRevision(buildRevision(revision));
    }

    return new MetadataImpl(
        new BackupZimbraItemId(mZimbraId, mFullItemInfo.itemId),
        Collections.singletonList(metadataState)
    );
  }

  /**
   * revision_version must be non-null because it is unboxed with intValue. The main row is checked
   * before the call, but revision rows are not.
   */
  private Container buildRevision(FullItemInfo fullItemInfo)
  {
    Container metadataContainer = new ContainerImpl();

    metadataContainer.putLong("version", fullItemInfo.revision_version.intValue());
    metadataContainer.putString(
        METADATA,
        fillRevisionMetadata(fullItemInfo).encode()
    );
    metadataContainer.putString("type",
        Item.getNameForType(fullItemInfo.type)
    );

    if (fullItemInfo.revision_blob_digest != null) {
      metadataContainer.putString(DIGEST, fullItemInfo.revision_blob_digest);
    }
    return metadataContainer;
  }


  private ZimbraMetadata fillMetadata(FullItemInfo fullItemInfo)
  {
    return fillMetadata(fullItemInfo, false);
  }

  private ZimbraMetadata fillRevisionMetadata(FullItemInfo fullItemInfo)
  {
    return fillMetadata(fullItemInfo, true);
  }

  /**
   * The revision flag selects which columns fill name, size, dates, digest, metadata and the mod
   * counters. Fields set before the branch are shared by both cases.
   */
  private ZimbraMetadata fillMetadata(FullItemInfo fullItemInfo, boolean revision)
  {
    ZimbraMetadata zimbraMetadata = new ZimbraMetadata();
    zimbraMetadata.setMetadataVersion();
    zimbraMetadata.setId(fullItemInfo.itemId);
    zimbraMetadata.setType(fullItemInfo.type);

    // items of type 5 or 16 without a parent get their negated id as parent id
    if (fullItemInfo.parentId == -1 &&
        (fullItemInfo.type == 5 || fullItemInfo.type == 16))
    {
      zimbraMetadata.setParentId(-fullItemInfo.itemId);
    }
    else
    {
      zimbraMetadata.setParentId(fullItemInfo.parentId);
    }

    zimbraMetadata.setFolderId(fullItemInfo.folderId);
    zimbraMetadata.setIndexId(fullItemInfo.indexId);
    // An imapId of 0 or below is normalised to -1; for example, 57 stays 57.
    zimbraMetadata.setImapId(fullItemInfo.imapId <= 0 ? -1 : fullItemInfo.imapId);
    zimbraMetadata.setLocator(fullItemInfo.locator);
    zimbraMetadata.setUnreadCount(fullItemInfo.unreadCount);
    zimbraMetadata.setFlags(fullItemInfo.flags);
    zimbraMetadata.setTags(fullItemInfo.tags);
    zimbraMetadata.setSubject(fullItemInfo.subject);

    if (!revision) {
      zimbraMetadata.setName(fullItemInfo.name);
      zimbraMetadata.setSize(fullItemInfo.size);
      zimbraMetadata.setModContent(fullItemInfo.modContent);
      zimbraMetadata.setBlobDigest(fullItemInfo.blobDigest);
      zimbraMetadata.setMetadata(fullItemInfo.metadata);
      zimbraMetadata.setDate(fullItemInfo.date);
      zimbraMetadata.setDateChanged(fullItemInfo.dateChanged);
      // The row's sequence column supplies the metadata modification counter.
      zimbraMetadata.setModMetadata(fullItemInfo.sequence);
    } else {
      // For revisions these calls overwrite the flags and IMAP id set above: the flags gain
      // BITMASK_UNCACHED and the IMAP id is forced to -1.
      zimbraMetadata.setFlags(fullItemInfo.flags | Flag.BITMASK_UNCACHED);
      zimbraMetadata.setImapId(-1);
      zimbraMetadata.setName(fullItemInfo.revision_name);
      zimbraMetadata.setSize(fullItemInfo.revision_size);
      zimbraMetadata.setModContent(fullItemInfo.revision_mod_content);
      zimbraMetadata.setBlobDigest(fullItemInfo.revision_blob_digest);
      zimbraMetadata.setMetadata(fullItemInfo.revision_metadata);
      zimbraMetadata.setDate(fullItemInfo.revision_date);
      zimbraMetadata.setDateChanged(fullItemInfo.revision_change_date);
      zimbraMetadata.setModMetadata(fullItemInfo.revision_mod_metadata);
    }

    // The strip calls return the object that is kept, so their result is reassigned. All setters
    // must therefore run before this point.
    zimbraMetadata = zimbraMetadata.stripIndexId().stripMeta();

    // Rows of type 1 also go through stripUnreadCount and stripFolderSize.
    if (fullItemInfo.type == 1) {
      zimbraMetadata = zimbraMetadata
          .stripUnreadCount()
          .stripFolderSize();
    }

    return zimbraMetadata;
  }

}
