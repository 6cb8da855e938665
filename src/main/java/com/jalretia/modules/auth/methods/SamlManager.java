/*
 * Handles SAML single sign-on logins. It loads SAML settings for the payload's domain, or the
 * global ones when there is no domain, and checks the identity provider's response through
 * SSOAuthProcessor. It then finds the account named by the response's email, or auto-provisions
 * it. Existing accounts may have their distribution lists resynced from the SSO "Group" attribute,
 * while new accounts get a class of service and lists from those groups when they are created.
 * Accounts homed elsewhere yield a proxy response; local ones get a token carrying the SAML
 * name-id details and session index.
 */
package com.jalretia.modules.auth.methods;

import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.onelogin.saml2.util.Constants;
import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.httprequest.contracts.AbstractAuthPayload;
import com.jalretia.modules.auth.entities.httprequest.v1.SamlPayload;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.auth.entities.tokens.factories.JalretiaTokenFactory;
import com.jalretia.modules.auth.exceptions.AccountNotFoundException;
import com.jalretia.modules.auth.exceptions.EmailNotValidException;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.exceptions.MissingEmailException;
import com.jalretia.modules.auth.methods.entities.AuthManagerResponse;
import com.jalretia.modules.auth.services.saml.AuthProcessorRequest;
import com.jalretia.modules.auth.services.saml.SSOAuthProcessor;
import com.jalretia.modules.auth.services.saml.SamlParams;
import com.jalretia.modules.auth.services.saml.SamlProperties;
import com.jalretia.modules.auth.services.saml.SamlPropertyAdapter;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;

@Singleton
public class SamlManager extends AbsAuthManager {

  private static final AuthMethods METHOD = AuthMethods.saml();
  private final Provisioning mProvisioning;
  private final DomainConfig mDomainConfig;
  private final GlobalConfig mGlobalConfig;
  private final AccountConfig mAccountConfig;
  private final SamlPropertyAdapter mSamlPropertyAdapter;

  @Inject
  public SamlManager(
      final Provisioning provisioning,
      final ConfigProvider configProvider,
      final SamlPropertyAdapter samlPropertyAdapter,
      final JalretiaTokenFactory jalretiaTokenFactory
  ) {
    super(jalretiaTokenFactory);
    this.mProvisioning = provisioning;
    // The config views are taken once at construction; per-domain and global SAML and provisioning
    // settings are read through them on each login.
    this.mDomainConfig = configProvider.getDomainConfig();
    this.mGlobalConfig = configProvider.getGlobalConfig();
    this.mAccountConfig = configProvider.getAccountConfig();
    this.mSamlPropertyAdapter = samlPropertyAdapter;
  }

  @Override public AuthMethods getMethod() {
    return METHOD;
  }

  @Override @Nonnull
  public Try<AuthManagerResponse> authenticate(
      final AbstractAuthPayload authPayload,
      final Context context,
      final boolean createZimbraToken
  ) {
    // Callers must pass a SamlPayload. The cast runs before Try.of, so a payload of another type
    // throws here instead of becoming a failed Try.
    final SamlPayload samlPayload = (SamlPayload) authPayload;
    return Try.of(() -> authenticateWithSaml(samlPayload, context, createZimbraToken));
  }

