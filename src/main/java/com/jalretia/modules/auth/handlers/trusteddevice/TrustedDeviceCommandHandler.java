/*
 * Groups the trusted-device handlers under one dispatching command: the delete and list handlers,
 * keyed "delete" and "list" by their own constructors, are passed to the base class through
 * entries.
 */
package com.jalretia.modules.auth.handlers.trusteddevice;

import com.jalretia.modules.auth.handlers.DispatchCommandHandler;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;

import javax.inject.Inject;

public class TrustedDeviceCommandHandler extends DispatchCommandHandler {

  @Inject
  public TrustedDeviceCommandHandler(
    DeleteTrustedDeviceHandler deleteTrustedDeviceHandler,
    ListTrustedDeviceHandler listTrustedDeviceHandler
  ) {
    super(entries(new KeyedZEPAPIHandler[]{deleteTrustedDeviceHandler, listTrustedDeviceHandler}));
  }

}
