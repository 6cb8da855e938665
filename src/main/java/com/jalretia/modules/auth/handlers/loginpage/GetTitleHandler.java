/*
 * Returns the login-page title as the response message, global or per domain. The scope choice and
 * the domain lookup come from AbsGetLoginPageAttributeHandler.
 */
package com.jalretia.modules.auth.handlers.loginpage;

import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import javax.inject.Inject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class GetTitleHandler extends AbsGetLoginPageAttributeHandler< String >
{

  @Inject
  public GetTitleHandler(
    ConfigProvider configProvider,
    Provisioning provisioning
  )
  {
    // "getTitleClass" names the request parameter whose value, "global" or "domain", picks the
    // scope.
    super( configProvider, provisioning, "getTitleClass" );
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
    return domainConfig.getLoginPageTitle( domain );
  }

  @Override
  protected String getGlobalConfigAttrValue( GlobalConfig globalConfig )
  {
    return globalConfig.getLoginPageTitle();
  }

}