  private AuthManagerResponse authenticateWithSaml(
      SamlPayload samlPayload,
      final Context context,
      final boolean createZimbraToken
  ) throws Exception {
    // Settings are resolved before the response is parsed. A response the processor rejects makes
    // getOrThrow throw, and that exception ends up in the Try built by authenticate.
    final SSOAuthProcessor processor = createAuthProcessor(samlPayload);
    final SamlParams samlParams = processor.processResponse().getOrThrow();

    // This runs before the local-server check, so account creation and group sync happen even for
    // logins that are then proxied.
    final Account account = createUpdateAccount(samlPayload, samlParams);
    // An account homed on another server gets no token here; the response carries only the account
    // so the caller can proxy the login.
    if (!mProvisioning.onLocalServer(account)) {
      return new AuthManagerResponse.ProxyAuthResponse(account);
    }

    final TokenInformation tokenInformation =
        createTokenInformation(account, context, createZimbraToken);

    final Container extraInfo = tokenInformation.extraInformation();

    final String domain = samlPayload.getDomain();

    // Each missing SAML value is stored as an empty string, so the saml flag and all five keys are
    // always present in the token's extra information.
    extraInfo.putBoolean("saml", true);
    extraInfo.putString("nameId", samlParams.getNameId().orElse(""));
    extraInfo.putString("nameIdFormat", samlParams.getNameIdFormat().orElse(""));
    extraInfo.putString("nameIdNameQualifier", samlParams.getNameIdNameQualifier().orElse(""));
    extraInfo.putString("nameIdSPNameQualifier", samlParams.getNameIdSPNameQualifier().orElse(""));
    extraInfo.putString("sessionIndex", samlParams.getSessionIndex().orElse(""));

    return new AuthManagerResponse.SamlResponse(
        tokenInformation.withExtraInfo(extraInfo),
        samlParams
    );
  }

  @Nullable
  private Properties getSamlPropertiesFromConfig(@Nullable String domainName) {
    final Properties properties;
    if (domainName != null) {
      final Domain domain = mProvisioning.assertDomainByName(domainName);
      final SamlProperties samlProperties = mDomainConfig.getSamlProperties(domain);
      properties = samlProperties.toProperties(mSamlPropertyAdapter);
    } else {
      properties = mGlobalConfig.getSamlProperties().toProperties(mSamlPropertyAdapter);
    }
    return properties;
  }

  private SSOAuthProcessor createAuthProcessor(SamlPayload samlPayload) throws SettingsException {
    final Properties samlProperties = getSamlPropertiesFromConfig(samlPayload.getDomain());

    final AuthProcessorRequest request = AuthProcessorRequest.fromSamlPayload(samlPayload);
    return new SSOAuthProcessor(
        new SettingsBuilder()
        .fromProperties(samlProperties)
        .build(),
        request);
  }

  /**
   * Resolves the account by the verified email and creates it when it is absent and
   * auto-provisioning is on. For an existing account it resyncs SSO groups to distribution lists
   * when that account has the sync enabled.
   */
  private Account createUpdateAccount(
      final SamlPayload samlPayload,
      final SamlParams samlParams
  ) throws InvalidAuthenticationException {
    // A missing or malformed email makes verifyEmail fail, and the login is rejected here before
    // any account lookup.
    final String email = verifyEmail(samlParams).orElseThrow(InvalidAuthenticationException.class);
    final Map<String, List<String>> attrs = samlParams.getAttributes();
    // The verified email is written into the map because createAccount reads the address from
    // attrs.get("email").get(0).
    attrs.put("email", Collections.singletonList(email));
    
    Account account = mProvisioning.getAccountByName(email);
  
    final String domainName = samlPayload.getDomain();
    final boolean enableAutoProvisioning;

    // The domain's setting applies when the payload names a domain; without one, the global
    // auto-provisioning flag is used.
    if (Objects.nonNull(domainName)) {
      Domain domain = mProvisioning.assertDomainByName(domainName);
      enableAutoProvisioning = mDomainConfig.getEnableAutoProvisioning(domain);
    } else {
      enableAutoProvisioning = mGlobalConfig.getEnableAutoProvisioning();
    }

    boolean isNewAccount = false;
    if(Objects.isNull(account)){
      if (enableAutoProvisioning) {
        account = createAccount(attrs);
        isNewAccount = true;
      } else {
        ZELog.auth.err("SSOHttpService: auto provisioning is disabled. Cannot create a new account on Zimbra.");
      }

      // Reached both when provisioning is disabled and when createAccount returns null; either way
      // the login fails with AccountNotFoundException.
      if (Objects.isNull(account)) {
        ZELog.auth.err("SSOHttpService: error during account creation.");
        throw new AccountNotFoundException(email);
      }
    }

    // New accounts skip this because createAccount already added them to their lists. Removal runs
    // before adding, so a list mapped from both a dropped group and a kept group ends with the
    // account still in it.
    if (!isNewAccount) {
      boolean updateGroup = mAccountConfig.getEnableSsoGroupsSync(account);
      if ( updateGroup ) {
        List<String> newGroups = getGroup(attrs);

        ZELog.auth.info("Sync sso groups for account: " + email);

        removeAccountFromDistLists( account, newGroups );
        setAccountDistLists( account, newGroups );
      }
    }
    return account;
  }

