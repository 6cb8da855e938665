/*
 * Turns a browser request for a document into a 307 redirect to a document-editing server's client
 * URL that carries a fresh access token and a WOPISrc pointing back to this module. GET and POST
 * share one path: a license check, then parsing the auth token from cookies, then matching the URI
 * against the mailbox-item pattern and then the drive pattern to find the owner account. If the
 * owner lives on another mailbox server, proxyRequestTo repeats the request there and rewrites the
 * returned Location onto the client's host. Otherwise a DocumentAccessor is built, selectHandler
 * picks a server and file handler, and the redirect URL is assembled. Failures map to 503, 404,
 * 400 or a ServletException.
 */
package com.jalretia.modules.docs.http;

import com.google.inject.Inject;
import com.jalretia.lib.AuthTokenParser;
import com.jalretia.lib.HttpClientProvider;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.docs.cluster.LibreServerProvider;
import com.jalretia.modules.docs.cluster.LibreServerStatus;
import com.jalretia.modules.docs.cluster.NoAvailableServer;
import com.jalretia.modules.docs.config.Config;
import com.jalretia.modules.docs.config.ConfigReader;
import com.jalretia.modules.docs.config.LibreServerConfig;
import com.jalretia.modules.docs.document.DocumentAccessor;
import com.jalretia.modules.docs.document.DocumentAccessorFactory;
import com.jalretia.modules.docs.lib.Utils;
import com.jalretia.modules.docs.services.TokenProviderService;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.exceptions.NoSuchDriveItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.openzal.zal.Account;
import org.openzal.zal.AuthToken;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.AuthTokenException;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.http.HttpHandler;

public class DocsRedirector implements HttpHandler {

  private final ConfigReader mConfigReader;
  private final Provisioning mProvisioning;
  private final TokenProviderService mTokenProviderService;
  private final DocumentAccessorFactory mDocumentAccessorFactory;
  private final LibreServerProvider mLibreServerProvider;
  private final LicenseManager mLicenseManager;
  private final HttpClientProvider mHttpClientProvider;
  private final AuthTokenParser mAuthTokenParser;
  private final DriveUserFactory mDriveUserFactory;

  /**
   * Groups are account id, numeric item id, optional dotted part, and optional revision. For
   * example ".../account/ab-1/item_id/42/part/2.1/revision/3" yields "ab-1", "42", "2.1" and "3".
   * find() is used, so the pattern may match anywhere inside the URI.
   */
  private static final Pattern sPattern = Pattern.compile(
      "/service/extension/wopi-proxy/account/([-0-9a-z]+)/item_id/([0-9]+)(?:/part/([0-9.]+))?(?:/revision/([0-9]+))?(?:/preview)?");
  /**
   * Group 1 is two slash-separated segments forming the drive node id, and group 2 an optional
   * numeric version. A trailing "/preview" is accepted but not captured.
   */
  private static final Pattern sDrivePattern = Pattern.compile(
      "/service/extension/wopi-proxy/drive/([-0-9a-zA-Zu:]+/[-0-9a-zA-Zu:]+)(?:/([0-9]+))?(?:/preview)?");

  @Inject
  public DocsRedirector(
      ConfigReader configReader,
      Provisioning provisioning,
      TokenProviderService tokenProviderService,
      DocumentAccessorFactory documentAccessorFactory,
      LibreServerProvider libreServerProvider,
      LicenseManager licenseManager,
      HttpClientProvider httpClientProvider,
      AuthTokenParser authTokenParser,
      DriveUserFactory driveUserFactory
  ) {
    mConfigReader = configReader;
    mProvisioning = provisioning;
    mTokenProviderService = tokenProviderService;
    mDocumentAccessorFactory = documentAccessorFactory;
    mLibreServerProvider = libreServerProvider;
    mLicenseManager = licenseManager;
    mHttpClientProvider = httpClientProvider;
    mAuthTokenParser = authTokenParser;
    mDriveUserFactory = driveUserFactory;
  }

