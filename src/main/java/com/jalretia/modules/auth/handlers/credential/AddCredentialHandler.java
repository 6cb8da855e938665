/*
 * Handles the add-credential command. It reads the account, an optional password, a label,
 * services and a qrcode flag from the request, and generates a random password when none is
 * supplied. CommandProxy then either runs onLocal or forwards a rebuilt request. onLocal checks
 * permission, validates a supplied password against the domain's policies and rejects a duplicate
 * hash. It then clears cached authentication, stores the credential through the backup-notifying
 * repository, and answers with the encoded credential plus QR or text login data. handle always
 * passes soapCompatibility as false; addCredential is public and lets other callers choose the
 * SOAP encoding.
 */
package com.jalretia.modules.auth.handlers.credential;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.CredentialAlreadyDefinedError;
import com.jalretia.lib.Error.CredentialLabelAlreadyExistsError;
import com.jalretia.lib.Error.DomainMissingPublicHostName;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.InvalidValueForEnumError;
import com.jalretia.lib.Error.PasswordComplexityError;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.PasswordValidator;
import com.jalretia.modules.auth.endpoints.EndpointsAggregator;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.Password;
import com.jalretia.modules.auth.handlers.CommandProxy;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.mechanism.as.engine.CacheAuthenticationMechanismFactory;
import com.jalretia.modules.auth.papi.entities.AuthPayload;
import com.jalretia.modules.auth.papi.entities.QRCodeData;
import com.jalretia.modules.auth.papi.entities.TextCodeData;
import com.jalretia.modules.auth.papi.entities.contracts.AddCredentialResponseData;
import com.jalretia.modules.auth.policies.PasswordPolicy;
import com.jalretia.modules.auth.policies.PasswordPolicyProvider;
import com.jalretia.modules.auth.repository.BackupNotifyCredentialRepository;
import com.jalretia.modules.auth.repository.ICredentialRepository;

