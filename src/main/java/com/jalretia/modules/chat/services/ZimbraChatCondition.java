package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;

import org.openzal.zal.Provisioning;

/**
 * The chat module can't run beside the chat service of the host, when the local server has it
 * installed; and the client side of the module comes from the talk or the connect zimlet.
 */
@Singleton
public class ZimbraChatCondition implements SwitchCondition
{
  private static final String sSERVICE_INSTALLED = "zimbraServiceInstalled";
  private static final String sHOST_CHAT_SERVICE = "chat";
  private static final String sTALK_ZIMLET       = "com_jalretia_talk";
  private static final String sCONNECT_ZIMLET    = "com_jalretia_connect";

  private final Provisioning mProvisioning;

  @Inject
  public ZimbraChatCondition(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  public boolean isZimbraChatInstalled()
  {
    return mProvisioning.getLocalServer().getMultiAttrSet(sSERVICE_INSTALLED).contains(sHOST_CHAT_SERVICE);
  }

  public boolean isTalkZimletInstalled()
  {
    return mProvisioning.getZimlet(sTALK_ZIMLET) != null;
  }

  public boolean isConnectZimletInstalled()
  {
    return mProvisioning.getZimlet(sCONNECT_ZIMLET) != null;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    if( isZimbraChatInstalled() )
    {
      conditionNotification.setNotificationMessage("The chat service of the mail server is installed: the chat module can't run beside it");
      return false;
    }
    return true;
  }
}