  @Override
  public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
      throws ServletException, IOException
  {
    handleEveryMethod(httpServletRequest, httpServletResponse);
  }

  @Override
  public void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
      throws ServletException, IOException
  {
    handleEveryMethod(httpServletRequest, httpServletResponse);
  }

  /**
   * OPTIONS requests skip the license, auth and redirect logic entirely, and this handler sets
   * nothing on the response.
   */
  @Override
  public void doOptions(
      HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
      throws ServletException, IOException
  {
  }

  private void handleEveryMethod(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
      throws ServletException
  {
    // Licensing is checked before authentication, so unlicensed installs answer 503 with a
    // 60-second Retry-After even for anonymous requests.
    if (!mLicenseManager.getLicense().isModuleLicensed(ModuleName.DOCS.getModuleName())) {
      ZELog.docs.warn("Docs is not licensed, response to user: 503/retry");
      httpServletResponse.setStatus(503);
      httpServletResponse.setHeader("Retry-After", "60");
      return;
    }
    String uri = httpServletRequest.getRequestURI();

    final AuthToken authToken;
    try {
      final Cookie[] cookies = httpServletRequest.getCookies();
      authToken = mAuthTokenParser.parseCookies(cookies);
    } catch(AuthToken.TokenExpired|AuthTokenException e) {
      ZELog.docs.warn("Docs received a request with invalid authentication: redirect to login");
      httpServletResponse.setStatus(307);
      final String url;
      try {
        url = "/?docs_redirect=" + URLEncoder.encode(uri, "UTF-8");
      } catch(UnsupportedEncodingException ex) {
        // The Java platform guarantees UTF-8 support, so this wrap is not expected to run.
        throw new RuntimeException(ex);
      }
      httpServletResponse.setHeader("Location", url);
      return;
    }

    // This lookup sits outside the try below, so whatever it throws skips the 503/404 status
    // mapping.
    final Account authenticatedAccount = mProvisioning.assertAccountById(authToken.getAccountId());

    try {
      // Preview is decided by the URI suffix, not by a regex group, and it later adds
      // permission=readonly.
      final boolean preview = uri.endsWith("preview");
      final Matcher matcher = sPattern.matcher(uri);
      final Account ownerAccount;
      final DocumentAccessor documentAccessor;
      String documentIdentifier;
      // The mailbox-item form is tried first; the drive form is tried only when it does not match.
      if (matcher.find()) {
        final String accountId = matcher.group(1);
        final int itemId = Integer.parseInt(matcher.group(2));
        // A missing part becomes the empty string and a missing revision becomes 0. Both feed the
        // accessor and the identifier below.
        final String part = matcher.group(3) != null ? matcher.group(3) : "";
        final int version =
            matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0;

        ownerAccount = mProvisioning.assertAccountById(accountId);
        // For a non-local owner the owner's mail host does the whole job, including the final
        // redirect.
        if (!ownerAccount.isLocalAccount()) {
          proxyRequestTo(ownerAccount.getMailHost(), httpServletRequest, httpServletResponse);
          return;
        }

        documentAccessor = mDocumentAccessorFactory.create(
            authenticatedAccount, ownerAccount, itemId, part, version
        );
        // Identifier example: account "ab-1", item 42, version 0, no part gives "/ab-1/42/0". With
        // part "2.1" it gives "/ab-1/42/0/2.1".
        documentIdentifier = "/" + accountId
                             + "/" + itemId
                             + "/" + version
                             + (part.isEmpty() ? "" : "/" + part);
      } else {
        final Matcher driveMatcher = sDrivePattern.matcher(uri);
        if (!driveMatcher.find()) {
          ZELog.docs.warn("Docs received a bad request: 400/bad request");
          httpServletResponse.setStatus(400);
          return;
        }

        final String rawNodeId = driveMatcher.group(1);
        final String rawVersion = driveMatcher.group(2);

        DriveNodeId nodeId = DriveNodeId.fromString(rawNodeId, mDriveUserFactory);
        ownerAccount = mProvisioning.assertAccountById(nodeId.getOwner().getUuid());
        if (!ownerAccount.isLocalAccount()) {
          proxyRequestTo(ownerAccount.getMailHost(), httpServletRequest, httpServletResponse);
          return;
        }

        final com.jalretia.lib.Optional<Integer> version;
        // A null or empty version group gives an empty Optional, so the drive identifier then has
        // no version segment.
        if (StringUtils.isEmpty(rawVersion)) {
          version = Optional.sEmptyInstance;
        } else {
          version = Optional.of(Integer.valueOf(rawVersion));
        }

        documentAccessor = mDocumentAccessorFactory.create(
            authenticatedAccount,
            nodeId,
            version
        );
        // Example: node id "x/y" with version 5 gives "/drive/x/y/5", or "/drive/x/y" without a
        // version.
        documentIdentifier = "/drive/" + nodeId.toString();
        if (version.hasValue()) {
          documentIdentifier += "/" + version.get();
        }
      }
      final Config config = mConfigReader.get();

      // Server selection runs before the token is created, so a NoAvailableServer failure returns
      // 503 without issuing a token.
      final Config.FileHandler fileHandler = selectHandler(documentAccessor, authenticatedAccount);

      final TokenProviderService.Token token = mTokenProviderService.createTokenFor(
          authenticatedAccount.getId(),
          ownerAccount.getId(),
          documentAccessor.getDocumentUuid(),
          false
      );

      // The callback base URL and the identifier are joined first and then encoded as one value,
      // so their slashes survive as a single WOPISrc parameter.
      final String encodedWopiSrc = URLEncoder.encode(
          config.getFromLibreofficeToZimbra().toExternalForm() + documentIdentifier, "UTF-8");
      final String encodedToken = URLEncoder.encode(token.getKey(), "UTF-8");

      // Only the path of the handler URL is used here; every parameter value is URL-encoded except
      // the numeric expiry timestamp.
      String applicationPathAndParameters = fileHandler.getUrl().getPath()
                                            + "?access_token=" + encodedToken
                                            + "&access_token_ttl=" + token.getTokenExpireTimestamp();
      if (preview) {
        applicationPathAndParameters += "&permission=readonly";
      }

      final String name = documentAccessor.getName();
      // Spaces become underscores before encoding, so "My Doc.odt" is sent as "My_Doc.odt". A null
      // or empty name omits the title.
      if (name != null && !name.isEmpty()) {
        applicationPathAndParameters +=
            "&title=" + URLEncoder.encode(name.replaceAll(" ", "_"), "UTF-8");
      }

      // The ui_defaults value is a fixed, semicolon-separated string appended without encoding.
      applicationPathAndParameters += "&ui_defaults=" +
                                      "UIMode=classic;TextSidebar=false;PresentationSidebar=false;SpreadsheetSidebar=false";

      applicationPathAndParameters += "&WOPISrc=" + encodedWopiSrc;
      applicationPathAndParameters += "&public_url=" + URLEncoder.encode(uri, "UTF-8");

      final String iframeUrl = fileHandler.createFileClientPath(applicationPathAndParameters);

      ZELog.docs.debug(
          "Requested docs iframe for item " +
          documentAccessor.getId() +
          " of " +
          ownerAccount.getName() +
          " by " +
          authenticatedAccount.getName()
      );
      // A 307 redirect makes the browser repeat the same method at the new Location.
      httpServletResponse.setStatus(307);
      httpServletResponse.setHeader("Location", iframeUrl);
    } catch(NoAvailableServer ex) {
      ZELog.docs.warn(
          "No available docs server for user " +
          authenticatedAccount.getName() +
          ", response to user: 503/retry"
      );
      httpServletResponse.setStatus(503);
      httpServletResponse.setHeader("Retry-After", "60");
    } catch(NoSuchDriveItem ex) {
      ZELog.docs.warn("Cannot find document, response to user: 404");
      httpServletResponse.setStatus(404);
    } catch(DriveException ex) {
      // A drive failure caused by a missing account is also answered with 404; any other drive
      // failure is logged and wrapped.
      if (ex.getCause() instanceof NoSuchAccountException) {
        ZELog.docs.warn("Cannot find document, response to user: 404");
        httpServletResponse.setStatus(404);
        return;
      }
      ZELog.docs.warn("Failed redirection to the docs server: " + ex.toString());
      ZELog.docs.debug(ZEUtils.exceptionToString(ex));
      throw new ServletException(ex);
    } catch(Exception ex) {
      ZELog.docs.warn("Failed redirection to the docs server: " + ex.toString());
      ZELog.docs.debug(ZEUtils.exceptionToString(ex));
      throw new ServletException(ex);
    }
  }

  /**
   * Always issues a GET to the same request URI on the owner's server, copying only the Cookie
   * header. The no-redirect client lets the remote 307 Location be read instead of followed.
   */
  private void proxyRequestTo(
      final String serverHostname,
      final HttpServletRequest request,
      final HttpServletResponse response
  ) throws IOException, URISyntaxException {
    final Server server = mProvisioning.getServerByName(serverHostname);
    final String directUrl = server.getServiceURL(request.getRequestURI());
    final HttpGet loadPage = new HttpGet(new URI(directUrl));
    final String cookie = request.getHeader("Cookie");
    loadPage.setHeader("Cookie", cookie);
    final CloseableHttpClient httpclient = mHttpClientProvider.createNoRedirectClosable();
    try {
      final CloseableHttpResponse syncResponse = httpclient.execute(loadPage);
      final Header location = syncResponse.getFirstHeader("Location");
      // Without a Location header, only the remote status code is passed back, with no headers or
      // body.
      if (location == null) {
        ZELog.docs.warn("Docs request proxy request failed, see mailbox log of " +
                        serverHostname +
                        " for more details.");
        response.setStatus(syncResponse.getStatusLine().getStatusCode());
      } else {
        final URL clientRequest = new URL(request.getRequestURL().toString());
        final URL url = new URL(clientRequest.getProtocol(), clientRequest.getHost(),
            clientRequest.getPort(), location.getValue());
        response.setStatus(syncResponse.getStatusLine().getStatusCode());
        response.setHeader("Location", url.toExternalForm());
      }
    } finally {
      // The client is closed in finally, so it is released even when execute or URL parsing
      // throws.
      httpclient.close();
    }
  }

  /**
   * Chooses the editing server from the document UUID and then the file handler from that server's
   * configuration; NoAvailableServer from the provider propagates to the caller's 503 branch.
   */
  private Config.FileHandler selectHandler(
      final DocumentAccessor documentAccessor,
      final Account authAccount
  ) throws Exception {
    final LibreServerStatus server =
        mLibreServerProvider.getServerFor(documentAccessor.getDocumentUuid());

    ZELog.docs.debug(
        "Selected server " + server.getUrl().toString()
        + " for account " + authAccount.getName()
        + " item " + '(' + documentAccessor.getOwner().getName()
        + '/' + documentAccessor.getId() + ')'
        + ": " + documentAccessor.getName()
    );

    return searchForHandler(
        Utils.getExtensionFromName(documentAccessor.getName()),
        documentAccessor.getContentType(),
        server.getLibreServerConfig()
    );
  }

  private Config.FileHandler searchForHandler(
      final String extension,
      final String mimeType,
      final LibreServerConfig libreServerConfig
  ) throws IOException, XMLStreamException {
    Config.FileHandler handler;

    // Lookup order is content type, then extension, then the "odt" handler as a fallback. If none
    // of these match, null is returned.
    handler = libreServerConfig.searchHandlerByContentType(mimeType);
    if (handler == null) {
      handler = libreServerConfig.searchHandlerByExtension(extension);
    }
    if (handler == null) {
      handler = libreServerConfig.searchHandlerByExtension("odt");
    }

    return handler;
  }

  @Override
  public String getPath() {
    // Path under which this handler is registered; the URI patterns above match longer paths that
    // contain "/wopi-proxy".
    return "/wopi-proxy";
  }
}
