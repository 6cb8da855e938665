/*
 * Sets the trusted-device expiration from the "value" parameter, either globally or for a single
 * domain selected by the "level" parameter. A negative value, or a domain that cannot be found,
 * returns ok=false with an error before any config is written, while zero is accepted. There is no
 * comparison with the current value: a valid request always writes and reports "ok", and any level
 * other than global or domain throws UnsupportedOperationException.
 */
package com.jalretia.modules.auth.handlers.policy;

import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Objects;

import javax.inject.Inject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class SetTrustedDeviceExpirationHandler extends ZEPAPIHandler
{
  private final ConfigProvider configProvider;
  private final Provisioning   provisioning;

  @Inject
  public SetTrustedDeviceExpirationHandler(
    ConfigProvider configProvider,
    Provisioning provisioning
  )
  {
    this.configProvider = configProvider;
    this.provisioning = provisioning;
  }

  @Override public ZEPAPIResponse handle( ZEPAPIContext context )
    throws KeyNotFoundError, InvalidValueForAttributeError
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    Long           value = context.getLong( "value" );
    // The value arrives as a Long and is unboxed for this comparison, so -1 is rejected while 0
    // and larger values go on to be stored.
    if( value < 0 )
    {
      resp.setOk( false ).json().put( "error", String.format( "Invalid expiration value '%s'", value ) );
      return resp;
    }

    switch( context.getParameter( "level" ) )
    {
      case "global":
         this.configProvider.getGlobalConfig().setTrustedDeviceExpiration( value );
        break;
      case "domain":
        String domainName = context.getParameter( "domain" );
        // The "domain" parameter may hold either a domain name or an id.
        Domain domain = ZEUtils.getDomainByNameOrId( this.provisioning, domainName );
        if (Objects.isNull( domain) )
        {
          resp.setOk( false ).json().put( "error", String.format( "Invalid domain name '%s'", domainName ) );
          return resp;
        }
        this.configProvider.getDomainConfig().setTrustedDeviceExpiration( domain, value );
        break;
      default:
        throw new UnsupportedOperationException();
    }

    return resp.setOk().setMessage( "ok" );
  }
}
