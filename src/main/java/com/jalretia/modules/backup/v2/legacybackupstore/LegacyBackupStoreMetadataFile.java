/*
 * Converts between the bytes of a legacy metadata file and a Metadata. parse reads a stream of
 * root-level JSON values and flattens any array into its elements. It turns each object into a
 * state after removing the sequence and failed-items fields, taking those two fields from
 * whichever object last carries them. serialize writes the reverse: the states as one array
 * separated by a comma and newline, with the sequence map and any failed items added to the last
 * object only.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerListString;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataStateImpl;
import com.jalretia.modules.backup.v2.SequenceMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The layout of a metadata file of the legacy store: a JSON array with one object a state, oldest
 * first, one a line. The last object also holds the item's sequences under Metadata.SEQUENCE and
 * the ids of the objects that failed under Metadata.FAILED_ITEMS. What LimitedMetadataReader keeps
 * of a file too big, its first object and its last ones, still reads as such an array.
 */
final class LegacyBackupStoreMetadataFile
{
  /**
   * One shared mapper, used only for its parser factory and for iterating values.
   */
  private static final ObjectMapper sObjectMapper = new ObjectMapper();

  private LegacyBackupStoreMetadataFile()
  {
  }

  static Metadata parse(BackupItemId id, byte[] bytes) throws Exception
  {
    List<MetadataState> states = new ArrayList<>();
    SequenceMap sequenceMap = null;
    List<BackupItemId> failedItems = Collections.emptyList();

    JsonParser parser = sObjectMapper.getFactory().createParser(bytes);
    // readValues iterates over consecutive root-level values, so bytes holding several arrays or
    // bare objects back to back still parse; flattening arrays gives one node per state either
    // way.
    MappingIterator<JsonNode> objects = sObjectMapper.readValues(parser, JsonNode.class);
    List<JsonNode> nodes = new ArrayList<>();
    while (objects.hasNext())
    {
      JsonNode node = objects.next();
      if (node.isArray())
      {
        node.forEach(nodes::add);
      }
      else
      {
        nodes.add(node);
      }
    }
    for (JsonNode node : nodes)
    {
      // Each node goes through its JSON text into a Container, so states, sequences and failed
      // items are read with the store's container accessors.
      Container container = ZEUtils.buildContainer(node.toString());
      if (container.has(Metadata.SEQUENCE))
      {
        sequenceMap = SequenceMap.fromJsonObject(container.getContainer(Metadata.SEQUENCE));
        // The sequence and failed-items fields are removed before the state is built, so they
        // never show up as state attributes; an object carrying them later replaces what an
        // earlier one gave.
        container.remove(Metadata.SEQUENCE);
      }
      if (container.has(Metadata.FAILED_ITEMS))
      {
        failedItems = new ArrayList<>();
        for (String failedItem : container.getListString(Metadata.FAILED_ITEMS))
        {
          // decodeFromStringWithType reverses the encodeToStringWithType used by serialize.
          failedItems.add(BackupItemId.decodeFromStringWithType(failedItem));
        }
        container.remove(Metadata.FAILED_ITEMS);
      }
      states.add(new MetadataStateImpl(container));
    }

    Metadata metadata = new MetadataImpl(id, states);
    if (sequenceMap != null)
    {
      metadata.setSequenceMap(sequenceMap.getRawMap());
    }
    // failedItems stays the empty list when no object carried the field; setSequenceMap is skipped
    // when no object carried sequences.
    metadata.setFailedItems(failedItems);
    return metadata;
  }

  static byte[] serialize(List<MetadataState> states, SequenceMap sequenceMap, Iterable<BackupItemId> failedItems)
  {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < states.size(); i++)
    {
      MetadataState state = states.get(i);
      // The last state's container gets the sequence map and failed items added to it below.
      Container container = (state instanceof MetadataStateImpl)
        ? ((MetadataStateImpl) state).toContainer()
        : state.getContainer();
      // Only the last object carries the sequences, matching parse. An empty state list writes
      // just "[]\n", so neither sequences nor failed items are written.
      if (i == states.size() - 1)
      {
        // sequenceMap must be non-null whenever states is non-empty, since toContainer is called
        // on it.
        container.putContainer(Metadata.SEQUENCE, sequenceMap.toContainer());
        List<String> failed = new ArrayList<>();
        for (BackupItemId failedItem : failedItems)
        {
          failed.add(failedItem.encodeToStringWithType());
        }
        // The failed field is left out when there are none, and parse reads its absence back as
        // the empty list.
        if (!failed.isEmpty())
        {
          container.putListString(Metadata.FAILED_ITEMS, new ContainerListString(failed));
        }
      }
      // Example: three states give "[a,\nb,\nc]\n", one object per line; parse does not depend on
      // the line breaks.
      sb.append(i == 0 ? "" : ",\n").append(container.toJsonString());
    }
    return sb.append("]\n").toString().getBytes(StandardCharsets.UTF_8);
  }
}
