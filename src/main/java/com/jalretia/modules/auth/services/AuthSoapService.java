/*
 * Exposes the auth client SOAP requests as a non-admin service named "SoapServlet". start
 * registers the service with SoapServiceManager and stop unregisters it. Its handler map routes
 * eleven request QNames in the client namespace: five credential requests go to
 * CredentialClientSoapHandler, and six OTP and two-factor requests go to OTPClientSoapHandler.
 */
package com.jalretia.modules.auth.services;

import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.handlers.soap.CredentialClientSoapHandler;
import com.jalretia.modules.auth.handlers.soap.otp.OTPClientSoapHandler;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapService;
import org.openzal.zal.soap.SoapServiceManager;

@Singleton
public class AuthSoapService implements SoapService, Service
{
  private static final String SERVICE_NAME = "SoapServlet";
  public static final String NAMESPACE = "urn:zimbraSync";
  /**
   * The namespace shared by every request QName that this service maps.
   */
  public static final String CLIENT_NAMESPACE = "urn:jalretiaClient";
  public static final QName ZX_AUTH_LIST_OTP = new QName("ListOTPRequest", CLIENT_NAMESPACE);
  public static final QName ZX_AUTH_GENERATE_OTP = new QName("GenerateOTPRequest", CLIENT_NAMESPACE);
  public static final QName ZX_AUTH_DELETE_OTP = new QName("DeleteOTPRequest", CLIENT_NAMESPACE);
  public static final QName USER_2FA_INFO = new QName("User2FAInfoRequest", CLIENT_NAMESPACE);
  public static final QName GET_ENFORCE_2FA = new QName("GetEnforce2FARequest", CLIENT_NAMESPACE);
  public static final QName SET_ENFORCE_2FA = new QName("SetEnforce2FARequest", CLIENT_NAMESPACE);
  public static final QName ZX_AUTH_GET_CREDENTIAL = new QName("GetCredentialRequest", CLIENT_NAMESPACE);
  public static final QName ZX_AUTH_LIST_CREDENTIAL = new QName("ListCredentialsRequest", CLIENT_NAMESPACE);
  public static final QName ZX_AUTH_ADD_CREDENTIAL = new QName("AddCredentialRequest", CLIENT_NAMESPACE);
  public static final QName ZX_AUTH_REMOVE_CREDENTIAL = new QName("RemoveCredentialRequest", CLIENT_NAMESPACE);
  public static final QName ZX_AUTH_UPDATE_CREDENTIAL = new QName("UpdateCredentialRequest", CLIENT_NAMESPACE);
  private final SoapServiceManager soapServiceManager;
  /**
   * Filled once in the constructor and returned as is by getServices, so every caller sees the
   * same map.
   */
  private final Map<QName, SoapHandler> handlerMap;

  @Inject
  public AuthSoapService(
    final OTPClientSoapHandler otpClientSoapHandler,
    SoapServiceManager soapServiceManager,
    CredentialClientSoapHandler credentialClientSoapHandler
  )
  {
    this.soapServiceManager = soapServiceManager;
    this.handlerMap = new HashMap<>(9);
    // One handler instance serves all five credential requests.
    this.handlerMap.put(ZX_AUTH_GET_CREDENTIAL, credentialClientSoapHandler);
    this.handlerMap.put(ZX_AUTH_LIST_CREDENTIAL, credentialClientSoapHandler);
    this.handlerMap.put(ZX_AUTH_ADD_CREDENTIAL, credentialClientSoapHandler);
    this.handlerMap.put(ZX_AUTH_REMOVE_CREDENTIAL, credentialClientSoapHandler);
    this.handlerMap.put(ZX_AUTH_UPDATE_CREDENTIAL, credentialClientSoapHandler);
    // The OTP handler serves the three OTP requests and the three two-factor info and enforcement
    // requests.
    this.handlerMap.put(ZX_AUTH_LIST_OTP, otpClientSoapHandler);
    this.handlerMap.put(ZX_AUTH_GENERATE_OTP, otpClientSoapHandler);
    this.handlerMap.put(ZX_AUTH_DELETE_OTP, otpClientSoapHandler);
    this.handlerMap.put(USER_2FA_INFO, otpClientSoapHandler);
    this.handlerMap.put(GET_ENFORCE_2FA, otpClientSoapHandler);
    this.handlerMap.put(SET_ENFORCE_2FA, otpClientSoapHandler);
  }

  @Override
  public Map<QName, ? extends SoapHandler> getServices()
  {
    return this.handlerMap;
  }

  @Override
  public String getServiceName()
  {
    return AuthSoapService.SERVICE_NAME;
  }

  @Override
  public boolean isAdminService()
  {
    // false marks these requests as user-side rather than admin.
    return false;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // Registration passes this object, so the manager reads the service name and handler map from
    // the methods above.
    this.soapServiceManager.register(this);
  }

  @Override
  public void stop()
  {
    // Unregisters the same instance that start registered.
    this.soapServiceManager.unregister(this);
  }
}
