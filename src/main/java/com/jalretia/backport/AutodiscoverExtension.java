/*
 * HTTP handler for the mobile-sync autodiscover endpoint. A GET is answered with a redirect to the
 * public Autodiscover.xml URL of a chosen domain. That domain comes from the authenticated account
 * when basic credentials arrive over a secure connection, otherwise from the requested host name,
 * and finally from the default domain. A POST must authenticate, and it then receives an XML
 * autodiscover document naming the user and the public mobile-sync URL of the account's server. In
 * both paths a failed authentication is answered with 401 and a Basic challenge, and POST wraps
 * its work in per-request log contexts that are closed in finally blocks.
 */
package com.jalretia.backport;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.exceptions.AuthenticationParsingException;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.mechanism.as.AuthenticatorFactory;
import com.jalretia.modules.auth.mechanism.as.AuthorizationInfoParser;
import com.jalretia.modules.core.ReportManager;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.modules.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.modules.mobile.v2.as.extractor.ClientRequestInfoExtractor;
import com.jalretia.modules.mobile.v2.as.extractor.EASRequestWrapperOptions;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.kxml2_jalretia.io.KXmlParser;
import org.kxml2_jalretia.io.KXmlSerializer;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.http.HttpHandler;
import org.openzal.zal.http.MimeTypes;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@Singleton
public
class AutodiscoverExtension implements HttpHandler {

    /**
     * GET reads this header only to decide whether to try authentication; the credentials
     * themselves are parsed by the request extractor.
     */
    private static final String BASIC_AUTH_HEADER     = "Authorization";
    private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
    /**
     * This value is added to every 401 so that clients retry with Basic credentials.
     */
    private static final String WWW_AUTHENTICATE_VALUE  = "BASIC realm=\"JalreTia Mobile\"";
    private static final String MS_ACTIVESYNC_PATH = "/Microsoft-Server-ActiveSync";
    private static final String MS_AUTODISCOVER_XML = "/Autodiscover/Autodiscover.xml";

    /**
     * This namespace is declared on the inner Response element and overrides the root's namespace
     * for that subtree.
     */
    private static final String NS_MOBILE =
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";
    /**
     * Namespace declared on the root Autodiscover element.
     */
    private static final String NS =
            "http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006";

    private final Provisioning                mProvisioning;
    private final ReportManager               mReportManager;
    private final AuthenticatorFactory        mAuthenticatorFactory;
    private final ClientRequestInfoExtractor  mClientRequestInfoExtractor;
    private final AuthorizationInfoParser     mAuthorizationInfoParser;
    private final ConfigAccessor              mConfigAccessor;
    private final MimeTypes                   mMimeTypes;

    @Inject
    public AutodiscoverExtension(Provisioning provisioning,
                                 ReportManager reportManager,
                                 AuthenticatorFactory authenticatorFactory,
                                 ClientRequestInfoExtractor clientRequestInfoExtractor,
                                 AuthorizationInfoParser authorizationInfoParser,
                                 ConfigAccessor configAccessor,
                                 MimeTypes mimeTypes )
    {
        mProvisioning = provisioning;
        mReportManager = reportManager;
        mAuthenticatorFactory = authenticatorFactory;
        mClientRequestInfoExtractor = clientRequestInfoExtractor;
        mAuthorizationInfoParser = authorizationInfoParser;
        mConfigAccessor = configAccessor;
        mMimeTypes = mimeTypes;
    }

    @Override
    public String getPath() {
        return "/autodiscover";
    }

    /**
     * Combines the account's home server and its domain through getPublicURLForDomain to build the
     * public URL of the mobile-sync path, so a user is pointed at the server that holds the
     * account.
     */
    public String getServiceUrl(Account acct) throws ZimbraException {
        org.openzal.zal.Server server = mProvisioning.getServer(acct);
        org.openzal.zal.Domain domain = mProvisioning.getDomain(acct);
        return org.openzal.zal.Utils.getPublicURLForDomain(server, domain, MS_ACTIVESYNC_PATH);
    }

