/*
 * Dispatches the web client's OTP and 2FA requests by SOAP node name to one handler each, always
 * acting on the request's target account. handleRequest names the response after the request,
 * resolves the account, and stores handle's reply as a string under "response". ZxErrors become
 * logged error replies, and account lookup failures go to the exception container. The list,
 * delete, generate and 2FA-info handlers return Try, which orError unwraps so that their failures
 * take the same ZxError path.
 */
package com.jalretia.modules.auth.handlers.soap.otp;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.cli.policy.Policy2FA;
import com.jalretia.modules.auth.entities.totp.GenerateTotpHandlerRequest;
import com.jalretia.modules.auth.handlers.policy.GetEnforce2FAHandler;
import com.jalretia.modules.auth.handlers.policy.SetEnforce2FAHandler;
import com.jalretia.modules.auth.handlers.policy.User2FAInfoHandler;
import com.jalretia.modules.auth.handlers.totp.DeleteTotpHandler;
import com.jalretia.modules.auth.handlers.totp.GenerateTotpHandler;
import com.jalretia.modules.auth.handlers.totp.ListTotpHandler;
import com.jalretia.modules.auth.services.AuthSoapService;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

/**
 * The web client's own OTP and 2FA requests on the target account of the SOAP request: list,
 * generate and delete its OTPs, read its 2FA state, and read or set its web 2FA enforcement. The
 * answer is the matching handler's reply under "response".
 */
@Singleton
public class OTPClientSoapHandler implements SoapHandler
{
  private final Provisioning        mProvisioning;
  private final ListTotpHandler     mListTotpHandler;
  private final GenerateTotpHandler mGenerateTotpHandler;
  private final DeleteTotpHandler   mDeleteTotpHandler;
  private final User2FAInfoHandler  mUser2FAInfoHandler;
  private final GetEnforce2FAHandler mGetEnforce2FAHandler;
  private final SetEnforce2FAHandler mSetEnforce2FAHandler;

  @Inject
  public OTPClientSoapHandler(
    Provisioning provisioning,
    ListTotpHandler listTotpHandler,
    GenerateTotpHandler generateTotpHandler,
    DeleteTotpHandler deleteTotpHandler,
    User2FAInfoHandler user2FAInfoHandler,
    GetEnforce2FAHandler getEnforce2FAHandler,
    SetEnforce2FAHandler setEnforce2FAHandler
  )
  {
    mProvisioning = provisioning;
    mListTotpHandler = listTotpHandler;
    mGenerateTotpHandler = generateTotpHandler;
    mDeleteTotpHandler = deleteTotpHandler;
    mUser2FAInfoHandler = user2FAInfoHandler;
    mGetEnforce2FAHandler = getEnforce2FAHandler;
    mSetEnforce2FAHandler = setEnforce2FAHandler;
  }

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
    // The trailing "Request" of the node name is swapped for "Response".
    soapResponse.setQName(new QName(request.replaceFirst("Request$", "Response"), AuthSoapService.CLIENT_NAMESPACE));
    try
    {
      final Account account = mProvisioning.getAccountById(context.getTargetAccountId());
      ZEPAPIResponse response;
      try
      {
        response = handle(request, context, account);
      }
      catch (ZxError error)
      {
        // The failure is logged and sent back as an error reply, so once the account is found the
        // client always gets a "response" value.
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

  private ZEPAPIResponse handle(String request, ZimbraContext context, Account account) throws ZxError
  {
    // Optional OTP id for list and delete; when the parameter is absent, the handlers receive
    // Optional.empty().
    final Optional<String> id = Optional.ofNullable(context.getParameter("id", null));
    if (AuthSoapService.ZX_AUTH_LIST_OTP.getLocalPart().equals(request))
    {
      return orError(mListTotpHandler.handle(account, id));
    }
    if (AuthSoapService.ZX_AUTH_DELETE_OTP.getLocalPart().equals(request))
    {
      return orError(mDeleteTotpHandler.handle(account, id));
    }
    if (AuthSoapService.ZX_AUTH_GENERATE_OTP.getLocalPart().equals(request))
    {
      final String pin = context.getParameter("pin", null);
      // Only the account's identity, the optional PIN and the optional label prefix come from the
      // request; every other generation option stays empty. The PIN string is converted to an
      // Integer by the generate handler's getPin, so its parsing rules apply here.
      return orError(mGenerateTotpHandler.handle(new GenerateTotpHandlerRequest(account.getId(), account.getName(),
        account.getDomainName(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), pin == null ? Optional.<Integer>empty() : Optional.of(mGenerateTotpHandler.getPin(pin)),
        Optional.empty(), Optional.empty(), Optional.ofNullable(context.getParameter("labelPrefix", null)))));
    }
    if (AuthSoapService.USER_2FA_INFO.getLocalPart().equals(request))
    {
      return orError(mUser2FAInfoHandler.handle(account));
    }
    if (AuthSoapService.GET_ENFORCE_2FA.getLocalPart().equals(request))
    {
      // The enforcement read and write return their handler's reply directly, without going
      // through orError.
      return mGetEnforce2FAHandler.handle(account);
    }
    if (AuthSoapService.SET_ENFORCE_2FA.getLocalPart().equals(request))
    {
      final Policy2FA policy2FA;
      try
      {
        // A missing "value" parses "" and throws NumberFormatException, which is an
        // IllegalArgumentException. That, or any IllegalArgumentException from
        // Policy2FA.fromValue, becomes a failure reply carrying the exception message.
        policy2FA = Policy2FA.fromValue(Integer.parseInt(context.getParameter("value", "")));
      }
      catch (IllegalArgumentException invalid)
      {
        return ZEPAPIResponse.fail(invalid.getMessage());
      }
      return mSetEnforce2FAHandler.handle(account, policy2FA);
    }
    // Unknown node names get a failure reply rather than an error.
    return ZEPAPIResponse.fail("Unknown request " + request);
  }

  /**
   * Unwraps a Try. A success gives its reply, a ZxError failure is rethrown as it is, and any
   * other failure is wrapped in GenericError before handleRequest turns it into an error reply.
   */
  private static ZEPAPIResponse orError(Try<ZEPAPIResponse> result) throws ZxError
  {
    return result.getOrThrow(err -> err instanceof ZxError ? (ZxError) err : new GenericError(err));
  }
}
