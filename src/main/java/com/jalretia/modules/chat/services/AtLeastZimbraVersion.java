/*
 * Switch condition that lets a service turn on only when the running Zimbra version is at least
 * the required one; turning it off is always allowed.
 */
package com.jalretia.modules.chat.services;

import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;

import org.openzal.zal.lib.ZimbraVersion;

public class AtLeastZimbraVersion implements SwitchCondition
{
  private final ZimbraVersion mZimbraVersion;
  private final ZimbraVersion mAtLeast;

  public AtLeastZimbraVersion( ZimbraVersion zimbraVersion, ZimbraVersion atLeast ) {
    mZimbraVersion = zimbraVersion;
    mAtLeast = atLeast;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn( SwitchConditionNotification conditionNotification )
  {
    // The message is set before the check, so it is present even when the switch may turn on.
    conditionNotification.setNotificationMessage("Service works only with Zimbra "+mAtLeast.toString()+" or greater");
    return mZimbraVersion.isAtLeast( mAtLeast );
  }
}
