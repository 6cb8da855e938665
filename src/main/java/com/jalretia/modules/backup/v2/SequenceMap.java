package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The change sequence reached by each source of an account (mailbox, drive ...). A source with no
 * sequence yet reads as "0", that is from the start.
 */
public class SequenceMap
{
  private static final String NO_SEQUENCE = "0";

  private final Map<BackupExtractor.SequenceType, String> mSequences;

  public SequenceMap()
  {
    mSequences = new HashMap<>();
  }

  public SequenceMap(Map<BackupExtractor.SequenceType, String> sequences)
  {
    mSequences = new HashMap<>(sequences);
  }

  public static SequenceMap fromZimbraInt(int sequence)
  {
    return new SequenceMap(Collections.singletonMap(BackupExtractor.SequenceType.Zimbra, String.valueOf(sequence)));
  }

  /**
   * Reads the form written by toContainer: one string a source, keyed by the source's name.
   */
  public static SequenceMap fromJsonObject(Container container)
  {
    Map<BackupExtractor.SequenceType, String> sequences = new HashMap<>();
    for (BackupExtractor.SequenceType type : BackupExtractor.SequenceType.values())
    {
      if (container.has(type.name()))
      {
        sequences.put(type, String.valueOf(container.get(type.name())));
      }
    }
    return new SequenceMap(sequences);
  }

  public Container toContainer()
  {
    Container container = new ContainerImpl();
    for (Map.Entry<BackupExtractor.SequenceType, String> entry : mSequences.entrySet())
    {
      container.putString(entry.getKey().name(), entry.getValue());
    }
    return container;
  }

  public String getSequenceFor(BackupExtractor.SequenceType type)
  {
    String sequence = mSequences.get(type);
    return sequence == null ? NO_SEQUENCE : sequence;
  }

  /**
   * True when no source has gone past the start, so the work begins from the first change.
   */
  public boolean isStartSequence()
  {
    for (String sequence : mSequences.values())
    {
      if (!NO_SEQUENCE.equals(sequence))
      {
        return false;
      }
    }
    return true;
  }

  public boolean isEmpty()
  {
    return mSequences.isEmpty();
  }

  public Map<BackupExtractor.SequenceType, String> getRawMap()
  {
    return mSequences;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    return Objects.equals(mSequences, ((SequenceMap) o).mSequences);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mSequences);
  }

  @Override
  public String toString()
  {
    return mSequences.toString();
  }
}
