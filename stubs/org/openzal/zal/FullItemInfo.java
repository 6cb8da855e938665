/*
 * Stand-in for the host mail server's ZAL layer: FullItemInfo, the columns of an item's row of the
 * mail_item table that are read (tag_names, uuid and mailbox_id are given to it but not kept).
 * The row keeps date and change_date in seconds; here they are milliseconds. The revision_
 * fields describe a revision of the item when the row is one, and are null otherwise.
 */
package org.openzal.zal;

public class FullItemInfo
{
  public final int    itemId;
  public final byte   type;
  public final int    parentId;
  public final int    folderId;
  public final int    indexId;
  public final int    imapId;
  public final long   date;
  public final long   size;
  public final String locator;
  public final String blobDigest;
  public final int    unreadCount;
  public final int    flags;
  public final String tags;
  public final String name;
  public final String subject;
  public final String metadata;
  public final int    sequence;
  public final int    modContent;
  public final long   dateChanged;

  public Integer revision_version;
  public Long    revision_date;
  public Long    revision_size;
  public String  revision_blob_digest;
  public String  revision_name;
  public String  revision_metadata;
  public Integer revision_mod_metadata;
  public Long    revision_change_date;
  public Integer revision_mod_content;

  public FullItemInfo(
    int itemId,
    byte type,
    int parentId,
    int folderId,
    int indexId,
    int imapId,
    long date,
    long size,
    String locator,
    String blobDigest,
    int unreadCount,
    int flags,
    String tags,
    String tagNames,
    String name,
    String metadata,
    int sequence,
    int modContent,
    long dateChanged,
    String uuid,
    int mailboxId
  )
  {
    this.itemId = itemId;
    this.type = type;
    this.parentId = parentId;
    this.folderId = folderId;
    this.indexId = indexId;
    this.imapId = imapId;
    this.date = date * 1000L;
    this.size = size;
    this.locator = locator;
    this.blobDigest = blobDigest;
    this.unreadCount = unreadCount;
    this.flags = flags;
    this.tags = tags;
    this.name = name;
    this.subject = name;
    this.metadata = metadata;
    this.sequence = sequence;
    this.modContent = modContent;
    this.dateChanged = dateChanged * 1000L;
  }

  public int getItemId()
  {
    return itemId;
  }
}
