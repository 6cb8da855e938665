/*
 * Resets the hash of the requesting user's own room. The account is looked up on every pass, and
 * an unknown user gets user_not_found. A non-partial request is re-sent with the partial flag set
 * to true to the account's mail host. There the partial pass stores a new hash, sends a
 * "user_room_hash_reset" event to the user and to each of their single-conversation destinations,
 * and answers 200 with the hash.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.events.UserRoomHashResetEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;

import java.sql.SQLException;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class ResetUserRoomHashApi implements Api {

  private final RequestRouter        mRequestRouter;
  private final Provisioning         mProvisioning;
  private final UserStatements       mUserStatements;
  private final Clock                mClock;
  private final EventHandler         mEventHandler;
  private final ImMessageStatements mImMessageStatements;

  @Inject
  public ResetUserRoomHashApi(
      RequestRouter requestRouter,
      Provisioning provisioning,
      UserStatements userStatements,
      Clock clock,
      EventHandler eventHandler,
      ImMessageStatements imMessageStatements
  ) {
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mUserStatements = userStatements;
    mClock = clock;
    mEventHandler = eventHandler;
    mImMessageStatements = imMessageStatements;
  }

  @Override
  public Answer execute(Request request)
      throws TimeoutError, SQLException, ServiceUnavailableException, ForbiddenException,
      ContainerDecoderException {

    String userId = request.getUserId();

    // Runs on both passes, so the forwarded request must also find the account on the mail host,
    // or it answers user_not_found there.
    Account account = mProvisioning.getAccountById(userId);

    if (account != null) {
      if (request.isPartial()) {
        // The hash encodes the user id rather than a conversation id; ResolveUserRoomLinkApi
        // decodes it back into that user id.
        String roomHash = TeamUtils.encodeUuidHash(userId, mClock);
        mUserStatements.setHash(userId, roomHash);

        // Sender and recipient are both the requester, so the user's other sessions also get the
        // new hash.
        mEventHandler.notifyUser(
            userId,
            userId,
            17,
            18,
            "user_room_hash_reset",
            new UserRoomHashResetEvent(roomHash).encode());

        // Each user the requester has a single conversation with receives the same event, and a
        // new event is encoded for each recipient. An empty result sends nothing more and still
        // answers 200.
        mImMessageStatements
            .queryAllSingleConversationDestinations(userId, Optional.<String>empty())
            .forEach(userToNotify ->
                mEventHandler.notifyUser(
                    userId,
                    userToNotify,
                    17,
                    18,
                    "user_room_hash_reset",
                    new UserRoomHashResetEvent(roomHash).encode()));

        Container answer = new ContainerImpl();
        answer.putString("hash", roomHash);
        return request.answer(200, answer);
      }

      // Addressed to the account's mail host with the partial flag set to true, so that host takes
      // the branch above and resets the hash.
      return mRequestRouter.processRequest(
          new Request(
              account.getMailHost(),
              request.getToServer(),
              request.getUserId(),
              request.getApiVersion(),
              request.getApiName(),
              true,
              request.getBody()));
    }

    return new NotFoundException("user_not_found", "User " + userId + " not found")
        .fillRequestAnswer(request);
  }
}
