/*
 * Builds an action that, when executed, aborts in the changes publisher whatever is registered for
 * this account and device, and writes nothing to the response.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.engine.notifier.ChangesPublisher;
import com.jalretia.modules.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

import java.util.List;

/**
 * Ends the Ping or waiting Sync the device still has pending, since a new Sync supersedes it.
 */
public class WatchCollectionsAbortActionFactory
{
  private final ChangesPublisher mChangesPublisher;

  @Inject
  public WatchCollectionsAbortActionFactory(ChangesPublisher changesPublisher)
  {
    mChangesPublisher = changesPublisher;
  }

  public Action create(final String accountId, final String deviceId, final List<SyncCollection> collections)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder)
      {
        // The key is made only of the account id and device id, so the abort does not depend on
        // which collections are passed; the collections appear only in toString.
        mChangesPublisher.abort(new ObserverKey(accountId, new DeviceId(deviceId)));
      }

      @Override
      public String toString()
      {
        return "WatchCollectionsAbortAction { " + collections.size() + " collections }";
      }
    };
  }
}
