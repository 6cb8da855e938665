/*
 * Creates Sproxyd credentials from a PAPI call's host, alias, port and optional label, and refuses
 * when credentials already exist. handle reads the parameters and calls createCredentials, which
 * checks for existing credentials, saves the new values and then tests the connection. A
 * GenericError from createCredentials still yields an ok response, with a warning in place of
 * "ok".
 */
package com.jalretia.modules.sproxyd.papi.credentials;

import com.jalretia.lib.Error.CredentialsAlreadyExistsError;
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

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class SetCredentialsHandler extends ZEPAPIHandler
{
  private final ConfigCredentialsAccessor configCredentialsAccessor;
  private final LicenseChecker licenseChecker;

  @Inject
  public SetCredentialsHandler(
      ConfigCredentialsAccessor configCredentialsAccessor,
      LicenseChecker licenseChecker )
  {
    this.configCredentialsAccessor = configCredentialsAccessor;
    this.licenseChecker = licenseChecker;
  }

  /**
   * Maps a blank label such as "" or "  " to null, so the stored label is then absent rather than
   * blank.
   */
  private static String getLabel( final String labelFromArgument )
  {
    if ( StringUtils.isBlank( labelFromArgument ) )
    {
      return null;
    }

    return labelFromArgument;
  }

  @Override
  public boolean needsModuleEnabled() {
    return true;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext c)
      throws ZxError, JSONException
  {
    licenseChecker.checkLicense();

    String host = c.getParameter( "host" );
    String alias = c.getParameter( "alias" );
    Long port = c.getLong( "port" );
    // Only label has a null default; host, alias and port are read without one.
    String label = getLabel( c.getParameter( "label", null ) );

    ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      createCredentials( host, alias, port, label );

      resp.setMessage( "ok" );
    }
    catch ( GenericError e )
    {
      // A failed connection test arrives here as GenericError after the credentials were already
      // saved, so the response stays ok and carries this warning as its message.
      resp.setMessage( "WARNING Impossible to verify credentials: " + e.getMessage() + "\nCredentials were set anyway." );
    }

    return resp.setOk();
  }

  private void createCredentials(
      final String host,
      final String alias,
      final long port,
      final @Nullable String label )
      throws ZxError
  {
    // A failed lookup is wrapped in GenericError and thrown past handle's warning, as nothing was
    // set. Existing credentials raise CredentialsAlreadyExistsError, so this handler never
    // overwrites; updates go through UpdateCredentialsHandler.
    final Try<SproxydStoreConfiguration> storeConfigurationTry = configCredentialsAccessor.get();
    if ( storeConfigurationTry.isFailure() )
    {
      throw new RuntimeException( new GenericError( storeConfigurationTry.getErrorOrThrow() ) );
    }

    final SproxydStoreConfiguration storeConfiguration = storeConfigurationTry.getOrThrow();
    if ( Objects.nonNull( storeConfiguration ) )
    {
      throw new CredentialsAlreadyExistsError();
    }

    // Saving happens before the connection test, so credentials are stored even when the host
    // turns out to be unreachable. A save failure is logged in full and rethrown as a GenericError
    // with a fixed message.
    configCredentialsAccessor.upsertCredentials( host, alias, port, Optional.ofNullable( label ) )
        .mapError( e -> {
          ZELog.sproxyd.err( "Unable to set Sproxyd credentials:\n" + ZEUtils.exceptionToString( e ) );
          return new GenericError( "Unable to save Sproxyd credentials" );
        } ).getOrThrow();

    try
    {
      SproxydUtils.testConnection( host, alias, port );
    }
    catch ( Exception e )
    {
      throw new GenericError( e.getMessage() );
    }
  }

}
