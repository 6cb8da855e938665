/*
 * Template for the login-page write handlers. handle reads the new value through the subclass's
 * getParameter, then stores it in the global config or in one domain's config. The scope is chosen
 * by the request parameter named by parameterClass. An unknown domain yields ok false with an
 * error entry, and an unknown scope throws UnsupportedOperationException. A completed write
 * answers ok with message "ok".
 */
package com.jalretia.modules.auth.handlers.loginpage;

import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Objects;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public abstract class AbsSetLoginPageAttributeHandler< T > extends ZEPAPIHandler
{
  private final ConfigProvider configProvider;
  private final Provisioning   provisioning;
  private final String         parameterClass;

  public AbsSetLoginPageAttributeHandler(
    ConfigProvider configProvider,
    Provisioning provisioning,
    String parameterClass
  )
  {
    this.configProvider = configProvider;
    this.provisioning = provisioning;
    this.parameterClass = parameterClass;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    // The value is read before the scope is checked, so a missing value fails with
    // KeyNotFoundError even when the scope or domain is invalid.
    final T parameter = getParameter( context );
    // Unlike the getter template, the case labels here are string literals, and a null parameter
    // value makes this switch throw NullPointerException.
    switch( context.getParameter( parameterClass ) ) {
      case "global":
        final GlobalConfig globalConfig = configProvider.getGlobalConfig();
        setGlobalParameter( globalConfig, parameter );
        break;
      case "domain":
        final String domainName = context.getParameter( "domain" );
        final Domain domain = ZEUtils.getDomainByNameOrId( provisioning, domainName );
        if( Objects.isNull( domain ) ) {
          resp.setOk( false )
            .json()
            .put( "error", String.format( "Invalid domain name '%s'", domainName ) );
          // Returning here skips the setter, so nothing is stored for an unresolved domain.
          return resp;
        }
        final DomainConfig domainConfig = configProvider.getDomainConfig();
        setDomainParameter( domainConfig, domain, parameter );
        break;
      default:
        throw new UnsupportedOperationException();
    }

    return resp.setOk()
      .setMessage( "ok" );
  }

  /**
   * An InvalidValueForAttributeError from either setter is not caught in handle and leaves it as
   * an exception, not as an ok-false response.
   */
  protected abstract void setDomainParameter( DomainConfig domainConfig,Domain domain, T parameter )
    throws InvalidValueForAttributeError;

  protected abstract void setGlobalParameter( GlobalConfig globalConfig, T parameter )
    throws InvalidValueForAttributeError;

  protected abstract T getParameter( ZEPAPIContext context ) throws KeyNotFoundError;
}
