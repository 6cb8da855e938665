/*
 * Sets the ABQ status of devices, either a single one named by deviceId or every id read from
 * inputFile, and reports how many were set. The status parameter is required in both modes. When
 * both inputFile and deviceId are present, inputFile wins. Without either pairing,
 * MissingParametersError is thrown.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.MissingParametersError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.services.ABQService;
import com.jalretia.modules.mobile.services.abq.ABQKey;
import com.jalretia.utils.FSProvider;

public class AbqImportDevices extends ZEPAPIHandler {
  public static final String sNAME = "abqImport";
  private final ABQService   mAbqService;
  private final FSProvider   mFsProvider;

  @Inject
  public AbqImportDevices( ABQService abqService, FSProvider fsProvider ) {
    mAbqService = abqService;
    mFsProvider = fsProvider;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException {
    ZEPAPIResponse response = new ZEPAPIResponse();
    if( context.containsParameter( "inputFile" ) &&
        context.containsParameter( "status" ) ) {
      DeviceStatus status = DeviceStatus.fromString( context.getParameter( "status" ) );
      String path = context.getParameter( "inputFile" );
      AbsolutePath inputFilePath;
      // A relative path is joined to workingDir, so ids.txt with workingDir /tmp reads
      // /tmp/ids.txt.
      if( path.startsWith( "/" ) ) {
        inputFilePath = new AbsolutePath( path );
      } else {
        inputFilePath = new AbsolutePath( context.getParameter( "workingDir" ) + '/' + path );
      }

      File inputFile = mFsProvider.getFile( inputFilePath );
      // Counts each parsed id, so a file yielding three ids gives "3 devices added"; an empty file
      // gives "0 devices added" and still succeeds.
      int count = 0;
      for( String deviceId : ZEUtils.parseFile( inputFile ) ) {
        count++;
        // Each id is parsed into an ABQKey and given the same status, one call per device.
        mAbqService.setDeviceStatus( ABQKey.parseStringKey( deviceId ), status );
      }
      response.setMessage( count + " devices added" );
      return response.setOk();
    } else if( context.containsParameter( "deviceId" ) && context.containsParameter( "status" ) ) {
      mAbqService.setDeviceStatus( ABQKey.parseStringKey( context.getParameter( "deviceId" ) ),
                                   DeviceStatus.fromString( context.getParameter( "status" ) ) );
      response.setMessage( "Device added" );
      return response.setOk();
    }
    throw new MissingParametersError();
  }
}
