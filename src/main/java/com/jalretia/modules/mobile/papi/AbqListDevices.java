/*
 * Lists devices known to ABQ with their status as JSON, optionally filtered by status. Each
 * repository entry pairs a device id with a container whose nested "value" container holds the
 * status. The response body has the form {"devices":[{"device_id":..., "status":...}]}.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.services.abq.ABQRepository;

import java.util.Iterator;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public class AbqListDevices extends ZEPAPIHandler {
  public static final String sNAME = "abqListDevices";
  private final ABQRepository abqRepository;

  @Inject
  public AbqListDevices( ABQRepository abqRepository ) {
    this.abqRepository = abqRepository;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException {
    Iterator<Pair<String, Container>> devices;
    // A missing status or "all" lists every device, and any other value becomes a status filter.
    // If fromString returns null, ofNullable gives an empty Optional, and no filter applies.
    if( context.containsParameter( "status" ) &&
        !"all".equals( context.getParameter( "status" ) ) ) {
      devices =
          abqRepository.list( Optional.ofNullable( DeviceStatus.fromString( context.getParameter( "status" ) ) ),
                              Optional.empty() );
    } else {
      devices = abqRepository.list( Optional.empty(), Optional.empty() );
    }

    JSONArray list = new JSONArray();

    while( devices.hasNext() ) {
      Pair<String, Container> device = devices.next();
      JSONObject jsonObject = new JSONObject();
      jsonObject.put( "device_id", device.getLeft() );
      // Each entry must carry a "value" container holding a "status" string, since both are read
      // without a check.
      jsonObject.put( "status", device.getRight().getContainer( "value" ).getString( "status" ) );
      list.add( jsonObject );
    }

    ZEPAPIResponse response = new ZEPAPIResponse();
    JSONObject responseJson = new JSONObject();
    responseJson.put( "devices", list );
    response.setResponse( responseJson );
    response.setOk();

    return response;
  }
}
