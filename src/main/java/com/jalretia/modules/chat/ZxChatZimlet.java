package com.jalretia.modules.chat;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Provisioning;

/**
 * The chat zimlet as the mail server knows it.
 */
@Singleton
public class ZxChatZimlet
{
  private final Provisioning mProvisioning;

  @Inject
  public ZxChatZimlet(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  /**
   * Makes the mail server read the zimlets again, so that a newly deployed chat zimlet is served.
   */
  public boolean doFlushZimletCache()
  {
    try
    {
      mProvisioning.flushCache(CacheEntryType.zimlet, null);
      return true;
    }
    catch( RuntimeException e )
    {
      ZELog.chat.warn("Unable to flush the zimlet cache: " + ZEUtils.exceptionToString(e));
      return false;
    }
  }
}
