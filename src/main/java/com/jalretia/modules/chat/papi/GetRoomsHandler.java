/*
 * Lists chat rooms known to the room statements, with type, name, topic, hash and domain, and
 * optionally the members' account names. handle reads the boolean "members" parameter (default
 * false) and passes it to dumpRooms, which fills a "rooms" array into the JSON that becomes the
 * response. Room ids are gathered from five queries (groups, instant meetings, user rooms, spaces
 * and channels), and each id is then looked up again for its type and stored info.
 */
package com.jalretia.modules.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class GetRoomsHandler extends ZEPAPIHandler
{
  private final Provisioning   mProvisioning;
  private final RoomStatements mRoomStatements;

  @Inject
  public GetRoomsHandler(
      RoomStatements roomStatements,
      Provisioning provisioning
  )
  {
    mRoomStatements = roomStatements;
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();
    JSONObject json = new JSONObject();
    dumpRooms(json, context.getBoolean("members", false));
    response.setResponse(json);
    return response.setOk();
  }

  private void dumpRooms(JSONObject response, boolean includeMembers)
  {
    try {
      JSONArray rooms = new JSONArray();
      // A list, not a set: an id returned by more than one query would be emitted more than once.
      List<String> roomIdList = new ArrayList<>();
      roomIdList.addAll(mRoomStatements.getGroups());
      roomIdList.addAll(mRoomStatements.getInstantMeetings());
      roomIdList.addAll(mRoomStatements.getUserRooms());
      roomIdList.addAll(mRoomStatements.getSpaces());
      // For channels, getFirst() of each returned entry is taken as the room id.
      mRoomStatements.getChannels().forEach(channel -> roomIdList.add(channel.getFirst()));
      for (String roomId : roomIdList) {
        // get() is applied without a check, so the loop relies on every collected id having both a
        // type and an info row.
        RoomType type = mRoomStatements.getRoomType(roomId).get();
        RoomStatements.RoomInfo info = mRoomStatements.getRoomInfo(roomId, type).get();
        JSONObject r = new JSONObject();
        r.put("id", roomId);
        r.put("type", type.toTeam());
        // Missing optional fields are written as "" rather than left out.
        r.put("name", info.getName().optValue(""));
        r.put("topic", info.getTopic().optValue(""));
        r.put("hash", info.getHash().optValue(""));
        r.put("domain", info.getDomain().optValue(""));
        if (includeMembers) {
          JSONArray members = new JSONArray();
          for (String accountId : mRoomStatements.getMembers(roomId)) {
            Account account = mProvisioning.getAccountById(accountId);
            if (account != null) {
              members.add(account.getName());
            } else {
              // Member ids with no provisioned account keep the raw id, so "abc" becomes "abc
              // (account deleted)".
              members.add(accountId + " (account deleted)");
            }
          }
          r.put("members", members);
        }
        rooms.add(r);
      }
      response.put("rooms", rooms);
    } catch (SQLException ex) {
      // Wrapping the SQLException keeps handle within its declared ZxError/JSONException
      // signature.
      throw new RuntimeException(ex);
    }
  }
}
