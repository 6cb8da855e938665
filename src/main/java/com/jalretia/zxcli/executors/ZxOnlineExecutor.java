/*
 * Sends each request to localhost over a link stream, authenticated with a preshared key read from
 * a local config XML file at construction. A request gets its target servers set, then its header
 * and optional data are written, and one reply packet is read. The stream's JSON is returned. Any
 * failure while talking to the server comes back as an ok=false JSON reply, not as an exception.
 * The noTimeout flag switches the stream to keep-alive with its timeout cleared.
 */
package com.jalretia.zxcli.executors;

import com.jalretia.lib.BCryptProvider;
import com.jalretia.lib.BCryptProviderImpl;
import com.jalretia.lib.Error.UnableToCommunicateWithServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkAuthenticator;
import com.jalretia.lib.ZELinkPresharedKeyProvider;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZxOnlineExecutor implements ZxCommandExecutor {

  private final ZEClientHelper mClientHelper;
  /**
   * When true, the stream opens with Integer.MAX_VALUE as timeout, and a keep-alive is exchanged
   * and the timeout cleared before the header is sent.
   */
  private final boolean mNoTimeout;

  public ZxOnlineExecutor(final boolean noTimeout) {
    this.mNoTimeout = noTimeout;
    final BCryptProvider bCryptProvider = new BCryptProviderImpl();
    // Read once here and captured by the key provider below, so later changes to the file are not
    // seen by this instance; it is an empty string if reading fails.
    final String presharedKey = readLdapPassword();
    mClientHelper = new ZEClientHelper(
      new ZELinkAuthenticator(
        new ZELinkPresharedKeyProvider() {
          @Override
          public String get() {
            return presharedKey;
          }
        },
        new BCryptProvider() {
          @Override
          public String gensalt() {
            return gensalt(5);
          }

          @Override
          public String gensalt(final int log_rounds) {
            return bCryptProvider.gensalt(log_rounds);
          }

          @Override
          public String hashpw(final String key, final String salt) {
            return bCryptProvider.hashpw(key, salt);
          }

          @Override
          public boolean checkpw(final String key, final String saltedKey) {
            return bCryptProvider.checkpw(key, saltedKey);
          }
        }
      ),
      null
    );
  }

  /**
   * Used only when the openzal.localconfig system property is unset.
   */
  private static final String LOCAL_CONFIG = "/opt/zimbra/conf/localconfig.xml";
  private static final String LDAP_PASSWORD_KEY = "zimbra_ldap_password";

  /**
   * Disables external entities, external DTD loading and entity expansion, so parsing reads only
   * the file itself. It then scans every value element for one whose parent's name attribute
   * equals LDAP_PASSWORD_KEY. Any exception, such as a missing file, a parse error or a missing
   * root element, yields an empty string.
   */
  private String readLdapPassword() {
    try {
      File localConfigFile = new File(System.getProperty("openzal.localconfig", LOCAL_CONFIG));
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      documentBuilderFactory.setExpandEntityReferences(false);
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.parse(localConfigFile);

      // Only the first localconfig element is searched; if there is none, elRoot is null and the
      // next line throws, which the catch turns into an empty string.
      Element elRoot = (Element) document.getElementsByTagName("localconfig").item(0);
      NodeList keys = elRoot.getElementsByTagName("value");
      for (int i = 0; i < keys.getLength(); i++) {
        Node node = keys.item(i);
        Node parentNode = node.getParentNode();
        if (parentNode != null && parentNode.hasAttributes()) {
          NamedNodeMap attributes = parentNode.getAttributes();
          Node name = attributes.getNamedItem("name");
          if (name != null) {
            if (LDAP_PASSWORD_KEY.equals(name.getNodeValue())) {
              // The first match wins. An empty value element has no first child, so the resulting
              // NullPointerException ends in an empty string.
              return node.getFirstChild().getNodeValue();
            }
          }
        }
      }
      return "";
    } catch (Exception x) {
      return "";
    }
  }

  @Override
  public JSONObject doRequest(final JSONObject jsonRequest, final String nestedHost) throws ZxError {
    return doRequest(jsonRequest, nestedHost, null);
  }

  @Override
  public JSONObject doRequest(final JSONObject jsonRequest, final String nestedHost, final byte[] requestData)
  throws ZxError {
    // Only ZxError is converted here; sendRequest already wraps every other exception in
    // UnableToCommunicateWithServerError, which is a ZxError.
    try {
      ZELinkStream stream = sendRequest(jsonRequest, requestData, nestedHost);
      return stream.getJSON();
    } catch (ZxError err) {
      // Failure reply shape: nested false, ok false, and the error's own JSON under error.
      JSONObject result = new JSONObject();
      result.put("nested", false);
      result.put("ok", false);
      result.put("error", err.toJSON());
      return result;
    }
  }

  private ZELinkStream sendRequest(final JSONObject jsonRequest, byte[] data, final String nestedHost)
  throws ZxError {
    try {
      // An existing targetServers is kept. The value is written into the caller's own request
      // object, so it is still there after the call returns.
      if (nestedHost != null && !jsonRequest.has("targetServers")) {
        jsonRequest.put("targetServers", nestedHost);
      }
      // Always connects to localhost; nestedHost only reaches the server through targetServers.
      ZELinkStream stream = mClientHelper.openStreamTo("localhost", false,
        mNoTimeout ? Integer.MAX_VALUE : 120000);

      try {
        // Keep-alive and timeout clearing must happen before the header, since readPacket would
        // otherwise be bound by the open timeout.
        if (mNoTimeout) {
          stream.sendKeepAliveAndReadReply();
          stream.clearTimeout();
        }
        stream.writeHeader(jsonRequest);
        // Data goes out as stream number 1 only when present; a null array sends the header alone.
        if (data != null) {
          stream.writeStream(1, data);
        }
        stream.writeEndOfPacket();
        // Exactly one reply packet is read; the stream is then closed in finally and returned, and
        // doRequest takes its JSON.
        stream.readPacket();
      } finally {
        stream.close();
      }
      return stream;
    } catch (UnableToCommunicateWithServerError err) {
      throw err;
    } catch (Exception x) {
      UnableToCommunicateWithServerError err = new UnableToCommunicateWithServerError();
      err.initCause(x);
      throw err;
    }
  }
}
