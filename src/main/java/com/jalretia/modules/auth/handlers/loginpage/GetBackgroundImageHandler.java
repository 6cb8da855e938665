/*
 * Returns the login-page background image path as the response message. The path comes from the
 * global config or from one domain's config, chosen by the getBackgroundImageClass parameter. An
 * unresolvable domain gives ok false with an error entry, and any other scope value throws
 * UnsupportedOperationException.
 */
package com.jalretia.modules.auth.handlers.loginpage;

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

import javax.inject.Inject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class GetBackgroundImageHandler extends ZEPAPIHandler
{

  private final ConfigProvider configProvider;
  private final Provisioning   provisioning;

  @Inject
  public GetBackgroundImageHandler(
    ConfigProvider configProvider,
    Provisioning provisioning
  )
  {
    this.configProvider = configProvider;
    this.provisioning = provisioning;
  }


  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    final String loginPageBackgroundImage;
    // Only "global" and "domain" are accepted; a null parameter value makes this String switch
    // throw NullPointerException.
    switch( context.getParameter( "getBackgroundImageClass" ) ) {
      case "global":
        final GlobalConfig globalConfig = configProvider.getGlobalConfig();
        loginPageBackgroundImage = globalConfig.getLoginPageBackgroundImagePath();
        break;
      case "domain":
        final String domainName = context.getParameter( "domain" );
        final Domain domain = ZEUtils.getDomainByNameOrId( provisioning, domainName );
        // The early return leaves the message unset and reports the problem in the response JSON
        // under "error".
        if( Objects.isNull( domain ) ) {
          resp.setOk( false )
            .json()
            .put( "error", String.format( "Invalid domain name '%s'", domainName ) );
          return resp;
        }
        final DomainConfig domainConfig = configProvider.getDomainConfig();
        loginPageBackgroundImage = domainConfig.getLoginPageBackgroundImagePath( domain );
        break;
      default:
        throw new UnsupportedOperationException();
    }

    // The path is returned as the message text, not in the JSON body.
    return resp.setOk()
      .setMessage( loginPageBackgroundImage );
  }
}
