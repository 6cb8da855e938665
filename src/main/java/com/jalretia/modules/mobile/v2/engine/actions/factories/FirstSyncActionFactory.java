/*
 * Builds the action run on a device's first synchronization: it logs the device and account, then
 * has the store writer reset the device's stored state in this mailbox, and writes nothing to the
 * response.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Mailbox;

/**
 * A FolderSync with key 0 means the device starts over: every state kept for it is dropped, so
 * each of its folders synchronizes from scratch.
 */
public class FirstSyncActionFactory
{
  private final SyncStateStoreWriter mSyncStateStoreWriter;

  @Inject
  public FirstSyncActionFactory(SyncStateStoreWriter syncStateStoreWriter)
  {
    mSyncStateStoreWriter = syncStateStoreWriter;
  }

  public Action create(final Context context, final Mailbox mailbox)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        ZELog.mobile.info("First synchronization of device " + context.getDeviceId() + " for " + context.getAccount().getName());
        // The device id string is wrapped in a DeviceId, the key the store writer uses; the reset
        // happens when the action executes, not when it is created.
        mSyncStateStoreWriter.resetDeviceState(mailbox, new DeviceId(context.getDeviceId()));
      }

      @Override
      public String toString()
      {
        return "FirstSyncAction";
      }
    };
  }
}
