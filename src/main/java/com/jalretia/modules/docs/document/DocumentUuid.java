package com.jalretia.modules.docs.document;

import com.jalretia.modules.drive.DriveNodeId;

/**
 * Names a document whatever the version asked: a mailbox item by account and item id, a drive
 * file by its node id. Every user editing the same document shares it.
 */
public class DocumentUuid
{
  private final String mUuid;

  public DocumentUuid(String accountId, int itemId)
  {
    mUuid = accountId + "/" + itemId;
  }

  public DocumentUuid(DriveNodeId driveNodeId)
  {
    mUuid = "drive/" + driveNodeId.toString();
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
    return mUuid.equals(((DocumentUuid) o).mUuid);
  }

  @Override
  public int hashCode()
  {
    return mUuid.hashCode();
  }

  @Override
  public String toString()
  {
    return mUuid;
  }
}
