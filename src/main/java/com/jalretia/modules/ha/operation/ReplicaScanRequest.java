/*
 * Starts replica initialization for a map of accounts to destination lists on a given server and
 * reports which map keys were initialized and which were not. The work runs through the internal
 * handler when the server is the local one, and otherwise over a link stream, using the same
 * request, read and fallback pattern as remote promotion. A failure in either path yields an empty
 * initialized set with every key as not initialized.
 */
package com.jalretia.modules.ha.operation;

import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.ha.papi.InternalSetAccountDestinationHandler;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class ReplicaScanRequest {

  private final Provisioning provisioning;
  private final InternalSetAccountDestinationHandler internalSetAccountDestinationHandler;
  private final ZxLinkStreamProvider zxLinkStreamProvider;

  @Inject
  public ReplicaScanRequest(
      Provisioning provisioning,
      InternalSetAccountDestinationHandler internalSetAccountDestinationHandler,
      ZxLinkStreamProvider zxLinkStreamProvider
  ) {
    this.provisioning = provisioning;
    this.internalSetAccountDestinationHandler = internalSetAccountDestinationHandler;
    this.zxLinkStreamProvider = zxLinkStreamProvider;
  }

  /**
   * Returns a pair of key sets, left initialized and right not initialized. An exception in the
   * local handler is not propagated; it marks all keys as failed.
   */
  public Pair<Set<String>, Set<String>> proxyInitialization(Map<String, List<String>> destinationsForAccounts, Server server, int threads, Optional<Integer> priority)
  {
    if(provisioning.getLocalServer().getId().equals(server.getId())) {
      try {
        return internalSetAccountDestinationHandler.sendInitialScanAndAddToReplicaOnLocalServerAccounts(destinationsForAccounts, priority, threads);
      } catch (Exception exception) {
        return Pair.of(Collections.emptySet(), destinationsForAccounts.keySet());
      }
    }
    return executeRemoteInitialization(destinationsForAccounts, server, threads, priority);
  }

  private Pair<Set<String>, Set<String>> executeRemoteInitialization(Map<String, List<String>> destinationsForAccounts, Server server, int threads, Optional<Integer> priority)
  {
    final String serverHostname = server.getServerHostname();
    try {
      // If getting the stream throws, control goes to the outer catch, and no stream is pushed
      // back.
      final ZELinkStream stream = zxLinkStreamProvider.getStreamTo(serverHostname);
      boolean streamClosed = false;
      try {

        final JSONObject request = new JSONObject();
        request.put("module", "ZxHA");
        request.put("action", "internalSetAccountDestination");
        // The account-to-destinations map is sent as a nested JSON object under "accounts".
        request.put("accounts", new JSONObject(destinationsForAccounts));
        request.put("threads", threads);
        // Priority is sent only when present, so the remote side receives no "priority" field
        // rather than a null one.
        priority.ifPresent(priorityValue -> request.put("priority", priorityValue));
        request.put("zxlink", "false");

        stream.writeHeader(request);
        stream.writeEndOfPacket();

        // With no response, the stream is closed and flagged so the finally block does not return
        // it to the provider.
        if (!stream.readPacket()) {
          // no response from target server
          ZELog.ha.info(String.format("Unable to perform account initialization on server %s", serverHostname));
          stream.close();
          streamClosed = true;
          return Pair.of(Collections.emptySet(), destinationsForAccounts.keySet());
        }

        final JSONObject response = stream.getJSON();
        // A missing "ok" field is treated as failure, which leads to the warning and all keys
        // being reported not initialized.
        final boolean success = response.optBoolean("ok", false);
        if(success) {
          // Array elements are stringified, so the returned sets hold strings whatever JSON type
          // the remote sends.
          return Pair.of(
              response
                  .getJSONArray("initialized")
                  .stream()
                  .map(Object::toString)
                  .collect(Collectors.toSet()),
              response
                  .getJSONArray("notInitialized")
                  .stream()
                  .map(Object::toString)
                  .collect(Collectors.toSet())
          );
        }
        ZELog.ha.warn(String.format("Unable to perform remote account replica initialization on %s\n%s", serverHostname, response.getString("error")));
        return Pair.of(Collections.emptySet(), destinationsForAccounts.keySet());
      } catch (Exception exception) {
        ZELog.ha.err(ZEUtils.exceptionToString(exception));
        // No accounts initialized
        return Pair.of(Collections.emptySet(), destinationsForAccounts.keySet());
      } finally {
        // The stream is handed back on success and on every failure once it has been obtained, unless it was closed.
        if (!streamClosed) {
          zxLinkStreamProvider.pushStream(stream, serverHostname);
        }
      }
    } catch (Exception exception) {
      ZELog.ha.warn("Unable to communicate with server " + serverHostname);
      // No accounts initialized
      return Pair.of(Collections.emptySet(), destinationsForAccounts.keySet());
    }
  }

}
