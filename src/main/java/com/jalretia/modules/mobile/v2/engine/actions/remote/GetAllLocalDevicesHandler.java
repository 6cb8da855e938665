/*
 * Looks up the requesting administrator by name and answers with one packet holding the device
 * list, or with ok false when no such account exists.
 */
package com.jalretia.modules.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceExtractor;

import java.util.Collection;
import java.util.Collections;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Answers another server listing the devices of the whole platform: the devices of this server,
 * restricted to the domains the requesting administrator manages when it is a delegated one.
 */
public class GetAllLocalDevicesHandler
{
  private final Provisioning           mProvisioning;
  private final ClusterServiceAccessor mClusterServiceAccessor;
  private final DeviceExtractor        mDeviceExtractor;

  @Inject
  public GetAllLocalDevicesHandler(Provisioning provisioning, ClusterServiceAccessor clusterServiceAccessor,
                                   DeviceExtractor deviceExtractor)
  {
    mProvisioning = provisioning;
    mClusterServiceAccessor = clusterServiceAccessor;
    mDeviceExtractor = deviceExtractor;
  }

  public void exec(ZELinkStream stream, JSONObject request) throws Exception
  {
    Account admin = mProvisioning.getAccountByName(request.getString("adminName"));
    JSONObject response = new JSONObject();
    if (admin == null)
    {
      response.put("ok", false);
    }
    else
    {
      // A full administrator gets an empty domain set; a delegated one gets the ids of the domains
      // it administers, read through the cluster accessor.
      Collection<String> domains = admin.isIsAdminAccount()
        ? Collections.<String>emptySet()
        : ZxAdminUtils.getAdministeredDomainIds(mClusterServiceAccessor, admin);
      response.put("ok", true);
      // The verbose flag is optional and defaults to false; the administrator is passed along as
      // well.
      response.put("devices", mDeviceExtractor.getAllLocalDevices(domains, admin, request.optBoolean("verbose", false)));
    }
    // One header and one end of packet are written whether or not the account was found.
    stream.writeHeader(response);
    stream.writeEndOfPacket();
  }
}
