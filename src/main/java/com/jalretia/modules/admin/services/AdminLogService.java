/*
 * Redirects a fixed set of admin SOAP requests in the urn:zimbraAdmin namespace to logging
 * handlers while the service runs. The constructor stores its collaborators and then builds a map
 * from request QName to handler. Five requests use injected handler instances. The rest get a
 * handler from AdminProxyFactory, built from the request name and two information extractors.
 * start hands this service to SoapServiceManager to override the Zimbra handlers, stop asks it to
 * restore them, and getServices exposes the map that was built once in the constructor.
 */
package com.jalretia.modules.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.proxies.AdditionalInformationExtractor;
import com.jalretia.modules.admin.proxies.AdminProxyFactory;
import com.jalretia.modules.admin.proxies.EmptyAdditionalInformationExtractor;
import com.jalretia.modules.admin.proxies.ZxAddAccountAlias;
import com.jalretia.modules.admin.proxies.ZxAddDistributionListAlias;
import com.jalretia.modules.admin.proxies.ZxAddDistributionListMember;
import com.jalretia.modules.admin.proxies.ZxAuthRequest;
import com.jalretia.modules.admin.proxies.ZxCreateAccount;
import com.jalretia.modules.admin.proxies.ZxCreateCos;
import com.jalretia.modules.admin.proxies.ZxCreateDomain;
import com.jalretia.modules.admin.proxies.ZxCreateVolume;
import com.jalretia.modules.admin.proxies.ZxCreateZimlet;
import com.jalretia.modules.admin.proxies.ZxDelegateAuth;
import com.jalretia.modules.admin.proxies.ZxDeleteAccount;
import com.jalretia.modules.admin.proxies.ZxDeleteCalendarResource;
import com.jalretia.modules.admin.proxies.ZxDeleteCos;
import com.jalretia.modules.admin.proxies.ZxDeleteDistributionList;
import com.jalretia.modules.admin.proxies.ZxDeleteDomain;
import com.jalretia.modules.admin.proxies.ZxDeleteVolume;
import com.jalretia.modules.admin.proxies.ZxDeployZimlet;
import com.jalretia.modules.admin.proxies.ZxGrantRight;
import com.jalretia.modules.admin.proxies.ZxModifyAccount;
import com.jalretia.modules.admin.proxies.ZxModifyCalendarResource;
import com.jalretia.modules.admin.proxies.ZxModifyConfig;
import com.jalretia.modules.admin.proxies.ZxModifyCos;
import com.jalretia.modules.admin.proxies.ZxModifyDistributionList;
import com.jalretia.modules.admin.proxies.ZxModifyDomain;
import com.jalretia.modules.admin.proxies.ZxModifyVolume;
import com.jalretia.modules.admin.proxies.ZxRemoveAccountAlias;
import com.jalretia.modules.admin.proxies.ZxRemoveDistributionListAlias;
import com.jalretia.modules.admin.proxies.ZxRemoveDistributionListMember;
import com.jalretia.modules.admin.proxies.ZxRenameAccount;
import com.jalretia.modules.admin.proxies.ZxRenameCalendarResource;
import com.jalretia.modules.admin.proxies.ZxRenameCos;
import com.jalretia.modules.admin.proxies.ZxRenameDistributionList;
import com.jalretia.modules.admin.proxies.ZxRevokeRight;
import com.jalretia.modules.admin.proxies.ZxSetCurrentVolume;
import com.jalretia.modules.admin.proxies.ZxSetPassword;
import com.jalretia.modules.admin.proxies.ZxUndeployZimlet;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.OverridenSoapHandler;
import org.openzal.zal.soap.OverridenSoapService;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapServiceManager;

/**
 * Guice keeps one instance, so the handler map is built once per injector.
 */
@Singleton
public class AdminLogService implements OverridenSoapService,Service
{
  private final Provisioning                                           mProvisioning;
  private final ZxAdminActivityLogger                                  mAdminActivityLogger;
  private final SoapServiceManager                                     mSoapServiceManager;
  private final AdminProxyFactory                                      mAdminProxyFactory;

  /**
   * These five handlers come from injection and go into the map as they are, without
   * AdminProxyFactory.
   */
  private final ZxCreateAccount                                        mZxCreateAccount;
  private final ZxDeleteCos                                            mZxDeleteCos;
  private final ZxDelegateAuth                                         mZxDelegateAuth;
  private final ZxAuthRequest                                          mZxAuthRequest;
  private final ZxDeployZimlet                                         mZxDeployZimlet;
  /**
   * Fills whichever extractor slot an addHandler overload is not given.
   */
  private final EmptyAdditionalInformationExtractor                    mStubInformationExtractor;

