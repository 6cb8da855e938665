// Stand-in: the host's SOAP endpoint, on loopback, for runs. A SOAP envelope POSTed to /service/soap
// is handed to the handler that an extension registered with the SoapServiceManager under the name
// and namespace of the first element of its Body. That element's attributes, and the text of its
// child elements, are the request's parameters; each child element is also a sub-node. The caller
// logs in with HTTP Basic (account name and password), or with the cookie a login set
// (ZM_AUTH_TOKEN; ZM_ADMIN_AUTH_TOKEN for urn:zimbraAdmin requests); a handler that needs
// authentication refuses a request without it (401), one that needs admin authentication refuses
// a non-admin account (403). The host's own handling covers only what the stand-in directory does:
// the login, AuthRequest (urn:zimbraAccount, and urn:zimbraAdmin for admins; parameters "account"
// or "name", and "password"), which answers the account's auth token and sets the cookie, and the
// admin's CreateAccountRequest (name, password), ModifyAccountRequest (id) and DeleteAccountRequest
// (id), attributes as <a n="attribute">value</a>. The overrides an extension registered for such a
// request run around it (preHandle, then postHandle or handleFailedRequest); any other request with
// no handler answers "unknown document". A password is checked through the CustomAuth registered
// under <name> when the account's, or else its domain's, zimbraAuthMech is "custom:<name>", else
// against the account's own password. The answer is an envelope holding the handler's response, or
// a Fault (500; 401 for a failed login) with the message of the error the handler left. Port:
// system property openzal.soap.port (default 7070; 0 picks a free one); ExampleHost starts it.
package standin.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.openzal.zal.Account;
import org.openzal.zal.AuthProvider;
import org.openzal.zal.AuthToken;
import org.openzal.zal.CustomAuth;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.soap.OverridenSoapHandler;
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
  private static final String sACCOUNT = "urn:zimbraAccount";
  private static final String sADMIN = "urn:zimbraAdmin";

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
      boolean login = "AuthRequest".equals(name.getLocalPart()) && (sACCOUNT.equals(name.getNamespace()) || sADMIN.equals(name.getNamespace()));
      boolean hostRequest = login || sADMIN.equals(name.getNamespace()) && name.getLocalPart().matches("(Create|Modify|Delete)AccountRequest");
      if (handler == null && !hostRequest)
      {
        send(exchange, 500, fault("unknown document: " + request.getLocalName() + " (" + request.getNamespaceURI() + ")"));
        return;
      }

      Account account = null;
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      String cookie = cookie(exchange, sADMIN.equals(name.getNamespace()) ? "ZM_ADMIN_AUTH_TOKEN" : "ZM_AUTH_TOKEN");
      try
      {
        if (!login && authorization != null && authorization.startsWith("Basic "))
        {
          String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
          account = authenticate(credentials[0], credentials.length > 1 ? credentials[1] : "", exchange);
        }
        else if (!login && cookie != null)
        {
          account = mProvisioning.getAccountById(new AuthProvider().decodeAuthToken(cookie).getAccountId());
        }
      }
      catch (Exception e)
      {
        send(exchange, 401, fault("authentication failed"));
        return;
      }
      ZimbraContext context = context(request, account == null ? null : account.getId(), exchange);
      if (handler == null)
      {
        if (!login && (account == null || !account.isIsAdminAccount()))
        {
          send(exchange, account == null ? 401 : 403, fault("permission denied: admin authentication required"));
          return;
        }
        hostRequest(name, request, context, exchange);
        return;
      }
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

  /*
   * The host's own handling of a request, with the overrides extensions registered for it run
   * around it.
   */
  private void hostRequest(QName name, Element request, ZimbraContext context, HttpExchange exchange) throws IOException
  {
    List<OverridenSoapHandler> overrides = mSoapServiceManager.getOverridenHandlers(name);
    SoapResponse response = new SoapResponse(new QName(name.getLocalPart().replaceFirst("Request$", "Response"), name.getNamespace()));
    for (OverridenSoapHandler override : overrides)
    {
      override.preHandle(context);
    }
    try
    {
      if ("AuthRequest".equals(name.getLocalPart()))
      {
        String accountName = context.getParameter("name", context.getParameter("account", ""));
        Account account = authenticate(accountName, context.getParameter("password", ""), exchange);
        if (sADMIN.equals(name.getNamespace()) && !account.isIsAdminAccount())
        {
          throw new SecurityException("not an admin account: " + accountName);
        }
        AuthToken token = new AuthProvider().createAuthToken(account);
        response.setValue("authToken", token.getEncoded());
        response.setValue("lifetime", token.expireTimestamp() - System.currentTimeMillis());
        exchange.getResponseHeaders().add("Set-Cookie", (sADMIN.equals(name.getNamespace()) ? "ZM_ADMIN_AUTH_TOKEN=" : "ZM_AUTH_TOKEN=")
          + token.getEncoded() + "; Path=/; HttpOnly");
      }
      else if ("CreateAccountRequest".equals(name.getLocalPart()))
      {
        Account account = mProvisioning.createAccount(context.getParameter("name", null), context.getParameter("password", null), attrs(request));
        response.setValue("id", account.getId());
        response.setValue("name", account.getName());
      }
      else if ("ModifyAccountRequest".equals(name.getLocalPart()))
      {
        mProvisioning.assertAccountById(context.getParameter("id", null)).modify(attrs(request));
      }
      else
      {
        mProvisioning.deleteAccountById(context.getParameter("id", null));
      }
    }
    catch (Exception e)
    {
      for (OverridenSoapHandler override : overrides)
      {
        override.handleFailedRequest(context, e);
      }
      boolean loginFailed = "AuthRequest".equals(name.getLocalPart());
      send(exchange, loginFailed ? 401 : 500, fault(loginFailed ? "authentication failed" : e.getClass().getSimpleName() + ": " + e.getMessage()));
      return;
    }
    for (OverridenSoapHandler override : overrides)
    {
      override.postHandle(context);
    }
    send(exchange, 200, envelope(response.toString()));
  }

  /*
   * Checks the password as the host does: through the custom auth the account's or its domain's
   * zimbraAuthMech names ("custom:<name>"), else against the account's own password.
   */
  private Account authenticate(String name, String password, HttpExchange exchange) throws Exception
  {
    Account account = mProvisioning.getAccountByName(name);
    if (account == null)
    {
      throw new IllegalArgumentException("no such account " + name);
    }
    Domain domain = mProvisioning.getDomain(account);
    String mech = account.getAttr("zimbraAuthMech", false) != null ? account.getAttr("zimbraAuthMech", false) : domain == null ? null : domain.getAuthMech();
    Map<String, Object> context = new HashMap<String, Object>();
    context.put("originalIp", exchange.getRemoteAddress().getAddress().getHostAddress());
    if (exchange.getRequestHeaders().getFirst("User-Agent") != null)
    {
      context.put("userAgent", exchange.getRequestHeaders().getFirst("User-Agent"));
    }
    if (mech != null && mech.startsWith("custom:"))
    {
      CustomAuth customAuth = CustomAuth.getHandler(mech.substring("custom:".length()));
      if (customAuth == null)
      {
        throw new IllegalStateException("no custom auth registered as " + mech);
      }
      customAuth.authenticate(account, password, context);
    }
    else
    {
      mProvisioning.authAccountSkippingCustom(account, password, context, "soap");
    }
    return account;
  }

  /*
   * The attributes a request sets, as <a n="attribute">value</a>; an attribute given more than
   * once has all its values.
   */
  private static Map<String, Object> attrs(Element request)
  {
    Map<String, List<String>> attrs = new HashMap<String, List<String>>();
    for (Node child = request.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child instanceof Element && "a".equals(child.getLocalName()))
      {
        attrs.computeIfAbsent(((Element) child).getAttribute("n"), attr -> new ArrayList<String>()).add(child.getTextContent());
      }
    }
    return new HashMap<String, Object>(attrs);
  }

  private static String cookie(HttpExchange exchange, String cookieName)
  {
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
    {
      for (String cookie : header.split(";"))
      {
        String[] pair = cookie.trim().split("=", 2);
        if (pair.length == 2 && pair[0].equals(cookieName))
        {
          return pair[1];
        }
      }
    }
    return null;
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
