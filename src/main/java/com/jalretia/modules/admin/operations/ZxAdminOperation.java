/*
 * Base class for admin-module operations, fixing the "ZxAdmin" argument to ZEOperation and sending
 * their notifications to the ADMIN group.
 */
package com.jalretia.modules.admin.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.operations.ZEOperation;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public
abstract class ZxAdminOperation extends ZEOperation
{
  /**
   * The constructor is package-private, so only subclasses in this package can extend this class.
   */
  ZxAdminOperation(
    Account requester,
    String origin,
    String opName,
    String opDescName,
    ConfigAccessor configAccessor,
    Provisioning provisioning
  )
  {
    super(requester, origin, "ZxAdmin", opName, opDescName, configAccessor,
        provisioning);
  }

  @Override
  protected NotificationGroup getNotificationGroup()
  {
    return NotificationGroup.ADMIN;
  }

}
