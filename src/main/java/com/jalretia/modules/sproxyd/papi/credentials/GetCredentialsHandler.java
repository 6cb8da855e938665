/*
 * Returns the stored Sproxyd credentials as a JSON response to a PAPI call, after the license
 * check. A failed credentials lookup is thrown from getOrThrow. When no credentials are stored,
 * the result is an empty container, which handle turns into CredentialsDoesNotExist.
 */
package com.jalretia.modules.sproxyd.papi.credentials;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.CredentialsDoesNotExist;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.sproxyd.ConfigCredentialsAccessor;
import com.jalretia.modules.sproxyd.LicenseChecker;
import com.jalretia.modules.sproxyd.SproxydStoreConfiguration;
import com.jalretia.utils.DeepCopy;

import java.util.Optional;

import javax.inject.Inject;

public class GetCredentialsHandler extends ZEPAPIHandler
{
  private final ConfigCredentialsAccessor credentialsAccessor;
  private final LicenseChecker licenseChecker;

  @Inject
  public GetCredentialsHandler(
      ConfigCredentialsAccessor credentialsAccessor,
      LicenseChecker licenseChecker )
  {
    this.credentialsAccessor = credentialsAccessor;
    this.licenseChecker = licenseChecker;
  }

  // This handler needs the module to be enabled
  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context )
      throws ZxError, JSONException
  {
    licenseChecker.checkLicense();

    ZEPAPIResponse resp = new ZEPAPIResponse();

    final Container container = getCredentialsAsContainer();
    // Empty covers both the case of no stored credentials and a stored configuration with no
    // entries; either way no JSON is returned.
    if ( container.isEmpty() )
    {
      throw new CredentialsDoesNotExist();
    }

    resp.setResponse( new JSONObject( container ) );
    resp.setOk();
    return resp;
  }


  private Container getCredentialsAsContainer()
  {
    final Optional<SproxydStoreConfiguration> optionalCredentials;
    // ofNullable turns the null that a successful lookup returns when nothing is stored into an
    // empty Optional, and orElseGet replaces that with a new empty ContainerImpl.
    optionalCredentials = Optional.ofNullable( credentialsAccessor.get().getOrThrow() );

    return optionalCredentials
        .map( DeepCopy::cloneContainer )
        .orElseGet( ContainerImpl::new );
  }
}
