package com.jalretia.modules.backup.v2;

import org.openzal.zal.ZimbraId;

/**
 * Told by a write accessor of each change it makes to its store.
 */
public interface StoreListener
{
  void handleAccountEvent(StoreEvent event, ZimbraId accountId);

  void handleItemEvent(StoreEvent event, BackupItemId itemId);

  void handleDigestEvent(StoreEvent event, String digest);
}
