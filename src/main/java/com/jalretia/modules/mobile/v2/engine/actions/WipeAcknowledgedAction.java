/*
 * Handles a device's report on a full remote wipe. On Success it stores the wiped status for the
 * device in the account's mailbox and then drops the account's cached authentication. Any other
 * status is only logged as a warning, and the wipe response event is written after either branch.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.auth.mechanism.as.engine.CacheAuthenticationMechanismFactory;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.WipeDeviceResponseEvent;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;

/**
 * Takes a device's report on the remote wipe: when it succeeded the device is marked wiped and its
 * cached credentials are dropped, so it cannot sign in again without them.
 */
public class WipeAcknowledgedAction implements Action
{
  /**
   * Device status stored after a successful full wipe; the account-only acknowledgment stores a
   * different value, so the two can be told apart.
   */
  private static final byte STATUS_WIPED = 4;

  private final MailboxManager                      mMailboxManager;
  private final DeviceDbManager                     mDeviceDbManager;
  private final CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;
  private final ProvisionCommand.WipeStatus         mStatus;
  private final Context                             mContext;

  public WipeAcknowledgedAction(
    MailboxManager mailboxManager,
    DeviceDbManager deviceDbManager,
    CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory,
    ProvisionCommand.WipeStatus status,
    Context context
  )
  {
    mMailboxManager = mailboxManager;
    mDeviceDbManager = deviceDbManager;
    mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
    mStatus = status;
    mContext = context;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    if (mStatus == ProvisionCommand.WipeStatus.Success)
    {
      Mailbox mailbox = mMailboxManager.getMailboxByAccount(mContext.getAccount());
      // Storing comes before clearing the cache: if the mailbox lookup or the store throws, the
      // exception leaves execute with the credentials still cached and no response written.
      mDeviceDbManager.setDeviceStatus(mailbox, mContext.getDeviceId(), STATUS_WIPED);
      mCacheAuthenticationMechanismFactory.removeCachedAuthentication(mContext.getAccount());
      ZELog.mobile.info("Device " + mContext.getDeviceId() + " of " + mContext.getAccount().getName() + " wiped");
    }
    else
    {
      ZELog.mobile.warn("Device " + mContext.getDeviceId() + " of " + mContext.getAccount().getName() + " failed to wipe");
    }
    // Sent for both outcomes, so a failed wipe is acknowledged too.
    new WipeDeviceResponseEvent().encode(writer, encoder);
  }

  @Override
  public String toString()
  {
    return "WipeAcknowledgedAction";
  }
}
