/*
 * Decides whether the Drive module may be switched on for the local server, and never blocks
 * switching it off. offToOn runs its checks in order; the first one that fails stores a reason in
 * the notification and returns false. Drive must be enabled on startup for this server, and Zimbra
 * must be at least 8.8.12 unless the server allows unsupported versions. On ZimbraX the Drive
 * database version must be nonzero, and the Drive API range must be valid for the cluster.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.services.versions.ApiVersionService;
import com.jalretia.modules.core.versioning.APIService;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.utils.PackageVendor;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.lib.ZimbraVersion;

public class DriveStartupCondition implements SwitchCondition
{
  private final ServerConfig    mServerConfig;
  private final Server          mLocalServer;
  private final ZimbraVersion   mZimbraVersion;
  private final DriveStatements mDriveStatements;
  private final PackageVendor   mPackageVendor;
  private final ApiVersionService mApiVersionService;

  @Inject
  public DriveStartupCondition(
    ConfigProvider configProvider, Provisioning provisioning,
    ZimbraVersion zimbraVersion,
    DriveStatements driveStatements,
    PackageVendor packageVendor,
    ApiVersionService apiVersionService
  )
  {
    // The server config and the local server are fetched once at construction and reused by every
    // offToOn call.
    mServerConfig = configProvider.getServerConfig();
    mLocalServer = provisioning.getLocalServer();
    mZimbraVersion = zimbraVersion;
    mDriveStatements = driveStatements;
    mPackageVendor = packageVendor;
    mApiVersionService = apiVersionService;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn( SwitchConditionNotification conditionNotification )
  {
    if( !mServerConfig.isDriveEnabledOnStartup( mLocalServer ) )
    {
      conditionNotification.setNotificationMessage( "Module Drive is disabled" );
      return false;
    }
    else if( !mZimbraVersion.isAtLeast( 8, 8, 12 ) )
    {
      // An older Zimbra passes only when the server's override setting allows it. For example,
      // 8.8.11 with the override off fails here, while with it on it goes on to the next checks.
      if( !mServerConfig.driveAllowOnUnsupportedZimbraVersion( mLocalServer ) )
      {
        conditionNotification.setNotificationMessage(
          "Module Drive is not compatible with Zimbra < 8.8.12"
        );
        return false;
      }

    }
    // Reached after the version gate whichever branch it took. A database version of 0 blocks
    // startup on ZimbraX, and other vendors skip this check.
    if( mPackageVendor.isZimbraX() && mDriveStatements.getDBVersion() == 0 )
    {
      conditionNotification.setNotificationMessage( "Drive database is not available" );
      return false;
    }
    if ( !mApiVersionService.isRangeValidForService( APIService.DRIVE, 10, 7 ) ) {
      conditionNotification.setNotificationMessage( "Drive exposed APIs are not compatible with current cluster Drive APIs" );
      return false;
    }
    return true;
  }
}
