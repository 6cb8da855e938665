/*
 * Template for the login-page read handlers. handle takes the request parameter named by each
 * subclass's parameterClass and reads either the global config or one domain's config. For
 * "domain" it resolves the domain parameter by name or id; if none is found, it answers ok false
 * with an error entry. Any other scope value throws UnsupportedOperationException. Subclasses
 * supply the two readers and shape the success response through prepareResponse.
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

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public abstract class AbsGetLoginPageAttributeHandler< T > extends ZEPAPIHandler
{
  /**
   * These constants serve as case labels in handle, so they must stay compile-time constants.
   */
  public static final String GLOBAL = "global";
  public static final String DOMAIN = "domain";

  protected final ConfigProvider configProvider;
  protected final Provisioning provisioning;
  private final String parameterClass;

  public AbsGetLoginPageAttributeHandler(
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
    T attributeValue;
    // If getParameter returns null, this String switch throws NullPointerException.
    switch( context.getParameter( parameterClass ) ) {
      case GLOBAL:
        final GlobalConfig globalConfig = configProvider.getGlobalConfig();
        attributeValue = getGlobalConfigAttrValue( globalConfig );
        break;
      case DOMAIN:
        final String domainName = context.getParameter( "domain" );
        final Domain domain = ZEUtils.getDomainByNameOrId( provisioning, domainName );
        // An unknown domain returns early with ok false and an "error" message, and
        // prepareResponse is never reached.
        if( Objects.isNull( domain ) ) {
          resp.setOk( false )
            .json()
            .put( "error", String.format( "Invalid domain name '%s'", domainName ) );
          return resp;
        }
        final DomainConfig domainConfig = configProvider.getDomainConfig();
        attributeValue = getDomainConfigAttrValue( domainConfig, domain );
        break;
      default:
        throw new UnsupportedOperationException();
    }

    return prepareResponse( resp, attributeValue );
  }

  protected abstract ZEPAPIResponse prepareResponse( ZEPAPIResponse response, T attributeValue );

  protected abstract T getDomainConfigAttrValue( DomainConfig domainConfig, Domain domain );

  protected abstract T getGlobalConfigAttrValue( GlobalConfig globalConfig );
}
