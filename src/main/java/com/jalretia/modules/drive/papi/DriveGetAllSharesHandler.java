/*
 * Reads every share row through the ACL statements and returns the rows as a JSON array under
 * "shares". Each row Container becomes a JSONObject as the iterator yields it. An SQLException
 * from getAllShares becomes a DriveDbException, so no partial list is sent.
 */
package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.server.DriveAclStatements;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Lists every share and public link held in this server's drive database.
 */
public class DriveGetAllSharesHandler extends ZEPAPIHandler
{
  private final DriveAclStatements mDriveAclStatements;

  @Inject
  public DriveGetAllSharesHandler(DriveAclStatements driveAclStatements)
  {
    mDriveAclStatements = driveAclStatements;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    final JSONArray shares = new JSONArray();
    try
    {
      // Only getAllShares can throw the SQLException caught below; an empty result gives an empty
      // array.
      final Iterator<Container> it = mDriveAclStatements.getAllShares();
      while (it.hasNext())
      {
        shares.put(new JSONObject(it.next()));
      }
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }
    return new ZEPAPIResponse().setOk().setResponse(new JSONObject().put("shares", shares));
  }
}
