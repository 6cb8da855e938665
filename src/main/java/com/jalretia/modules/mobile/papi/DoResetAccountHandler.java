/*
 * Handles a request that clears all mobile sync data for one account. It deletes every tracked
 * device whose account id matches, then resets the account's sync state in its mailbox. On
 * failure, the exception text is written into "response" and setOk is not called.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.modules.mobile.v2.engine.devices.FullDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreWriter;

import java.sql.SQLException;
import java.util.Iterator;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoResetAccountHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final MailboxManager mMailboxManager;
  private final SyncStateStoreWriter mSyncStateWriter;
  private final DeviceTracker mDeviceTracker;

  @Inject
  public DoResetAccountHandler(Provisioning provisioning, MailboxManager mailboxManager, DeviceTracker deviceTracker, SyncStateStoreWriter syncStateWriter)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mDeviceTracker = deviceTracker;
    mSyncStateWriter = syncStateWriter;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      String accountName = context.getParameter("accountName");

      Account account = mProvisioning.getAccountByName(accountName);
      if ( account == null)
      {
        return encodeError(new UnableToFindAccountError(accountName));
      }

      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);

      //Reset all devices
      Iterator<FullDeviceInfo> iterator = mDeviceTracker.getAllDevices();

      // Scans every device the tracker holds, across all accounts, and deletes only those whose
      // account id equals this account's id.
      while(iterator.hasNext())
      {
        DbDeviceInfo device = iterator.next();
        if(device.getAccountId().equals(account.getId())) {
          mDeviceTracker.delete(device);
        }
      }

      // Runs after the device deletions, so a failure here leaves those deletions in place.
      mSyncStateWriter.resetAccountState(mbox);
      resp.json().put("response", new JSONObject().put("message", "Sync states reset successfully"));
      resp.setOk();
    }
    catch(ZimbraException ex)
    {
      // Error paths put plain text into "response", not an error object, and do not call setOk.
      resp.json().put("response", "Zimbra exception: \n" + ZEUtils.exceptionToString(ex));
    }
    catch (SQLException e)
    {
      resp.json().put("response", "Database exception: \n" + ZEUtils.exceptionToString(e));
    }

    return resp;
  }
}
