/*
 * Lets another server check a device's authentication against an account hosted here, over ZxLink.
 * encode and decode convert between ClientRequestInfo and JSON. exec decodes the request, runs the
 * local authenticator on it, and writes the verdict as a single header followed by the end of the
 * packet.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.mechanism.as.AuthenticatorFactory;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serves the ZxLink request of another server that authenticates a device of an account hosted
 * here: the request carries what the device sent, and the answer says whether this server accepts
 * it ({"ok":true}) or why not ({"ok":false,"error":...}).
 */
public class RemoteAuthenticationHelper {

  static final String ACTION = "remoteMobileAuthentication";

  private final AuthenticatorFactory mAuthenticatorFactory;

  @Inject
  public RemoteAuthenticationHelper(AuthenticatorFactory authenticatorFactory) {
    mAuthenticatorFactory = authenticatorFactory;
  }

  /**
   * True only for the exact action name this helper serves.
   */
  public boolean match(String action) {
    return ACTION.equals(action);
  }

  public void exec(ZELinkStream stream, JSONObject request) throws Exception {
    JSONObject response = new JSONObject();
    try {
      // Remote authentication is not allowed here, so a request can never bounce between servers.
      mAuthenticatorFactory.getAuthenticator(decode(request), false).authenticate();
      response.put("ok", true);
    } catch (InvalidAuthenticationException refused) {
      response.put("ok", false);
      response.put("error", refused.getMessage());
    }
    stream.writeHeader(response);
    stream.writeEndOfPacket();
  }

  static JSONObject encode(ClientRequestInfo info) {
    JSONObject parameters = new JSONObject();
    for (Map.Entry<String, String> parameter : info.getParameters().entrySet()) {
      parameters.put(parameter.getKey(), parameter.getValue());
    }
    // A null EAS version is written as "", which decode turns back into null.
    return new JSONObject()
        .put("username", info.getUsername())
        .put("password", info.getPassword())
        .put("userAgent", info.getUserAgent())
        .put("commandType", info.getCommandType())
        .put("deviceId", info.getDeviceId())
        .put("sourceIp", info.getSourceIp())
        .put("originalIp", info.getOriginalIp())
        .put("deviceType", info.getDeviceType())
        .put("easVersion", info.getEasVersion() == null ? "" : info.getEasVersion().toString())
        .put("policyKey", info.getPolicyKey())
        .put("parameters", parameters);
  }

  /**
   * username and password are read with getString, while every other field falls back to "" when
   * missing; a missing "parameters" object gives an empty map.
   */
  static ClientRequestInfo decode(JSONObject request) {
    Map<String, String> parameters = new HashMap<String, String>();
    JSONObject json = request.optJSONObject("parameters");
    if (json != null) {
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // Each parameter value is read as a string, mirroring encode, which writes the map's
        // string values.
        parameters.put(key, json.getString(key));
      }
    }
    String easVersion = request.optString("easVersion", "");
    return new ClientRequestInfo(
        request.getString("username"),
        request.getString("password"),
        request.optString("userAgent", ""),
        request.optString("commandType", ""),
        request.optString("deviceId", ""),
        request.optString("sourceIp", ""),
        request.optString("originalIp", ""),
        request.optString("deviceType", ""),
        easVersion.isEmpty() ? null : new EasVersion(easVersion),
        request.optString("policyKey", ""),
        parameters);
  }
}
