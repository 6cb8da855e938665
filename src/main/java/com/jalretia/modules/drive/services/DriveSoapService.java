/*
 * Maps two request names in the Drive namespace to their injected upload operations, and hands
 * this object to SoapServiceManager on start, withdrawing it on stop. getServices, getServiceName
 * and isAdminService return the fixed values that the constructor and the constants set up.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.drive.operations.DriveUploadAttachment;
import com.jalretia.modules.drive.operations.DriveUploadEmailAttachmentAsNodeOperation;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapService;
import org.openzal.zal.soap.SoapServiceManager;

/**
 * Exposes the two Drive upload handlers in the urn:jalretiaDrive namespace under the "SoapServlet"
 * service name, as a non-admin service.
 */
@Singleton
public class DriveSoapService implements SoapService, Service
{
  private static final String sServiceName     = "SoapServlet";
  public static final  String DRIVE_NAMESPACE = "urn:jalretiaDrive";

  /**
   * UPLOAD's local name carries the Request suffix while UPLOAD_ATTACHMENT's does not, so requests
   * must use these exact names.
   */
  public static final QName UPLOAD = new QName("UploadEmailAttachmentAsNodeRequest", DRIVE_NAMESPACE);
  public static final QName UPLOAD_ATTACHMENT = new QName("UploadAttachment", DRIVE_NAMESPACE);

  private final SoapServiceManager mSoapServiceManager;
  private final Map<QName, SoapHandler> mHandlerMap;

  @Inject
  public DriveSoapService (
    SoapServiceManager soapServiceManager,
    DriveUploadEmailAttachmentAsNodeOperation driveUploadEmailAttachmentAsNodeOperation,
    DriveUploadAttachment driveUploadAttachment
  )
  {
    mSoapServiceManager = soapServiceManager;
    // Sized for the two entries put below. This class fills the map once here and never changes it
    // afterwards.
    mHandlerMap = new HashMap<>( 2 );
    mHandlerMap.put( UPLOAD, driveUploadEmailAttachmentAsNodeOperation );
    mHandlerMap.put(UPLOAD_ATTACHMENT,driveUploadAttachment);
  }

  @Override
  public Map<QName, ? extends SoapHandler> getServices()
  {
    // Returns the map itself, not a copy.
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
    return false;
  }

  @Override
  public void start()
    throws ServiceStartException
  {
    mSoapServiceManager.register( this );
  }

  @Override
  public void stop()
  {
    mSoapServiceManager.unregister( this );
  }
}
