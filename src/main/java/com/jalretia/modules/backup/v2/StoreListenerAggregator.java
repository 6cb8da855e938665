/*
 * Forwards each account, item and digest event to every registered listener in registration order.
 * addIfAbsent keeps a listener registered twice from receiving events twice. The copy-on-write
 * list means a register or unregister during dispatch does not change the iteration in progress. A
 * listener that throws stops delivery of that event to the listeners after it.
 */
package com.jalretia.modules.backup.v2;

import java.util.concurrent.CopyOnWriteArrayList;

import org.openzal.zal.ZimbraId;

/**
 * Passes each event to every registered listener.
 */
public class StoreListenerAggregator implements StoreListener
{
  private final CopyOnWriteArrayList<StoreListener> mListeners = new CopyOnWriteArrayList<>();

  public void register(StoreListener listener)
  {
    mListeners.addIfAbsent(listener);
  }

  public void unregister(StoreListener listener)
  {
    mListeners.remove(listener);
  }

  @Override
  public void handleAccountEvent(StoreEvent event, ZimbraId accountId)
  {
    for (StoreListener listener : mListeners)
    {
      listener.handleAccountEvent(event, accountId);
    }
  }

  @Override
  public void handleItemEvent(StoreEvent event, BackupItemId itemId)
  {
    for (StoreListener listener : mListeners)
    {
      listener.handleItemEvent(event, itemId);
    }
  }

  @Override
  public void handleDigestEvent(StoreEvent event, String digest)
  {
    for (StoreListener listener : mListeners)
    {
      listener.handleDigestEvent(event, digest);
    }
  }
}
