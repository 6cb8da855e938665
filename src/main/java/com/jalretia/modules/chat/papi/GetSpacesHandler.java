/*
 * Lists all spaces with their id, name, topic and owners. handle walks the space ids from
 * RoomStatements, loads each one's info as RoomType.Space along with its owners, and returns them
 * as a "spaces" array in an ok response.
 */
package com.jalretia.modules.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;

import java.sql.SQLException;

public class GetSpacesHandler extends ZEPAPIHandler
{
  private final RoomStatements mRoomStatements;

  @Inject
  public GetSpacesHandler(RoomStatements roomStatements)
  {
    mRoomStatements = roomStatements;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();
    JSONObject jsonResponse = new JSONObject();
    JSONArray spaceList = new JSONArray();

    try {
      for(String spaceId : mRoomStatements.getSpaces()) {
        // info.get() is used below without a presence check, so every id from getSpaces is
        // expected to have stored info.
        Optional<RoomStatements.RoomInfo> info = mRoomStatements.getRoomInfo(spaceId, RoomType.Space);

        JSONObject space = new JSONObject();
        space.put("id", spaceId);
        // A missing name becomes "". A missing topic also becomes "".
        space.put("name", info.get().getName().optValue(""));
        space.put("topic", info.get().getTopic().optValue(""));

        JSONArray owners = new JSONArray();
        // Owners are copied as getOwners returns them; a space with none gets an empty array.
        owners.addAll(mRoomStatements.getOwners(spaceId));
        space.put("owners", owners);

        spaceList.add(space);
      }

      jsonResponse.put("spaces", spaceList);
      response.setResponse(jsonResponse);
      return response.setOk();
    }catch (SQLException ex){
      // SQL failures are rethrown unchecked so handle keeps its declared signature.
      throw new RuntimeException(ex);
    }
  }
}
