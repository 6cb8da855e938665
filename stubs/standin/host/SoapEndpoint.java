// Stand-in: the host's SOAP endpoint, on loopback, for runs. A SOAP envelope POSTed to /service/soap
// is handed to the handler that an extension registered with the SoapServiceManager under the name
// and namespace of the first element of its Body. That element's attributes, and the text of its
// child elements, are the request's parameters; each child element is also a sub-node. The caller
// logs in with HTTP Basic (account name and password, checked by the stand-in provisioning); a
// handler that needs authentication refuses a request without it (401), one that needs admin
// authentication refuses a non-admin account (403). The answer is an envelope holding the
// handler's response, or a Fault (500) with the message of the error the handler left. Port:
// system property openzal.soap.port (default 7070; 0 picks a free one); ExampleHost starts it.
package standin.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SoapEndpoint implements AutoCloseable
{
  private static final String PATH = "/service/soap";

  private static final String sENVELOPE = "http://www.w3.org/2003/05/soap-envelope";

  private final HttpServer         mServer;
  private final Provisioning       mProvisioning;
  private final SoapServiceManager mSoapServiceManager;

  public SoapEndpoint(int port) throws IOException
  {
    mProvisioning = new ProvisioningImp();
    mSoapServiceManager = new SoapServiceManager();
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext(PATH, this::handle);
    mServer.start();
  }

  public int getPort()
  {
    return mServer.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      if (!"POST".equals(exchange.getRequestMethod()))
      {
        send(exchange, 405, fault("POST only"));
        return;
      }
      Element request;
      try
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        request = firstChild(firstChild(document.getDocumentElement(), "Body"), null);
      }
      catch (Exception e)
      {
        send(exchange, 400, fault("not a SOAP envelope: " + e.getMessage()));
        return;
      }
      if (request == null)
      {
        send(exchange, 400, fault("the Body holds no request"));
        return;
      }
      QName name = new QName(request.getLocalName(), request.getNamespaceURI());
      SoapHandler handler = mSoapServiceManager.getHandler(name);
      if (handler == null)
      {
        send(exchange, 500, fault("unknown document: " + request.getLocalName() + " (" + request.getNamespaceURI() + ")"));
        return;
      }

      Account account = null;
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (authorization != null && authorization.startsWith("Basic "))
      {
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        account = mProvisioning.getAccountByName(credentials[0]);
        try
        {
          if (account == null)
          {
            throw new IllegalArgumentException("no such account " + credentials[0]);
          }
          mProvisioning.authAccountSkippingCustom(account, credentials.length > 1 ? credentials[1] : "", new HashMap<String, Object>(), "soap");
        }
        catch (RuntimeException e)
        {
          send(exchange, 401, fault("authentication failed"));
          return;
        }
      }
      ZimbraContext context = context(request, account == null ? null : account.getId(), exchange);
      if (account == null && handler.needsAuthentication(context))
      {
        send(exchange, 401, fault("authentication required"));
        return;
      }
      if (handler.needsAdminAuthentication(context) && (account == null || !account.isIsAdminAccount()))
      {
        send(exchange, 403, fault("permission denied: admin authentication required"));
        return;
      }

      SoapResponse response = new SoapResponse(new QName(name.getLocalPart().replaceFirst("Request$", "") + "Response", name.getNamespace()));
      ZimbraExceptionContainer error = new ZimbraExceptionContainer();
      handler.handleRequest(context, response, error);
      if (error.getException() != null)
      {
        send(exchange, 500, fault(error.getException().getClass().getSimpleName() + ": " + error.getException().getMessage()));
        return;
      }
      send(exchange, 200, envelope(response.toString()));
    }
    catch (RuntimeException e)
    {
      send(exchange, 500, fault(e.getClass().getSimpleName() + ": " + e.getMessage()));
    }
  }

  private static ZimbraContext context(Element element, String accountId, HttpExchange exchange)
  {
    Map<String, String> parameters = new HashMap<String, String>();
    Map<String, ZimbraContext> subNodes = new HashMap<String, ZimbraContext>();
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
    {
      Node attribute = attributes.item(i);
      if (!"xmlns".equals(attribute.getPrefix()) && !"xmlns".equals(attribute.getNodeName()))
      {
        parameters.put(attribute.getLocalName() == null ? attribute.getNodeName() : attribute.getLocalName(), attribute.getNodeValue());
      }
    }
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child instanceof Element)
      {
        String childName = child.getLocalName() == null ? child.getNodeName() : child.getLocalName();
        parameters.put(childName, child.getTextContent());
        subNodes.put(childName, context((Element) child, accountId, exchange));
      }
    }
    String nodeName = element.getLocalName() == null ? element.getNodeName() : element.getLocalName();
    return new ZimbraContext(nodeName, parameters, subNodes, accountId, accountId,
      exchange.getRemoteAddress().getAddress().getHostAddress(), null);
  }

  private static Element firstChild(Element parent, String localName)
  {
    if (parent == null)
    {
      return null;
    }
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child instanceof Element && (localName == null || localName.equals(child.getLocalName())))
      {
        return (Element) child;
      }
    }
    return null;
  }

  private static String envelope(String body)
  {
    return "<soap:Envelope xmlns:soap=\"" + sENVELOPE + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
  }

  private static String fault(String reason)
  {
    String text = reason == null ? "" : reason.replace("&", "&amp;").replace("<", "&lt;");
    return envelope("<soap:Fault><soap:Reason><soap:Text>" + text + "</soap:Text></soap:Reason></soap:Fault>");
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  @Override
  public void close()
  {
    mServer.stop(0);
  }
}
