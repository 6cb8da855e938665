/*
 * Authentication failure for a blocked device; the message is built from the context's device id,
 * so the context must be non-null, and the whole Context is kept for callers via getContext.
 */
package com.jalretia.modules.auth.exceptions;

import com.jalretia.modules.mobile.v2.as.Context;

public class DeviceBlockedException extends InvalidAuthenticationException {

  private final Context mContext;

  public Context getContext() {
    return mContext;
  }

  public DeviceBlockedException(Context context) {
    super("Device " + context.getDeviceId() + " is blocked, synchronization suspended.");
    mContext = context;
  }
}
