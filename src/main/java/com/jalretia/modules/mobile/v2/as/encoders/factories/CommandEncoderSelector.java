/*
 * Maps a command name to the encoder that will write its response. Commands whose output depends
 * on the request go through an injected factory that receives the context; the rest get a fresh
 * encoder built here, and Settings takes the version directly. ItemOperations is the one command
 * that combines two factories, and SendMail, SmartReply and SmartForward share one. An unknown
 * name ends in RequestParsingException before any encoder exists.
 */
package com.jalretia.modules.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.EmailApplicationDataEncoderFactory;
import com.jalretia.modules.mobile.v2.as.encoders.commons.FolderCreateEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.FindEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.FolderDeleteEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.FolderSyncEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.FolderUpdateEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.GetAttachmentEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.GetItemEstimateEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.ItemOperationsEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.SettingsEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.SyncEncoderFactory;
import com.jalretia.modules.mobile.v2.as.encoders.commons.SyncEncoderFactoryImpl;
import com.jalretia.modules.mobile.v2.as.exceptions.RequestParsingException;

/**
 * The encoder that writes the response of a command, for the protocol version of the request.
 * Encoders that keep the nesting of the response are made anew for each request.
 */
public class CommandEncoderSelector
{
  /**
   * Each field is an injected factory kept for the selector's lifetime; none is reassigned after
   * construction.
   */
  private final SyncEncoderFactory                 mSyncEncoderFactory;
  /**
   * Typed as the implementation class because createCalendarEncoder, used only for ItemOperations,
   * is called on it.
   */
  private final SyncEncoderFactoryImpl             mCalendarEncoderFactory;
  private final EmailApplicationDataEncoderFactory mEmailApplicationDataEncoderFactory;
  private final PingEncoderFactory                 mPingEncoderFactory;
  private final ProvisioningEncoderFactory         mProvisioningEncoderFactory;
  private final SearchEncoderFactory               mSearchEncoderFactory;
  private final MoveItemsEncoderFactory            mMoveItemsEncoderFactory;
  private final MeetingResponseEncoderFactory      mMeetingResponseEncoderFactory;
  private final ResolveRecipientsEncoderFactory    mResolveRecipientsEncoderFactory;
  private final SendMailEncoderFactory             mSendMailEncoderFactory;

  /**
   * Guice builds the selector with all ten factories through this constructor.
   */
  @Inject
  public CommandEncoderSelector(
    SyncEncoderFactory syncEncoderFactory,
    SyncEncoderFactoryImpl calendarEncoderFactory,
    EmailApplicationDataEncoderFactory emailApplicationDataEncoderFactory,
    PingEncoderFactory pingEncoderFactory,
    ProvisioningEncoderFactory provisioningEncoderFactory,
    SearchEncoderFactory searchEncoderFactory,
    MoveItemsEncoderFactory moveItemsEncoderFactory,
    MeetingResponseEncoderFactory meetingResponseEncoderFactory,
    ResolveRecipientsEncoderFactory resolveRecipientsEncoderFactory,
    SendMailEncoderFactory sendMailEncoderFactory
  )
  {
    mSyncEncoderFactory = syncEncoderFactory;
    mCalendarEncoderFactory = calendarEncoderFactory;
    mEmailApplicationDataEncoderFactory = emailApplicationDataEncoderFactory;
    mPingEncoderFactory = pingEncoderFactory;
    mProvisioningEncoderFactory = provisioningEncoderFactory;
    mSearchEncoderFactory = searchEncoderFactory;
    mMoveItemsEncoderFactory = moveItemsEncoderFactory;
    mMeetingResponseEncoderFactory = meetingResponseEncoderFactory;
    mResolveRecipientsEncoderFactory = resolveRecipientsEncoderFactory;
    mSendMailEncoderFactory = sendMailEncoderFactory;
  }

  /**
   * @throws RequestParsingException for a command this server does not answer
   */
  public Encoder select(String command, Context context) throws RequestParsingException
  {
    // Names must match exactly and are case-sensitive, so "sync" falls to default; a null command
    // throws NullPointerException from the switch itself.
    switch (command)
    {
      case "Sync":
        return mSyncEncoderFactory.create(context);
      case "FolderSync":
        // These encoders take no context, so the same type serves every protocol version.
        return new FolderSyncEncoder();
      case "FolderCreate":
        return new FolderCreateEncoder();
      case "FolderDelete":
        return new FolderDeleteEncoder();
      case "FolderUpdate":
        return new FolderUpdateEncoder();
      case "GetItemEstimate":
        return new GetItemEstimateEncoder();
      case "Settings":
        // Settings receives only the version, not the whole context.
        return new SettingsEncoder(context.getEasVersion());
      case "ItemOperations":
        // The email data encoder and the calendar encoder are both built from this request's
        // context.
        return new ItemOperationsEncoder(mEmailApplicationDataEncoderFactory.create(context),
          mCalendarEncoderFactory.createCalendarEncoder(context));
      case "GetAttachment":
        return new GetAttachmentEncoder();
      // Ping, Provision, Search, MoveItems, MeetingResponse and ResolveRecipients each pass the
      // context to their own factory, which decides what to return.
      case "Ping":
        return mPingEncoderFactory.create(context);
      case "Provision":
        return mProvisioningEncoderFactory.create(context);
      case "Search":
        return mSearchEncoderFactory.create(context);
      case "Find":
        return new FindEncoder();
      case "MoveItems":
        return mMoveItemsEncoderFactory.create(context);
      case "MeetingResponse":
        return mMeetingResponseEncoderFactory.create(context);
      case "ResolveRecipients":
        return mResolveRecipientsEncoderFactory.create(context);
      case "SendMail":
      // The three mail commands fall through to one factory and get whatever its create returns
      // for the context.
      case "SmartReply":
      case "SmartForward":
        return mSendMailEncoderFactory.create(context);
      default:
        // The message includes the command name as received.
        throw new RequestParsingException("No encoder for command " + command);
    }
  }
}
