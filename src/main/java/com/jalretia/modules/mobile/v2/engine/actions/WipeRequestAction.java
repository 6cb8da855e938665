package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.RequestRemoteWipeEvent;
import com.jalretia.modules.mobile.v2.as.events.WipeDeviceRequestEvent;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.MailboxManager;

/**
 * Tells a device to erase itself, as an administrator asked for. Samsung devices get the request next to
 * the policies in the same answer, so it carries no status of its own there.
 */
public class WipeRequestAction implements Action
{
  private final Context         mContext;

  public WipeRequestAction(MailboxManager mailboxManager, DeviceDbManager deviceDbManager, Context context)
  {
    mContext = context;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    ZELog.mobile.info("Requesting a remote wipe of device " + mContext.getDeviceId() + " of " + mContext.getAccount().getName());
    if (mContext.isSamsung())
    {
      new RequestRemoteWipeEvent().encode(writer, encoder);
    }
    else
    {
      new WipeDeviceRequestEvent().encode(writer, encoder);
    }
  }

  @Override
  public String toString()
  {
    return "WipeRequestAction";
  }
}
