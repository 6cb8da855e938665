/*
 * Reports which domains a backup contains. With "all" set, every file under the backup's "server"
 * directory is read, and its domain records, trimmed to four attributes, are merged into the
 * response's "domains" array, skipping any record already present. Otherwise the domain provider
 * is asked for the domains available up to the given date, or with no date when none is given.
 */
package com.jalretia.modules.backup.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.utils.JsonUtils;

import java.io.File;
import java.util.Date;

import javax.inject.Inject;

/**
   * Params : [dataPath], [date], [all]
   *
   */
@SuppressWarnings("WeakerAccess")
public class GetAvailableDomainsHandler extends ZEPAPIHandler
{

  private final BackupAvailableDomainsProvider backupAvailableDomainsProvider;
  @Inject
  public GetAvailableDomainsHandler(BackupAvailableDomainsProvider backupAvailableDomainsProvider)
  {
    this.backupAvailableDomainsProvider =
      backupAvailableDomainsProvider;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String backupPath = context.getParameter( "dataPath" );
    String ms = context.getParameter( "date", "null" );
    Boolean all = context.getBoolean( "all", false );
    if( all )
    {
      try
      {
        readAllDomains( resp, new File( backupPath ) );
      }
      catch( JSONException e )
      {
        return encodeException( resp, e );
      }

      resp.setOk();
      return resp;
    }

    // Without a date, get info until now (date=null)
    Date date = null;
    // An empty value and the literal "null" both mean no date; any other non-numeric value makes
    // Long.parseLong throw.
    if(ms.length() > 0 && !ms.equals("null"))
    {
      date = new Date( Long.parseLong( ms ) );
    }

    resp.json().put("response", new JSONObject().put(
      "domainList",
      new JSONArray(
        backupAvailableDomainsProvider.get(backupPath, date)
      )
    ));
    resp.setOk();
    return resp;
  }

  private void readAllDomains( ZEPAPIResponse resp, File backupDir ) throws JSONException
  {
    // If the "server" directory is missing or cannot be listed, the response is returned as ok
    // with no domains.
    File serverBackupDir = new File( backupDir, "server" );
    String[] backups = serverBackupDir.list();
    if( backups == null )
    {
      return;
    }
    for( String backup : backups )
    {
      readDomainsInFile( resp, new File( serverBackupDir, backup ) );
    }
  }

  private void readDomainsInFile( ZEPAPIResponse resp, File backupFile ) throws JSONException
  {
    // Each backup file is expected to be a JSON object with a "domains" array.
    JSONArray domains = JsonUtils.readJSONObject( backupFile ).getJSONArray( "domains" );
    JSONArray subDomains = resp.json().getJSONArray("domains");

    int size = domains.size();
    for( int i = 0; i < size; i++ )
    {
      JSONObject singleDomain = new JSONObject();
      JSONObject domainInFile = domains.getJSONObject( i );

      singleDomain.put("zimbraId", domainInFile.getString("zimbraId"));
      singleDomain.put("zimbraMailStatus", domainInFile.getString("zimbraMailStatus"));
      singleDomain.put("zimbraDomainType", domainInFile.getString("zimbraDomainType"));
      singleDomain.put("zimbraDomainName", domainInFile.getString("zimbraDomainName"));

      // A record is appended only when the array does not already contain it, so a domain seen in
      // several backup files is kept once.
      if (!subDomains.contains(singleDomain))
      {
        subDomains.put(singleDomain);
      }
    }
    resp.json().put( "domains", subDomains );
  }
}
