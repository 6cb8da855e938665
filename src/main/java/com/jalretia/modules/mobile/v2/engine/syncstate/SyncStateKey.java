package com.jalretia.modules.mobile.v2.engine.syncstate;

import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.security.SecureRandom;
import java.util.Objects;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * The sync key of a folder: "{account}:{random}:{revision}:{folder}", where account is the id of
 * the account that owns the folder. The revision grows by one at each change the device
 * acknowledges; the random part tells apart keys of successive partnerships of a device. "0" is
 * the key a device sends before it has any.
 */
public class SyncStateKey
{
  public static final ItemId ID_FOLDER_ROOT = new ItemId(0);

  private static final SecureRandom sRandom = new SecureRandom();

  private final String mAccountId;
  private final int    mRandom;
  private final int    mRevision;
  private final ItemId mFolderId;

  public SyncStateKey(String accountId, int random, int revision, ItemId folderId)
  {
    mAccountId = accountId;
    mRandom = random;
    mRevision = revision;
    mFolderId = folderId;
  }

  public static SyncStateKey fromString(String key) throws InvalidSyncKeyError
  {
    if (key == null || key.isEmpty())
    {
      throw new InvalidSyncKeyError(String.valueOf(key));
    }
    if ("0".equals(key))
    {
      return new SyncStateKey("", 0, 0, ID_FOLDER_ROOT);
    }
    String[] parts = key.split(":", 4);
    if (parts.length != 4)
    {
      throw new InvalidSyncKeyError(key);
    }
    try
    {
      return new SyncStateKey(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), ItemId.fromString(parts[3]));
    }
    catch (IllegalArgumentException e)
    {
      throw new InvalidSyncKeyError(key);
    }
  }

  /**
   * The first key of a folder, with a fresh random part.
   */
  public static SyncStateKey createSyncKey(String accountId, ItemId folderId)
  {
    return createSyncKey(accountId, folderId, 2 + sRandom.nextInt(Integer.MAX_VALUE - 2));
  }

  /**
   * The first key of a folder, with the given random part.
   */
  public static SyncStateKey createSyncKey(String accountId, ItemId folderId, int random)
  {
    return new SyncStateKey(accountId, random, 1, folderId);
  }

  public String getAccountId()
  {
    return mAccountId;
  }

  /**
   * The account that owns the folder, or null when it is unknown.
   */
  public Account getAccountById(Provisioning provisioning)
  {
    return provisioning.getAccountById(mAccountId);
  }

  public int getRandom()
  {
    return mRandom;
  }

  public int getRevision()
  {
    return mRevision;
  }

  public ItemId getFolderId()
  {
    return mFolderId;
  }

  public SyncStateKey incrementRevision()
  {
    return new SyncStateKey(mAccountId, mRandom, mRevision + 1, mFolderId);
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof SyncStateKey))
    {
      return false;
    }
    SyncStateKey that = (SyncStateKey) o;
    return Objects.equals(mAccountId, that.mAccountId) && mRandom == that.mRandom && mRevision == that.mRevision && Objects.equals(mFolderId, that.mFolderId);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mAccountId, mRandom, mRevision, mFolderId);
  }

  @Override
  public String toString()
  {
    if (mRevision == 0)
    {
      return "0";
    }
    return mAccountId + ":" + mRandom + ":" + mRevision + ":" + mFolderId;
  }
}
