/*
 * Updates the caller's status message and returns their user details, which are also pushed to
 * interested buddies. The account is looked up first, and the message is shortened to at most 256
 * characters before storage. One details container serves as both the notification content and the
 * 200 reply body.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class SetStatusApi implements Api {
  private final Provisioning mProvisioning;
  private final UserStatements mUserStatements;
  private final ImMessageStatements mImMessageStatements;
  private final RequestRouter mRequestRouter;
  private final EventRouter mEventRouter;

  @Inject
  public SetStatusApi(Provisioning provisioning,
                      UserStatements userStatements,
                      ImMessageStatements imMessageStatements,
                      RequestRouter requestRouter,
                      EventRouter eventRouter) {
    mProvisioning = provisioning;
    mUserStatements = userStatements;
    mImMessageStatements = imMessageStatements;
    mRequestRouter = requestRouter;
    mEventRouter = eventRouter;
  }

  @Override
  public Answer execute(Request request) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException {
    // Partial requests are not supported and fail with an unchecked exception rather than an error
    // answer.
    if (request.isPartial()) {
      throw new UnsupportedOperationException();
    }

    // The account is needed both for building the details and for the buddy notification below.
    Account account = mProvisioning.assertAccountById(request.getUserId());

    String newStatus = request.getBody().getString("message");
    // StringUtils.abbreviate keeps text of up to 256 characters as it is; longer text becomes its
    // first 253 characters plus "...", so a 300-character message is stored as 256 characters. A
    // null message stays null.
    mUserStatements.setStatusMessage(request.getUserId(), StringUtils.abbreviate(newStatus, 256));

    // Built after the status is stored, and shared by the buddy notification and the reply.
    Container answerBody = TeamUtils.getUserDetails(account, request.getApiVersion(), mRequestRouter, mProvisioning);

    TeamUtils.notifyChangesToInterestedBuddies(account.getId(), answerBody, mImMessageStatements, mEventRouter);

    return request.answer(200, answerBody);
  }
}
