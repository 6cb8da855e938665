/*
 * Stand-in for the host mail server's ZAL layer: SoapServiceManager, where extensions register
 * their SOAP services, and wrap the server's own SOAP handlers. What is registered is kept for the
 * whole process; getHandler and getOverridenHandlers find what a request of a name is handed to.
 */
package org.openzal.zal.soap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoapServiceManager
{
  private static final Map<QName, SoapHandler> sHandlers = new ConcurrentHashMap<QName, SoapHandler>();
  private static final List<OverridenSoapService> sOverridingServices = new CopyOnWriteArrayList<OverridenSoapService>();

  public void register(SoapService service)
  {
    sHandlers.putAll(service.getServices());
  }

  public void unregister(SoapService service)
  {
    for (Map.Entry<QName, ? extends SoapHandler> handler : service.getServices().entrySet())
    {
      sHandlers.remove(handler.getKey(), handler.getValue());
    }
  }

  public void overrideZimbraHandler(OverridenSoapService service)
  {
    sOverridingServices.add(service);
  }

  public void restoreZimbraHandlers(OverridenSoapService service)
  {
    sOverridingServices.remove(service);
  }

  /*
   * The registered handler of the request; null where none is registered.
   */
  public SoapHandler getHandler(QName request)
  {
    return sHandlers.get(request);
  }

  /*
   * What each wrapping service runs around the server's own handler of the request.
   */
  public List<OverridenSoapHandler> getOverridenHandlers(QName request)
  {
    List<OverridenSoapHandler> handlers = new ArrayList<OverridenSoapHandler>();
    for (OverridenSoapService service : sOverridingServices)
    {
      OverridenSoapHandler handler = service.getServices().get(request);
      if (handler != null)
      {
        handlers.add(handler);
      }
    }
    return handlers;
  }
}
