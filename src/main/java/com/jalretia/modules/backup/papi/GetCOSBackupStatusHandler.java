/*
 * Reports, for each class of service, whether backup is enabled, judged by whether the
 * ${ZxBackup_Disabled} marker appears in its notes. A single named class can be queried; the
 * default, "all" in any letter case, lists every class. An unknown name returns an error response,
 * and provisioning failures are encoded as an exception response.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindCOSError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetCOSBackupStatusHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public GetCOSBackupStatusHandler( Provisioning provisioning )
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    HashMap<String, String> cosList = new HashMap<>();
    List<Cos> serverCosList = new LinkedList<>();
    String COSName = context.getParameter( "COSName", "all" );

    try
    {
      if( COSName.equalsIgnoreCase( "all" ) )
      {
        // The list from provisioning replaces the empty list created above.
        serverCosList = mProvisioning.getAllCos();
      }
      else
      {
        Cos cos = mProvisioning.getCosByName( COSName );
        if( cos == null )
        {
          return encodeError(resp, new UnableToFindCOSError( COSName ) );
        }
        serverCosList.add( cos );
      }

      for( Cos cos : serverCosList )
      {
        // Null entries in the list are skipped.
        if( cos == null )
        {
          continue;
        }

        String cosNotes = cos.getNotes();
        if( cosNotes != null )
        {
          // Notes that contain the marker give "Disabled"; any other notes, or no notes at all,
          // give "Enabled". Results are keyed by the class of service name.
          cosList.put( cos.getName(), cosNotes.contains( "${ZxBackup_Disabled}" ) ? "Disabled" : "Enabled" );
        }
        else
        {
          cosList.put( cos.getName(), "Enabled" );
        }
      }
    }
    catch( ZimbraException ex )
    {
      return encodeException( resp, ex );
    }

    resp.json().put( "response", new JSONObject().put(
      "cosList",
      cosList
    ) );
    resp.setOk();
    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
