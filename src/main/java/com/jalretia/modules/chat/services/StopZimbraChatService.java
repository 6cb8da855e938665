package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.jalretia.lib.switches.Service;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * The host's chat service may still be listed among the services enabled on the local server once
 * its package is gone; it is taken off the list, so that the mail server doesn't try to run it
 * beside this module.
 */
public class StopZimbraChatService implements Service
{
  private static final String sSERVICE_ENABLED   = "zimbraServiceEnabled";
  private static final String sHOST_CHAT_SERVICE = "chat";

  private final Provisioning mProvisioning;

  @Inject
  public StopZimbraChatService(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public void start() throws ServiceStartException
  {
    Server server = mProvisioning.getLocalServer();
    Set<String> enabled = server.getMultiAttrSet(sSERVICE_ENABLED);
    if( enabled.remove(sHOST_CHAT_SERVICE) )
    {
      ZELog.chat.info("Disabling the chat service of the mail server on " + server.getName());
      Map<String, Object> attrs = new HashMap<>();
      attrs.put(sSERVICE_ENABLED, enabled.toArray(new Object[0]));
      mProvisioning.modifyAttrs(server, attrs);
    }
  }

  @Override
  public void stop()
  {
  }
}
