package com.jalretia.modules.backup.v2;

import org.openzal.zal.ZimbraId;

import java.util.Objects;

/**
 * Id of one object in a backup store: the owning account plus the id of the object inside it.
 * toString() gives "accountId/id" ("accountId" alone for an account), and
 * encodeToStringWithType() prefixes the kind, e.g. "drive:accountId/nodeId", so that
 * decodeFromStringWithType can rebuild the right kind of id.
 */
public abstract class BackupItemId
{
  private static final String TYPE_SEPARATOR = ":";

  protected final ZimbraId mAccountId;

  protected BackupItemId(ZimbraId accountId)
  {
    mAccountId = accountId;
  }

  public ZimbraId getAccountId()
  {
    return mAccountId;
  }

  /**
   * The id inside the account, used as the item file name in the store.
   */
  public abstract String onlyIdWithoutAccount();

  /**
   * Prefix of the items directory of this kind of id in the store ("" for mail items).
   */
  public abstract String directoryPrefix();

  protected abstract String getTypeName();

  public abstract <T> T interpret(BackupItemInterpreter<T> interpreter);

  public boolean isAccount()
  {
    return false;
  }

  public String encodeToStringWithType()
  {
    return getTypeName() + TYPE_SEPARATOR + toString();
  }

  public static BackupItemId decodeFromStringWithType(String encoded)
  {
    int separator = encoded.indexOf(TYPE_SEPARATOR);
    if (separator < 0)
    {
      throw new IllegalArgumentException("Invalid backup item id: " + encoded);
    }
    String type = encoded.substring(0, separator);
    String id = encoded.substring(separator + 1);
    switch (type)
    {
      case BackupZimbraItemId.TYPE:
        return BackupZimbraItemId.fromString(id);
      case BackupDriveItemId.TYPE:
        return BackupDriveItemId.fromString(id);
      case BackupChatItemId.TYPE:
        return BackupChatItemId.fromString(id);
      case BackupAccountItemId.TYPE:
        return new BackupAccountItemId(id);
      default:
        throw new IllegalArgumentException("Invalid backup item id type: " + encoded);
    }
  }

  @Override
  public String toString()
  {
    return mAccountId.getId() + "/" + onlyIdWithoutAccount();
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
    return toString().equals(o.toString());
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(getClass().getSimpleName(), toString());
  }
}
