/*
 * Builds a CommandCache for a request context or for an account and device.
 */
package com.jalretia.modules.mobile.v2.as.commands.cache;

import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Account;

public interface CommandCacheFactory
{
  CommandCache create(Context context);

  CommandCache create(Account account, DeviceId deviceId);
}
