package com.jalretia.modules.chat.v3.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.db.ChatHsqlDbHandler;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.services.ClusterResolverImpl;
import com.jalretia.modules.chat.v3.utils.AuditLogger;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.lib.ActualClock;

/**
 * A message sent to a group by one member, read back in the history by another.
 */
class GroupMessageTest
{
  private final Provisioning    mProvisioning = new ProvisioningImp();
  private final List<ChatEvent> mDelivered = new ArrayList<>();
  private ChatHsqlDbHandler     mDbHandler;
  private SendTextMessageApi    mSendTextMessageApi;
  private GetHistoryApi         mGetHistoryApi;
  private String                mGroupId;
  private String                mAlice;
  private String                mBob;
  private String                mServer;

  @BeforeEach
  void setUp() throws Exception
  {
    String domain = UUID.randomUUID() + ".example.com";
    mProvisioning.createDomain(domain, Collections.emptyMap());
    mAlice = mProvisioning.createAccount("alice@" + domain, "secret", Collections.emptyMap()).getId();
    mBob = mProvisioning.createAccount("bob@" + domain, "secret", Collections.emptyMap()).getId();
    mServer = mProvisioning.getLocalServer().getName();

    mDbHandler = new ChatHsqlDbHandler("jdbc:hsqldb:mem:" + UUID.randomUUID(), "SA", "");
    mDbHandler.start();
    ActualClock clock = ActualClock.sInstance;
    RoomStatements roomStatements = new RoomStatements(mDbHandler, clock);
    ImMessageStatements imMessageStatements = new ImMessageStatements(mDbHandler);

    // The group as the creation API leaves it: stored, hosted here, both users subscribed.
    mGroupId = UUID.randomUUID() + "@" + domain;
    roomStatements.insertGroup(mGroupId, "Lunch", List.of(mAlice), Optional.of(domain), Optional.of(TeamUtils.encodeUuidHash(mGroupId, clock)));
    for( String member : List.of(mAlice, mBob) )
    {
      roomStatements.insertSubscription(mGroupId, member, Optional.of(clock.now()), Optional.empty(),
        Optional.of(Boolean.FALSE), Optional.of(Boolean.TRUE), Optional.of(false));
    }
    ClusterResolverImpl clusterResolver = new ClusterResolverImpl(roomStatements, mProvisioning, null);
    clusterResolver.addRoom(mGroupId, "Lunch", Optional.empty(), mServer);

    EventRouter eventRouter = new EventRouter(null, mProvisioning, new TeamReportManager(null), clusterResolver);
    eventRouter.registerNotificationEngine(0, mDelivered::add);
    ConfigProvider configProvider = (ConfigProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[]{ ConfigProvider.class }, (proxy, method, args) -> null);
    MessageConverter messageConverter = new MessageConverter();
    mSendTextMessageApi = new SendTextMessageApi(null, mProvisioning, clusterResolver, roomStatements, imMessageStatements,
      messageConverter, new EventHandler(eventRouter, mProvisioning, roomStatements), new AuditLogger(), configProvider, clock);
    mGetHistoryApi = new GetHistoryApi(mProvisioning, messageConverter, imMessageStatements, clusterResolver, null, roomStatements, clock);
  }

  @AfterEach
  void tearDown()
  {
    mDbHandler.stop();
  }

  private Answer send(String userId, String text) throws Exception
  {
    Container body = new ContainerImpl();
    body.putString("conversation_id", mGroupId);
    body.putString("message", text);
    // Partial: the request as the router hands it to the server that hosts the group.
    return mSendTextMessageApi.execute(new Request(mServer, mServer, userId, 18, "send_text_message", true, body));
  }

  private Answer history(String userId) throws Exception
  {
    Container body = new ContainerImpl();
    body.putString("conversation_id", mGroupId);
    return mGetHistoryApi.execute(new Request(mServer, mServer, userId, 18, "getHistory", false, body));
  }

  private static List<Container> messages(Answer history)
  {
    List<Container> messages = new ArrayList<>();
    history.getBody().getListContainer("messages").forEach(messages::add);
    return messages;
  }

  @Test
  void aMessageSentByOneMemberIsReadBackByAnother() throws Exception
  {
    Answer sent = send(mAlice, "see you at noon");
    assertEquals(200, sent.getHttpStatus());

    Answer history = history(mBob);
    assertEquals(200, history.getHttpStatus());
    List<Container> messages = messages(history);
    assertEquals(1, messages.size());
    assertEquals(sent.getBody().getString("message_id"), messages.get(0).getString("id"));
    assertEquals(mAlice, messages.get(0).getString("from"));
    assertEquals("see you at noon", messages.get(0).getString("text"));

    ChatEvent toBob = mDelivered.stream().filter(event -> event.getDestinationUser().equals(mBob)).findFirst().orElseThrow();
    assertEquals("new_message", toBob.getBody().getString("type"));
    assertEquals("Lunch", toBob.getBody().getString("conversation_title"));
  }

  @Test
  void onlyMembersMaySendOrRead() throws Exception
  {
    String carol = mProvisioning.createAccount("carol@" + mProvisioning.getAccountById(mAlice).getDomainName(), "secret", Collections.emptyMap()).getId();

    assertEquals(403, send(carol, "hi").getHttpStatus());
    assertEquals(403, history(carol).getHttpStatus());
    assertEquals(List.of(), messages(history(mBob)));
  }
}
