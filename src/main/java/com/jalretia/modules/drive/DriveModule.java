/*
 * Plugs the drive feature into the host as a module: the constructor has two populators register
 * request handlers into one shared handler map, and both handler getters return that map. ZxLink
 * requests are routed by their action string to one of five remote handlers. All of this is gated
 * by the module switch from DriveModuleSwitches: stop turns it off, and while it is off execZxLink
 * answers with an error packet instead of dispatching. startServerMode checks the license and then
 * hands startup to the injected starter.
 */
package com.jalretia.modules.drive;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Module;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.PapiHandlerProvider;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.switches.DriveModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.modules.drive.papi.DrivePapiHandlerPopulator;
import com.jalretia.modules.drive.remote.DriveAddVersionRemote;
import com.jalretia.modules.drive.remote.DriveDownloadPreviewRemote;
import com.jalretia.modules.drive.remote.DriveDownloadRemote;
import com.jalretia.modules.drive.remote.DriveRemote;
import com.jalretia.modules.drive.remote.DriveUploadRemote;
import com.jalretia.modules.drive.services.DriveModuleSwitches;
import com.jalretia.modules.drive.utils.DriveReporter;

import javax.annotation.Nonnull;

@Singleton
public class DriveModule implements Module, ZELinkAPI {

  public static final String               MODULE_NAME = "ZxDrive";
  private final       DriveModuleSwitches  mDriveModuleSwitches;
  private final       DriveModuleStarter   mModuleStarter;
  private final       DriveUploadRemote    mDriveUploadRemote;
  private final       DriveDownloadRemote  mDriveDownloadRemote;
  private final       DriveDownloadPreviewRemote  mDriveDownloadPreviewRemote;
  private final       DriveReporter              mDriveReporter;
  private final       DriveRemote          mDriveRemote;
  private final       DriveAddVersionRemote mDriveAddVersionRemote;
  private final       LicenseManager       mLicenseManager;

  @Inject
  public DriveModule(
      DriveModuleSwitches driveModuleSwitches,
      DrivePapiHandlerPopulator drivePapiHandlerPopulator,
      DriveModuleStarter moduleStarter,
      DriveOperationExecutor driveOperationExecutor,
      DriveUploadRemote driveUploadRemote,
      DriveDownloadRemote driveDownloadRemote,
      DriveDownloadPreviewRemote driveDownloadPreviewRemote,
      DriveReporter driveReporter,
      DriveRemote driveRemote,
      DriveAddVersionRemote driveAddVersionRemote,
      LicenseManager licenseManager
  ) {
    mModuleStarter = moduleStarter;
    mDriveUploadRemote = driveUploadRemote;
    mDriveDownloadRemote = driveDownloadRemote;
    mDriveDownloadPreviewRemote = driveDownloadPreviewRemote;
    mDriveReporter = driveReporter;
    mDriveRemote = driveRemote;
    mDriveAddVersionRemote = driveAddVersionRemote;
    mLicenseManager = licenseManager;

    ZELog.drive.debug("Creating Drive Module");
    mDriveModuleSwitches = driveModuleSwitches;
    // The handler map is set by a field initializer, so it already exists here even though it is
    // declared below the constructor; both populators add to the same map, the PAPI populator
    // first.
    drivePapiHandlerPopulator.populate(mPapiHandlerProviderMap);
    driveOperationExecutor.populate(mPapiHandlerProviderMap);
  }

  @Override
  public void startServerMode()
  throws ZxError {
    // A missing license only logs an error; the starter runs either way.
    if(!mLicenseManager.getLicense().isModuleLicensed(ModuleName.DRIVE.getModuleName())) {
      ZELog.drive.err("Drive unlicensed, write and share operations are denied");
    }
    mModuleStarter.start();
  }

  @Override
  public void stop()
  throws ZxError {
    // Only the switch is turned off here, and execZxLink reads that switch on each call to decide
    // between dispatching and refusing.
    mDriveModuleSwitches.getModuleSwitch()
        .turnOff();
  }

  @Nonnull
  @Override
  public PapiHandlerProvider getHandlerFactory() {
    return mPapiHandlerProviderMap;
  }

  @Nonnull
  @Override
  public String getModuleName() {
    return MODULE_NAME;
  }

  /**
   * Shared by getHandlerFactory and getHandlerProvider, which return this same instance.
   */
  private final PapiHandlerProviderMap mPapiHandlerProviderMap =
      new PapiHandlerProviderMap();

  @Override
  public PapiHandlerProvider getHandlerProvider() {
    return mPapiHandlerProviderMap;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider() {
    return mDriveModuleSwitches;
  }

  @Override
  public void onBootComplete() {
  }

  @Override
  public boolean isEnabledOnMigMode() {
    return false;
  }

  @Override
  public void licenseChanged() {
  }

  @Override
  public void execZxLink(ZELinkStream stream, JSONObject request)
  throws Exception {
    // The switch is read on every request, so turning it off affects the next call.
    if(mDriveModuleSwitches.getModuleSwitch()
        .isOn()) {
      // The remotes are tried in this order and only the first whose match accepts the action
      // runs; an action that no remote matches gets nothing written back.
      final String action = request.getString("action");
      try {
        if(mDriveUploadRemote.match(action)) {
          mDriveUploadRemote.exec(stream, request);
        } else if(mDriveAddVersionRemote.match(action)) {
          mDriveAddVersionRemote.exec(stream, request);
        } else if(mDriveDownloadRemote.match(action)) {
          mDriveDownloadRemote.exec(stream, request);
        } else if(mDriveDownloadPreviewRemote.match(action)) {
          mDriveDownloadPreviewRemote.exec(stream, request);
        } else if(mDriveRemote.match(action)) {
          mDriveRemote.exec(stream, request);
        }
      } catch(Exception ex) {
        // Any failure is logged and reported on the same stream through the reporter, then
        // rethrown so the caller still sees it.
        ZELog.drive.err(ZEUtils.exceptionToString(ex));
        mDriveReporter.reportLocalFailure(request, stream, ex);
        throw ex;
      }
    } else {
      // The request id is echoed only when non-null; without one, just the error header is written
      // and no ResponseEnd follows.
      final String requestId = request.getString("requestId");

      final JSONObject response = new JSONObject();
      response.put("ok", false);
      response.put("error", "Drive module is not running, request ignored");
      response.put("type", "ErrorResponse");
      if(requestId != null)
        response.put("requestId", requestId);

      stream.consumeStreams();
      // Each header is followed by its own end-of-packet marker, giving one packet for the error
      // and, when there is a request id, a second packet for ResponseEnd.
      stream.writeHeader(response);
      stream.writeEndOfPacket();

      if(requestId != null) {
        final JSONObject end = new JSONObject();
        end.put("type", "ResponseEnd");
        end.put("requestId", requestId);

        stream.writeHeader(end);
        stream.writeEndOfPacket();
      }
    }
  }
}
