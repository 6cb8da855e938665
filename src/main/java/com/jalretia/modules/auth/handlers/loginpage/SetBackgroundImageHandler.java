/*
 * Stores a login-page background image path, taken from the path parameter, in the global config
 * or in one domain's config as chosen by setBackgroundImageClass. An unresolvable domain yields ok
 * false with an "error" entry and stores nothing. An unknown scope throws
 * UnsupportedOperationException, and a completed write answers ok with message "ok".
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

public class SetBackgroundImageHandler extends ZEPAPIHandler
{

  private final ConfigProvider configProvider;
  private final Provisioning   provisioning;

  @Inject
  public SetBackgroundImageHandler(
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
    // path is read before the scope is examined and is passed on as given, with no check of its
    // content here.
    final String path = context.getParameter( "path" );
    // A null scope value makes this String switch throw NullPointerException.
    switch( context.getParameter( "setBackgroundImageClass" ) ) {
      case "global":
        final GlobalConfig globalConfig = configProvider.getGlobalConfig();
        globalConfig.setLoginPageBackgroundImagePath( path );
        break;
      case "domain":
        final String domainName = context.getParameter( "domain" );
        final Domain domain = ZEUtils.getDomainByNameOrId( provisioning, domainName );
        // Returning here skips the write, so the domain's config is left untouched.
        if( Objects.isNull( domain ) ) {
          resp.setOk( false )
            .json()
            .put( "error", String.format( "Invalid domain name '%s'", domainName ) );
          return resp;
        }
        final DomainConfig domainConfig = configProvider.getDomainConfig();
        domainConfig.setLoginPageBackgroundImagePath( domain, path );
        break;

      default:
        throw new UnsupportedOperationException();
    }

    return resp.setOk()
      .setMessage( "ok" );
  }
}
