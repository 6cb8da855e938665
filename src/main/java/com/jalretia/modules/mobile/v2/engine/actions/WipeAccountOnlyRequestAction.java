package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.RequestAccountOnlyRemoteWipeEvent;
import com.jalretia.modules.mobile.v2.as.events.WipeAccountOnlyRequestEvent;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.MailboxManager;

/**
 * Tells a device to erase the data of this account, as an administrator asked for. Samsung devices get the request next to
 * the policies in the same answer, so it carries no status of its own there.
 */
public class WipeAccountOnlyRequestAction implements Action
{
  private final Context         mContext;

  public WipeAccountOnlyRequestAction(MailboxManager mailboxManager, DeviceDbManager deviceDbManager, Context context)
  {
    mContext = context;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    ZELog.mobile.info("Requesting an account-only remote wipe of device " + mContext.getDeviceId() + " of " + mContext.getAccount().getName());
    if (mContext.isSamsung())
    {
      new RequestAccountOnlyRemoteWipeEvent().encode(writer, encoder);
    }
    else
    {
      new WipeAccountOnlyRequestEvent().encode(writer, encoder);
    }
  }

  @Override
  public String toString()
  {
    return "WipeAccountOnlyRequestAction";
  }
}
