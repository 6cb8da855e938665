package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.StoreEvent;
import com.jalretia.modules.backup.v2.StoreListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.ZimbraId;

/**
 * Remembers the digests written to the store while a coherency check runs, so the digest check
 * does not take them for orphaned content.
 */
public class NewDigestsListener implements StoreListener
{
  private final Set<String> mDigests = ConcurrentHashMap.newKeySet();

  @Override
  public void handleAccountEvent(StoreEvent event, ZimbraId accountId)
  {
  }

  @Override
  public void handleItemEvent(StoreEvent event, BackupItemId itemId)
  {
  }

  @Override
  public void handleDigestEvent(StoreEvent event, String digest)
  {
    if (event == StoreEvent.NEW || event == StoreEvent.UPDATE)
    {
      mDigests.add(digest);
    }
  }

  public boolean contains(String digest)
  {
    return mDigests.contains(digest);
  }
}