  /**
   * When the NameID format is the SAML email-address format, the NameID alone decides, so an
   * absent NameID gives MissingEmailException even if an email attribute exists. For any other or
   * missing format, the first value of the "email" attribute is used. A value failing
   * ZEUtils.validateEmail gives EmailNotValidException.
   */
  private Try<String> verifyEmail(SamlParams samlParams) {
    final Map<String, List<String>> attrs = samlParams.getAttributes();

    final Optional<String> email = samlParams.getNameIdFormat()
        .flatMap(it -> {
          if (Constants.NAMEID_EMAIL_ADDRESS.equals(it)) {
            return Optional.of(samlParams.getNameId());
          }
          return Optional.empty();
        })
        .orElse(Optional.ofNullable(attrs.get("email")).flatMap(listEmail -> Optional.ofNullable(listEmail.get(0))));

    if (email.isPresent()) {
      final String theEmail = email.get();
      if (!ZEUtils.validateEmail(theEmail)) {
        return Try.failure(new EmailNotValidException(theEmail));
      }
      return Try.success(theEmail);
    }

    return Try.failure(new MissingEmailException());
  }

  private List<String> getGroup(Map<String, List<String>> attrs) {
    // The key must be exactly "Group"; an absent attribute becomes an empty list so callers can
    // loop without null checks.
    List<String> group = attrs.get("Group");
    return (Objects.isNull(group)) ? Collections.emptyList() : group;
  }

  /**
   * Removes the account from every mapped list whose group key is not among the SSO groups,
   * compared in lower case. For example, with mapping {sales:[listA], dev:[listB]} and SSO groups
   * [Dev], only listA is cleared. Lists that don't exist or don't contain the account are skipped.
   */
  public void removeAccountFromDistLists( Account account, List<String> groups )
  {
    Map<String, List<String>> distListMapping = mGlobalConfig.getDistListMapping();
    String accountEmail = account.getName();

    Set<String> groupsFromSso = new HashSet<>();
    for ( String group : groups )
    {
      groupsFromSso.add( group.toLowerCase() );
    }
    Set<String> distListsToClear = distListMapping.keySet();
    distListsToClear.removeAll( groupsFromSso );

    for ( String group : distListsToClear )
    {
      // Keys are looked up in lower case, so a mapping key containing capitals never matches here.
      group = group.toLowerCase();
      if ( distListMapping.containsKey( group ) )
      {
        List<String> distListCollection = distListMapping.get( group );
        for ( String distList: distListCollection )
        {
          DistributionList distributionList = mProvisioning.getDistributionListByName( distList );
          if ( distributionList != null )
          {
            Set<String> distListMembers = distributionList.getAllMembersSet();
            if ( distListMembers.contains( accountEmail ) )
            {
              distributionList.removeMembers( Collections.singletonList( accountEmail ) );
              ZELog.auth.info( "Removed " + accountEmail + " from " + distributionList.getName() );
            }
          }
        }
      }
    }
  }

