/*
 * Answers the web client's credential requests by matching the SOAP node name against the auth
 * service's request names and calling the list, add, delete or update handler. handleRequest
 * resolves the target and authenticated accounts, delegates to handle, and stores the reply's
 * string form under "response" in an element named after the request. A ZxError from handle
 * becomes an error reply. A ZimbraException from the account lookup goes to the exception
 * container, and no value is set.
 */
package com.jalretia.modules.auth.handlers.soap;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.entities.Password;
import com.jalretia.modules.auth.handlers.credential.AddCredentialHandler;
import com.jalretia.modules.auth.handlers.credential.DeleteCredentialHandler;
import com.jalretia.modules.auth.handlers.credential.ListCredentialsHandler;
import com.jalretia.modules.auth.handlers.credential.UpdateCredentialHandler;
import com.jalretia.modules.auth.services.AuthSoapService;
import com.tordara.jalretia.lib.log.ZELog;

import java.security.SecureRandom;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.RandomStringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

/**
 * The web client's own credential (application password) requests: get, list, add, remove and
 * update, on the target account of the SOAP request, acting as its authenticated account. The
 * answer is the credential handlers' reply, in their SOAP encoding, under "response".
 */
@Singleton
public class CredentialClientSoapHandler implements SoapHandler
{
  /**
   * Lengths of generated passwords: 12 characters normally, 128 when a QR code is requested.
   */
  private static final int PASSWORD_LENGTH         = 12;
  private static final int QR_CODE_PASSWORD_LENGTH = 128;

  private final Provisioning            mProvisioning;
  private final AddCredentialHandler    mAddCredentialHandler;
  private final ListCredentialsHandler  mListCredentialsHandler;
  private final DeleteCredentialHandler mDeleteCredentialHandler;
  private final UpdateCredentialHandler mUpdateCredentialHandler;

  @Inject
  public CredentialClientSoapHandler(
    Provisioning provisioning,
    AddCredentialHandler addCredentialHandler,
    ListCredentialsHandler listCredentialsHandler,
    DeleteCredentialHandler deleteCredentialHandler,
    UpdateCredentialHandler updateCredentialHandler
  )
  {
    mProvisioning = provisioning;
    mAddCredentialHandler = addCredentialHandler;
    mListCredentialsHandler = listCredentialsHandler;
    mDeleteCredentialHandler = deleteCredentialHandler;
    mUpdateCredentialHandler = updateCredentialHandler;
  }

  /**
   * Any authenticated user may call these requests, with no admin rights needed; the account acted
   * on is the request's target.
   */
  @Override
  public boolean needsAdminAuthentication(ZimbraContext context)
  {
    return false;
  }

  @Override
  public boolean needsAuthentication(ZimbraContext context)
  {
    return true;
  }

  @Override
  public void handleRequest(
    ZimbraContext context,
    SoapResponse soapResponse,
    ZimbraExceptionContainer zimbraExceptionContainer)
  {
    final String request = context.getNodeName();
    // The response name is the request name with a trailing "Request" replaced, so "XRequest"
    // becomes "XResponse"; a name without that suffix is kept as it is.
    soapResponse.setQName(new QName(request.replaceFirst("Request$", "Response"), AuthSoapService.CLIENT_NAMESPACE));
    try
    {
      final Account account = mProvisioning.getAccountById(context.getTargetAccountId());
      final Account authAccount = mProvisioning.getAccountById(context.getAuthenticatedAccontId());
      ZEPAPIResponse response;
      try
      {
        // A failed credential operation is logged with the target account's name and is still
        // answered, so the client sees the error inside a normal response.
        response = handle(request, context, account, authAccount);
      }
      catch (ZxError error)
      {
        ZELog.auth.warn(request + " of " + account.getName() + " failed: " + error.getMessage());
        response = ZEPAPIResponse.fromError(error);
      }
      soapResponse.setValue("response", response.toString());
    }
    catch (ZimbraException ex)
    {
      zimbraExceptionContainer.setException(ex);
    }
  }

  private ZEPAPIResponse handle(String request, ZimbraContext context, Account account, Account authAccount)
    throws ZxError
  {
    final String id = context.getParameter("id", null);
    final Optional<String> label = Optional.ofNullable(context.getParameter("label", null));
    final String services = context.getParameter("services", null);
    // Services arrive as one comma-separated string, so "a,b" gives two entries; an absent or
    // empty string yields null rather than an empty array.
    final String[] serviceArray = services == null || services.isEmpty() ? null : services.split(",");

    if (AuthSoapService.ZX_AUTH_LIST_CREDENTIAL.getLocalPart().equals(request))
    {
      // Read requests work by account id and wrap any exception, checked or not, in GenericError,
      // so handleRequest reports it as an error reply.
      try
      {
        return ZEPAPIResponse.success(new JSONObject()
          .put(ListCredentialsHandler.VALUES_KEY, mListCredentialsHandler.getCredentialsForSoap(account.getId())));
      }
      catch (Exception e)
      {
        throw new GenericError(e);
      }
    }
    if (AuthSoapService.ZX_AUTH_GET_CREDENTIAL.getLocalPart().equals(request))
    {
      try
      {
        // An unknown id gives a failure reply naming the id and the account, not an error.
        return mListCredentialsHandler.getCredentialById(account.getId(), id)
          .map(ZEPAPIResponse::success)
          .orElseGet(() -> ZEPAPIResponse.fail("No credential " + id + " for " + account.getName()));
      }
      catch (Exception e)
      {
        throw new GenericError(e);
      }
    }
    if (AuthSoapService.ZX_AUTH_ADD_CREDENTIAL.getLocalPart().equals(request))
    {
      final String password = context.getParameter("password", null);
      // Only "true", in any letter case, enables QR mode; any other value, including an absent
      // parameter, is false.
      final boolean qrCode = Boolean.parseBoolean(context.getParameter("qrcode", "false"));
      // An absent or empty password means one is generated from letters and digits with
      // SecureRandom, and the credential is marked as generated.
      final boolean generated = password == null || password.isEmpty();
      final String plainTextPassword = generated
        ? RandomStringUtils.random(qrCode ? QR_CODE_PASSWORD_LENGTH : PASSWORD_LENGTH, 0, 0, true, true, null, new SecureRandom())
        : password;
      // Write requests pass the account name rather than its id, with the authenticated account as
      // the one acting. Their ZxErrors reach handleRequest unwrapped.
      return mAddCredentialHandler.addCredential(account.getName(), plainTextPassword, label, qrCode, authAccount,
        generated ? Password.Generated.GENERATED_PASSWORD : Password.Generated.NON_GENERATED_PASSWORD,
        serviceArray, true);
    }
    if (AuthSoapService.ZX_AUTH_REMOVE_CREDENTIAL.getLocalPart().equals(request))
    {
      return mDeleteCredentialHandler.deleteCredential(account.getName(), id, authAccount);
    }
    if (AuthSoapService.ZX_AUTH_UPDATE_CREDENTIAL.getLocalPart().equals(request))
    {
      final String enabled = context.getParameter("enabled", null);
      // An absent "enabled" gives an empty Optional; any value other than "true" (in any case) is
      // read as false.
      return mUpdateCredentialHandler.updateCredential(account.getName(), id, label,
        enabled == null ? Optional.<Boolean>empty() : Optional.of(Boolean.parseBoolean(enabled)), serviceArray, authAccount);
    }
    // A node name that matches no known request is answered with a failure reply, not an error.
    return ZEPAPIResponse.fail("Unknown request " + request);
  }
}
