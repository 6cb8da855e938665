/*
 * Base for factories that build an Operation from a BackupArchive, carrying an origin and a
 * requester address set through chainable setters. Null arguments leave the current value
 * unchanged.
 */
package com.jalretia.lib;

import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.modules.backup.BackupArchive;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class OperationFactory
{
  protected String mRequesterAddress = "";
  protected String mOrigin = "zimbra";

  public abstract Operation create(BackupArchive ba, boolean isToRecycle);

  protected Set<String> getAdditionalNotificationAddresses()
  {
    // Each call returns a new set, which holds the requester only when it was set to a non-empty
    // value.
    Set<String> ret = new HashSet<>(2);
    if (!mRequesterAddress.isEmpty()) {
      ret.add(mRequesterAddress);
    }
    return ret;
  }

  public OperationFactory setRequesterAddress(String createdBy)
  {
    if (Objects.nonNull(createdBy)) {
      this.mRequesterAddress = createdBy;
    }
    return this;
  }

  public OperationFactory setOrigin(String origin)
  {
    if (Objects.nonNull(origin)) {
      this.mOrigin = origin;
    }
    return this;
  }

  /**
   * Needs a context with an authenticated account, whose name becomes the requester address.
   */
  public OperationFactory setContext(ZEPAPIContext context)
  {
    setOrigin(context.getOrigin());
    setRequesterAddress(context.getAuthAccount().getName());
    return this;
  }
}
