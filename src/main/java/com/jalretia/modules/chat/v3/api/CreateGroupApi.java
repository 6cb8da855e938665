/*
 * Creates groups by handing a group-specific RoomCreator to CreateGenericRoomApi. validate checks
 * the account's create-group permission. create inserts a group whose id is a random UUID joined
 * to the caller's domain, named from the optional topic, with the caller as the only listed user.
 * The target host comes from ServerHostSetProvider.selectNextServer, and no parent conversation is
 * reported, so the new group is announced without a parent.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.providers.ServerHostSetProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.util.Collections;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class CreateGroupApi implements Api {

  private final ServerHostSetProvider                mServerHostSetProvider;
  private final CreateGenericRoomApi.RoomCreator mRoomCreator;
  private final Provisioning                         mProvisioning;
  private final CreateGenericRoomApi                 mCreateGenericRoomApi;
  private final Clock                                mClock;

  @Inject
  public CreateGroupApi(
     final RoomStatements roomStatements,
     final CreateGenericRoomApi createGenericRoomApi,
     final ServerHostSetProvider serverHostSetProvider,
     final Provisioning provisioning,
     final ConfigProvider configProvider,
     final Clock clock
  ) {
    mCreateGenericRoomApi = createGenericRoomApi;
    mClock = clock;
    // The creator is built before mServerHostSetProvider and mProvisioning are assigned; its
    // methods read those fields only when called, after construction has finished.
    mRoomCreator = new CreateGenericRoomApi.RoomCreator() {
      @Override
      public Optional<Answer> validate(final Request request) {
        // The account config is fetched on each validation call, and a disabled create-group
        // setting answers 403 not_allowed.
        final AccountConfig accountConfig = configProvider.getAccountConfig();
        final Account account = mProvisioning.assertAccountById(request.getUserId());

        if (!accountConfig.isTeamChatCreateGroupEnabled(account)) {
          final Container error = new ContainerImpl();
          error.putString("error", "not_allowed");
          return Optional.of(request.answer(403, error));
        }
        return Optional.empty();
      }

      @Override
      public RoomType getRoomType() {
        return RoomType.Group;
      }

      @Override
      public String create(final Request request) throws SQLException {
        final Account account = mProvisioning.assertAccountById(request.getUserId());
        final String groupId = UUID.randomUUID().toString() + '@' + account.getDomainName();
        // The name comes from topic and defaults to an empty string, which the log reports as
        // "with no name".
        final String name = request.getBody().optString("topic", "");
        roomStatements.insertGroup(
           groupId,
           name,
           Collections.singletonList(request.getUserId()),
           Optional.of(account.getDomainName()),
           Optional.of(TeamUtils.encodeUuidHash(groupId, mClock))
        );
        ZELog.chat.info(
           account.getName()
           + " created group "
           + groupId
           + (name.isEmpty()
              ? " with no name"
              : " named " + name));

        return groupId;
      }

      @Override
      public Optional<String> getTargetHost(final Request request) {
        // Wraps the selected server with Optional.of, so the generic flow's not_found branch is
        // not taken through this creator.
        return Optional.of(mServerHostSetProvider.selectNextServer());
      }

      @Override
      public Optional<String> getParenConversation(final Request request) {
        // Groups have no parent conversation, so notifyNewRoom gets an empty value.
        return Optional.empty();
      }
    };
    mServerHostSetProvider = serverHostSetProvider;
    mProvisioning = provisioning;
  }

  @Override
  public Answer execute(final Request request) throws TimeoutError,
                                                      SQLException,
                                                      ServiceUnavailableException,
                                                      ContainerDecoderException {

    // The generic flow decides the hop from request.isPartial() and calls back into mRoomCreator.
    return mCreateGenericRoomApi.execute(request, mRoomCreator);
  }
}
