/*
 * Looks up the account named by "account" and answers with its id, the drive size stored for it
 * and its mail quota. The size comes from DriveStatements by account id. A database failure
 * becomes a DriveDbException.
 */
package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.server.DriveStatements;

import java.sql.SQLException;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Tells how much of its quota an account ("account", name or id) uses in drive: every kept
 * version counts.
 */
public class DriveQuotaHandler extends ZEPAPIHandler
{
  private final DriveStatements mDriveStatements;
  private final Provisioning    mProvisioning;

  @Inject
  public DriveQuotaHandler(DriveStatements driveStatements, Provisioning provisioning)
  {
    mDriveStatements = driveStatements;
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    // The lookup sits outside the try, so an unknown account raises its own ZxError rather than a
    // DriveDbException.
    final Account account = ZEUtils.getAccountByNameOrId(mProvisioning, context.getParameter("account"));
    try
    {
      return new ZEPAPIResponse().setOk().setResponse(
        new JSONObject()
          .put("accountId", account.getId())
          .put("driveSize", mDriveStatements.getSize(account.getId()))
          .put("accountQuota", account.getMailQuota())
      );
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
  }
}