  /**
   * Keys are built by qname, so a lookup must use the same name and NAMESPACE_STR to find a
   * handler.
   */
  private final HashMap<QName,OverridenSoapHandler>                    mHandlers;

  public static final  String                                          NAMESPACE_STR = "urn:zimbraAdmin";

  /**
   * All field assignments must finish before createHandlers, which reads mAdminProxyFactory,
   * mStubInformationExtractor and the five injected handlers; calling it earlier would store null
   * handlers or throw NullPointerException from the factory call.
   */
  @Inject
  public AdminLogService(Provisioning provisioning, ZxAdminActivityLogger adminActivityLogger, SoapServiceManager soapServiceManager, AdminProxyFactory adminProxyFactory, ZxCreateAccount zxCreateAccount, ZxDeleteCos zxDeleteCos, ZxDelegateAuth zxDelegateAuth, ZxAuthRequest zxAuthRequest, ZxDeployZimlet zxDeployZimlet, EmptyAdditionalInformationExtractor stubInformationExtractor)
  {
    mProvisioning = provisioning;
    mAdminActivityLogger = adminActivityLogger;
    mSoapServiceManager = soapServiceManager;
    mAdminProxyFactory = adminProxyFactory;
    mZxCreateAccount = zxCreateAccount;
    mZxDeleteCos = zxDeleteCos;
    mZxDelegateAuth = zxDelegateAuth;
    mZxAuthRequest = zxAuthRequest;
    mZxDeployZimlet = zxDeployZimlet;
    mStubInformationExtractor = stubInformationExtractor;


    // Sized 64 for the roughly fifty requests registered in createHandlers.
    mHandlers = new HashMap<>(64);

    createHandlers();
  }

  /**
   * Passes this whole service to the manager; stop undoes the override with the same instance.
   */
  public void start() throws Service.ServiceStartException
  {
    mSoapServiceManager.overrideZimbraHandler(this);
  }

  public void stop()
  {
    mSoapServiceManager.restoreZimbraHandlers(this);
  }

  /**
   * Pairs a request name with NAMESPACE_STR, e.g. "AuthRequest" becomes the QName of AuthRequest
   * in urn:zimbraAdmin.
   */
  private QName qname(String name)
  {
    return new QName(name,NAMESPACE_STR);
  }

  /**
   * The overloads differ only in which extractor slot they fill: the name alone uses the stub for
   * both, name then extractor sets the additional one, and extractor then name sets the initial
   * one, so argument order, not type, picks the slot.
   */
  private void addHandler(Map<QName, OverridenSoapHandler> handlers, String name)
  {
    addHandler(handlers,name,mStubInformationExtractor,mStubInformationExtractor);
  }

  private void addHandler(Map<QName, OverridenSoapHandler> handlers, String name, AdditionalInformationExtractor additionalInformationExtractor)
  {
    addHandler(handlers,name,mStubInformationExtractor,additionalInformationExtractor);
  }

  private void addHandler(Map<QName, OverridenSoapHandler> handlers, AdditionalInformationExtractor initialInformationExtractor, String name)
  {
    addHandler(handlers,name,initialInformationExtractor,mStubInformationExtractor);
  }

  /**
   * All overloads end here; the factory builds the proxy for the named request, and put replaces
   * any handler already stored under that QName.
   */
  private void addHandler(Map<QName, OverridenSoapHandler> handlers, String name, AdditionalInformationExtractor initialInformationExtractor, AdditionalInformationExtractor additionalInformationExtractor)
  {
    handlers.put(qname(name),mAdminProxyFactory.create(name,initialInformationExtractor,additionalInformationExtractor));
  }

