/*
 * Creates channels inside an existing space by handing a channel-specific RoomCreator to
 * CreateGenericRoomApi, which runs the shared create flow. On the first hop, getTargetHost
 * resolves the host of the parent space through ClusterResolver, so the request is forwarded to
 * the server that holds the space. On that forwarded (partial) hop, validate checks the name, the
 * space and the caller's ownership in that order, and create then inserts the channel row under
 * the space. getParenConversation reports the space id so the new room is announced under its
 * parent.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.Collections;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class CreateChannelApi implements Api {

  /**
   * Shared flow that does the forward, the ConversationCreated message, subscriptions, invites and
   * notifications; this class only adds the channel-specific hooks.
   */
  private final CreateGenericRoomApi         mCreateGenericRoomApi;
  private final Clock                        mClock;
  private final CreateGenericRoomApi.RoomCreator mRoomCreator;
  private final ClusterResolver              mClusterResolver;

  @Inject
  public CreateChannelApi(
     final RoomStatements roomStatements,
     final CreateGenericRoomApi createGenericRoomApi,
     final ClusterResolver clusterResolver,
     final Provisioning provisioning,
     final Clock clock
  ) {
    mCreateGenericRoomApi = createGenericRoomApi;
    mClock = clock;
    // The anonymous creator uses the constructor parameters roomStatements, provisioning and
    // clusterResolver directly, not fields, so they reach only its methods.
    mRoomCreator = new CreateGenericRoomApi.RoomCreator() {
      @Override
      public Optional<Answer> validate(final Request request) throws TimeoutError,
                                                                     SQLException,
                                                                     ServiceUnavailableException {
        final String channelName = request.getBody().getString("name");
        // Checks run in a fixed order (name, space exists, space type, ownership), and the first
        // failure is returned as the answer before anything is written.
        if(channelName.contains("#")) {
          final Container error = new ContainerImpl();
          error.putString("error", "invalid_name");
          return Optional.of(request.answer(400, error));
        }
        final String spaceConversationId = request.getBody().getString("space_id");
        final Optional<RoomType> roomTypeOpt = roomStatements.getRoomType(spaceConversationId);
        // An unknown space id gives 404 not_found, while an existing room of any type other than
        // Space gives 400 invalid_conversation_type.
        if (!roomTypeOpt.hasValue()) {
          final Container error = new ContainerImpl();
          error.putString("error", "not_found");
          return Optional.of(request.answer(404, error));
        } else if (!RoomType.Space.equals(roomTypeOpt.get())) {
          final Container error = new ContainerImpl();
          error.putString("error", "invalid_conversation_type");
          return Optional.of(request.answer(400, error));
        }
        // Only owners of the parent space may add channels to it; a caller missing from getOwners
        // gets 403 not_allowed.
        if (!roomStatements
           .getOwners(spaceConversationId)
           .contains(request.getUserId())) {
          final Container error = new ContainerImpl();
          error.putString("error", "not_allowed");
          return Optional.of(request.answer(403, error));
        }

        // An empty result tells CreateGenericRoomApi to go on and call create.
        return Optional.empty();
      }

      @Override
      public RoomType getRoomType() {
        return RoomType.Channel;
      }

      @Override
      public String create(final Request request) throws TimeoutError,
                                                         SQLException,
                                                         ServiceUnavailableException {
        final Account account = provisioning.assertAccountById(request.getUserId());
        // Builds the id as a random UUID, then '@', then the creator's domain, giving the form
        // "<uuid>@<creator domain>".
        final String channelId = UUID.randomUUID().toString() + '@' + account.getDomainName();
        final String channelName = request.getBody().getString("name");
        final String spaceConversationId = request.getBody().getString("space_id");
        // The topic defaults to an empty string, the creator is the only listed user, and no value
        // is given for the three middle optional fields.
        roomStatements.insertChannel(
           spaceConversationId,
           channelId,
           channelName,
           Optional.of(request.getBody().optString("topic", "")),
           Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Collections.singletonList(request.getUserId()),
           Optional.of(account.getDomainName()),
           Optional.of(TeamUtils.encodeUuidHash(channelId, clock))
        );
        ZELog.chat
           .info(account.getName() + " created channel " + channelId + " named " + channelName);

        // The returned id becomes the conversation id that the generic flow uses for the
        // ConversationCreated message, subscriptions and invites.
        return channelId;
      }

      @Override
      public Optional<String> getTargetHost(final Request request) throws TimeoutError,
                                                                          SQLException,
                                                                          ServiceUnavailableException {
        // An empty result makes the generic flow answer 404 not_found without forwarding anything.
        return clusterResolver.resolveRoom(request.getBody().getString("space_id"));
      }

      @Override
      public Optional<String> getParenConversation(final Request request) throws TimeoutError,
                                                                                 SQLException,
                                                                                 ServiceUnavailableException {
        // Used on the partial hop and passed to TeamUtils.notifyNewRoom, which ties the
        // announcement of the new channel to its space.
        return Optional.of(request.getBody().getString("space_id"));
      }
    };
    mClusterResolver = clusterResolver;
  }

  @Override
  public Answer execute(
     final Request request
  ) throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException {
    // Whether this is the first hop or the forwarded copy is decided inside the generic execute by
    // request.isPartial().
    return mCreateGenericRoomApi.execute(request, mRoomCreator);
  }
}
