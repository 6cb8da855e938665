/*
 * Serves the team HTTP handler with Netty on an ephemeral loopback port and calls it with the JDK
 * HttpClient, posting JSON bodies. setUp writes a temporary localconfig file and points the
 * openzal.localconfig property at it. It then starts the activity and licence managers, turns the
 * chat switch on and creates two accounts in a random domain. tearDown closes the server, turns
 * the switch off and restores the property. Each test logs in through the login helper and sends
 * the returned cookie on the v18 endpoints.
 */
package com.jalretia.modules.chat.v3.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.jalretia.boot.JalretiaExtension;
import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.modules.chat.services.ChatModuleSwitches;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;

import org.apache.commons.collections4.IterableUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.extension.ZalExtensionController;

/**
 * The team chat HTTP API as a client uses it: one user logs in and sends a message, another logs in
 * and reads it back in the history. The handler is served on a free loopback port.
 */
class TeamHttpApiTest
{
  /**
   * A non-static TempDir, so JUnit gives each test a fresh directory for its localconfig file.
   */
  @TempDir
  Path                     mDir;
  private final HttpClient mClient = HttpClient.newHttpClient();
  /**
   * The property's value before setUp, or null if it was unset, so tearDown can restore it
   * exactly.
   */
  private String           mLocalConfig;
  private ServiceSwitch    mChat;
  private EventLoopGroup   mGroup;
  private Channel          mServer;
  private String           mBase;
  private String           mDomain;

