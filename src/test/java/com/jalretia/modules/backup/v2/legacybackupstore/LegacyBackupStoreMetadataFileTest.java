package com.jalretia.modules.backup.v2.legacybackupstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataStateImpl;
import com.jalretia.modules.backup.v2.SequenceMap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class LegacyBackupStoreMetadataFileTest
{
  private static MetadataState state(long start, boolean deleted)
  {
    Container container = new ContainerImpl();
    container.putLong(MetadataState.START_DATE, start);
    container.putString("type", "message");
    if (deleted)
    {
      container.putBoolean(MetadataState.IS_DELETED, true);
    }
    return new MetadataStateImpl(container);
  }

  @Test
  void statesSequenceAndFailedItemsReadBackAsWritten() throws Exception
  {
    BackupItemId id = new BackupZimbraItemId("8d9f1c52-1111-2222-3333-444455556666", 300);
    BackupItemId failed = new BackupZimbraItemId("8d9f1c52-1111-2222-3333-444455556666", 301);
    byte[] bytes = LegacyBackupStoreMetadataFile.serialize(
      Arrays.asList(state(1000L, false), state(2000L, true)),
      SequenceMap.fromZimbraInt(42),
      Collections.singletonList(failed)
    );

    assertTrue(new String(bytes, StandardCharsets.UTF_8).startsWith("["));
    Metadata metadata = LegacyBackupStoreMetadataFile.parse(id, bytes);
    List<MetadataState> states = metadata.getStates();
    assertEquals(2, states.size());
    assertEquals(1000L, states.get(0).getStart());
    assertFalse(states.get(0).isDeleted());
    assertTrue(states.get(1).isDeleted());
    assertEquals(SequenceMap.fromZimbraInt(42), metadata.getSequenceMap());
    assertEquals(Collections.singletonList(failed), metadata.getFailedItems());
    assertFalse(states.get(1).getContainer().has(Metadata.SEQUENCE));
  }
}
