/*
 * Sets the login-page logo path through the shared login-page attribute handler. The value comes
 * from the "path" request parameter and is stored either on a domain or globally. The base class
 * receives "setLogoClass" as its selector parameter name and picks which setter is called.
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

public class SetLogoHandler extends AbsSetLoginPageAttributeHandler<String> {

    @Inject
    public SetLogoHandler(ConfigProvider configProvider, Provisioning provisioning) {
        // Selector parameter name for this handler; the favicon handler uses a different one while
        // reading the same "path" value.
        super( configProvider, provisioning, "setLogoClass" );
    }

    @Override
    protected void setDomainParameter(DomainConfig domainConfig,
                                      Domain domain,
                                      String value ) throws InvalidValueForAttributeError
    {
        domainConfig.setLoginPageLogoPath( domain, value );
    }

    @Override
    protected void setGlobalParameter(GlobalConfig globalConfig, String value ) throws InvalidValueForAttributeError
    {
        globalConfig.setLoginPageLogoPath( value );
    }

    @Override
    protected String getParameter( ZEPAPIContext context ) throws KeyNotFoundError
    {
        // Throws KeyNotFoundError when the request has no "path" parameter.
        return context.getParameter( "path" );
    }
}
