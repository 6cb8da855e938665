package com.jalretia.lib.operations;

import java.util.UUID;

/**
 * Identifies one operation. It wraps a UUID, so ids compare by value and print as the UUID text.
 */
public class OperationId
{
  private final UUID mUUID;

  public OperationId()
  {
    this(UUID.randomUUID());
  }

  public OperationId(UUID uuid)
  {
    mUUID = uuid;
  }

  /**
   * Throws IllegalArgumentException when the text is not a UUID.
   */
  public static OperationId fromString(String id)
  {
    return new OperationId(UUID.fromString(id));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof OperationId))
    {
      return false;
    }
    return mUUID.equals(((OperationId) o).mUUID);
  }

  @Override
  public int hashCode()
  {
    return mUUID.hashCode();
  }

  @Override
  public String toString()
  {
    return mUUID.toString();
  }
}