  @BeforeEach
  void setUp() throws Exception
  {
    // The team cookie is signed with the local configuration's LDAP password.
    Path localconfig = mDir.resolve("localconfig.xml");
    Files.writeString(localconfig, "<localconfig><key name=\"zimbra_ldap_password\"><value>test-secret</value></key></localconfig>");
    // setProperty returns the previous value, which is saved for tearDown.
    mLocalConfig = System.setProperty("openzal.localconfig", localconfig.toString());
    Injector injector = JalretiaExtension.createInjector(new ZalExtensionController());
    injector.getInstance(ActivityManager.class).start();
    // As at the program's start: with no licence saved, the trial applies.
    injector.getInstance(LicenseManager.class).start();
    mChat = injector.getInstance(ChatModuleSwitches.class).getModuleSwitch();
    mChat.turnOn(new SwitchConditionNotification());

    mDomain = "team" + UUID.randomUUID().toString().substring(0, 8) + ".test";
    ProvisioningImp provisioning = new ProvisioningImp();
    provisioning.createDomain(mDomain, Collections.emptyMap());
    provisioning.createAccount("alice@" + mDomain, "Alice-pass1", Collections.emptyMap());
    provisioning.createAccount("bob@" + mDomain, "Bob-pass1", Collections.emptyMap());

    TeamHttpService handler = injector.getInstance(TeamHttpService.class);
    // One event-loop thread; group with a single argument uses it both to accept connections and
    // to serve them.
    mGroup = new NioEventLoopGroup(1);
    mServer = new ServerBootstrap().group(mGroup).channel(NioServerSocketChannel.class)
      .childHandler(new ChannelInitializer<SocketChannel>()
      {
        @Override
        protected void initChannel(SocketChannel channel)
        {
          // HttpServerCodec decodes requests and encodes responses. HttpObjectAggregator joins
          // each request into one full message of at most 1 << 20 bytes before the handler sees
          // it; larger requests never reach the handler. The same handler instance is added to
          // every connection's pipeline.
          channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), handler);
        }
      })
      .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).sync().channel();
    // The chosen port is read back from the bound channel, and every endpoint path is appended to
    // /zx/team/.
    mBase = "http://127.0.0.1:" + ((InetSocketAddress) mServer.localAddress()).getPort() + "/zx/team/";
  }

  @AfterEach
  void tearDown()
  {
    // The listening channel is closed before the event loop is shut down.
    mServer.close().syncUninterruptibly();
    mGroup.shutdownGracefully();
    mChat.turnOff();
    // Clears the property if it had no value before, and otherwise puts the old value back, so
    // later tests in the same JVM see the original setting.
    if( mLocalConfig == null )
    {
      System.clearProperty("openzal.localconfig");
    }
    else
    {
      System.setProperty("openzal.localconfig", mLocalConfig);
    }
  }

  /**
   * Posts the body to a path under mBase and adds a Cookie header only when a cookie is given; a
   * null cookie sends an unauthenticated request. The response body is read as a string.
   */
  private HttpResponse<String> post(String path, String cookie, String body) throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(mBase + path)).POST(HttpRequest.BodyPublishers.ofString(body));
    if( cookie != null )
    {
      request.header("Cookie", cookie);
    }
    return mClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Logs in with password auth as user@mDomain, offering API versions 1 to 18, a range that
   * includes the v18 endpoints. The test fails unless the status is 200, and the parsed JSON
   * answer is returned.
   */
  private Container login(String user, String password) throws Exception
  {
    HttpResponse<String> answer = post("login", null, "{\"auth_method\":\"password\",\"email\":\"" + user + "@" + mDomain
      + "\",\"password\":\"" + password + "\",\"min_api_version\":1,\"max_api_version\":18}");
    assertEquals(200, answer.statusCode(), answer.body());
    return ZEUtils.buildContainer(answer.body());
  }

  private static String cookie(Container login)
  {
    // The login answer carries the cookie for later requests at auth_token.cookie.
    return login.getContainer("auth_token").getString("cookie");
  }

  @Test
  void aMessageSentByOneUserIsReadBackByAnother() throws Exception
  {
    Container alice = login("alice", "Alice-pass1");
    Container bob = login("bob", "Bob-pass1");

    // The other party is named by the id from bob's login user_info, not by email address.
    HttpResponse<String> created = post("v18/createConversation", cookie(alice),
      "{\"user_id\":\"" + bob.getContainer("user_info").getString("id") + "\"}");
    assertEquals(200, created.statusCode(), created.body());
    String conversation = ZEUtils.buildContainer(created.body()).getString("id");
    HttpResponse<String> sent = post("v18/sendTextMessage", cookie(alice),
      "{\"conversation_id\":\"" + conversation + "\",\"message\":\"see you at noon\"}");
    assertEquals(200, sent.statusCode(), sent.body());

    HttpResponse<String> history = post("v18/getHistory", cookie(bob), "{\"conversation_id\":\"" + conversation + "\"}");
    assertEquals(200, history.statusCode(), history.body());
    // Only the first message of the history is checked: it must hold the sent text and alice's
    // user id as from.
    Container first = ZEUtils.buildContainer(history.body()).getListContainer("messages").iterator().next();
    assertEquals("see you at noon", first.getString("text"));
    assertEquals(alice.getContainer("user_info").getString("id"), first.getString("from"));

    // Without a cookie, getHistory answers 401; a login with a wrong password also answers 401.
    assertEquals(401, post("v18/getHistory", null, "{\"conversation_id\":\"" + conversation + "\"}").statusCode());
    assertEquals(401, post("login", null, "{\"auth_method\":\"password\",\"email\":\"bob@" + mDomain
      + "\",\"password\":\"wrong\",\"min_api_version\":1,\"max_api_version\":18}").statusCode());
  }

  @Test
  void aClientNewerThanTheServerIsToldTheServerRange() throws Exception
  {
    // The offered range of 100 to 200 lies wholly above what the server supports. The login must
    // therefore fail with 501 and the error server_too_old, and the body must report the server's
    // own range with min below max.
    HttpResponse<String> answer = post("login", null, "{\"auth_method\":\"password\",\"email\":\"alice@" + mDomain
      + "\",\"password\":\"Alice-pass1\",\"min_api_version\":100,\"max_api_version\":200}");
    assertEquals(501, answer.statusCode(), answer.body());
    Container range = ZEUtils.buildContainer(answer.body());
    assertEquals("server_too_old", range.getString("error"));
    assertTrue(range.getInt("min_api_version") < range.getInt("max_api_version"), answer.body());
  }

  @Test
  void aUserListedAsMemberAndAsModeratorJoinsOnceAsModerator() throws Exception
  {
    Container alice = login("alice", "Alice-pass1");
    Container bob = login("bob", "Bob-pass1");
    String bobId = bob.getContainer("user_info").getString("id");

    HttpResponse<String> created = post("v18/createGroup", cookie(alice), "{\"topic\":\"planning\"}");
    assertEquals(200, created.statusCode(), created.body());
    String group = ZEUtils.buildContainer(created.body()).getString("id");

    // bob is listed twice, once in invited_user_ids and once in invited_users with as_moderator
    // true. He must end up among the owners, with exactly one join event.
    HttpResponse<String> invited = post("v18/inviteToConversation", cookie(alice),
      "{\"conversation_id\":\"" + group + "\",\"invited_user_ids\":[\"" + bobId + "\"],"
      + "\"invited_users\":[{\"id\":\"" + bobId + "\",\"as_moderator\":true}]}");
    assertEquals(200, invited.statusCode(), invited.body());

    HttpResponse<String> seen = post("v18/getConversation", cookie(bob), "{\"conversation_id\":\"" + group + "\"}");
    assertEquals(200, seen.statusCode(), seen.body());
    Container conversation = ZEUtils.buildContainer(seen.body());
    assertTrue(IterableUtils.toList(conversation.getListString("owners")).contains(bobId), seen.body());

    HttpResponse<String> history = post("v18/getHistory", cookie(alice), "{\"conversation_id\":\"" + group + "\"}");
    assertEquals(200, history.statusCode(), history.body());
    // Counts the conversation_member_joined messages in the group's history; a count of one shows
    // the double listing did not add bob twice.
    long joins = IterableUtils.toList(ZEUtils.buildContainer(history.body()).getListContainer("messages")).stream()
      .filter(message -> "conversation_member_joined".equals(message.getString("type"))).count();
    assertEquals(1, joins, history.body());
  }

  @Test
  void aRefusedOwnerListPromotesNobody() throws Exception
  {
    Container alice = login("alice", "Alice-pass1");
    Container bob = login("bob", "Bob-pass1");
    String bobId = bob.getContainer("user_info").getString("id");

    // Here bob is invited when the group is created, as a plain member.
    HttpResponse<String> created = post("v18/createGroup", cookie(alice),
      "{\"topic\":\"planning\",\"invited_user_ids\":[\"" + bobId + "\"]}");
    assertEquals(200, created.statusCode(), created.body());
    String group = ZEUtils.buildContainer(created.body()).getString("id");

    // The list pairs bob's real id with a random UUID that names no account. The request must fail
    // with 400, and the later check shows that bob was not promoted either.
    HttpResponse<String> promoted = post("v18/addConversationOwner", cookie(alice),
      "{\"conversation_id\":\"" + group + "\",\"user_ids\":[\"" + bobId + "\",\"" + UUID.randomUUID() + "\"]}");
    assertEquals(400, promoted.statusCode(), promoted.body());

    HttpResponse<String> seen = post("v18/getConversation", cookie(bob), "{\"conversation_id\":\"" + group + "\"}");
    assertEquals(200, seen.statusCode(), seen.body());
    assertFalse(IterableUtils.toList(ZEUtils.buildContainer(seen.body()).getListString("owners")).contains(bobId), seen.body());
  }
}
