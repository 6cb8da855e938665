/*
 * Answers a cluster config-status request in one of two modes chosen by the statusSynced
 * parameter. A node called directly reports whether the config service is running and lists the
 * unreachable nodes. It also asks each reachable node for its sync state in parallel: each host's
 * check runs as an activity that writes into a shared concurrent map and counts down a latch, and
 * the handler waits on the latch before building the reply. A node called by a peer only compares
 * clocks and reports its own synced state, so the fan-out never recurses.
 */
package com.jalretia.modules.config.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.jgroups.ConfigStatus;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class ConfigStatusHandler extends ZEPAPIHandler {
    /**
     * Serves both as the request flag that marks a peer check and as the key under which each
     * node's result is reported.
     */
    private static final String STATUS_SYNCED = "statusSynced";
    private static final String IS_REMOTE_REQUEST = "statusSynced";
    private static final String ACTIVITY_NAME = "Config cluster status - %s check";
    private static final String TIME = "time";
    private static final String SOURCE_HOST = "sourceHost";
    private static final String CAUSE = "cause";
    private static final String UNKNOWN = "unknown";
    /**
     * The 10000 ms in this message matches the limit written into remoteResponse; the two must be
     * changed together.
     */
    private static final String TIME_DIFFERENCE_ERROR = "time difference with %s is greater than 10000ms.";
    private final ConfigStatus mConfigStatus;
    private final ZEClientHelper mClientHelper;
    private final Provisioning mProvisioning;
    private final ActivityManager mActivityManager;
    private final Clock clock;

    @Inject
    public ConfigStatusHandler(
            ConfigStatus configStatus,
            ZEClientHelper clientHelper,
            Provisioning provisioning,
            ActivityManager activityManager,
            Clock clock) {
        mConfigStatus = configStatus;
        mClientHelper = clientHelper;
        mProvisioning = provisioning;
        mActivityManager = activityManager;
        this.clock = clock;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        // Compared with the sender's TIME in remoteResponse. A missing TIME defaults to 0, so a
        // peer check without it is reported unsynced unless the clock reads within 10000 of zero.
        long serverTime = clock.now();
        long receivedTime = context.getLong(TIME, 0);
        ZEPAPIResponse response = new ZEPAPIResponse();

        JSONArray reachableNodesArray = new JSONArray();
        JSONArray unreachableNodesArray = new JSONArray();

        boolean isRunning = mConfigStatus.isRunning();

        JSONObject responseJSON = new JSONObject();
        // Peer branch: a node contacted by another node's fan-out answers only with its own status
        // and never fans out again.
        if (context.getBoolean(STATUS_SYNCED, false)) {
            responseJSON = remoteResponse(serverTime, receivedTime, isRunning, context.getParameter(SOURCE_HOST, ""));
        } else {
            responseJSON.put("isRunning", isRunning);
            if(isRunning) {
                List<String> reachableNodes = mConfigStatus.getReachableNodes();
                List<String> unreachableNodes = mConfigStatus.getUnreachableNodes();

                // Concurrent map because the callbacks run as separate activities and write to it
                // in parallel.
                Map<String, JSONObject> reachableHostsMap = new ConcurrentHashMap<>();
                JSONObject request = new JSONObject();
                request.put("module", "ZxConfig");
                request.put("action", "status");
                // Makes the receiving node take the peer branch; TIME is added per host at send
                // time in remoteRequest.
                request.put(STATUS_SYNCED, true);
                request.put(SOURCE_HOST, mProvisioning.getLocalServer().getServerHostname());
                request.put("zxlink", false);

                // One count per reachable node. Each callback counts down once after storing its
                // result, so await returns only when all nodes have answered. With no reachable
                // nodes the count is 0 and await returns at once.
                CountDownLatch latch = new CountDownLatch(reachableNodes.size());
                // ZEUtils.proxyRequest picks which of the two callbacks runs for each host. Both
                // only queue work on the activity manager and return without waiting.
                reachableNodes.forEach(host -> ZEUtils.proxyRequest(host, mProvisioning,
                        () -> localRequest(host, reachableHostsMap, latch),
                        () -> remoteRequest(host, reachableHostsMap, latch, request)));
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e.getMessage());
                }

                unreachableNodesArray.addAll(unreachableNodes);
                // Each reachable host becomes a one-key object {host: status}; the order follows
                // the map's iteration, not the order of reachableNodes.
                reachableHostsMap.forEach((host, status) -> {
                    JSONObject node = new JSONObject();
                    node.put(host, status);
                    reachableNodesArray.add(node);
                });
            }
            // Empty arrays are left out, so when the service isn't running the response holds only
            // isRunning.
            if(!reachableNodesArray.isEmpty()) {
                responseJSON.put("reachableNodes",reachableNodesArray);
            }
            if(!unreachableNodesArray.isEmpty()) {
                responseJSON.put("unreachableNodes",unreachableNodesArray);
            }

        }

        response.json().put("response",responseJSON);

        return response.setOk();
    }

    private JSONObject remoteResponse(long serverTime, long receivedTime, boolean isRunning, String source) {
        JSONObject responseJSON = new JSONObject();
        // Example: serverTime 50000 and receivedTime 38000 differ by 12000, so the node reports
        // statusSynced false, with a cause naming the source host if one was sent, and
        // isStateSynced is not consulted.
        if(Math.abs(serverTime - receivedTime) > 10000) {
            responseJSON.put(STATUS_SYNCED, false);
            if(!source.isEmpty()) {
                responseJSON.put(CAUSE, String.format(TIME_DIFFERENCE_ERROR, source));
            }
        } else {
            responseJSON.put(STATUS_SYNCED, isRunning && mConfigStatus.isStateSynced());
        }
        return responseJSON;
    }

    /**
     * Used for the host handled in-process: reads the synced state directly, with no time check
     * and no network call.
     */
    private void localRequest(String host, Map<String, JSONObject> reachableHostsMap, CountDownLatch latch) {
        mActivityManager.addActivity(
                () -> {
                    JSONObject status = new JSONObject();
                    status.put(STATUS_SYNCED, mConfigStatus.isStateSynced());
                    reachableHostsMap.put(host, status);
                    latch.countDown();
                }, String.format
                        (ACTIVITY_NAME, "local"));
    }

    private void remoteRequest(String host, Map<String, JSONObject> reachableHostsMap, CountDownLatch latch,
                               JSONObject templateRequest) {
        mActivityManager.addActivity(() -> {
            JSONObject status = new JSONObject();
            ZELinkStream stream = null;
            try {
                // Builds a request object for this host from the template's entries and stamps it
                // with the current time, which the peer compares with its own clock.
                JSONObject currentRequest = new JSONObject(templateRequest.getPrivateMap());
                currentRequest.put(TIME, clock.getCurrentTime());

                stream = mClientHelper.sendRequestTo(currentRequest, host);
                JSONObject statusResponse = stream.getJSON();

                // There are three outcomes. An ok reply with a response copies statusSynced and,
                // when that is false, the peer's cause, defaulting to 'unknown'. An ok reply
                // without a response leaves status empty. A reply that isn't ok records 'unknown'.
                if (statusResponse.optBoolean("ok", false)) {
                    if (statusResponse.has("response")) {
                        JSONObject syncedStatus = statusResponse.getJSONObject("response");

                        boolean synced = syncedStatus.getBoolean(STATUS_SYNCED);
                        status.put(STATUS_SYNCED, synced);

                        if (!synced) {
                            status.put(CAUSE, syncedStatus.optString(CAUSE, UNKNOWN));
                        }
                    }
                } else {
                    status.put(STATUS_SYNCED, UNKNOWN);
                }
            } catch (Exception e) {
                status.put(STATUS_SYNCED, UNKNOWN);
                status.put(CAUSE, e.getMessage());
            } finally {
                ZEUtils.closeQuietly(stream);
            }
            reachableHostsMap.put(host, status);
            latch.countDown();
        }, String.format(ACTIVITY_NAME, host));
    }
}
