/*
 * Lists the mobile devices visible to the authenticated admin, from this server and, unless
 * allServers is false, from every other server in the server list. Local devices come from the
 * extractor, limited to administered domains when the account is not an admin account. Each remote
 * server is asked for its local devices in a background activity over a link stream, and the
 * returned arrays are gathered in a concurrent queue. A latch sized to the server list makes the
 * caller wait for every host before merging. Failing to resolve the admin's domains skips the
 * remote phase and ends in UnableToRetrieveDelegationSettingsError.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.UnableToRetrieveDelegationSettingsError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceExtractor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.openzal.zal.Account;

public class GetAllDevicesHandler extends ZEPAPIHandler {

  private final ConfigAccessor mConfigAccessor;
  private final ZxLinkStreamProvider mZxLinkStreamProvider;
  private final DeviceExtractor mDevicesExtractor;
  private final ActivityManager mActivityManager;
  private final ClusterServiceAccessor mClusterServiceAccessor;

  @Inject
  public GetAllDevicesHandler(
    ConfigAccessor configAccessor,
    ZxLinkStreamProvider zxLinkStreamProvider,
    DeviceExtractor devicesExtractor,
    ActivityManager activityManager,
    ClusterServiceAccessor clusterServiceAccessor
  ) {
    mConfigAccessor = configAccessor;
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mDevicesExtractor = devicesExtractor;
    mActivityManager = activityManager;
    mClusterServiceAccessor = clusterServiceAccessor;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    Account authAccount = context.getAuthAccount();
    // Requests without an authenticated account get an authentication error before any device
    // lookup.
    if (authAccount == null) {
      return encodeError(new AuthenticationError());
    }

    // verbose defaults to false and allServers to true, so a plain call queries the whole server
    // list.
    JSONObject devices = getAllDevices(
      authAccount,
      context.getBoolean("verbose", false),
      context.getBoolean("allServers",  true)
    );

    resp.json().put("response", devices);
    return resp.setOk();
  }

  protected JSONObject getAllDevices(Account authAccount,
      boolean verbose, boolean allServers) throws ZxError {
    JSONObject response = new JSONObject();
    JSONArray result = new JSONArray();
    // A concurrent queue because remote results are added from activity threads while this thread
    // waits.
    ConcurrentLinkedQueue<JSONArray> remoteDevicesQueue = new ConcurrentLinkedQueue<>();

    // One request object is built here and handed to every remote task; it asks each server for
    // its own local devices on behalf of the same admin name.
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "getAllLocalDevices");
    request.put("adminName", authAccount.getName());
    request.put("verbose", verbose);
    request.put("zxlink", "true");
    String[] reachableNodes = mConfigAccessor.getServerList();
    // The latch counts one per listed server, including this one, which is counted down directly
    // below. For example, with three servers of which one is local, two activities run and await
    // returns after both have finished.
    CountDownLatch latch = new CountDownLatch(reachableNodes.length);
    // Local devices are collected first and synchronously; a failure here prevents any remote
    // request.
    boolean hasException = retrieveLocalDevices(authAccount, verbose, result);

    if( allServers && !hasException ) {
      Arrays.stream(reachableNodes).forEach(host -> {
        if (mConfigAccessor.getCurrentServer().equals(host)) {
          latch.countDown();
        } else {
          mActivityManager.addActivity(()-> {
            try {
              // Unreachable hosts are skipped silently and other ZxErrors are logged. In both
              // cases the host adds nothing to the queue.
              retrieveRemoteDevices(remoteDevicesQueue, request, host);
            } catch (UnableToConnectToServerError ignored) {
              /* skip host */
              } catch (ZxError e) {
                ZELog.core.err(ZEUtils.exceptionToString(e));
            } finally {
              // Counting down in finally lets the latch reach zero even when a host fails, so
              // await cannot hang on one error.
              latch.countDown();
            }
          },"GetAllRemoteDevices " + host);
        }
      });

      try {
        latch.await();
      } catch (InterruptedException e) {
        // Interruption is rethrown unchecked, carrying only the original message.
        throw new RuntimeException(e.getMessage());
      }

      // Remote arrays are appended after the local devices in the order the hosts finished.
      for (JSONArray jsonArray : remoteDevicesQueue) {
        result.addAll(jsonArray);
      }
    }
    // Raised whenever local domain resolution failed, even if allServers was false.
    if(hasException){
      throw new UnableToRetrieveDelegationSettingsError();
    }

    return response.put("devices", result);
  }

  /**
   * Sends the shared request as a header plus end-of-packet and reads one reply packet; only a
   * reply whose "ok" is true adds its "devices" array to the queue. Exceptions after the stream is
   * obtained are logged as warnings and swallowed. Errors from getStreamTo propagate to the
   * calling task, which is where UnableToConnectToServerError is skipped.
   */
  private void retrieveRemoteDevices(
      ConcurrentLinkedQueue<JSONArray> remoteDevicesQueue,
      JSONObject request,
      String host
    ) throws ZxError {
    ZELinkStream stream = mZxLinkStreamProvider.getStreamTo(host);
    try {
      stream.writeHeader(request);
      stream.writeEndOfPacket();
      if (!stream.readPacket()) {
        ZELog.mobile.info("Unable read devices list from " + host);
        stream.close();
      }

      if(stream.getJSON().optBoolean("ok", false)){
        JSONArray remoteDevices = stream.getJSON().getJSONArray("devices");
        remoteDevicesQueue.add(remoteDevices);
      } else {
        ZELog.mobile.warn("Unable to read devices list from " + host);
      }

    } catch (Exception ex) {
      ZELog.mobile.warn("Unable to communicate with server " + host);
    } finally {
      // The stream is handed back on every path after it was obtained, including failed reads and
      // exceptions.
      mZxLinkStreamProvider.pushStream(stream, host);
    }

  }

  /**
   * Returns true when the admin's domains could not be resolved, and in that case leaves result
   * untouched. Admin accounts skip the lookup and pass an empty domain set to the extractor; other
   * accounts pass the ids resolved through the cluster service.
   */
  private boolean retrieveLocalDevices(Account authAccount, boolean verbose, JSONArray result) {
    boolean hasException = false;
    Collection<String> administeredDomainIds= Collections.emptySet();

    if(!authAccount.isIsAdminAccount()) {
      try {
        administeredDomainIds = ZxAdminUtils.getAdministeredDomainIds(mClusterServiceAccessor, authAccount);
      } catch (Exception e) {
        ZELog.admin.warn(ZEUtils.exceptionToString(e));
        hasException = true;
      }
    }

    if (!hasException){
      result.addAll(mDevicesExtractor.getAllLocalDevices(administeredDomainIds, authAccount, verbose));
    }
    return hasException;
  }

  @Override
  public boolean needsModuleEnabled() {
    return false;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Delegated admins may call this handler; for them, device listing goes through the
    // administered-domain lookup in retrieveLocalDevices.
    return true;
  }

}