    /**
     * @return a domain whose virtual hostname matches the given one; else <tt>null</tt>.
     */
    @Nullable
    private org.openzal.zal.Domain findDomainMatch(String refer) {
        // Lower-casing first makes the prefix check case-insensitive and passes a lower-case name
        // to the lookup; for example, "Autodiscover.Example.org" is looked up as "example.org".
        refer = refer.toLowerCase();
        if (refer.startsWith("autodiscover.")) {
            refer = refer.substring("autodiscover.".length());
        }
        return mProvisioning.getDomainByVirtualHostname(refer);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String username = "anonymous user";
        org.openzal.zal.Domain domain = null;

        // Credentials are considered only over a secure connection; over plain HTTP the header is
        // ignored and the domain comes from the host name or the default.
        if (req.isSecure()) {
            String auth = req.getHeader(BASIC_AUTH_HEADER);

            if (auth != null && !auth.isEmpty()) {
                Account account = authenticate(req, resp);
                // A null account means authenticate has already sent a 401, so the handler must
                // stop without writing anything more.
                if (account == null) return;
                if (account != null) {
                    username = account.getName();
                    // The account's own domain takes precedence over the host-name match below.
                    domain = mProvisioning.getDomainById(account.getDomainId());
                }
            }
        }

        // Second choice: a domain whose virtual hostname equals the requested server name, once
        // any "autodiscover." prefix is removed.
        if (domain == null) {
            String refer = req.getServerName();
            if (refer != null && !refer.isEmpty()) {
                domain = findDomainMatch(refer);
            }
        }

        // Fall-back to the default domain
        if (domain == null) {
            domain = mProvisioning.getConfig().getDefaultDomain();
        }

        try {
            // The redirect is built from the local server's public URL for the chosen domain,
            // whichever server holds the user's mailbox.
            String autodiscoverUrl = org.openzal.zal.Utils.getPublicURLForDomain(
                    mProvisioning.getLocalServer(),
                    domain,
                    MS_AUTODISCOVER_XML);

            ZELog.mobile.info("[" + username + "] redirecting autodiscover to: " + autodiscoverUrl);
            resp.sendRedirect(autodiscoverUrl);
        } catch (Exception e) {
            ZELog.mobile.warn("Unable to create autodiscover url: " + ZEUtils.exceptionToString(e));
            sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "");
        }

    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // A missing user agent becomes an empty string, so both the log context and
        // encodeResponse, whose agent is non-null, always get a string.
        String userAgent = req.getHeader("user-agent");
        if ( userAgent == null ) userAgent = "";

        // Tags the log context with the agent and the client address before authentication, so
        // that failed attempts are logged with them too.
        CurrentZeLogContext.begin()
                .setDeviceModel(userAgent)
                .setDeviceId(req.getRemoteAddr())
                .setLoggerName("Autodiscover")
                .freeze();

