/*
 * Wraps a mutable map of item attributes that is built empty, decoded from an encoded string, or
 * copied from another map, and encodes it back the same way. Setters store a value under its short
 * key and return this, so calls chain. The strip methods remove keys from the same map. getMap
 * exposes that map directly, so changes made through it are encoded too.
 */
package com.jalretia.modules.backup.v2.zimbrastore;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Utils;

/**
 * The attribute map of a mail item in the mail server's own metadata encoding, with its short
 * keys. The encoding itself is the mail server's (Utils.encode and Utils.decode).
 */
public class ZimbraMetadata
{
  /**
   * FN_METADATA holds the item's own nested metadata string; the other keys hold single
   * attributes.
   */
  private static final String FN_METADATA_VERSION = "mdver";
  private static final String FN_ID                = "id";
  private static final String FN_TYPE              = "tp";
  private static final String FN_PARENT_ID         = "pid";
  private static final String FN_FOLDER_ID         = "fid";
  private static final String FN_INDEX_ID          = "idx";
  private static final String FN_IMAP_ID           = "imap";
  private static final String FN_LOCATOR           = "loc";
  private static final String FN_BLOB_DIGEST       = "dgst";
  private static final String FN_DATE              = "dt";
  private static final String FN_SIZE              = "sz";
  private static final String FN_UNREAD_COUNT      = "uc";
  private static final String FN_FLAGS             = "fg";
  private static final String FN_TAGS              = "tg";
  private static final String FN_SUBJECT           = "sbj";
  private static final String FN_NAME              = "nm";
  private static final String FN_METADATA          = "meta";
  private static final String FN_MOD_METADATA      = "modm";
  private static final String FN_MOD_CONTENT       = "modc";
  private static final String FN_DATE_CHANGED      = "dc";

  /**
   * Stored under FN_METADATA_VERSION by setMetadataVersion.
   */
  private static final long METADATA_VERSION = 10L;

  /**
   * Removed together by stripGalLastSync; these are full attribute names, not the short keys
   * above.
   */
  private static final String[] GAL_LAST_SYNC = {
    "zimbraGalLastSuccessfulSyncTimestamp",
    "zimbraGalLastFailedSyncTimestamp"
  };

  private final Map<String, Object> mMap;

  public ZimbraMetadata()
  {
    mMap = new HashMap<>();
  }

  public ZimbraMetadata(String encoded)
  {
    mMap = new HashMap<>();
    // A null or empty string gives an empty map instead of being decoded.
    if (encoded != null && !encoded.isEmpty())
    {
      mMap.putAll(Utils.decode(encoded));
    }
  }

