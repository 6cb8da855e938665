/*
 * Sets the login-page favicon path through the shared login-page attribute handler. The value
 * comes from the "path" request parameter and is written either to a domain's config or to the
 * global config. The base class is given "setFaviconClass" as its selector parameter name and
 * decides which of the two setters runs.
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

public class SetFaviconHandler extends AbsSetLoginPageAttributeHandler<String> {

    @Inject
    public SetFaviconHandler(ConfigProvider configProvider, Provisioning provisioning) {
        // The parameter name passed here differs for each sibling handler, which keeps their scope
        // selectors apart.
        super(configProvider, provisioning, "setFaviconClass");
    }

    @Override
    protected void setDomainParameter(DomainConfig domainConfig,
                                      Domain domain,
                                      String value ) throws InvalidValueForAttributeError
    {
        domainConfig.setLoginPageFaviconPath( domain, value );
    }

    @Override
    protected void setGlobalParameter( GlobalConfig globalConfig, String value ) throws InvalidValueForAttributeError
    {
        globalConfig.setLoginPageFaviconPath(value);
    }

    @Override
    protected String getParameter( ZEPAPIContext context ) throws KeyNotFoundError
    {
        // Same parameter name as the logo handler; only the selector name tells the two requests
        // apart.
        return context.getParameter( "path" );
    }
}
