/*
 * Exposes two SOAP request names in the same mail namespace: CreateNewEmptyDocumentRequest is
 * routed to DocumentHandler, and CreateNewDriveEmptyDocumentRequest to DriveDocumentHandler. The
 * map is built once in the constructor and returned as is by getServices, under the service name
 * SoapServlet, as a non-admin service.
 */
package com.jalretia.modules.docs.http;

import com.google.inject.Inject;
import com.jalretia.modules.docs.document.DocumentHandler;
import com.jalretia.modules.docs.document.DriveDocumentHandler;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapService;

public class ZimletSoapService implements SoapService
{
  private final HashMap<QName, SoapHandler> mServicesMap;
  private static final QName sBriefcaseHandlerName = new QName("CreateNewEmptyDocumentRequest", "urn:zimbraMail");
  private static final QName sDriveHandlerName     = new QName("CreateNewDriveEmptyDocumentRequest", "urn:zimbraMail");

  @Inject
  public ZimletSoapService(
    final DocumentHandler documentHandler,
    final DriveDocumentHandler driveDocumentHandler
  )
  {
    // Double-brace initialization creates an anonymous HashMap subclass whose initializer captures
    // the two injected handlers.
    mServicesMap = new HashMap<QName, SoapHandler>()
    {{
      put(sBriefcaseHandlerName, documentHandler);
      put(sDriveHandlerName, driveDocumentHandler);
    }};
  }

  @Override
  public Map<QName, ? extends SoapHandler> getServices()
  {
    return mServicesMap;
  }

  @Override
  public String getServiceName()
  {
    return "SoapServlet";
  }

  @Override
  public boolean isAdminService()
  {
    return false;
  }
}
