/*
 * Converts sync states to and from Jackson trees. parseDevice turns a stored device document into
 * an ObjectNode, encode writes one state as an object, and decode rebuilds a SyncStateReadableImpl
 * from such an object. toString gives the compact JSON text to store. Parse and decode failures
 * surface as UnableToDecodeSyncState, with the cause attached.
 */
package com.jalretia.modules.mobile.v2.engine.syncstate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.ItemStatus;

/**
 * The JSON form in which the sync states of a device are kept in the mailbox configuration: one
 * document per device, mapping each folder to its latest state and the state before it.
 */
class SyncStateCodec
{
  static final String CURRENT  = "current";
  static final String PREVIOUS = "previous";

  /**
   * A single mapper serves every call. Jackson's ObjectMapper may be shared between threads once
   * configured, and nothing here reconfigures it.
   */
  private static final ObjectMapper sMapper = new ObjectMapper();

  static ObjectNode parseDevice(String json) throws UnableToDecodeSyncState
  {
    // A device with nothing stored yet gets an empty object rather than an error.
    if (json == null || json.isEmpty())
    {
      return sMapper.createObjectNode();
    }
    try
    {
      JsonNode node = sMapper.readTree(json);
      // Text that parses as JSON but is not an object, such as an array, is rejected just like
      // malformed text.
      if (!(node instanceof ObjectNode))
      {
        throw new UnableToDecodeSyncState();
      }
      return (ObjectNode) node;
    }
    catch (IOException e)
    {
      UnableToDecodeSyncState error = new UnableToDecodeSyncState();
      error.initCause(e);
      throw error;
    }
  }

  static String toString(JsonNode node)
  {
    return node.toString();
  }

  static ObjectNode encode(SyncStateReadable state)
  {
    ObjectNode node = sMapper.createObjectNode();
    node.put("key", state.key().toString());
    node.put("folderType", state.getFolderType());
    node.put("commit", state.getLastJalretiaCommit());
    node.put("sequence", state.getSequence());
    node.put("lastModification", state.getLastModification());
    node.put("timeWindow", state.getTimeWindow());
    node.put("partial", state.isPartiallySynchronized());
    // Each item is written under the string form of its id as a two-element array of sequence and
    // date: sequence 7 and date 1000 become [7,1000].
    ObjectNode items = node.putObject("items");
    for (Map.Entry<ItemId, ItemStatus> entry : state.getItems().entrySet())
    {
      ArrayNode status = items.putArray(entry.getKey().toString());
      status.add(entry.getValue().sequence);
      status.add(entry.getValue().date);
    }
    ArrayNode badItems = node.putArray("badItems");
    for (ItemId badItem : state.getBadItems())
    {
      badItems.add(badItem.toString());
    }
    // Holds the hasSupported flag and the enum names of the listed calendar and contact fields,
    // which decode turns back into values with valueOf.
    ObjectNode supported = node.putObject("supported");
    supported.put("supported", state.getSupported().hasSupported());
    ArrayNode calendar = supported.putArray("calendar");
    for (SupportedSync.SupportedCalendar field : state.getSupported().getSupportedCalendar())
    {
      calendar.add(field.name());
    }
    ArrayNode contact = supported.putArray("contact");
    for (SupportedSync.SupportedContact field : state.getSupported().getSupportedContact())
    {
      contact.add(field.name());
    }
    return node;
  }

  static SyncStateReadableImpl decode(JsonNode node) throws UnableToDecodeSyncState
  {
    try
    {
      Map<ItemId, ItemStatus> items = new HashMap<ItemId, ItemStatus>();
      Iterator<Map.Entry<String, JsonNode>> fields = node.get("items").fields();
      while (fields.hasNext())
      {
        Map.Entry<String, JsonNode> entry = fields.next();
        // Values are read by position, matching encode: index 0 is the sequence and index 1 the
        // date.
        items.put(ItemId.fromString(entry.getKey()),
          new ItemStatus(entry.getValue().get(0).asInt(), entry.getValue().get(1).asLong()));
      }
      Set<ItemId> badItems = new HashSet<ItemId>();
      for (JsonNode badItem : node.get("badItems"))
      {
        badItems.add(ItemId.fromString(badItem.asText()));
      }
      JsonNode supportedNode = node.get("supported");
      Set<SupportedSync.SupportedCalendar> calendar = EnumSet.noneOf(SupportedSync.SupportedCalendar.class);
      for (JsonNode field : supportedNode.get("calendar"))
      {
        calendar.add(SupportedSync.SupportedCalendar.valueOf(field.asText()));
      }
      Set<SupportedSync.SupportedContact> contact = EnumSet.noneOf(SupportedSync.SupportedContact.class);
      for (JsonNode field : supportedNode.get("contact"))
      {
        contact.add(SupportedSync.SupportedContact.valueOf(field.asText()));
      }
      // The first-optimized-query flag is never stored, so it is always false in a decoded state.
      // The key string goes through SyncStateKey.fromString, so "0" yields a revision-0 key.
      return new SyncStateReadableImpl(
        SyncStateKey.fromString(node.get("key").asText()),
        items,
        badItems,
        (byte) node.get("folderType").asInt(),
        node.get("commit").asText(),
        node.get("sequence").asInt(),
        node.get("lastModification").asLong(),
        node.get("timeWindow").asLong(),
        false,
        new SupportedSync(calendar, contact, supportedNode.get("supported").asBoolean()),
        node.get("partial").asBoolean()
      );
    }
    catch (InvalidSyncKeyError | RuntimeException e)
    {
      // A missing field makes get return null, and the next call then throws NullPointerException.
      // An unknown enum name throws IllegalArgumentException. Both are reported like a bad sync
      // key, with the cause kept.
      UnableToDecodeSyncState error = new UnableToDecodeSyncState();
      error.initCause(e);
      throw error;
    }
  }
}
