/*
 * Bridges admin SOAP calls into the public API manager. A request to the one registered handler is
 * matched to its authenticated account. Its parameters, plus the caller IP, are wrapped in a
 * ZEPAPIContext together with the account's admin and delegated-admin flags. The manager's
 * response is written as text into the "content" value. start registers the object with the SOAP
 * service manager and stop unregisters it, so the handler can only be reached between those two
 * calls.
 */
package com.jalretia.lib.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapService;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

/**
 * Exposes the public API as one admin SOAP handler named "jalretia" in the urn:zimbraAdmin
 * namespace. It registers itself with the SOAP service manager on start and unregisters on stop.
 */
public class JalretiaSoapBackend implements SoapService,SoapHandler,Service {
    private final PublicAPIManager mPAPIManager;
    private final Provisioning mProvisioning;
    private final SoapServiceManager mSoapServiceManager;

    private static final String ServiceName = "AdminServlet";
    private static final String sNameSpace = "urn:zimbraAdmin";
    private static final String sJalretiaName = "jalretia";

    @Inject
    public JalretiaSoapBackend(
            PublicAPIManager papiManager,
            Provisioning provisioning,
            SoapServiceManager soapServiceManager)
    {
        mPAPIManager = papiManager;
        mProvisioning = provisioning;
        mSoapServiceManager = soapServiceManager;
    }

    /**
     * Builds a one-entry map, hence the initial capacity of 1, that binds the QName ("jalretia",
     * "urn:zimbraAdmin") to this same instance, which acts as both the service and its only
     * handler.
     */
    public Map<QName, SoapHandler> getServices() {
        final Map<QName,SoapHandler> soapHandlerMap = new HashMap<>(1);
        soapHandlerMap.put(new QName(sJalretiaName, sNameSpace), this);
        return soapHandlerMap;
    }

    public String getServiceName()
    {
        return ServiceName;
    }

    public boolean isAdminService()
    {
        return true;
    }

    /**
     * There are two failure paths. If the account lookup throws, the exception goes into the
     * container and no content is set. Any exception while building the context or running the
     * request is logged and turned into an error response, so content is still written.
     */
    public void handleRequest(
            final ZimbraContext context,
            final SoapResponse soapResponse,
            ZimbraExceptionContainer zimbraExceptionContainer)
    {
        Account account;
        try {
            account = mProvisioning.getAccountById(context.getAuthenticatedAccontId());
        }
        catch (Exception e) {
            zimbraExceptionContainer.setException(e);
            return;
        }

        Map<String, String> newMap = context.getParameterMap();
        // Puts the caller IP into the parameter map under "requestIp" before the context is built,
        // so handlers read it like any other parameter; a sent parameter of that name is
        // overwritten.
        newMap.put("requestIp", context.getRequesterIp());
        // module and action are read from the same map, so they also reach the handler inside the
        // parameters.
        final String module = newMap.get("module");
        final String action = newMap.get("action");
        ZEPAPIResponse resp;
        try {
            boolean isAdmin = account.isIsAdminAccount();
            boolean isDelegatedAdmin = account.isIsDelegatedAdminAccount();
            ZEPAPIContext papiContext = new ZEPAPIContext("SOAP",
                    module,
                    action,
                    newMap, null,
                    true,
                    isAdmin,
                    isDelegatedAdmin,
                    account,
                    mProvisioning);
            resp = mPAPIManager.execPAPIRequest(papiContext);
        }
        catch (Exception exception) {
            ZELog.core.info("Exception: "+ZEUtils.exceptionToString(exception));
            resp = ZEPAPIResponse.fromException(exception);
        }

        // Successful and failed results leave by the same path, serialized with toString into one
        // "content" value.
        soapResponse.setValue("content", resp.toString());
    }

    /**
     * Both authentication checks return true whatever the context holds, so no request is exempted
     * because of its content.
     */
    @Override
    public boolean needsAdminAuthentication(ZimbraContext context) {
        return true;
    }

    @Override
    public boolean needsAuthentication(ZimbraContext context) {
        return true;
    }

    @Override
    public void start() throws ServiceStartException {
        mSoapServiceManager.register(this);
    }

    @Override
    public void stop() {
        mSoapServiceManager.unregister(this);
    }
}
