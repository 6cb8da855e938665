/*
 * Publishes mobile SOAP operations by mapping request names to handler objects and registering
 * this object with the injected SoapServiceManager. The constructor fills the map once.
 * getServices hands that map to the manager. start and stop register and unregister the same
 * instance. The map holds seven entries: five device-operation requests in the sync namespace
 * share one handler, and two shared-folder-sync requests in the client namespace share another.
 */
package com.jalretia.modules.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.handlers.soap.CredentialClientSoapHandler;
import com.jalretia.modules.mobile.MobileClientSharedFolderSyncSoapHandler;
import com.jalretia.modules.mobile.soap.MobileWebSoapHandler;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapService;
import org.openzal.zal.soap.SoapServiceManager;

@Singleton
public class MobileSoapService implements SoapService, Service {

    /**
     * Name returned by getServiceName, which identifies this service to the manager.
     */
    private static final String sServiceName = "SoapServlet";

    /**
     * Namespace for the device-operation requests and responses below; a request is only matched
     * when both its local name and this namespace agree.
     */
    final public static String NAMESPACE = "urn:zimbraSync";

    public final static QName ZXMOBILE_STATUS_REQUEST = new QName("GetDeviceStatusRequest", NAMESPACE);
    public final static QName ZXMOBILE_STATUS_RESPONSE = new QName("GetDeviceStatusResponse", NAMESPACE);
    public final static QName ZXMOBILE_REMOVE_REQUEST = new QName("RemoveDeviceRequest", NAMESPACE);
    public final static QName ZXMOBILE_REMOVE_RESPONSE = new QName("RemoveDeviceResponse", NAMESPACE);
    public final static QName ZXMOBILE_SUSPEND_REQUEST = new QName("SuspendDeviceRequest", NAMESPACE);
    public final static QName ZXMOBILE_SUSPEND_RESPONSE = new QName("SuspendDeviceResponse", NAMESPACE);
    public final static QName ZXMOBILE_RESUME_REQUEST = new QName("ResumeDeviceRequest", NAMESPACE);
    public final static QName ZXMOBILE_RESUME_RESPONSE = new QName("ResumeDeviceResponse", NAMESPACE);
    public final static QName ZXMOBILE_REMOTE_WIPE_REQUEST = new QName("RemoteWipeRequest", NAMESPACE);
    public final static QName ZXMOBILE_REMOTE_WIPE_RESPONSE = new QName("RemoteWipeResponse", NAMESPACE);

    /**
     * Separate namespace used only by the two shared-folder-sync request names.
     */
    public final static String CLIENT_NAMESPACE = "urn:jalretiaClient";

    public final static QName ZXMOBILE_GET_SHARED_FOLDER_SYNC = new QName("GetSharedFolderSyncRequest", CLIENT_NAMESPACE);
    public final static QName ZXMOBILE_SET_SHARED_FOLDER_SYNC = new QName("SetSharedFolderSyncRequest", CLIENT_NAMESPACE);

    /**
     * Keys are request names only. It is written solely in the constructor and is not changed
     * afterwards.
     */
    private final Map<QName, SoapHandler> mHandlerMap;
    private final SoapServiceManager      mSoapServiceManager;

    @Inject
    public MobileSoapService(
            MobileWebSoapHandler mobileWebSoapHandler,
            CredentialClientSoapHandler credentialClientSoapHandler,
            MobileClientSharedFolderSyncSoapHandler mobileClientSharedFolderSyncSoapHandler,
            SoapServiceManager soapServiceManager
    )
    {
       mSoapServiceManager = soapServiceManager;

       // Seven entries are added below, one per request name.
       mHandlerMap = new HashMap<>(7);

       // All five device-operation requests map to the same handler instance.
       mHandlerMap.put(ZXMOBILE_REMOTE_WIPE_REQUEST, mobileWebSoapHandler);
       mHandlerMap.put(ZXMOBILE_STATUS_REQUEST, mobileWebSoapHandler);
       mHandlerMap.put(ZXMOBILE_REMOVE_REQUEST, mobileWebSoapHandler);
       mHandlerMap.put(ZXMOBILE_SUSPEND_REQUEST, mobileWebSoapHandler);
       mHandlerMap.put(ZXMOBILE_RESUME_REQUEST, mobileWebSoapHandler);

       // Both the get and set shared-folder-sync requests go to the same handler.
       mHandlerMap.put(ZXMOBILE_GET_SHARED_FOLDER_SYNC, mobileClientSharedFolderSyncSoapHandler);
       mHandlerMap.put(ZXMOBILE_SET_SHARED_FOLDER_SYNC, mobileClientSharedFolderSyncSoapHandler);
    }

    @Override
    public Map<QName, ? extends SoapHandler> getServices()
    {
        // Returns the field itself rather than a copy, so the manager sees exactly the seven
        // entries built in the constructor.
        return mHandlerMap;
    }

    @Override
    public String getServiceName()
    {
        return sServiceName;
    }

    @Override
    public boolean isAdminService()
    {
        // Reports this service as a non-admin SOAP service.
        return false;
    }

    @Override
    public void start() throws Service.ServiceStartException {
        // Registers this instance; stop must be given the same instance to undo it.
        mSoapServiceManager.register(this);
    }

    @Override
    public void stop()
    {
        mSoapServiceManager.unregister(this);
    }
}