  /**
   * Direct puts come first, then factory-built proxies; because each put overwrites, a request
   * listed twice keeps its last handler, as with ModifyAccountRequest.
   */
  private void createHandlers()
  {
    mHandlers.put(qname("AuthRequest"),mZxAuthRequest);
    mHandlers.put(qname("CreateAccountRequest"),mZxCreateAccount);
    mHandlers.put(qname("DelegateAuthRequest"),mZxDelegateAuth);
    mHandlers.put(qname("DeployZimletRequest"),mZxDeployZimlet);
    mHandlers.put(qname("DeleteCosRequest"),mZxDeleteCos);

    // Delete requests that have an extractor pass it first, filling the initial slot, while the
    // create, modify, rename, alias, member and password requests fill the additional slot.
    addHandler(mHandlers,"ModifyAccountRequest", new ZxModifyAccount());
    addHandler(mHandlers,new ZxDeleteAccount(), "DeleteAccountRequest");
    addHandler(mHandlers,"SetPasswordRequest", new ZxSetPassword());
    addHandler(mHandlers,"AddAccountAliasRequest", new ZxAddAccountAlias());
    addHandler(mHandlers,"RemoveAccountAliasRequest", new ZxRemoveAccountAlias());
    addHandler(mHandlers,"RenameAccountRequest", new ZxRenameAccount());

    addHandler(mHandlers,"CreateDomainRequest", new ZxCreateDomain());
    addHandler(mHandlers,"ModifyDomainRequest", new ZxModifyDomain());
    addHandler(mHandlers,new ZxDeleteDomain(), "DeleteDomainRequest");

    addHandler(mHandlers,"CreateCosRequest", new ZxCreateCos());
    // Name-only entries still get a proxy, with the stub in both extractor slots.
    addHandler(mHandlers,"CopyCosRequest");
    addHandler(mHandlers,"ModifyCosRequest", new ZxModifyCos());
    addHandler(mHandlers,"RenameCosRequest", new ZxRenameCos());

    addHandler(mHandlers,"CreateDistributionListRequest");
    addHandler(mHandlers,"AddDistributionListMemberRequest", new ZxAddDistributionListMember());
    addHandler(mHandlers,"RemoveDistributionListMemberRequest", new ZxRemoveDistributionListMember());
    addHandler(mHandlers,"ModifyDistributionListRequest", new ZxModifyDistributionList());
    addHandler(mHandlers,new ZxDeleteDistributionList(), "DeleteDistributionListRequest");
    addHandler(mHandlers,"AddDistributionListAliasRequest", new ZxAddDistributionListAlias());
    addHandler(mHandlers,"RemoveDistributionListAliasRequest", new ZxRemoveDistributionListAlias());
    addHandler(mHandlers,"RenameDistributionListRequest", new ZxRenameDistributionList());

    addHandler(mHandlers,"ModifyConfigRequest", new ZxModifyConfig());

    addHandler(mHandlers,"CreateVolumeRequest", new ZxCreateVolume());
    addHandler(mHandlers,"ModifyVolumeRequest", new ZxModifyVolume());
    addHandler(mHandlers,new ZxDeleteVolume(), "DeleteVolumeRequest");
    addHandler(mHandlers,"SetCurrentVolumeRequest", new ZxSetCurrentVolume());

    addHandler(mHandlers,"CreateZimletRequest", new ZxCreateZimlet());
    addHandler(mHandlers,"DeleteZimletRequest");
    addHandler(mHandlers,"UndeployZimletRequest", new ZxUndeployZimlet());
    addHandler(mHandlers,"ConfigureZimletRequest");
    addHandler(mHandlers,"ModifyZimletRequest");

    addHandler(mHandlers,"CreateCalendarResourceRequest");
    addHandler(mHandlers,new ZxDeleteCalendarResource(), "DeleteCalendarResourceRequest");
    addHandler(mHandlers,"ModifyCalendarResourceRequest", new ZxModifyCalendarResource());
    addHandler(mHandlers,"RenameCalendarResourceRequest", new ZxRenameCalendarResource());

    addHandler(mHandlers,"AddAccountLoggerRequest");
    addHandler(mHandlers,"RemoveAccountLoggerRequest");

    addHandler(mHandlers,"GrantRightRequest", new ZxGrantRight());
    addHandler(mHandlers,"ModifyDelegatedAdminConstraintsRequest");
    addHandler(mHandlers,"RevokeRightRequest", new ZxRevokeRight());

    // Registers ModifyAccountRequest again with a new ZxModifyAccount; this later put is the
    // handler that stays in the map.
    addHandler(mHandlers,"ModifyAccountRequest", new ZxModifyAccount());
    addHandler(mHandlers,"ResetAllLoggersRequest");

    addHandler(mHandlers,"CreateSystemRetentionPolicyRequest");
    addHandler(mHandlers,"ModifySystemRetentionPolicyRequest");
    addHandler(mHandlers,"DeleteSystemRetentionPolicyRequest");
  }

  /**
   * Returns the live map, not a copy, so a caller's changes show up in this service's own map.
   */
  public Map<QName, OverridenSoapHandler> getServices()
  {
    return mHandlers;
  }

  public String getServiceName()
  {
    return "AdminServlet";
  }

  public boolean isAdminService()
  {
    return true;
  }
}
