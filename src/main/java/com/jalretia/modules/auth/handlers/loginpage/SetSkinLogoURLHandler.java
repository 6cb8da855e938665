/*
 * Sets the skin logo URL shown on the login page through the shared attribute handler. It reads
 * the "skinLogoUrl" parameter and writes it either to a domain's config or to the global config.
 * The base class receives "setSkinLogoURLClass" as its selector parameter name and calls the
 * matching setter.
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

public class SetSkinLogoURLHandler extends AbsSetLoginPageAttributeHandler<String>
{
  @Inject
  public SetSkinLogoURLHandler( ConfigProvider configProvider, Provisioning provisioning )
  {
    // The selector name uses "URL" in capitals, while the value parameter read below is spelled
    // "skinLogoUrl".
    super(configProvider, provisioning, "setSkinLogoURLClass");
  }

  @Override
  protected void setDomainParameter( DomainConfig domainConfig,
                                     Domain domain,
                                     String value ) throws InvalidValueForAttributeError
  {
    domainConfig.setLoginPageSkinLogoURL( domain, value );
  }

  @Override
  protected void setGlobalParameter( GlobalConfig globalConfig, String value ) throws InvalidValueForAttributeError
  {
    globalConfig.setLoginPageSkinLogoURL( value );
  }

  @Override
  protected String getParameter( ZEPAPIContext context ) throws KeyNotFoundError
  {
    // Throws KeyNotFoundError when "skinLogoUrl" is absent.
    return context.getParameter( "skinLogoUrl" );
  }
}
