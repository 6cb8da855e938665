/*
 * Handles the list-credential command and offers helpers that return an account's credentials as
 * JSON. getCredentials(accountString, authAccount) resolves the account and lets CommandProxy run
 * onLocal or forward a request carrying only the account. onLocal checks permission and then
 * builds the CLI-encoded array. The CLI, SOAP and by-id helpers all read through
 * mCredentialRepository. The two array helpers share one routine that maps each credential through
 * an encoder to a JSON string and parses it back into a JSONObject.
 */
package com.jalretia.modules.auth.handlers.credential;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.handlers.CommandProxy;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.repository.ICredentialRepository;

import java.sql.SQLException;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class ListCredentialsHandler extends KeyedZEPAPIHandler
{

  /**
   * Key under which the credential array is returned in a non-empty success response.
   */
  public static final String VALUES_KEY = "values";

  private final Provisioning                    mProvisioning;
  private final ACLAccessManager                mAclAccessManager;
  private final Credential.Encoder      credentialEncoder;
  private final ICredentialRepository           mCredentialRepository;
  private final CommandProxy commandProxy;

  @Inject
  public ListCredentialsHandler(
      Provisioning                          provisioning,
      ICredentialRepository                 credentialRepository,
      ACLAccessManager                      aclAccessManager,
      Credential.Encoder credentialEncoder, CommandProxy commandProxy)
  {
    super("list");
    mCredentialRepository = credentialRepository;
    mProvisioning = provisioning;
    mAclAccessManager = aclAccessManager;
    this.credentialEncoder = credentialEncoder;
    this.commandProxy = commandProxy;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    final String accountString = context.getParameter("account");

    return getCredentials(accountString, context.getAuthAccount());
  }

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
   * Public, so callers can list credentials without CommandProxy; the same permission rule as add
   * and delete applies, where a null authAccount or the account itself passes.
   */
  public Try<ZEPAPIResponse> onLocal(final Account account, final Account authAccount)
  {
    return Try.of(() -> {
      if(authAccount != null &&
        !authAccount.equals(account) &&
        !mAclAccessManager.canModifyAccountStatus(authAccount, account))
      {
        throw new PermissionDenied();
      }

      try
      {
        JSONArray array = getCredentialsForCLI(account.getId());
        // An account with no credentials gets a plain success message naming the product and
        // account, not an empty values array.
        if (array.isEmpty()) {
          return ZEPAPIResponse.success(ModuleName.AUTH.getCommercialName() + " credentials not set for " + account
              .getName()
          );
        }
        JSONObject message = new JSONObject();
        message.put(VALUES_KEY, array);
        return ZEPAPIResponse.success(message);
      }
      catch(final SQLException throwable)
      {
        throw new GenericError(throwable);
      }
    });
  }

  public ZEPAPIResponse getCredentials(String accountString, Account authAccount) throws ZxError {

    final Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountString);
    if(account == null)
    {
      // An unknown account is returned as an encoded error rather than thrown.
      return encodeError(new UnableToFindAccountError(accountString));
    }

    return commandProxy.dispatch(account,
            () -> onLocal(account, authAccount),
            () -> {
              final Container container = new ContainerImpl();
              container.putString("account", accountString);
              return new CommandProxy.ProxyCommandRequest("credential",
                      "list", container);
            })
            .orElseThrow(ZxError.class, GenericError::new)
            ;
  }

  /**
   * Loads the account's credentials and encodes each one with credentialMapper, then parses the
   * string back into a JSONObject. A parse failure is logged as a warning and gives null for that
   * credential instead of an object.
   */
  public JSONArray getCredentials(
    final String accountId, final Function<Credential, String> credentialMapper)
    throws SQLException
  {
    final JSONArray array = new JSONArray();
    final Stream<Credential> credentials = ZEUtils.toStream(
        mCredentialRepository.getCredentialsByUserId(accountId)
    );
    array.addAll(credentials.map(credential -> {
      try
      {
        return JSONObject.fromString(credentialMapper.apply(credential));
      }
      catch (JSONException e)
      {
        ZELog.auth.warn(Utils.exceptionToString(e));
      }
      return null;
    }).collect(Collectors.toList()));

    return array;
  }

  public JSONArray getCredentialsForCLI(final String accountId)
    throws SQLException
  {
    // CLI encoding, as used by onLocal for the list command.
    return getCredentials(accountId,
        credential -> credentialEncoder.asCLIResponseCompatibility(credential).toJsonString());
  }

  public JSONArray getCredentialsForSoap(final String accountId)
    throws SQLException
  {
    // Same as getCredentialsForCLI, but uses the SOAP encoding of each credential.
    return getCredentials(accountId, credential -> credentialEncoder.asSoapResponseCompatibility(credential).toJsonString());
  }

  /**
   * Empty when the repository finds no matching credential; otherwise the credential's default
   * encoding wrapped in a JSONObject.
   */
  public Optional<JSONObject> getCredentialById(final String accountId, final String userId) throws SQLException {
    return mCredentialRepository
        .getCredentialById(accountId, userId)
        .map(credential -> new JSONObject(credentialEncoder.encode(credential)));
  }
}
