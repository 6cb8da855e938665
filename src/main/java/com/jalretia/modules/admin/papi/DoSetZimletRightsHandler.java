/*
 * Sets JalreTia zimlet rights for all delegated admins through one admin API request, then reports
 * the result as JSON. The handler rejects calls without an authenticated account. It delegates the
 * work to ZxAdminUtils.setDelegatedAdminJalreTiaZimletRights, which returns a success flag and a
 * reason. When the local server has admin logging on, it also writes an activity entry for both
 * outcomes.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.admin.ZxAdminAction;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Applies JalreTia zimlet rights to every delegated admin in one call. When the admin log is
 * enabled for the local server, each attempt is recorded as a ZxSetZimletRights action with its
 * outcome.
 */
public class DoSetZimletRightsHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final ZxAdminActivityLogger mAdminActivityLogger;
  private final ServerConfig mServerConfig;
  private final ClusterServiceAccessor mClusterServiceAccessor;

  @Inject
  public DoSetZimletRightsHandler(Provisioning provisioning,
                                  ZxAdminActivityLogger adminActivityLogger,
                                  ConfigProvider configProvider,
                                  ClusterServiceAccessor clusterServiceAccessor)
  {
    mProvisioning = provisioning;
    mAdminActivityLogger = adminActivityLogger;
    // The server config is read once here, but the admin-log check below runs on every request
    // against the current local server.
    mServerConfig = configProvider.getServerConfig();
    mClusterServiceAccessor = clusterServiceAccessor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    ZxAdminActivityLogger logger = mAdminActivityLogger;
    Map<String,String> info = new HashMap<String,String>();
    // The caller's IP is logged as an empty string when the request carries no requestIp
    // parameter.
    String fromIP = context.getParameter("requestIp","");

    Account authAccount = context.getAuthAccount();
    if( authAccount == null )
      return encodeError(resp, new AuthenticationError());

    // The pair's first element is the success flag. The second element is the failure reason,
    // which is read only in the failure branch.
    ZxPair<Boolean, String> result = ZxAdminUtils.setDelegatedAdminJalreTiaZimletRights(mProvisioning, mClusterServiceAccessor);
    if (result.first()) {
      // The log is checked separately in each branch, so with logging off the rights are still set
      // and no entry is written.
      if (mServerConfig.isAdminLogEnabled(mProvisioning.getLocalServer()))
      {
        ZxAdminAction action = new ZxAdminAction(
                authAccount.getName(),
                "ZxSetZimletRights",
                true,
                fromIP,
                System.currentTimeMillis(),
                info
        );
        logger.addAction(action);
      }
      resp.json().put("message", "Administrative zimlet rights set for all delegated admins.");
      resp.setOk();
      return resp;
    } else {
      if (mServerConfig.isAdminLogEnabled(mProvisioning.getLocalServer()))
      {
        // Only failed attempts get a reason in the info map; successful entries are logged with an
        // empty map.
        info.put("reason", result.second());
        ZxAdminAction action = new ZxAdminAction(
                authAccount.getName(),
                "ZxSetZimletRights",
                false,
                fromIP,
                System.currentTimeMillis(),
                info
        );
        logger.addAction(action);
      }
      // The failure reason text is both logged and returned to the caller as a GenericError.
      return encodeError(new GenericError(result.second()));
    }
  }
}
