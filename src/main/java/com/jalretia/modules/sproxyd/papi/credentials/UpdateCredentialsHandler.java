/*
 * Changes the stored Sproxyd credentials through a PAPI call, where host, alias, port and label
 * are each optional and any omitted one keeps its stored value. handle rejects a request that
 * supplies none of them. updateCredentials then loads the current credentials, merges the supplied
 * values over them and saves the result. It tests the connection only when checkCredentials is
 * true. As with creation, a GenericError from updateCredentials still yields an ok response
 * carrying a warning.
 */
package com.jalretia.modules.sproxyd.papi.credentials;

import com.jalretia.lib.Error.CredentialsDoesNotExist;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.sproxyd.SproxydUtils;
import com.jalretia.modules.sproxyd.ConfigCredentialsAccessor;
import com.jalretia.modules.sproxyd.LicenseChecker;
import com.jalretia.modules.sproxyd.SproxydStoreConfiguration;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

public class UpdateCredentialsHandler extends ZEPAPIHandler
{
  private final LicenseChecker licenseChecker;

  private final ConfigCredentialsAccessor configCredentialsAccessor;

  @Inject
  public UpdateCredentialsHandler(
      ConfigCredentialsAccessor configCredentialsAccessor,
      LicenseChecker licenseChecker
  )
  {
    this.configCredentialsAccessor = configCredentialsAccessor;
    this.licenseChecker = licenseChecker;
  }

  // This handler needs the module to be enabled
  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext c)
      throws ZxError, JSONException
  {
    licenseChecker.checkLicense();

    String host = c.getParameter( "host", null );
    String alias = c.getParameter( "alias", null );
    Long port = c.getLong( "port", null );
    String label = c.getParameter( "label", null );

    // With nothing to change, the request fails with UnsupportedOperationException before any
    // credentials are read.
    if (Objects.isNull(host) && Objects.isNull(alias) && Objects.isNull(port) && Objects.isNull(label) )
      throw new UnsupportedOperationException();

    ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      // checkCredentials defaults to false, so unless the caller asks, no connection test runs and
      // no warning can come from it.
      updateCredentials( host, alias, port, label, c.getBoolean( "checkCredentials", false ) );

      resp.setMessage( "ok" );
    }
    catch ( GenericError e )
    {
      resp.setMessage( "WARNING Impossible to verify credentials: " + e.getMessage() + "\nCredentials were updated anyway." );
    }

    return resp.setOk();
  }

  private void updateCredentials(
      final String host,
      final String alias,
      final Long port,
      final String label,
      boolean checkCredentials )
      throws ZxError
  {
    // A failed lookup is wrapped in GenericError and thrown past handle's warning, as nothing was
    // updated. A successful lookup with nothing stored raises CredentialsDoesNotExist, since there
    // is nothing to update.
    final Try<SproxydStoreConfiguration> optCredentials = configCredentialsAccessor.get();
    if ( optCredentials.isFailure() )
    {
      throw new RuntimeException( new GenericError( optCredentials.getErrorOrThrow() ) );
    }

    final SproxydStoreConfiguration credentials = optCredentials.getOrThrow();
    if ( Objects.isNull( credentials ) )
    {
      throw new CredentialsDoesNotExist();
    }

    // Each null argument falls back to the stored value. For example, stored host h1, alias a1 and
    // port 81 with only port 82 supplied gives h1, a1, 82.
    final String newHost = Optional.ofNullable( host ).orElseGet( credentials::getHost );
    final String newAlias = Optional.ofNullable( alias ).orElseGet( credentials::getAlias );
    final Long newPort = Optional.ofNullable( port ).orElseGet( credentials::getPort );

    // The label follows the same rule: a supplied label wins, otherwise the stored label is kept,
    // and it stays absent if none was stored. A failed save is logged in full and rethrown as a
    // GenericError.
    configCredentialsAccessor.upsertCredentials(
        newHost,
        newAlias,
        newPort,
        Optional.ofNullable( label ).isPresent() ? Optional.of( label ) : Optional.ofNullable( credentials.getLabel()) )
    .mapError( e -> {
      ZELog.sproxyd.err( "Unable to update Sproxyd credentials:\n" + ZEUtils.exceptionToString( e ) );
      return new GenericError( "Unable to update Sproxyd credentials" );
    } ).getOrThrow();

    // Without this flag the method returns right after saving, so an unreachable host goes
    // unnoticed.
    if ( checkCredentials )
    {
      try
      {
        // verify the values just stored, not the previous ones
        SproxydUtils.testConnection( newHost, newAlias, newPort );
      }
      catch ( Exception e )
      {
        throw new GenericError( e.getMessage() );
      }
    }
  }

}