import java.security.SecureRandom;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class AddCredentialHandler extends KeyedZEPAPIHandler
{

  private static final String CORRECTLY_ADDED = "Credential correctly added";
  /**
   * Generated passwords are 128 characters when delivered as a QR code and 12 when returned as
   * text.
   */
  private static final int QR_CODE_PASSWORD_LENGTH = 128;
  private static final int PASSWORD_LENGTH = 12;
  /**
   * Response key under which the encoded credential is placed by createResponseContainer.
   */
  public static final String LIST_KEY = "list";

  private final Provisioning                     mProvisioning;
  private final ICredentialRepository            mCredentialRepository;
  /**
   * New credentials are written through this repository, while the duplicate check reads from
   * mCredentialRepository.
   */
  private final BackupNotifyCredentialRepository mBackupNotifyCredentialRepository;
  private final ACLAccessManager                 mAclAccessManager;
  private final CacheAuthenticationMechanismFactory
                                                 mCacheAuthenticationMechanismFactory;
  private final EndpointsAggregator              mEndpointsAggregator;
  private final PasswordPolicyProvider           mPasswordPolicyProvider;
  private final PasswordValidator                 mPasswordValidator;
  private final Credential.Encoder               credentialEncoder;
  private final CommandProxy commandProxy;

  @Inject
  public AddCredentialHandler(
    Provisioning                               provisioning,
    ICredentialRepository                      credentialRepository,
    BackupNotifyCredentialRepository           backupNotifyCredentialRepository,
    ACLAccessManager                           aclAccessManager,
    CacheAuthenticationMechanismFactory        cacheAuthenticationMechanismFactory,
    EndpointsAggregator                        endpointsAggregator,
    PasswordPolicyProvider                     mobilePasswordPolicyProvider,
    PasswordValidator                           passwordValidator,
    Credential.Encoder credentialEncoder,
    CommandProxy commandProxy)
  {
    super("add");
    mProvisioning                           = provisioning;
    mCredentialRepository                   = credentialRepository;
    mBackupNotifyCredentialRepository       = backupNotifyCredentialRepository;
    mAclAccessManager                       = aclAccessManager;
    mCacheAuthenticationMechanismFactory    = cacheAuthenticationMechanismFactory;
    mEndpointsAggregator                    = endpointsAggregator;
    mPasswordPolicyProvider                 = mobilePasswordPolicyProvider;
    mPasswordValidator                       = passwordValidator;
    this.credentialEncoder                  = credentialEncoder;
    this.commandProxy = commandProxy;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {

    final String accountString = context.getParameter("account");
    // A null default lets a missing password parameter trigger generation below.
    final String password = context.getParameter("password", null);
    final Optional<String> label = Optional.ofNullable(context.getParameter("label", null));
    String[] services = null;
    // services stays null when the parameter is absent, and onLocal then picks a default service
    // from the qrcode flag.
    if (context.containsParameter("services")) {
      services = context.getArray("services");
    }
    final boolean qrCode = context.getBoolean("qrcode", false);

    // a password is generated only when none was supplied
    final boolean generatedPassword = Objects.isNull(password);
    // Example: with no password and qrcode=true, plainTextPasswd is a 128-character random string;
    // with qrcode=false it has 12 characters.
    final String plainTextPasswd = !generatedPassword
      ? password
      : generateQrCodePassword(qrCode);

    // soapCompatibility is fixed to false here, so requests through this handler get the CLI
    // encoding of the credential.
    return addCredential(accountString, plainTextPasswd, label, qrCode, context.getAuthAccount(),
      generatedPassword
      ? Password.Generated.GENERATED_PASSWORD
      : Password.Generated.NON_GENERATED_PASSWORD
      , services, false);
  }

  /**
   * With start and end both 0 and the letters and numbers flags both true, the result is made only
   * of letters and digits, drawn from a fresh SecureRandom on each call.
   */
  private String generateQrCodePassword(final boolean qrcode) {
    final int passwordLength = qrcode
      ? QR_CODE_PASSWORD_LENGTH
      : PASSWORD_LENGTH;
    return RandomStringUtils.random(passwordLength, 0, 0, true, true, null, new SecureRandom());
  }

  /**
   * Delegated admins may call this; the per-account ACL check in onLocal still limits which
   * accounts they can change.
   */
  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext context)
  {
    return true;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }

  /**
   * Runs on the server CommandProxy selects. Exceptions thrown inside the Try.of lambda, such as
   * PermissionDenied, PasswordComplexityError, GenericError or DomainMissingPublicHostName, yield
   * a failed Try. Unknown services, duplicate credentials and label clashes are instead returned
   * as encoded error responses.
   */
  private Try<ZEPAPIResponse> onLocal(
    final Account account,
    final String plainTextPasswd,
    final Optional<String> label,
    final boolean qrCode,
    final Account authAccount,
    final Password.Generated passwordGenerated,
    final String[] strServices,
    final boolean soapCompatibility)
  {
    return Try.of(() -> {
      final List<Credential.Service> services = new ArrayList<>();
      if (Objects.nonNull(strServices)) {
        // A single unknown service name fails the whole conversion, and the error lists every
        // valid Credential.Service value.
        final Try<List<Credential.Service>> serviceTry = Try
          .of(() -> Arrays.stream(strServices).map(Credential.Service::fromString).collect(Collectors.toList()));
        if (serviceTry.isFailure()) {
          return encodeError(new InvalidValueForEnumError("Service", Arrays.toString(Credential.Service.values())));
        }
        // map is used only for its side effect of copying the parsed services into the list.
        serviceTry.map(services::addAll);
      }

      // A null authAccount skips the check, and acting on one's own account needs no ACL;
      // otherwise the caller must be allowed to modify the target account's status.
      if(authAccount != null &&
        !authAccount.equals(account) &&
        !mAclAccessManager.canModifyAccountStatus(authAccount, account))
      {
        throw new PermissionDenied();
      }

      // A missing domain becomes a NullPointerException here, which the enclosing Try.of captures
      // as a failure.
      final Domain domain = Objects.requireNonNull(mProvisioning.getDomain(account));

      // Only user-supplied passwords are checked against policy; generated ones skip validation.
      if (passwordGenerated == Password.Generated.NON_GENERATED_PASSWORD) {
        final List<PasswordPolicy> pwdPolicy = mPasswordPolicyProvider.getPolicyOptions(
            domain).createPolicies();
        final List<PasswordPolicy> unsatisfiedPolicies = mPasswordValidator.validate(
            plainTextPasswd, pwdPolicy);
        if (!unsatisfiedPolicies.isEmpty()) {
          // All unsatisfied policies are combined, so the error reports every failed rule at once.
          throw new PasswordComplexityError(PasswordPolicy.and(unsatisfiedPolicies));
        }
      }

      final List<Credential> passwords;
      try {
        // Existing credentials are loaded for the duplicate check, and any repository failure is
        // wrapped in GenericError.
        passwords = mCredentialRepository.getCredentialsByUserId(account.getId());
      }
      catch (final Exception e) {
        throw new GenericError(e);
      }

      final Credential.Service[] credentialServices;
      try {
        // With no services given, a text password defaults to EAS and a QR-code password defaults
        // to MobileApp.
        if (services.isEmpty()) {
          credentialServices = !qrCode
            ? new Credential.Service[]{Credential.Service.EAS}
            : new Credential.Service[]{Credential.Service.MobileApp};
        }
        else {
          credentialServices = services.toArray(new Credential.Service[]{});
        }
      }
      catch (final Exception e) {
        return encodeError(new GenericError(e));
      }

      final Credential credential = Credential.fromPlainTextPassword(plainTextPasswd,
          label,
          passwordGenerated
      ).withServices(credentialServices);

      // A credential counts as a duplicate only when an existing one uses the same hashing
      // algorithm and has an equal hash.
      final boolean alreadyExists = ZEUtils.toStream(passwords)
          .filter(it -> it.getAlgorithm().equals(credential.getAlgorithm()))
          .anyMatch(it -> it.getHash().equals(credential.getHash()));
      if (alreadyExists) {
        return encodeError(new CredentialAlreadyDefinedError());
      }
      // Building the QR endpoint needs the domain's public host name. It is resolved before the
      // credential is stored, so DomainMissingPublicHostName leaves nothing behind.
      final String authEndpoint = qrCode ? getAuthEndpoint(domain) : null;
      // Cached authentication is dropped before the write, so later logins are not served from a
      // cache built on the old credential set.
      mCacheAuthenticationMechanismFactory.removeCachedAuthentication(account);
      final Optional<Throwable> addedCredentialsError = mBackupNotifyCredentialRepository.addCredentials(
          account.getId(),
          Collections.singletonList(credential)
      ).toOptionalError();

      if (addedCredentialsError.isPresent()) {
        // When the cause of the failure is an SQLIntegrityConstraintViolationException, the error
        // is reported as a label that already exists. Any other failure falls through to the
        // second branch, which wraps it in GenericError.
        return Try.<ZEPAPIResponse>first(
          Try.cast(addedCredentialsError.get().getCause(), SQLIntegrityConstraintViolationException.class)
            .map(__ -> encodeError(new CredentialLabelAlreadyExistsError(credential.getLabel()))),
          Try.cast(addedCredentialsError.get(), Throwable.class)
            .map(err -> encodeError(new GenericError(err)))
        ).getOrThrow();
      }

      // Both modes return the account name and the plaintext password; only the QR form also
      // carries the single auth endpoint computed earlier.
      if (qrCode) {
        return createSuccessResponse(credential,
            new QRCodeData(AuthMethods.password(),
                new AuthPayload(account.getName(), plainTextPasswd),
              Collections.singletonList(authEndpoint)
            ), soapCompatibility
        );
      } else {
        return createSuccessResponse(credential,
            new TextCodeData(AuthMethods.password(), account.getName(), plainTextPasswd), soapCompatibility);
      }
    });
  }

  /**
   * Resolves the account by name or id, and returns an unknown account as an encoded error rather
   * than throwing. A failed dispatch result is thrown, with GenericError used as the wrapper for
   * errors that are not ZxError.
   */
  public ZEPAPIResponse addCredential(
    final String accountString,
    final String plainTextPasswd,
    final Optional<String> label,
    final boolean qrCode,
    final Account authAccount,
    final Password.Generated passwordGenerated,
    final String[] strServices,
    final boolean soapCompatibility)
    throws ZxError
  {
    final Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountString);
    if (account == null) {
      return encodeError(new UnableToFindAccountError(accountString));
    }

    return commandProxy.dispatch(account,
      () -> onLocal(account, plainTextPasswd, label, qrCode, authAccount, passwordGenerated, strServices,
        soapCompatibility), () -> {
      // The proxied request is rebuilt from parameters. A generated password is not forwarded,
      // so the remote side generates its own. A blank password is dropped as well.
      // soapCompatibility is not forwarded, so proxied calls get the CLI encoding.
      final Container container = new ContainerImpl();
      container.putString("account", accountString);
      if (passwordGenerated == Password.Generated.NON_GENERATED_PASSWORD
        && StringUtils.isNotBlank(plainTextPasswd)) {
        container.putString("password", plainTextPasswd);
      }
      label.ifPresent(l -> container.putString("label", l));
      if (Objects.nonNull(strServices)) {
        container.putListString("services", Arrays.asList(strServices));
      }
      container.putBoolean("qrcode", qrCode);
      return new CommandProxy.ProxyCommandRequest("credential",
        "add", container);
    }).orElseThrow(ZxError.class, GenericError::new);
  }

  private ZEPAPIResponse createSuccessResponse(
      final Credential credential,
      final AddCredentialResponseData responseData,
      final boolean soapCompatibility
  ) {
    return ZEPAPIResponse.success(CORRECTLY_ADDED).setResponse(
        createResponseContainer(credential, responseData, soapCompatibility)
    );
  }

  private String getAuthEndpoint(final Domain domain) throws ZxError {
    final Try<String> hostNameTry = Try.fromOptional(Optional.ofNullable(domain.getPublicHostname()));
    if (hostNameTry.isFailure()) {
      throw new DomainMissingPublicHostName(domain.getName());
    }
    final String hostName = hostNameTry.getOrThrow();
    final String domainProtocol = Optional.ofNullable(domain.getPublicProtocol()).orElse("https");
    final String endpointUrl = domainProtocol + "://" + hostName;
    return mEndpointsAggregator.computeEndpointModuleName("ZxAuth",
        endpointUrl
    );
  }

  /**
   * The boolean picks the SOAP or the CLI encoding of the credential; the login data goes under
   * the key the data object itself supplies.
   */
  private JSONObject createResponseContainer(
      final Credential values,
      final AddCredentialResponseData data,
      final boolean soapCompatibility
  ) {
    final Container container = new ContainerImpl();
    if (soapCompatibility) {
      container.putContainer(LIST_KEY, credentialEncoder.asSoapResponseCompatibility(values));
    } else {
      container.putContainer(LIST_KEY, credentialEncoder.asCLIResponseCompatibility(values));
    }
    container.putContainer(data.getJsonKey(), data.toContainer());
    return new JSONObject(container);
  }
}