  /**
   * Builds a new account from SAML attributes: names, display name, an optional class of service,
   * then distribution lists. It needs an "email" entry with at least one value, and it passes a
   * null password to provisioning.
   */
  public Account createAccount( Map<String, List<String>> attrs ) 
  {
    Map<String, Object> attrsNewAccount = new HashMap<>();

    // Multi-valued names are joined with spaces and missing ones become empty. For example,
    // firstName [Ann, Marie] and lastName [Lee] give the given name "Ann Marie" and the display
    // name "Ann Marie Lee".
    List<String> nameList = attrs.getOrDefault( "firstName", Collections.emptyList() );
    String givenName = String.join(" ", nameList);

    List<String> lastNameList = attrs.getOrDefault( "lastName", Collections.emptyList() );
    String lastName = String.join(" ", lastNameList);

    List<String> emailList = attrs.get( "email" );
    String email = emailList.get(0);

    List<String> groups = getGroup( attrs );

    attrsNewAccount.put( ProvisioningImp.A_zimbraGivenName, givenName );
    attrsNewAccount.put( ProvisioningImp.A_zimbraSn, lastName );
    attrsNewAccount.put( ProvisioningImp.A_zimbraDisplayName, givenName + " " + lastName );

    ZELog.auth.info( "SSOHttpService: creating new account with " + ProvisioningImp.A_zimbraGivenName + " " +
        givenName );
    ZELog.auth.info( "SSOHttpService: creating new account with " + ProvisioningImp.A_zimbraSn + " " + lastName );
    ZELog.auth.info( "SSOHttpService: creating new account with " + ProvisioningImp.A_zimbraDisplayName + " " +
        givenName + " " + lastName );

    Map<String, String> cosMapping = mGlobalConfig.getCosMapping();

    List<String> groupsCosMatches = new ArrayList<>();

    for ( String group : groups )
    {
      group = group.toLowerCase();
      if ( cosMapping.containsKey( group ) )
      {
        groupsCosMatches.add( cosMapping.get( group ) );
      }
    }

    // A CoS is set only when exactly one group match is found. With zero matches, or with two,
    // such as Sales and sales both mapping to the same CoS, zimbraCOSId stays unset. A mapped CoS
    // name that doesn't exist is also ignored.
    if ( groupsCosMatches.size() == 1 ) 
    {
      Cos cos = mProvisioning.getCosByName( groupsCosMatches.get(0) );
      if (cos != null)
      {
        attrsNewAccount.put( ProvisioningImp.A_zimbraCOSId, cos.getId() );
        ZELog.auth.info( "SSOHttpService: new account " + email + " assigned to CoS: " + cos.getName()
            + " - " + cos.getId() );
      }
    } 
    else 
    {
      ZELog.auth.info( "SSOHttpService: CoS not assigned to new account for: " + email );
    }

    Account account = mProvisioning.createAccount( email, null, attrsNewAccount );

    if ( account != null )
    {
      setAccountDistLists(account, groups);
    }

    return account;
  }

  /**
   * Adds the account to every existing list mapped from any of its SSO groups, lower-casing each
   * group first. Lists that already contain the account are left alone, so repeated calls add
   * nothing twice.
   */
  public void setAccountDistLists( Account account, List<String> groups )
  {
    Map<String, List<String>> distListMapping = mGlobalConfig.getDistListMapping();
    String accountEmail = account.getName();

    for ( String group: groups ) 
    {
      group = group.toLowerCase();
      // checks if group from SSO is configured as trigger for DL adding
      if ( distListMapping.containsKey( group ) )
      {
        List<String> distListCollection = distListMapping.get( group );
        for ( String distList: distListCollection )
        {
          DistributionList distributionList = mProvisioning.getDistributionListByName( distList );
          if ( distributionList != null )
          {
            Set<String> distListMembers = distributionList.getAllMembersSet();
            if ( ! distListMembers.contains( accountEmail ) )
            {
              distributionList.addMembers( Collections.singletonList( accountEmail ) );
              ZELog.auth.info( "Added " + accountEmail + " to " + distributionList.getName() );
            }
          }
        }
      }
    }

  }

}
