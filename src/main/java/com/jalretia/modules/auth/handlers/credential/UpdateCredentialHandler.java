/*
 * Updates a stored credential of an account. handle reads the account, the password id and an
 * optional label, enabled flag and services, then passes them to updateCredential.
 * updateCredential resolves the account and gives CommandProxy two things: a local action
 * (onLocal) and a builder that packs the same values into a "credential"/"update" proxy request.
 * onLocal checks that the caller may modify the target account and writes the changes through the
 * notifying repository. It then clears the account's cached authentication and answers with the
 * credential re-read and encoded under "values".
 */
package com.jalretia.modules.auth.handlers.credential;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.handlers.CommandProxy;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.mechanism.as.engine.CacheAuthenticationMechanismFactory;
import com.jalretia.modules.auth.repository.BackupNotifyCredentialRepository;
import com.jalretia.modules.auth.repository.ICredentialRepository;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.jooq.exception.DataAccessException;
import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class UpdateCredentialHandler extends KeyedZEPAPIHandler
{
  /**
   * Both templates are filled with the password id, for example "Credential abc updated".
   */
  private static final String UPDATE_CREDENTIAL_TEMPLATE     = "Credential %s updated";
  private static final String CREDENTIAL_NOT_EXISTS_TEMPLATE = "Credential %s does not exists";
  private static final String NOTHING_TO_DO                  = "Nothing to do";

  private final Provisioning                       provisioning;
  private final ACLAccessManager                   aclAccessManager;
  private final CacheAuthenticationMechanismFactory
                                                   cacheAuthenticationMechanismFactory;
  private final Credential.Encoder                 credentialEncoder;
  /**
   * Writes go through backupNotifyCredentialRepository, while the updated credential is read back
   * through this repository.
   */
  private final ICredentialRepository              credentialRepository;
  private final BackupNotifyCredentialRepository   backupNotifyCredentialRepository;
  private final CommandProxy                       commandProxy;

  @Inject
  public UpdateCredentialHandler(
    Provisioning provisioning,
    BackupNotifyCredentialRepository backupNotifyCredentialRepository,
    ACLAccessManager aclAccessManager,
    CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory,
    Credential.Encoder credentialEncoder,
    ICredentialRepository credentialRepository,
    CommandProxy commandProxy
  )
  {
    // The key "update" is the same action name that the proxied request carries in
    // updateCredential.
    super( "update" );
    this.provisioning = provisioning;
    this.backupNotifyCredentialRepository = backupNotifyCredentialRepository;
    this.aclAccessManager = aclAccessManager;
    this.cacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
    this.credentialEncoder = credentialEncoder;
    this.credentialRepository = credentialRepository;
    this.commandProxy = commandProxy;
  }

  /**
   * Update an existing credential.
   * <p>
   * Required parameters:
   * <ul>
   *   <li>account name or id</li>
   *   <li>password id</li>
   * </ul>
   * <p>
   * Optional parameters:
   * <ul>
   *   <li>label</li>
   *   <li>enabled</li>
   *   <li>services</li>
   * </ul>
   * <p>
   * If the credential does not exist, the response is not ok.
   * <p>
   * If no optional parameter is given, there is nothing to do and the response is not ok.
   *
   * @param context ZEPAPIContext(
   *                  account - required
   *                  password_id - required
   *                  label - optional
   *                  enabled - optional
   *                  services - optional
   *                )
   * @return ZEPAPIResponse(
   *           values {</br>
   *             encoded updated credential</br>
   *           }</br>
   *         )
   * @throws ZxError
   * */
  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    String accountString = context.getParameter( "account" );
    String passwordId = context.getParameter( "password_id" );
    // The null default turns a missing label into an empty Optional.
    Optional<String> label = Optional.ofNullable( context.getParameter( "label", null ) );
    // enabled stays empty unless the parameter is sent, so a missing flag is kept apart from an
    // explicit false.
    Optional<Boolean> enabled = Optional.empty();
    if( context.containsParameter( "enabled" ) ) {
      enabled = Optional.of( context.getBoolean( "enabled" ) );
    }
    // services stays null when the parameter is absent; onLocal and the proxy builder both test
    // for null to decide whether services were given.
    String[] services = null;
    if( context.containsParameter( "services" ) ) {
      services = context.getArray( "services" );
    }

    return updateCredential( accountString, passwordId, label, enabled, services, context.getAuthAccount() );
  }

  @Override
  public boolean allowDelegatedAdmin( ZEPAPIContext context )
  {
    // Delegated admins may call this handler, and onLocal checks per request through
    // aclAccessManager whether they may touch the target account.
    return true;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }

  private Try<ZEPAPIResponse> onLocal(
    Account account,
    String passwordId,
    Optional<String> label,
    Optional<Boolean> enabled,
    String[] strServices,
    Account authAccount
  )
  {
    return Try.of( () -> {
      ZEPAPIResponse resp = new ZEPAPIResponse();

      // The permission check runs only when there is a caller and the caller is a different
      // account from the target. A null authAccount or a self-update skips it.
      if( Objects.nonNull( authAccount ) ) {
        /* can we update it */
        if( !account.equals( authAccount ) ) {
          if( !aclAccessManager.canModifyAccountStatus( authAccount, account ) ) {
            throw new PermissionDenied();
          }
        }
      }

      try
      {
        // At least one of enabled, label or services must be supplied, or the answer is "Nothing
        // to do" with ok false and nothing is written. A non-null but empty services array still
        // counts as supplied.
        if( enabled.isPresent() ||
            label.isPresent() ||
            Objects.nonNull( strServices ) ) {

          // Each name goes through Credential.Service::fromString into a set, so repeated names
          // collapse: ["a","a"] gives one element. Absent services give an empty set, the same as
          // an empty array.
          final Set<Credential.Service> serviceSet = Objects.nonNull( strServices ) ?
            Arrays.stream( strServices ).map( Credential.Service::fromString )
              .collect( Collectors.toSet() ) :
            Collections.emptySet();

          // A true result leads to the success path; false is reported as the credential not
          // existing.
          if( backupNotifyCredentialRepository.updateCredential(
            account.getId(),
            passwordId,
            enabled,
            label,
            serviceSet
          ) ) {
            // The account's cached authentication is dropped once the stored credential has
            // changed, before the credential is re-read for the response.
            cacheAuthenticationMechanismFactory.removeCachedAuthentication( account );
            resp.setMessage( String.format( UPDATE_CREDENTIAL_TEMPLATE, passwordId ) )
              .setResponse( createResponseContainer(
                buildUpdatedCredential( passwordId, account )
              ) )
              .setOk();
          }
          else {
            resp.setMessage( String.format( CREDENTIAL_NOT_EXISTS_TEMPLATE, passwordId ) )
              .setOk( false );
          }
        }
        else {
          resp.setMessage( NOTHING_TO_DO )
            .setOk( false );
        }
      }
      catch( DataAccessException e )
      {
        // A database failure during the update becomes a GenericError carrying the underlying
        // cause, so the Try fails instead of returning an ok-false response.
        throw new GenericError( e.getCause() );
      }
      return resp;
    } );
  }

  public ZEPAPIResponse updateCredential(
    String accountString,
    String passwordId,
    Optional<String> label,
    Optional<Boolean> enabled,
    String[] strServices,
    Account authAccount
  ) throws ZxError
  {
    // If the account cannot be resolved by name or id, an encoded UnableToFindAccountError is
    // returned and CommandProxy is never called.
    Account account = ZEUtils.getAccountByNameOrId( provisioning, accountString );
    if( account == null ) return encodeError( new UnableToFindAccountError( accountString ) );

    // The Try returned by dispatch is unwrapped with orElseThrow, given ZxError.class and
    // GenericError::new.
    return commandProxy.dispatch(
      account,
      () -> onLocal( account, passwordId, label, enabled, strServices, authAccount ),
      () -> {
        // The proxied request repeats the local values under the same parameter names that handle
        // reads. Optional values are added only when present.
        Container container = new ContainerImpl();
        container.putString( "account", accountString );
        container.putString( "password_id", passwordId );
        label.ifPresent( l -> container.putString( "label", l ) );
        enabled.ifPresent( value -> container.putBoolean( "enabled", value ) );
        if( Objects.nonNull( strServices ) ) {
          // The services array travels as one comma-joined string, so ["a","b"] becomes "a,b".
          container.putString( "services", String.join( ",", strServices ) );
        }

        return new CommandProxy.ProxyCommandRequest( "credential", "update", container );
      }
    )
      .orElseThrow( ZxError.class, GenericError::new );
  }

  private JSONObject createResponseContainer( Credential values )
  {
    final Container container = new ContainerImpl();
    container.putContainer( "values", credentialEncoder.encode( values ) );
    return new JSONObject( container );
  }

  private Credential buildUpdatedCredential( String passwordId, Account account )
    throws SQLException
  {
    // Optional.get throws NoSuchElementException if the credential is missing; onLocal calls this
    // only after the update reported success.
    return credentialRepository.getCredentialById(
      account.getId(),
      passwordId
    ).get();
  }

}
