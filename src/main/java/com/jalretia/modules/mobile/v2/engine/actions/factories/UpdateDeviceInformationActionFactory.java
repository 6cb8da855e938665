/*
 * Builds an action that, when executed, looks up the mailbox of the requesting account and stores
 * the device information it was given under this device's id; it writes nothing to the response.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;

import org.openzal.zal.MailboxManager;

/**
 * Stores what a device sends about itself (model, IMEI, operating system ...) with the device.
 */
public class UpdateDeviceInformationActionFactory
{
  private final DeviceDbManager mDeviceDbManager;
  private final MailboxManager  mMailboxManager;

  @Inject
  public UpdateDeviceInformationActionFactory(DeviceDbManager deviceDbManager, MailboxManager mailboxManager)
  {
    mDeviceDbManager = deviceDbManager;
    mMailboxManager = mailboxManager;
  }

  public Action create(final Context context, final DeviceInformation deviceInformation)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        // The mailbox is resolved at execute time, not at creation, and any failure of the lookup
        // or the update propagates out of execute.
        mDeviceDbManager.updateDeviceInformations(mMailboxManager.getMailboxByAccount(context.getAccount()),
          context.getDeviceId(), deviceInformation);
      }

      @Override
      public String toString()
      {
        return "UpdateDeviceInformationAction";
      }
    };
  }
}
