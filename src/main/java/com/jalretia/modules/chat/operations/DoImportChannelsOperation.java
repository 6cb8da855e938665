/*
 * Migrates legacy chat rooms into the current conversation layout. When the delete-first flag is
 * set, it clears existing destination conversations; it then reruns auto migrations. Next it
 * copies each legacy channel other than "general" into a newly inserted channel under its space,
 * and copies each legacy space's "general" history into the space itself. exec drives the run,
 * createNewChannel copies messages, read markers and memberships and announces the result, and
 * incImportedChannels counts it. The two counters are shared with the feedback builder and the
 * completion notification, which read them for progress and the final summary. An SQL error in one
 * channel is logged and reported without stopping the loop; any other failure ends the operation
 * with OperationBlockingError.
 */
package com.jalretia.modules.chat.operations;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackBuilder;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.modules.chat.papi.RedoAutoMigrationsHandler;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.api.Request;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;

public class DoImportChannelsOperation extends BaseOperation
{
  /**
   * The placeholder keys must match the keys the feedback builder below puts into its container,
   * or the progress text will not show the counters.
   */
  public static final String sProgressTemplate =
      " -- \n" +
      " Imported Channels:  ${0,numImportedChannels}\n\n" +
      " Updated Spaces:     ${0,numImportedSpaces}\n";
  private final GenericOperationStopper       mOperationStopper;
  private final FeedbackProviderImpl          mFeedbackProvider;
  private final GenericNotificationBuilderFactory mNotificationBuilderFactory;
  private final RoomStatements                mRoomStatements;
  private final ImMessageStatements           mImMessageStatements;
  private final EventRouter                   mEventRouter;
  private final Provisioning                  mProvisioning;
  private final TeamReportManager             mTeamReportManager;
  private final RequestRouter                 mRequestRouter;
  /**
   * When true, exec deletes non-legacy spaces and all channels and empties legacy spaces' messages
   * before anything is imported.
   */
  private final boolean                       mDestinationBeforeImport;
  private final RedoAutoMigrationsHandler     mRedoAutoMigrationsHandler;

  /**
   * Written by exec and incImportedChannels, read by the feedback builder and the completion
   * notification; exec resets both to zero after migrations, before the first import.
   */
  private long mImportedChannels;
  private long mImportedSpaces;

  @Inject
  public DoImportChannelsOperation(
      RoomStatements roomStatements,
      ImMessageStatements imMessageStatements,
      EventRouter eventRouter,
      Provisioning provisioning,
      TeamReportManager teamReportManager,
      RequestRouter requestRouter,
      RedoAutoMigrationsHandler redoAutoMigrationsHandler,
      @Assisted("origin") String origin,
      @Assisted("requester") String requester,
      @Assisted boolean destinationBeforeImport
  )
  {
    // A fresh OperationId gives each instance its own id, which the stopper below is also keyed
    // on.
    super(new OperationInfo
        (
            new OperationId(),
            "doImportChannelsOperation",
            "ImportChannelsOperation",
            ModuleName.TEAM,
            true,
            true,
            Collections.emptySet(),
            origin,
            requester,
            new OperationGroupSet(OperationGroup.CHAT),
            true,
            false
        ));
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mEventRouter = eventRouter;
    mProvisioning = provisioning;
    mTeamReportManager = teamReportManager;
    mRequestRouter = requestRouter;
    mRedoAutoMigrationsHandler = redoAutoMigrationsHandler;

    mDestinationBeforeImport = destinationBeforeImport;

    // The builder reads the counters only when update() is called, so published progress reflects
    // the values at that moment, not a live view.
    mFeedbackProvider = new FeedbackProviderImpl(new FeedbackBuilder()
    {
      @Override
      public Container buildFeedback()
      {
        Container feedback = new ContainerImpl();
        feedback.putLong("numImportedChannels", mImportedChannels);
        feedback.putLong("numImportedSpaces", mImportedSpaces);
        return feedback;
      }
    });

    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());

