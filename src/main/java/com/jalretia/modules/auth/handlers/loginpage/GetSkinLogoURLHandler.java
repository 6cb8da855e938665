/*
 * Returns the login-page skin logo URL as the response message, global or per domain. The scope
 * choice and the domain lookup come from AbsGetLoginPageAttributeHandler.
 */
package com.jalretia.modules.auth.handlers.loginpage;

import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import javax.inject.Inject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class GetSkinLogoURLHandler extends AbsGetLoginPageAttributeHandler< String >
{

  @Inject
  public GetSkinLogoURLHandler(
    ConfigProvider configProvider,
    Provisioning provisioning
  )
  {
    // "getSkinLogoURLClass" names the request parameter whose value, "global" or "domain", picks
    // the scope.
    super( configProvider, provisioning, "getSkinLogoURLClass" );
  }

  @Override
  protected ZEPAPIResponse prepareResponse( ZEPAPIResponse response, String stringAttributeValue )
  {
    return response.setOk()
      .setMessage( stringAttributeValue );
  }

  @Override
  protected String getDomainConfigAttrValue( DomainConfig domainConfig, Domain domain )
  {
    return domainConfig.getLoginPageSkinLogoURL( domain );
  }

  @Override
  protected String getGlobalConfigAttrValue( GlobalConfig globalConfig )
  {
    return globalConfig.getLoginPageSkinLogoURL();
  }

}
