/*
 * Sets the skin logo app banner value for the login page through the shared attribute handler. It
 * reads the "skinLogoAppBanner" parameter and writes it either to a given domain's config or to
 * the global config. The base class receives "setSkinLogoAppBannerClass" as the selector name and
 * chooses between the two setters.
 */
package com.jalretia.modules.auth.handlers.loginpage;

import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import javax.inject.Inject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class SetSkinLogoAppBannerHandler extends AbsSetLoginPageAttributeHandler<String>
{
  @Inject
  public SetSkinLogoAppBannerHandler( ConfigProvider configProvider, Provisioning provisioning )
  {
    // The selector parameter name is specific to this handler.
    super(configProvider, provisioning, "setSkinLogoAppBannerClass");
  }

  @Override
  protected void setDomainParameter( DomainConfig domainConfig,
                                     Domain domain,
                                     String value ) throws InvalidValueForAttributeError
  {
    domainConfig.setLoginPageSkinLogoAppBanner( domain, value );
  }

  @Override
  protected void setGlobalParameter( GlobalConfig globalConfig, String value ) throws InvalidValueForAttributeError
  {
    globalConfig.setLoginPageSkinLogoAppBanner( value );
  }

  @Override
  protected String getParameter( ZEPAPIContext context ) throws KeyNotFoundError
  {
    // The parameter is named "skinLogoAppBanner", not "path" as in the logo and favicon handlers;
    // a missing parameter raises KeyNotFoundError.
    return context.getParameter( "skinLogoAppBanner" );
  }
}
