/*
 * Reports, for a single account, where 2FA is enforced for web access, returned as a JSON object
 * under four keys. These cover the account's COS setting, the account's own setting, the 2FA
 * policy of the account's domain for the WebUI service, and the custom flag checked through
 * SetEnforce2FAHandler. The context-based handle resolves the account and throws
 * UserDoesNotExistError if it is missing, then delegates to handle(Account). That overload
 * computes every value inside one Try, so a failed lookup or an undecodable policy becomes a
 * failed Try, which the caller rethrows as GenericError.
 */
package com.jalretia.modules.auth.handlers.policy;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.UserDoesNotExistError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.cli.policy.Policy2FA;
import com.jalretia.modules.auth.entities.AuthorizationPolicy;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class User2FAInfoHandler extends ZEPAPIHandler
{
  private final Provisioning     provisioning;
  private final ConfigProvider   configProvider;
  /**
   * These constants are the JSON keys of the response that handle(Account) builds.
   */
  public static final String CUSTOM_ZX_ENABLED = "custom_zx_enabled";
  public static final String COS_LEVEL_2FA_ENABLED = "cos_2fa_enabled";
  public static final String ACCOUNT_LEVEL_2FA_ENABLED = "account_2fa_enabled";
  public static final String WEB_UI_POLICY_2FA_ENABLED = "web_ui_2fa_enabled";
  private final AuthorizationPolicy.Decoder authorizationPolicyDecoder;

  @Inject
  public User2FAInfoHandler(
    ConfigProvider configProvider,
    Provisioning provisioning,
    AuthorizationPolicy.Decoder authorizationPolicyDecoder
  )
  {
    this.configProvider = configProvider;
    this.provisioning = provisioning;
    this.authorizationPolicyDecoder = authorizationPolicyDecoder;
  }

  @Nonnull
  @VisibleForTesting
  Try<AuthorizationPolicy> getPolicy( Credential.Service service, Domain domain )
  {
    // Fetching the stored domain policy and decoding it are chained inside Try, so an exception
    // from either step becomes a failure rather than being thrown.
    return Try.of( () -> this.configProvider.getDomainConfig().getPolicyForService( domain, service ) )
              .flatMap( this.authorizationPolicyDecoder::decode );
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context )
    throws ZxError
  {
    String  accountParam = context.getParameter( "account" );

    Account account = ZEUtils.getAccountByNameOrId( this.provisioning, accountParam );
    if (Objects.isNull( account) )
    {
      throw new UserDoesNotExistError( accountParam );
    }

    // Turns a failed Try from the lookups into a GenericError.
    return this.handle( account ).getOrThrow( GenericError::new );
  }

  public Try<ZEPAPIResponse> handle( Account account )
  {
    return Try.of( () -> {
      JSONObject jsonObject = new JSONObject();
      // The account's domain drives both the WebUI policy lookup and the custom flag.
      Domain domain = this.provisioning.getDomain( account );

      jsonObject.put( COS_LEVEL_2FA_ENABLED, this.getCos2FAEnforceForWeb( account ).getValue() );
      jsonObject.put( ACCOUNT_LEVEL_2FA_ENABLED, this.getAccount2FAEnforceForWeb( account ).getValue() );
      jsonObject.put( WEB_UI_POLICY_2FA_ENABLED, this.getWebUIPolicyTrustedDevice( domain ).getValue() );
      jsonObject.put( CUSTOM_ZX_ENABLED, isCustomZxEnabled( domain ) );

      return ZEPAPIResponse.success( jsonObject );
    } );
  }

  @VisibleForTesting boolean isCustomZxEnabled( Domain domain )
  {
    // Delegates to SetEnforce2FAHandler's static check, so both handlers read this flag the same
    // way.
    return SetEnforce2FAHandler.isCustomZxEnabled( domain );
  }

  @VisibleForTesting
  Policy2FA getWebUIPolicyTrustedDevice( Domain domain )
  {
    // getOrThrow turns a fetch or decode failure into an exception, which the enclosing Try in
    // handle(Account) then captures.
    return this.getPolicy( Credential.Service.WebUI, domain ).getOrThrow().getPolicy2FA();
  }

  @VisibleForTesting
  Policy2FA getAccount2FAEnforceForWeb( Account account )
  {
    return this.configProvider.getAccountConfig().get2FAEnforceForWeb( account );
  }

  @VisibleForTesting
  Policy2FA getCos2FAEnforceForWeb( Account account )
  {
    // Reads the setting from the COS assigned to the account, not from the account itself.
    return this.configProvider.getCosConfig().get2FAEnforceForWeb( account.getCOS() );
  }
}