  public ZimbraMetadata(Map<String, ?> map)
  {
    // The entries are copied into a new map, so later changes to the given map do not reach this
    // object.
    mMap = new HashMap<>(map);
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<String, Object> getMap()
  {
    return mMap;
  }

  public String encode()
  {
    return Utils.encode(mMap);
  }

  /**
   * The size of the item's content; 0 when the metadata does not say.
   */
  public int getSize()
  {
    Object size = mMap.get(FN_SIZE);
    // Any Number is narrowed with intValue, so a Long beyond the int range loses its high bits; a
    // missing or non-numeric value gives 0.
    return size instanceof Number ? ((Number) size).intValue() : 0;
  }

  private ZimbraMetadata putOrRemove(String key, Object value)
  {
    // Only the String setters can pass null here; the long setters box their argument, which is
    // never null, so they always store it.
    if (value == null)
    {
      mMap.remove(key);
    }
    else
    {
      mMap.put(key, value);
    }
    return this;
  }

  public ZimbraMetadata setMetadataVersion()
  {
    return putOrRemove(FN_METADATA_VERSION, METADATA_VERSION);
  }

  public ZimbraMetadata setId(long id)
  {
    return putOrRemove(FN_ID, id);
  }

  public ZimbraMetadata setType(long type)
  {
    return putOrRemove(FN_TYPE, type);
  }

  public ZimbraMetadata setParentId(long parentId)
  {
    return putOrRemove(FN_PARENT_ID, parentId);
  }

  public ZimbraMetadata setFolderId(long folderId)
  {
    return putOrRemove(FN_FOLDER_ID, folderId);
  }

  public ZimbraMetadata setIndexId(long indexId)
  {
    return putOrRemove(FN_INDEX_ID, indexId);
  }

  public ZimbraMetadata setImapId(long imapId)
  {
    return putOrRemove(FN_IMAP_ID, imapId);
  }

  public ZimbraMetadata setLocator(String locator)
  {
    return putOrRemove(FN_LOCATOR, locator);
  }

  public ZimbraMetadata setUnreadCount(long unreadCount)
  {
    return putOrRemove(FN_UNREAD_COUNT, unreadCount);
  }

  public ZimbraMetadata setFlags(long flags)
  {
    return putOrRemove(FN_FLAGS, flags);
  }

  public ZimbraMetadata setTags(String tags)
  {
    return putOrRemove(FN_TAGS, tags);
  }

  public ZimbraMetadata setSubject(String subject)
  {
    return putOrRemove(FN_SUBJECT, subject);
  }

  public ZimbraMetadata setName(String name)
  {
    return putOrRemove(FN_NAME, name);
  }

  public ZimbraMetadata setSize(long size)
  {
    return putOrRemove(FN_SIZE, size);
  }

  public ZimbraMetadata setModContent(long modContent)
  {
    return putOrRemove(FN_MOD_CONTENT, modContent);
  }

  public ZimbraMetadata setBlobDigest(String blobDigest)
  {
    return putOrRemove(FN_BLOB_DIGEST, blobDigest);
  }

  public ZimbraMetadata setMetadata(String metadata)
  {
    return putOrRemove(FN_METADATA, metadata);
  }

  public ZimbraMetadata setDate(long date)
  {
    return putOrRemove(FN_DATE, date);
  }

  public ZimbraMetadata setDateChanged(long dateChanged)
  {
    return putOrRemove(FN_DATE_CHANGED, dateChanged);
  }

  public ZimbraMetadata setModMetadata(long modMetadata)
  {
    return putOrRemove(FN_MOD_METADATA, modMetadata);
  }

  public ZimbraMetadata stripIndexId()
  {
    // Removes the same key setIndexId writes.
    mMap.remove(FN_INDEX_ID);
    return this;
  }

  /**
   * Drops the item's own metadata only when it holds nothing: a restore rebuilds the item from it.
   * forceStripMeta drops it in any case.
   */
  public ZimbraMetadata stripMeta()
  {
    Object meta = mMap.get(FN_METADATA);
    // toString is used so that a value of any type counts as empty when its text is empty.
    if (meta == null || meta.toString().isEmpty())
    {
      mMap.remove(FN_METADATA);
    }
    return this;
  }

  public ZimbraMetadata forceStripMeta()
  {
    mMap.remove(FN_METADATA);
    return this;
  }

  public ZimbraMetadata stripUnreadCount()
  {
    mMap.remove(FN_UNREAD_COUNT);
    return this;
  }

  public ZimbraMetadata stripFolderSize()
  {
    // Removes the same key that setSize writes and getSize reads.
    mMap.remove(FN_SIZE);
    return this;
  }

  /**
   * Drops what changes without a change of the item: the change sequence and date and the
   * metadata version.
   */
  public ZimbraMetadata stripMetaForComparison()
  {
    mMap.remove(FN_MOD_METADATA);
    mMap.remove(FN_DATE_CHANGED);
    mMap.remove(FN_METADATA_VERSION);
    return this;
  }

  public ZimbraMetadata stripTagMeta()
  {
    // Removes the same key as forceStripMeta.
    mMap.remove(FN_METADATA);
    return this;
  }

  public ZimbraMetadata stripFlags()
  {
    mMap.remove(FN_FLAGS);
    return this;
  }

  public ZimbraMetadata stripTag()
  {
    mMap.remove(FN_TAGS);
    return this;
  }

  public ZimbraMetadata stripGalLastSync()
  {
    // Each key is removed if present; absent keys are ignored.
    for (String key : GAL_LAST_SYNC)
    {
      mMap.remove(key);
    }
    return this;
  }
}
