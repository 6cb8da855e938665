/*
 * Runs a command locally when the account lives on this server, otherwise forwards it over a
 * zxlink stream to the account's mail host and returns the decoded response. dispatch chooses
 * between the two paths and calls only one of its suppliers, while proxyRequest builds the
 * forwarded header from the payload plus fixed routing keys. Results travel as Try values, so
 * callers inspect success or failure rather than relying on exceptions.
 */
package com.jalretia.modules.auth.handlers;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;

import java.util.function.Supplier;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class CommandProxy {
  /**
   * Keys added to the forwarded header: ZXLINK is set to false, and the others carry action,
   * sub-command and the auth module name.
   */
  public static final String ZXLINK = "zxlink";
  public static final String ACTION = "action";
  public static final String REQUEST = "request";
  public static final String MODULE = "module";
  private final Provisioning provisioning;
  private final ZxLinkStreamProvider zxLinkStreamProvider;

  @Inject
  public CommandProxy(
      Provisioning provisioning,
      ZxLinkStreamProvider zxLinkStreamProvider
  ) {
    this.provisioning        = provisioning;
    this.zxLinkStreamProvider = zxLinkStreamProvider;
  }

  private Try<ZEPAPIResponse> proxyRequest(String mailHost,
                                                  String action,
                                                  String subCommand,
                                                  Container parameters) {
    // Opening the stream is wrapped so a connection failure yields a failed Try instead of
    // throwing here.
    final Try<ZELinkStream> zeLinkStreamTry = Try.of(() -> zxLinkStreamProvider.getStreamTo(mailHost));
    final Try<ZEPAPIResponse> zePApiResponseTry = zeLinkStreamTry
        .map(connection -> {
          // Copies the payload by round-tripping it through its JSON text, then overlays the
          // routing keys, which replace any payload entries of the same names.
          final JSONObject proxyRequest = JSONObject.fromString(parameters.toJsonString());
          proxyRequest.put(ZXLINK, false);
          proxyRequest.put(ACTION, action);
          proxyRequest.put(REQUEST, subCommand);
          proxyRequest.put(MODULE, ModuleName.AUTH.getModuleName());
          // Header and end-of-packet must be written before reading; a false read is reported as
          // an unable-to-connect error naming the host.
          connection.writeHeader(proxyRequest);
          connection.writeEndOfPacket();
          if (!connection.readPacket()) {
            throw new UnableToConnectToServerError(mailHost);
          }
          return ZEPAPIResponse.fromJson(connection.getJSON());
        });
    // Closes the stream once the exchange has run, whatever its outcome; nothing is closed when
    // the stream never opened.
    zeLinkStreamTry.ifPresent(ZEUtils::closeQuietly);
    return zePApiResponseTry;
  }

  /**
   * Only the chosen supplier is invoked, so the remote request is never built for a local account;
   * for a remote account it is sent to account.getMailHost().
   */
  public Try<ZEPAPIResponse> dispatch(Account        account,
                                             Supplier<Try<ZEPAPIResponse>> onLocal,
                                             Supplier<ProxyCommandRequest> onRemote) {
    if (provisioning.onLocalServer(account)) {
      return onLocal.get();
    } else {
      final ProxyCommandRequest proxyCommandRequest = onRemote.get();
      return proxyRequest(
          account.getMailHost(),
          proxyCommandRequest.action,
          proxyCommandRequest.subCommand,
          proxyCommandRequest.encodedPayload);
    }
  }

  /**
   * Immutable bundle of action, sub-command and payload that dispatch unpacks into proxyRequest;
   * the enclosing class reads its private fields directly.
   */
  public static class ProxyCommandRequest {
    private final String    action;
    private final String    subCommand;
    private final Container encodedPayload;

    public ProxyCommandRequest(String action,
                                String subCommand,
                                Container encodedPayload) {
      this.action         = action;
      this.subCommand     = subCommand;
      this.encodedPayload = encodedPayload;
    }
  }
}
