package com.jalretia.modules.mobile.v2.engine.actions.utils;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

/**
 * Builds one line of the mobile log about the items of a mailbox, then writes it at the chosen
 * level. Account and folder names are looked up only when asked for.
 */
public class MobileLogHelper
{
  private final Mailbox          mMailbox;
  private final OperationContext mOperationContext;
  private final StringBuilder    mMessage = new StringBuilder();

  public MobileLogHelper(Mailbox mailbox, OperationContext operationContext)
  {
    mMailbox = mailbox;
    mOperationContext = operationContext;
  }

  public MobileLogHelper add(String text)
  {
    mMessage.append(text);
    return this;
  }

  public MobileLogHelper addAccountName()
  {
    try
    {
      mMessage.append(mMailbox.getAccount().getName());
    }
    catch (RuntimeException e)
    {
      mMessage.append(mMailbox.getAccountId());
    }
    return this;
  }

  /**
   * Appends the prefix and the folder's name, or its id when the folder cannot be read (a shared
   * folder or one already gone).
   */
  public MobileLogHelper addFolderName(String prefix, ItemId folderId)
  {
    mMessage.append(prefix);
    String name = folderId.toString();
    if (!folderId.hasMountpoint())
    {
      try
      {
        name = mMailbox.getFolderById(mOperationContext, folderId.getItemId()).getName();
      }
      catch (Exception ignore)
      {
      }
    }
    mMessage.append(name);
    return this;
  }

  public void info()
  {
    ZELog.mobile.info(mMessage.toString());
  }

  public void warn()
  {
    ZELog.mobile.warn(mMessage.toString());
  }

  public void warn(Exception exception)
  {
    ZELog.mobile.warn(mMessage.toString() + ": " + exception.getMessage());
  }

  public void err()
  {
    ZELog.mobile.err(mMessage.toString());
  }

  public void err(Exception exception)
  {
    ZELog.mobile.err(mMessage.toString() + ": " + exception.getMessage());
    ZELog.mobile.debug(ZEUtils.exceptionToString(exception));
  }
}
