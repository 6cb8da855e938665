/*
 * Deletes the stored Sproxyd credentials through a PAPI call, but only once nothing depends on
 * them. After the license check, volume usage is checked first and backup usage second. Either
 * non-empty list ends the request with a failure response listing the dependants. The credentials
 * are removed only when both lists are empty.
 */
package com.jalretia.modules.sproxyd.papi.credentials;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.sproxyd.ConfigCredentialsAccessor;
import com.jalretia.modules.sproxyd.LicenseChecker;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Server;

public class DeleteCredentialsHandler extends ZEPAPIHandler
{

  private final ConfigCredentialsAccessor credentialsAccessor;
  private final LicenseChecker licenseChecker;

  @Inject
  public DeleteCredentialsHandler(
      ConfigCredentialsAccessor credentialsAccessor,
      LicenseChecker licenseChecker )
  {
    this.credentialsAccessor = credentialsAccessor;
    this.licenseChecker = licenseChecker;
  }

  // This handler need the module to be enabled
  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext c )
      throws ZxError, JSONException
  {
    licenseChecker.checkLicense();

    final List<Pair<Server, String>> volumesUsage = credentialsAccessor.credentialsVolumeUsage();
    if ( !volumesUsage.isEmpty() )
    {
      // Each pair is rendered as the server hostname plus the volume name, one per line, e.g. " -
      // server mail1 volume v1".
      return ZEPAPIResponse.fail( "Credentials still used for volumes:\n"
              + volumesUsage.stream()
          .map( p -> " - server " + p.getLeft().getServerHostname() + " volume " + p.getRight() )
          .collect( Collectors.joining( "\n" ) ) );
    }

    final List<Server> backupUsage = credentialsAccessor.credentialsBackupUsage();
    if ( !backupUsage.isEmpty() )
    {
      // Reached only when no volume uses the credentials; each server appears in its string form.
      return ZEPAPIResponse.fail( "Credentials still used for backup on servers:\n"
          + backupUsage.stream()
          .map( p -> " - " + p )
          .collect( Collectors.joining( "\n" ) ) );
    }

    // The underlying exception is logged in full, while the caller receives only a GenericError
    // with a fixed message, thrown instead of returning ok.
    credentialsAccessor.removeCredentials().mapError( e -> {
      ZELog.sproxyd.err( "Unable to delete Sproxyd credentials:\n" + ZEUtils.exceptionToString( e ) );
      return new GenericError( "Unable to delete Sproxyd credentials" );
    } ).orElseThrow( ZxError.class );

    return ZEPAPIResponse.ok();
  }

}