        try {
            ZELog.mobile.info("received POST request");

            Account account = authenticate(req, resp);

            // Returning here still runs the outer finally, which ends the first log context.
            if (account == null) return;

            // Each begin in this method is paired with an end in a finally block: this one with
            // the inner block, the first one with the outer block.
            CurrentZeLogContext.begin().setAccount(account).freeze();

            try {
                ZELog.mobile.info("authentication successful");

                String respDoc;

                try {
                    String serviceUrl = getServiceUrl(account);

                    String displayName = account.getDisplayName() == null ? account.getName() : account.getDisplayName();
                    if (displayName.contains("@")) {
                        displayName = displayName.substring(0, displayName.indexOf("@"));
                    }

                    respDoc = encodeResponse(displayName, account.getName(), serviceUrl, userAgent);
                } catch (Exception e) {
                    ZELog.mobile.warn(ZEUtils.exceptionToString(e));
                    sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                    return;
                }

                ZELog.mobile.info("Sending reply: " + respDoc);

                try {
                    resp.setContentType("text/xml");
                    // The body bytes are encoded as UTF-8, the same encoding the serializer
                    // declared and used.
                    Utils.copy(new ByteArrayInputStream(respDoc.getBytes("UTF-8")), true, resp.getOutputStream(), true);
                } catch (IOException e) {
                    ZELog.mobile.warn("unable to send reply to the client: " + e.getMessage());
                    sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                }

            } finally {
                CurrentZeLogContext.end();
            }
        } finally {
            CurrentZeLogContext.end();
        }
    }

    /**
     * Writes nothing, so an OPTIONS request gets no handler-specific headers or body.
     */
    @Override
    public void doOptions(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
    }

    /**
     * Authenticates the request.
     * If authentication succeeds, returns the authenticated account;
     * else sends back a 401 to the client and returns <tt>null</tt>.
     */
    private Account authenticate(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        // Parses the request into a ClientRequestInfo and runs the matching authenticator.
        // Malformed requests and rejected credentials arrive as one of the four exceptions below,
        // and each is answered the same way: a Basic challenge and a 401.
        try {
            ClientRequestInfo clientRequestInfo = mClientRequestInfoExtractor.extract(new EASRequestWrapperOptions(req, mAuthorizationInfoParser, mConfigAccessor, mMimeTypes));
            return mAuthenticatorFactory.getAuthenticator(clientRequestInfo, true).authenticate().getAccount();
        } catch (RequestParsingException ex) {
            ZELog.mobile.warn("Authentication failed: " + ex.toString());
            resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
            sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
            return null;
        } catch (InvalidRequestException ex) {
            ZELog.mobile.warn("Authentication failed: " + ex.toString());
            resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
            sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
            return null;
        } catch (AuthenticationParsingException ex) {
            ZELog.mobile.warn("Authentication failed: " + ex.toString());
            resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
            sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
            return null;
        } catch (InvalidAuthenticationException ex) {
            // Only this case logs just the message at warn level and puts the full exception text
            // at debug level.
            ZELog.mobile.warn("Authentication failed: " + ex.getMessage());
            ZELog.mobile.debug("exception: " + ZEUtils.exceptionToString(ex));
            resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
            sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
            return null;
        }
    }

    @VisibleForTesting
    public static String getUserFromXml(InputStream inputStream) throws IOException {
        try {
            XmlPullParser parser = new KXmlParser();
            parser.setInput(inputStream, "UTF-8");

            boolean userEmail = false;

            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // The flag is set by the EMailAddress start tag and cleared by any end
                        // tag, so the first text event after that start tag and before any end tag
                        // is returned, even if it is only whitespace.
                        if ("EMailAddress".equalsIgnoreCase(parser.getName())) userEmail = true;
                        break;
                    case XmlPullParser.END_TAG:
                        userEmail = false;
                        break;
                    case XmlPullParser.TEXT:
                        if (userEmail) return parser.getText();
                        break;
                }
            }

            return "";
        } catch (XmlPullParserException e) {
            return "";
        }
    }

    private static void sendError(HttpServletResponse resp, int errCode, String reason)
            throws IOException {
        // The status line is logged before sending, so every error response also appears in the
        // mobile log.
        ZELog.mobile.warn("HTTP/1.1 " + errCode + " " + reason);
        resp.sendError(errCode, reason);
    }

    /**
     * Serializes the indented autodiscover reply: a root Autodiscover element holding a Response
     * with a User part (DisplayName and EMailAddress) and Action/Settings/Server with Type
     * MobileSync. The service URL is used for both Url and Name. Output builds up in an in-memory
     * buffer and is returned decoded as UTF-8.
     */
    public static String encodeResponse(String displayName, String email,String serviceUrl, @Nonnull String userAgent)
            throws Exception {
        XmlSerializer serializer = new KXmlSerializer();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(4096);
        serializer.setOutput(outStream, "UTF-8");

        // A null encoding reuses the UTF-8 given to setOutput, and Boolean.FALSE asks for a
        // standalone="no" declaration.
        serializer.startDocument(null, Boolean.FALSE);
        serializer.startTag("", "Autodiscover");
        {
            // xmlns is written as an ordinary attribute with an empty namespace instead of through
            // a prefix mapping, so the element names stay unprefixed.
            serializer.attribute("", "xmlns", NS);

            // Every child element uses the empty namespace; its namespace comes only from the
            // xmlns attributes written above.
            String namespace = "";
            serializer.startTag(namespace, "Response");
            {
                serializer.attribute("", "xmlns", NS_MOBILE);

                serializer.startTag(namespace, "User");
                {
                    serializer.startTag(namespace, "DisplayName");
                    serializer.text(displayName);
                    serializer.endTag(namespace, "DisplayName");

                    serializer.startTag(namespace, "EMailAddress");
                    serializer.text(email);
                    serializer.endTag(namespace, "EMailAddress");
                }
                serializer.endTag(namespace, "User");

                serializer.startTag(namespace, "Action");
                {
                    serializer.startTag(namespace, "Settings");
                    {
                        serializer.startTag(namespace, "Server");
                        {
                            serializer.startTag(namespace, "Type");
                            serializer.text("MobileSync");
                            serializer.endTag(namespace, "Type");

                            serializer.startTag(namespace, "Url");
                            serializer.text(serviceUrl);
                            serializer.endTag(namespace, "Url");

                            serializer.startTag(namespace, "Name");
                            serializer.text(serviceUrl);
                            serializer.endTag(namespace, "Name");
                        }
                        serializer.endTag(namespace, "Server");
                    }
                    serializer.endTag(namespace, "Settings");
                }
                serializer.endTag(namespace, "Action");
            }
            serializer.endTag(namespace, "Response");
        }
        serializer.endTag("", "Autodiscover");

        serializer.endDocument();
        // flush pushes any buffered serializer output into outStream before its bytes are read
        // below.
        serializer.flush();

        return new String(outStream.toByteArray(), "UTF-8");
    }
}
