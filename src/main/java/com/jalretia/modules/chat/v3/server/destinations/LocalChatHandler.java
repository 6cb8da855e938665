/*
 * Delivers internal events to this server's own EventRouter instead of a remote peer, marking each
 * with the local server name.
 */
package com.jalretia.modules.chat.v3.server.destinations;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;

import org.openzal.zal.Provisioning;

public class LocalChatHandler implements EventDeliver
{
  private final EventRouter mEventRouter;
  private final Provisioning mProvisioning;

  @Inject
  public LocalChatHandler(EventRouter eventRouter,
                          Provisioning provisioning)
  {
    mEventRouter = eventRouter;
    mProvisioning = provisioning;
  }

  @Override
  public void deliverInternalEvent(final String type,
                                   final int minApiVersion,
                                   final int maxApiVersion,
                                   final Container data)
  {
    // The type is written into the caller's container, so the data passed in is modified.
    data.putString("type", type);
    try {
      mEventRouter.notifyInternalEvent(new InternalChatEvent(mProvisioning.getLocalServer().getName(), minApiVersion, maxApiVersion, data));
    } catch (ServiceUnavailableException e) {
      // ServiceUnavailableException is checked and the EventDeliver method declares none, so it is
      // rethrown unchecked.
      throw new RuntimeException(e);
    }
  }
}
