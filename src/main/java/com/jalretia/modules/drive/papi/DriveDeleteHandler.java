/*
 * Admin API command that deletes drive nodes. It gathers ids from the "nodeIds" list and then from
 * "nodeId", and reads an optional "version". For each id it runs the owner's maintenance check and
 * calls delete on the node's accessor as a sudo user built from the node's owner. It answers with
 * the list of ids it deleted.
 */
package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Admin deletion of drive nodes: each node of "nodeIds" (or the single "nodeId") is deleted for
 * good on behalf of its owner, whatever the shares say.
 */
public class DriveDeleteHandler extends ZEPAPIHandler
{
  private final DriveUserFactory      mDriveUserFactory;
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveDeleteHandler(
    DriveUserFactory driveUserFactory,
    DriveAccessorProvider driveAccessorProvider
  )
  {
    mDriveUserFactory = driveUserFactory;
    mDriveAccessorProvider = driveAccessorProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    final List<String> ids = new ArrayList<>();
    if (context.containsParameter("nodeIds"))
    {
      // Both parameters may be given: "nodeId" is appended after the list, and duplicates are
      // kept, so a repeated id is deleted twice.
      ids.addAll(context.getList("nodeIds"));
    }
    if (context.containsParameter("nodeId"))
    {
      ids.add(context.getParameter("nodeId"));
    }
    // A version is passed only when the parameter is present, and the same version applies to
    // every node in the call.
    final Optional<Integer> version = context.containsParameter("version")
      ? Optional.of(context.getInteger("version", 0)) : Optional.<Integer>empty();

    final JSONArray deleted = new JSONArray();
    for (String id : ids)
    {
      final DriveNodeId nodeId = DriveNodeId.fromString(id, mDriveUserFactory);
      DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
      mDriveAccessorProvider.get(nodeId).delete(
        mDriveUserFactory.sudoUser(nodeId.getOwner()), nodeId, version, Optional.empty());
      // The id is recorded only after its delete succeeds. A failure throws out of the loop, so
      // the response never reports nodes already deleted in that call.
      deleted.put(nodeId.toString());
    }
    return new ZEPAPIResponse().setOk().setResponse(new JSONObject().put("deleted", deleted));
  }
}
