/*
 * Drives the legacy chat end to end through the SOAP handler the module registers. Each test
 * builds a fresh injector, starts the activity and licence managers, turns the chat switch on and
 * creates two accounts in a random domain. Every request goes through the static request helper,
 * which looks the handler up by ChatSoapService.ZX_CHAT. Each test shares one
 * ZimbraExceptionContainer across its calls, so a failure in any call shows up in a later
 * assertion. A session is registered first, and notify is then polled with its id to collect the
 * queued events.
 */
package com.jalretia.modules.chat.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.jalretia.boot.JalretiaExtension;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.modules.chat.server.LocalXmppReceiver;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.ZxEventIqResult;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.xmpp.handlers.SendResultIqHandler;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openzal.zal.Account;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

/**
 * The legacy chat over SOAP, through the handler the chat module registers with the host: one
 * user sends a message, the other's session hands it over when asked for its events; likewise what
 * an XMPP client of another server sends, routed here.
 */
class ChatSoapServiceTest
{
  /**
   * Kept so a test can reach LocalXmppReceiver from the same instance graph whose chat switch was
   * turned on.
   */
  private Injector      mInjector;
  private ServiceSwitch mChat;
  private Account       mAlice;
  private Account       mBob;

  @BeforeEach
  void setUp() throws Exception
  {
    Injector injector = JalretiaExtension.createInjector(new org.openzal.zal.extension.ZalExtensionController());
    mInjector = injector;
    injector.getInstance(ActivityManager.class).start();
    // As at the program's start: with no licence saved, the trial applies.
    injector.getInstance(LicenseManager.class).start();
    mChat = injector.getInstance(ChatModuleSwitches.class).getModuleSwitch();
    // Requests are handled only with the module switch on; tearDown turns it off after each test.
    mChat.turnOn(new SwitchConditionNotification());

    // Eight characters of a random UUID make each test's domain, and so its account names,
    // distinct from those created by any other test.
    String domain = "talk" + UUID.randomUUID().toString().substring(0, 8) + ".test";
    ProvisioningImp provisioning = new ProvisioningImp();
    provisioning.createDomain(domain, Collections.emptyMap());
    mAlice = provisioning.createAccount("alice@" + domain, "Alice-pass1", Collections.emptyMap());
    mBob = provisioning.createAccount("bob@" + domain, "Bob-pass1", Collections.emptyMap());
  }

  @AfterEach
  void tearDown()
  {
    mChat.turnOff();
  }

  /**
   * Sends one ZxChatRequest as the given account, identified by its id and a loopback address.
   * Errors are written into the caller's container rather than thrown, so callers check it after
   * the calls. The response is returned so values such as session_id or events can be read from
   * it.
   */
  private static SoapResponse request(Account account, Map<String, String> parameters, ZimbraExceptionContainer error)
  {
    SoapHandler handler = new SoapServiceManager().getHandler(ChatSoapService.ZX_CHAT);
    SoapResponse response = new SoapResponse(ChatSoapService.ZX_CHAT);
    handler.handleRequest(new ZimbraContext("ZxChatRequest", parameters, null, account.getId(), null, "127.0.0.1", null), response, error);
    return response;
  }

  @Test
  void aMessageSentByOneUserReachesTheOthersSession()
  {
    ZimbraExceptionContainer error = new ZimbraExceptionContainer();
    // register_session must come first, because notify needs its session_id to return that
    // session's events.
    String session = request(mBob, Map.of("action", "register_session"), error).getValue("session_id");
    request(mAlice, Map.of("action", "send_message", "target_address", mBob.getName(), "message", "see you at noon"), error);
    // The error is checked only after all three calls, so the assertion covers a failure in any of
    // them.
    String events = request(mBob, Map.of("action", "notify", "session_id", session), error).getValue("events");

    assertNull(error.getException());
    assertTrue(events.contains("\"message\":\"see you at noon\"") && events.contains("\"from\":\"" + mAlice.getName() + "\""), events);

    // The same container is reused here: with no message parameter, the send must leave a
    // MissingParameterException in it.
    request(mAlice, Map.of("action", "send_message", "target_address", mBob.getName()), error);
    assertEquals(MissingParameterException.class, error.getException().getClass());
  }

  @Test
  void aPresenceDirectedToABuddyReachesTheBuddysSession() throws Exception
  {
    ZimbraExceptionContainer error = new ZimbraExceptionContainer();
    String session = request(mBob, Map.of("action", "register_session"), error).getValue("session_id");
    request(mBob, Map.of("action", "notify", "session_id", session), error);
    // The stanza is fed straight to the receiver as raw XML, as if routed from another server; the
    // /phone resource of the full sender address must appear in the event's from field.
    mInjector.getInstance(LocalXmppReceiver.class).processStanza(
      "<presence from='" + mAlice.getName() + "/phone' to='" + mBob.getName() + "'><show>away</show></presence>");
    String events = request(mBob, Map.of("action", "notify", "session_id", session), error).getValue("events");

    assertTrue(events.contains("\"status\":\"away\"") && events.contains("\"from\":\"" + mAlice.getName() + "/phone\""), events);
  }

  @Test
  void aDiscoveryResultPassesOnEveryFeatureItLists() throws Exception
  {
    // The handler is built for the sender's full address, and handle returns a list of events. The
    // first event is cast to ZxEventIqResult, so a different first event fails with
    // ClassCastException.
    ZxEventIqResult result = (ZxEventIqResult) new SendResultIqHandler(new SpecificAddress(mAlice.getName() + "/phone")).handle(
      "<iq type='result' id='d1' to='" + mBob.getName() + "/web'><query xmlns='http://jabber.org/protocol/disco#info'>"
        + "<feature var='urn:xmpp:jingle:1'/><feature var='urn:xmpp:receipts'/></query></iq>").get(0);

    // List.copyOf lets the features be compared with a List whatever collection getFeatures
    // returns; the comparison also checks order, so both disco#info features must come back as
    // listed.
    assertEquals(List.of("urn:xmpp:jingle:1", "urn:xmpp:receipts"), List.copyOf(result.getFeatures()));
  }
}
