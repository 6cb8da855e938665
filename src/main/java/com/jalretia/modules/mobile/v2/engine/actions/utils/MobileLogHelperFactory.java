package com.jalretia.modules.mobile.v2.engine.actions.utils;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

/**
 * Gives each action its own log line builder.
 */
public class MobileLogHelperFactory
{
  public MobileLogHelper create(Mailbox mailbox, OperationContext operationContext)
  {
    return new MobileLogHelper(mailbox, operationContext);
  }
}
