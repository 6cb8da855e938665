/*
 * Handles only full requests. It resolves the requester's account, deletes the stored image for
 * that account id, and rebuilds the requester's details for the request's API version. It then
 * sends those details to interested buddies and returns the same details as the answer.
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

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Removes the requester's picture. The answer is the requester's updated details, which are also
 * pushed to interested buddies, as uploadUserPicture does.
 */
public class DeleteUserPictureApi implements Api
{
  private final Provisioning        mProvisioning;
  private final UserStatements      mUserStatements;
  private final ImMessageStatements mImMessageStatements;
  private final RequestRouter       mRequestRouter;
  private final EventRouter         mEventRouter;

  @Inject
  public DeleteUserPictureApi(
    Provisioning provisioning,
    UserStatements userStatements,
    ImMessageStatements imMessageStatements,
    RequestRouter requestRouter,
    EventRouter eventRouter
  )
  {
    mProvisioning = provisioning;
    mUserStatements = userStatements;
    mImMessageStatements = imMessageStatements;
    mRequestRouter = requestRouter;
    mEventRouter = eventRouter;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // A partial request is refused with an unchecked exception rather than an error answer, so
    // this API expects to be reached only as a full request.
    if( request.isPartial() )
    {
      throw new UnsupportedOperationException();
    }

    // assertAccountById is called before the delete, so an unknown requester id stops the request
    // before any row changes.
    final Account account = mProvisioning.assertAccountById( request.getUserId() );
    mUserStatements.deleteUserImage( account.getId() );

    // The details are built after the delete, so both the notification and the answer already show
    // the picture removed.
    final Container userDetails = TeamUtils.getUserDetails( account, request.getApiVersion(), mRequestRouter, mProvisioning );
    TeamUtils.notifyChangesToInterestedBuddies( account.getId(), userDetails, mImMessageStatements, mEventRouter );
    return request.answer( 200, userDetails );
  }
}