    mNotificationBuilderFactory = new GenericNotificationBuilderFactory(
        this,
        sProgressTemplate
    )
    {
      @Override
      public NotificationBuilder ntOperationStarted(long currentTimeMillis, long time)
      {
        return super.ntOperationStarted(currentTimeMillis, time);
      }

      @Override
      public NotificationBuilder ntOperationCompleted(long currentTimeMillis, long time)
      {
        // The body queries the current channel count when the notification is built; if that query
        // throws SQLException, the text appended so far stays and the error is only logged.
        NotificationBuilder nt = super.ntOperationCompleted(currentTimeMillis, time);
        nt.append(new BodyNotificationPart()
        {
          @Override
          public void appendText(StringBuilder text, SeverityLevel severityLevel)
          {
            try
            {
              text.append("Total channels count: ").append(mRoomStatements.getChannels().size()).append("\n");
              text.append("Updated spaces:       ").append(mImportedSpaces).append("\n");
              text.append("Imported channels:    ").append(mImportedChannels);
            }
            catch(java.sql.SQLException e)
            {
              ZELog.chat.err(ZEUtils.exceptionToString(e));
            }
          }
        });
        return nt;
      }
    };
  }

  @Nonnull
  @Override
  public Container exportParameters()
  {
    return new ContainerImpl();
  }

  @Nonnull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Nonnull
  @Override
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  /**
   * The same factory is returned for every severity level.
   */
  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    return mNotificationBuilderFactory;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(
      boolean includeSensitiveData
  )
  {
    // The sensitive-data flag is ignored; feedback notifications use the same factory as regular
    // ones.
    return mNotificationBuilderFactory;
  }

  @Override
  public void exec() throws OperationBlockingError
  {

    // Every log line written during the run is tagged with this operation; the finally block ends
    // the context on every exit path.
    CurrentZeLogContext.begin()
                       .setOperation(this)
                       .freeze();
    try
    {
      // Read once, before any deletion, and reused both to choose between delete and clear and
      // later to drive the "general" import loop.
      Set<String> legacySpaces = mRoomStatements.getLegacySpaces();

      if(mDestinationBeforeImport)
      {
        // Deletions are collected and sent in a single processRequests call after both loops.
        List<Request> deletionRequests = new ArrayList<>();
        for(String spaceAddress : mRoomStatements.getSpaces())
        {
          // Non-legacy spaces are deleted as conversations; legacy spaces keep their row and only
          // lose messages, because their "general" history is copied back into them later.
          if(!legacySpaces.contains(spaceAddress))
          {
            Container request = new ContainerImpl();
            request.putString("conversation_id", spaceAddress);
            deletionRequests.add(
                new Request(
                    mProvisioning.getLocalServer().getName(),
                    mProvisioning.getLocalServer().getName(),
                    "e0fafd89-1360-11d9-8661-000a95d98ef2",
                    1,
                    "deleteConversation",
                    false,
                    request
                )
            );
          }
          else
          {
            mImMessageStatements.deleteAllRoomMessages(spaceAddress);
          }
        }
        // Every channel is queued for deletion, legacy or not; the first element of each pair is
        // used as the conversation id.
        for(Pair<String, String> channel : mRoomStatements.getChannels())
        {
          Container request = new ContainerImpl();
          request.putString("conversation_id", channel.getFirst());
          deletionRequests.add(
              new Request(
                  mProvisioning.getLocalServer().getName(),
                  mProvisioning.getLocalServer().getName(),
                  "e0fafd89-1360-11d9-8661-000a95d98ef2",
                  1,
                  "deleteConversation",
                  false,
                  request
              )
          );
        }

        mRequestRouter.processRequests(deletionRequests);
      }
      // Runs whether or not the deletion step ran.
      mRedoAutoMigrationsHandler.migrate();

      mImportedChannels = 0;
      mImportedSpaces = 0;

      List<Container> legacyChannels = mRoomStatements.getLegacyChannels();
      // Publishes the zeroed counters before the import starts.
      mFeedbackProvider.update();
      for(Container channel : legacyChannels)
      {
        try
        {
          // The "general" channel is skipped here; its history goes into the space conversation
          // itself in the second loop.
          if(!channel.getString("channel_name").equals("general"))
          {
            String spaceId = channel.getString("address");
            String channelName = channel.getString("channel_name");
            List<String> owners = mRoomStatements.getOwners(spaceId);
            // An empty owner list makes get(0) throw IndexOutOfBoundsException, which the
            // per-channel SQLException handler does not catch, so it ends the whole operation
            // through the outer catch.
            Account owner = mProvisioning.assertAccountById(owners.get(0));

            // The new id has the form "<random UUID>@<first owner's domain>".
            String newChannelId = UUID.randomUUID().toString() + "@" + owner.getDomainName();

            // The channel row is inserted before the history is copied so the copied messages and
            // joins have a target; a missing topic becomes an empty string.
            mRoomStatements.insertChannel(
                spaceId,
                newChannelId,
                channel.getString("channel_name"),
                Optional.of(channel.optString("topic", "")),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                owners,
                Optional.empty(),
                Optional.empty()
            );

            // Legacy messages are keyed by "<channel name>#<space id>": channel "dev" in space
            // "s1" is read from "dev#s1".
            createNewChannel(channelName + "#" + spaceId, Optional.of(spaceId), newChannelId, RoomType.Channel);
          }
        }
        catch(SQLException e)
        {
          // One failing channel is logged and reported, and the loop moves on; rows already
          // inserted for it stay, and it is not counted because counting is the last step of
          // createNewChannel.
          ZELog.chat.err(ZEUtils.exceptionToString(e));
          mTeamReportManager.doReport(e);
        }
      }

      for(String legacySpaceAddress : legacySpaces)
      {
        // Each legacy space keeps its own address as the conversation id; only its "general"
        // history is copied in.
        Optional<RoomStatements.RoomInfo> roomInfo = mRoomStatements.getRoomInfo(legacySpaceAddress, RoomType.Space);
        if(roomInfo.hasValue())
        {
          // A missing or empty name is replaced by the part of the address before "@": "abc@d"
          // becomes "abc".
          if(!roomInfo.get().getName().hasValue() || roomInfo.get().getName().get().isEmpty())
          {
            mRoomStatements.setConversationName(legacySpaceAddress, RoomType.Space, StringUtils.substringBefore(legacySpaceAddress, "@"));
          }
        }
        // Runs even when no room info exists for the address.
        createNewChannel("general#" + legacySpaceAddress, Optional.empty(), legacySpaceAddress, RoomType.Space);
      }
      // Publishes the final totals, since incImportedChannels only publishes at multiples of 50.
      mFeedbackProvider.update();
    }
    catch(Exception ex)
    {
      ZELog.chat.err(ZEUtils.exceptionToString(ex));
      mTeamReportManager.doReport(ex);
      // Wraps every failure not handled per channel, including SQL errors outside the channel loop
      // and ServiceUnavailableException from createNewChannel.
      throw new OperationBlockingError(getOperationInfo(), ex);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  private void createNewChannel(String channelName, Optional<String> spaceId, String newConversationId, RoomType roomType)
      throws SQLException, ServiceUnavailableException
  {
    // Loads the legacy messages stored under channelName.
    List<ImMessage> allMessages = mImMessageStatements
        .query("", channelName, Optional.empty(), Optional.empty(),
            Optional.empty());

    // Maps a legacy message id to its (read value, user id) pairs. Markers with an empty message id or a
    // value of 0 or less are dropped.
    Map<String, List<Pair<Long, String>>> readMessages = new HashMap<>();
    // The legacy members are both the source of read markers and the users joined to the new
    // conversation.
    List<String> spaceMembers = mRoomStatements.getMembers(channelName);
    for(String userId : spaceMembers)
    {
      Pair<Long, String> legacyChannelRead = mImMessageStatements.getLastMessageRead(userId, channelName);
      if(!legacyChannelRead.getSecond().isEmpty() && legacyChannelRead.getFirst() > 0)
      {
        // Several users can have the same last-read message, so each legacy message id maps to a
        // list.
        readMessages.computeIfAbsent(legacyChannelRead.getSecond(), k -> new ArrayList<>())
                    .add(new Pair<>(legacyChannelRead.getFirst(), userId));
      }
    }

    for(ImMessage message : allMessages)
    {
      // For spaces the target is the already existing space conversation, so its creation event is
      // not copied; channels keep theirs.
      if(
          message.getEventType() == EventType.ConversationCreated &&
          roomType == RoomType.Space
      )
      {
        continue;
      }
      // Each copy gets a new random id; reply and forward references are copied unchanged.
      String newMessageId = UUID.randomUUID().toString();
      mImMessageStatements.insert(
          new ImMessage(
              newMessageId,
              message.getSentTimestamp(),
              message.getEditTimestamp(),
              message.getEventType(),
              message.getTargetType(),
              message.getIndexStatus(),
              message.getSender(),
              newConversationId,
              message.isDeleted(),
              message.getRepliedTo(),
              message.getForwardedFrom(),
              message.getText(),
              message.getReactions(),
              message.getTypeExtrainfo()
          )
      );
      // Read markers pointing at this legacy message are rewritten to the new id in the new
      // conversation; markers on messages that are not copied, such as a skipped creation event,
      // are dropped.
      List<Pair<Long, String>> legacyReads = readMessages.get(message.getId());
      if(legacyReads != null)
      {
        for(Pair<Long, String> legacyRead : legacyReads)
        {
          mImMessageStatements.upsertMessageRead(
              legacyRead.getSecond(),
              newConversationId,
              legacyRead.getFirst(),
              newMessageId
          );
        }
      }
    }

    for(String userId : spaceMembers)
    {
      // Members are joined after the history is copied.
      mRoomStatements.insertUserRoomJoin(newConversationId, userId);
    }

    // The announcement carries the new id and the local server; only channels get a parent_id,
    // since spaces pass an empty spaceId.
    Container event = new ContainerImpl();
    event.putString("type", "new_conversation");
    event.putString("conversation_id", newConversationId);
    event.putString("server", mProvisioning.getLocalServer().getName());
    if(spaceId.hasValue())
    {
      event.putString("parent_id", spaceId.getValue());
    }

    mEventRouter.notifyInternalEvent(
        new InternalChatEvent(
            mProvisioning.getLocalServer().getName(),
            1,
            18,
            event
        )
    );

    // Counting last means any exception above leaves the counters unchanged for this room.
    incImportedChannels(roomType);
  }

  private void incImportedChannels(RoomType roomType)
  {
    // Room types other than Channel and Space change no counter.
    switch(roomType)
    {
      case Channel:
        mImportedChannels++;
        break;
      case Space:
        mImportedSpaces++;
        break;
    }
    // The check uses the count of the given room type. Progress is published at 50, 100 and
    // so on.
    if((roomType == RoomType.Space ? mImportedSpaces : mImportedChannels) % 50 == 0)
    {
      mFeedbackProvider.update();
    }
  }
}
