/*
 * Reads per-device entries from the mailbox configuration section fetched in the constructor, and
 * never writes them. Device ids come from the keys that end in the last-seen suffix. Each loader
 * builds a key from a device id plus a suffix and hands it to decode, which base64-decodes the
 * stored text and reads one Java object from it. A missing section or key gives 0 or an empty map
 * instead of an error. The two sync-state loaders pass read failures on to the caller, while
 * loadCache turns them into an empty map.
 */
package com.jalretia.modules.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;

/**
 * What the previous synchronization engine kept for the devices of a mailbox, in the "ZxMobile"
 * section of the mailbox configuration: per device its last request time ("<device>_last_seen"),
 * its current and previous synchronization states and its request cache, each serialized and
 * encoded in base64 ("<device>_syncstate", "<device>_previous_syncstate", "<device>_cache").
 */
public class DeviceSessionStore
{
  /**
   * The section name; the other constants are suffixes added to a device id to form a key, so
   * device "abc" keeps its state under "abc_syncstate".
   */
  static final String SECTION           = "ZxMobile";
  static final String LAST_SEEN         = "_last_seen";
  static final String SYNC_STATE        = "_syncstate";
  static final String PREVIOUS_SYNC_STATE = "_previous_syncstate";
  static final String CACHE             = "_cache";

  private final Metadata mMetadata;

  public DeviceSessionStore(Mailbox mailbox)
  {
    // Every reader checks mMetadata for null, so when this returns null all lookups behave as if
    // nothing were stored.
    Metadata metadata = mailbox.getConfig(mailbox.newOperationContext(), SECTION);
    mMetadata = metadata;
  }

  public List<String> getDeviceIdList()
  {
    List<String> devices = new ArrayList<String>();
    if (mMetadata == null)
    {
      return devices;
    }
    for (String key : mMetadata.keySet())
    {
      // A device is listed only when it has a last-seen key; a device that has only state or cache
      // keys is not returned.
      if (key.endsWith(LAST_SEEN))
      {
        // Strips the suffix: "abc_last_seen" is 13 characters, minus the 10 of the suffix, which
        // leaves "abc".
        devices.add(key.substring(0, key.length() - LAST_SEEN.length()));
      }
    }
    return devices;
  }

  /**
   * In milliseconds since the epoch, 0 when not known.
   */
  public long getLastSeen(String deviceId)
  {
    return mMetadata == null ? 0 : mMetadata.getLong(deviceId + LAST_SEEN, 0);
  }

  public Map<String, SyncState> loadSyncState(String deviceId) throws IOException, ClassNotFoundException
  {
    // When nothing is stored, the result is Collections.emptyMap, which rejects changes.
    Map<String, SyncState> states = decode(deviceId + SYNC_STATE);
    return states == null ? Collections.<String, SyncState>emptyMap() : states;
  }

  public Map<String, SyncState> loadPreviousSyncState(String deviceId) throws IOException, ClassNotFoundException
  {
    Map<String, SyncState> states = decode(deviceId + PREVIOUS_SYNC_STATE);
    return states == null ? Collections.<String, SyncState>emptyMap() : states;
  }

  public HashMap<String, Object> loadCache(String deviceId)
  {
    try
    {
      // Read and class-lookup failures fall back to a new empty HashMap, so the caller always gets
      // a map it can add to.
      HashMap<String, Object> cache = decode(deviceId + CACHE);
      return cache == null ? new HashMap<String, Object>() : cache;
    }
    catch (IOException | ClassNotFoundException e)
    {
      return new HashMap<String, Object>();
    }
  }

  @SuppressWarnings("unchecked")
  private <T> T decode(String key) throws IOException, ClassNotFoundException
  {
    // Testing containsKey tells an absent key apart from a stored value, so only keys that really
    // exist reach the decoder.
    if (mMetadata == null || !mMetadata.containsKey(key))
    {
      return null;
    }
    // Text that is not valid base64 makes the decoder throw IllegalArgumentException.
    byte[] data = Base64.getDecoder().decode(mMetadata.get(key, ""));
    // Exactly one object is read, and try-with-resources closes the stream on both success and
    // failure.
    try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(data)))
    {
      // T is erased, so the real type check happens where the caller assigns the result.
      return (T) input.readObject();
    }
  }
}
