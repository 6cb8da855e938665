/*
 * Drives the mobile sync endpoint end to end without a servlet container. setUp builds the
 * extension's injector, starts the licence manager, creates a random domain with a sync-enabled
 * account, stores one message in folder INBOX and starts the HTTP handler. Each test posts WBXML
 * bodies through send, which builds the servlet request and response as dynamic proxies and
 * collects status, headers and body in an Answer. texts and value pull tagged strings out of
 * answers. firstSync and syncItems chain FolderSync and Sync so that each later Sync carries the
 * key the previous answer returned. Other tests call administrative handlers through the injector
 * and check what the device gets next.
 */
package com.jalretia.modules.mobile.services;

import com.google.inject.Injector;
import com.jalretia.boot.JalretiaExtension;
import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.modules.mobile.antidosservice.AntiDosService;
import com.jalretia.modules.mobile.MobileModule;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.modules.mobile.papi.AbqListDevices;
import com.jalretia.modules.mobile.papi.AbqSetDeviceStatus;
import com.jalretia.modules.mobile.papi.DoAddAccountLoggerHandler;
import com.jalretia.modules.mobile.papi.DoRemoveLoggerHandler;
import com.jalretia.modules.mobile.papi.DoWipeDeviceHandler;
import com.jalretia.modules.mobile.papi.InitABQMessageHandler;
import com.jalretia.modules.mobile.papi.DoSuspendDeviceSyncHandler;
import com.jalretia.modules.mobile.papi.GetAllEASFiltersHandler;
import com.jalretia.modules.mobile.papi.SetProvisioningHandler;
import com.jalretia.modules.mobile.v2.as.encoders.WbXmlStreamWriter;
import com.jalretia.modules.mobile.v2.engine.actions.remote.GetFreeBusyHandler;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.zxcli.format.ZxResponseFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.ParsedContact;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Targetby;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.extension.ZalExtensionController;
import org.openzal.zal.http.HttpHandler;
import org.openzal.zal.http.HttpServiceManager;

import standin.host.SmtpDelivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A device talks to the ActiveSync endpoint the mobile module registers with the host: FolderSync
 * lists the account's folders, then Sync of its Inbox hands over the message the Inbox holds.
 */
class ActiveSyncEndpointTest
{
  /**
   * The folder setUp and the search test store messages in; the search also sends it as the folder
   * to look in.
   */
  private static final int INBOX = 2;

  private Account           mAccount;
  /**
   * Looked up by path after the handler starts; every request goes through its doPost.
   */
  private HttpHandler       mEndpoint;
  /**
   * Taken from the injector in setUp and used only by the suspension test.
   */
  private DoSuspendDeviceSyncHandler mSuspend;
  /**
   * Kept for tests that reach handlers, attribute stores and services after setup.
   */
  private Injector          mInjector;

  /**
   * Status defaults to 200 and changes only on setStatus or sendError. Headers keep the last value
   * per name, and the body gathers every byte written.
   */
  private static final class Answer
  {
    int mStatus = 200;
    final Map<String, String> mHeaders = new HashMap<String, String>();
    final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
  }

  /**
   * Writes the request's tags after the WBXML header. Tests build bodies as lambdas and reuse some
   * of them.
   */
  private interface Body
  {
    void write(WbXmlStreamWriter writer) throws IOException;
  }

  @BeforeEach
  void setUp() throws Exception
  {
    // The injector the extension's start builds from every module's bindings.
    Injector injector = JalretiaExtension.createInjector(new ZalExtensionController());
    mInjector = injector;
    // As at the program's start: with no licence saved, the trial applies.
    injector.getInstance(LicenseManager.class).start();

    ProvisioningImp provisioning = new ProvisioningImp();
    // An eight-character random prefix gives each test its own domain, and so its own account and
    // devices.
    String domain = "eas" + UUID.randomUUID().toString().substring(0, 8) + ".test";
    provisioning.createDomain(domain, new HashMap<String, Object>());
    Map<String, Object> attributes = new HashMap<String, Object>();
    // Mobile sync is switched on, and the password is the one every request's Basic header sends.
    attributes.put(ProvisioningImp.A_zimbraFeatureMobileSyncEnabled, "TRUE");
    mAccount = provisioning.createAccount("phone@" + domain, "MailPassword1", attributes);
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(mAccount);
    mSuspend = injector.getInstance(DoSuspendDeviceSyncHandler.class);
    // The message setUp stores; its subject is what the first test expects to read back.
    byte[] mime = ("From: sender@" + domain + "\r\nTo: " + mAccount.getName() + "\r\nSubject: Hello device\r\n"
      + "Content-Type: text/plain\r\n\r\nA message for the phone.\r\n").getBytes(StandardCharsets.UTF_8);
    mailbox.addMessage(mailbox.newOperationContext(), new ByteArrayInputStream(mime), mime.length,
      System.currentTimeMillis(), INBOX, false, 0, null, -1, mAccount.getName(), null);

    // Starting the handler registers it, and a new HttpServiceManager then finds it by PATH.
    injector.getInstance(ActiveSyncHttpHandler.class).start();
    mEndpoint = new HttpServiceManager().getHandler(ActiveSyncHttpHandler.PATH);
  }

  /**
   * The writer is flushed before the bytes are taken, so nothing buffered is left out of the body.
   */
  private static byte[] wbxml(Body body) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WbXmlStreamWriter writer = new WbXmlStreamWriter(out);
    writer.writeHeader();
    body.write(writer);
    writer.flush();
    return out.toByteArray();
  }

  /** A Sync of the folder that firstSync gave (its id and sync key), asking for its items. */
  private Answer syncItems(String[] folder, String device) throws Exception
  {
    // Differs from the first Sync in the key and folder it sends and in the empty 0x13 tag, which
    // the key-"0" Sync leaves out.
    return post("Sync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x05);
      writer.writeTagWithContent(0x1C);
      writer.writeTagWithContent(0x0F);
      writer.writeTagWithContent(0x0B, folder[1]);
      writer.writeTagWithContent(0x12, folder[0]);
      writer.writeTag(0x13);
      writer.writeEndTag();
      writer.writeEndTag();
      writer.writeEndTag();
    }), device);
  }

  private Answer post(String command, String password, byte[] body) throws Exception
  {
    // Every call without a device id comes from PHONE1.
    return post(command, password, body, "PHONE1");
  }

  private Answer post(String command, String password, byte[] body, String device) throws Exception
  {
    // A plain key=value query: command, the account name as user, the device id and a fixed device
    // type.
    return send(password, body, "Cmd=" + command + "&User=" + mAccount.getName() + "&DeviceId=" + device
      + "&DeviceType=TestPhone");
  }

  /**
   * Sends Basic credentials for the account with the given password, protocol version 14.1 and a
   * fixed user agent. The query is passed on unchanged, so the base64 test can send one that is
   * not key=value.
   */
  private Answer send(String password, byte[] body, String query) throws Exception
  {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(
      (mAccount.getName() + ":" + password).getBytes(StandardCharsets.UTF_8)));
    headers.put("MS-ASProtocolVersion", "14.1");
    headers.put("User-Agent", "TestPhone/1.0");
    ByteArrayInputStream content = new ByteArrayInputStream(body);
    // Always ready and finished once every byte is read, so the handler can read the body in one
    // go.
    ServletInputStream input = new ServletInputStream()
    {
      public int read() { return content.read(); }
      public boolean isFinished() { return content.available() == 0; }
      public boolean isReady() { return true; }
      public void setReadListener(ReadListener listener) { }
    };
    // Only the listed methods answer, and any other method returns null. For a method with a
    // primitive return type, the proxy turns that null into a NullPointerException.
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
        switch (method.getName())
        {
          case "getHeader": return headers.get((String) args[0]);
          case "getQueryString": return query;
          case "getRemoteAddr": return "127.0.0.1";
          case "getMethod": return "POST";
          case "getContentType": return "application/vnd.ms-sync.wbxml";
          case "getContentLength": return body.length;
          case "getInputStream": return input;
          default: return null;
        }
      });
    Answer answer = new Answer();
    // Every byte the handler writes lands in the Answer's body.
    ServletOutputStream output = new ServletOutputStream()
    {
      public void write(int b) { answer.mBody.write(b); }
      public boolean isReady() { return true; }
      public void setWriteListener(WriteListener listener) { }
    };
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
        switch (method.getName())
        {
          // Both calls only record the code, so any error message sendError is given is dropped
          // and the body stays empty.
          case "setStatus":
          case "sendError": answer.mStatus = (Integer) args[0]; return null;
          case "setHeader":
          // Both calls overwrite, so only the last value of a repeated header is kept.
          case "addHeader": answer.mHeaders.put((String) args[0], String.valueOf(args[1])); return null;
          case "setContentType": answer.mHeaders.put("Content-Type", (String) args[0]); return null;
          // Answered from the recorded headers, so a header the handler already set is reported as
          // present.
          case "containsHeader": return answer.mHeaders.containsKey((String) args[0]);
          case "getOutputStream": return output;
          // The response always reports itself as uncommitted.
          case "isCommitted": return false;
          default: return null;
        }
      });
    // The Answer is returned as soon as doPost returns, so it holds only what the handler wrote
    // before returning.
    mEndpoint.doPost(request, response);
    return answer;
  }

  /**
   * The texts of the given elements in an answer, in order, each as "tag=text" (tag in hex).
   */
  private static List<String> texts(byte[] document, int... leaves) throws IOException
  {
    List<String> read = new ArrayList<String>();
    ASWbxmlParser parser = new ASWbxmlParser(new ByteArrayInputStream(document));
    // Walks every tag in the document and records each one in leaves that has content; empty
    // elements never appear. A tag given twice in leaves would be recorded twice.
    while (parser.hasNext())
    {
      int tag = parser.next();
      for (int leaf : leaves)
      {
        if (tag == leaf && parser.hasContent())
        {
          // toHexString gives lower-case hex without leading zeros: tag 0x0D is recorded as "d=…"
          // and 0xE13 as "e13=…", which is why the tests compare with such prefixes.
          read.add(Integer.toHexString(tag) + "=" + parser.readString());
        }
      }
    }
    return read;
  }

  private static String value(List<String> texts, int tag)
  {
    // The "=" in the prefix keeps tag d from matching an entry such as "d5=…".
    String prefix = Integer.toHexString(tag) + "=";
    for (String text : texts)
    {
      // The first matching entry wins, and later entries with the same tag are ignored. If no
      // entry matches, the result is null.
      if (text.startsWith(prefix))
      {
        return text.substring(prefix.length());
      }
    }
    return null;
  }

  @Test
  void aDeviceListsTheFoldersThenReceivesTheInboxMessage() throws Exception
  {
    Answer folders = post("FolderSync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x716);
      writer.writeTagWithContent(0x712, "0");
      writer.writeEndTag();
    }));
    assertEquals(200, folders.mStatus);
    // Ids and names come in document order, and a folder's id is the entry just before its name.
    List<String> listed = texts(folders.mBody.toByteArray(), 0x708, 0x707);
    int inboxAt = listed.indexOf("707=Inbox");
    // inboxAt > 0 also makes sure there is an entry before it to read the id from.
    assertTrue(inboxAt > 0, listed.toString());
    String inboxId = listed.get(inboxAt - 1).substring("708=".length());

    // The Sync with key "0" returns the key the item Sync below must send.
    Answer first = post("Sync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x05);
      writer.writeTagWithContent(0x1C);
      writer.writeTagWithContent(0x0F);
      writer.writeTagWithContent(0x0B, "0");
      writer.writeTagWithContent(0x12, inboxId);
      writer.writeEndTag();
      writer.writeEndTag();
      writer.writeEndTag();
    }));
    assertEquals(200, first.mStatus);
    String syncKey = value(texts(first.mBody.toByteArray(), 0x0B), 0x0B);

    // Unlike syncItems, this also sends tag 0x15 with 25.
    Answer items = post("Sync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x05);
      writer.writeTagWithContent(0x1C);
      writer.writeTagWithContent(0x0F);
      writer.writeTagWithContent(0x0B, syncKey);
      writer.writeTagWithContent(0x12, inboxId);
      writer.writeTag(0x13);
      writer.writeTagWithContent(0x15, 25);
      writer.writeEndTag();
      writer.writeEndTag();
      writer.writeEndTag();
    }));
    assertEquals(200, items.mStatus);
    // The subject of the message setUp stored.
    assertEquals("Hello device", value(texts(items.mBody.toByteArray(), 0x214), 0x214));
  }

  @Test
  void aDeviceSendingTheBase64QueryListsTheFolders() throws Exception
  {
    // version 14.1, FolderSync (9), locale, device id PHONE1, no policy key, device type TestPhone:
    // 22 bytes, so the base64 form ends in "=="
    ByteArrayOutputStream binary = new ByteArrayOutputStream();
    binary.write(new byte[] { (byte) 141, 9, 9, 4, 6 });
    binary.write("PHONE1".getBytes(StandardCharsets.UTF_8));
    binary.write(new byte[] { 0, 9 });
    binary.write("TestPhone".getBytes(StandardCharsets.UTF_8));
    Answer folders = send("MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x716);
      writer.writeTagWithContent(0x712, "0");
      writer.writeEndTag();
    }), Base64.getEncoder().encodeToString(binary.toByteArray()));
    assertEquals(200, folders.mStatus);
    assertTrue(texts(folders.mBody.toByteArray(), 0x707).contains("707=Inbox"));
  }

  /**
   * The id of the named folder, from a FolderSync of the device, and the key of a first Sync of it.
   */
  private String[] firstSync(String device, String folder) throws Exception
  {
    Answer folders = post("FolderSync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x716);
      writer.writeTagWithContent(0x712, "0");
      writer.writeEndTag();
    }), device);
    List<String> listed = texts(folders.mBody.toByteArray(), 0x708, 0x707);
    // If the folder is absent, indexOf gives -1 and get(-2) throws, failing the calling test.
    String folderId = listed.get(listed.indexOf("707=" + folder) - 1).substring("708=".length());
    Answer first = post("Sync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x05);
      writer.writeTagWithContent(0x1C);
      writer.writeTagWithContent(0x0F);
      writer.writeTagWithContent(0x0B, "0");
      writer.writeTagWithContent(0x12, folderId);
      writer.writeEndTag();
      writer.writeEndTag();
      writer.writeEndTag();
    }), device);
    // Returns { folder id, sync key }. The key is the first 0x0B text of the answer, or null if
    // there is none.
    return new String[] { folderId, value(texts(first.mBody.toByteArray(), 0x0B), 0x0B) };
  }

  @Test
  void anAppointmentAddedOnOneDeviceReachesAnother() throws Exception
  {
    // PHONE1 adds the appointment; PHONE2 then does its own FolderSync and first Sync before
    // reading items.
    String[] calendar = firstSync("PHONE1", "Calendar");
    Answer added = post("Sync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x05);
      writer.writeTagWithContent(0x1C);
      writer.writeTagWithContent(0x0F);
      writer.writeTagWithContent(0x0B, calendar[1]);
      writer.writeTagWithContent(0x12, calendar[0]);
      writer.writeTagWithContent(0x16);
      writer.writeTagWithContent(0x07);
      // client1 is the device's own id for the new item.
      writer.writeTagWithContent(0x0C, "client1");
      writer.writeTagWithContent(0x1D);
      writer.writeTagWithContent(0x411, "20261201T090000Z");
      writer.writeTagWithContent(0x427, "20261210T100000Z");
      writer.writeTagWithContent(0x412, "20261210T110000Z");
      writer.writeTagWithContent(0x426, "Dentist");
      for (int i = 0; i < 7; i++)
      {
        writer.writeEndTag();
      }
    }));
    assertEquals(200, added.mStatus);

    String[] other = firstSync("PHONE2", "Calendar");
    Answer items = syncItems(other, "PHONE2");
    assertEquals("Dentist", value(texts(items.mBody.toByteArray(), 0x426), 0x426));
  }

  /**
   * The search must return only the second message, whose body holds the word.
   */
  @Test
  void aSearchFindsTheOneMessageHoldingTheWord() throws Exception
  {
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(mAccount);
    byte[] mime = ("From: sender@example.test\r\nTo: " + mAccount.getName() + "\r\nSubject: Lunch\r\n"
      + "Content-Type: text/plain\r\n\r\nPizza on friday.\r\n").getBytes(StandardCharsets.UTF_8);
    // Stored in the same folder as setUp's message, which lacks the word.
    mailbox.addMessage(mailbox.newOperationContext(), new ByteArrayInputStream(mime), mime.length,
      System.currentTimeMillis(), INBOX, false, 0, null, -1, mAccount.getName(), null);
    // The device syncs the Inbox once before searching; the result is not used.
    firstSync("PHONE1", "Inbox");

    Answer found = post("Search", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0xF05);
      writer.writeTagWithContent(0xF07);
      writer.writeTagWithContent(0xF08, "Mailbox");
      writer.writeTagWithContent(0xF09);
      writer.writeTagWithContent(0xF13);
      writer.writeTagWithContent(0x10, "Email");
      writer.writeTagWithContent(0x12, String.valueOf(INBOX));
      // Lower-case "pizza" against "Pizza" in the body.
      writer.writeTagWithContent(0xF15, "pizza");
      for (int i = 0; i < 5; i++)
      {
        writer.writeEndTag();
      }
    }));
    assertEquals(200, found.mStatus);
    // Exactly one subject and one 0xF10 text: setUp's message must not be among the results.
    assertEquals(List.of("214=Lunch", "f10=1"), texts(found.mBody.toByteArray(), 0x214, 0xF10));
  }

  @Test
  void aDeviceTheAdministratorBlocksIsShownOnlyTheBlockedMessage() throws Exception
  {
    // The module's start, as the program starts it, registers the stores of the quarantine.
    mInjector.getInstance(MobileModule.class).startServerMode();
    Body folderSync = writer -> {
      writer.writeTagWithContent(0x716);
      writer.writeTagWithContent(0x712, "0");
      writer.writeEndTag();
    };
    // Before the block, more than one folder name is listed.
    assertTrue(texts(post("FolderSync", "MailPassword1", wbxml(folderSync)).mBody.toByteArray(), 0x707).size() > 1);

    // The messages need a sender, then the administrator initializes them and blocks the device.
    mInjector.getInstance(AttributeList.class).coreNotificationMailFrom.write(ObjectId.GLOBAL_ID,
      mInjector.getInstance(ConfigObjectAccessor.class), "admin@" + mAccount.getDomainName());
    // The same nine context arguments are used for every handler call in this test.
    assertTrue(mInjector.getInstance(InitABQMessageHandler.class).handle(new ZEPAPIContext("test", "ZxMobile",
      "initABQMessage", new HashMap<String, String>(), null, true, true, false, null, new ProvisioningImp())).getOk());
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("deviceId", "PHONE1");
    parameters.put("command", "block");
    parameters.put("account", mAccount.getName());
    assertTrue(mInjector.getInstance(AbqSetDeviceStatus.class).handle(new ZEPAPIContext("test", "ZxMobile",
      "abqSetDeviceStatus", parameters, null, true, true, false, null, new ProvisioningImp())).getOk());

    // After the block, the usual Sync path must yield a single subject naming the device.
    String[] inbox = firstSync("PHONE1", "Inbox");
    Answer items = syncItems(inbox, "PHONE1");
    assertEquals(List.of("214=Device PHONE1 blocked"), texts(items.mBody.toByteArray(), 0x214));

    // deleted, the device leaves the list and is offered every folder again
    parameters.put("command", "delete");
    assertTrue(mInjector.getInstance(AbqSetDeviceStatus.class).handle(new ZEPAPIContext("test", "ZxMobile",
      "abqSetDeviceStatus", parameters, null, true, true, false, null, new ProvisioningImp())).getOk());
    // The device list, turned into JSON text, must no longer mention PHONE1.
    assertFalse(mInjector.getInstance(AbqListDevices.class).handle(new ZEPAPIContext("test", "ZxMobile", "abqListDevices",
      new HashMap<String, String>(), null, true, true, false, null, new ProvisioningImp())).json().toString().contains("PHONE1"));
    // More than one folder is listed again, as before the block.
    assertTrue(texts(post("FolderSync", "MailPassword1", wbxml(folderSync)).mBody.toByteArray(), 0x707).size() > 1);
  }

  @Test
  void anInvitationReachesThePhoneAsAMeetingRequestThatItAnswers() throws Exception
  {
    String invitation = "From: boss@example.test\r\nTo: " + mAccount.getName() + "\r\nSubject: Review\r\n"
      + "Content-Type: text/calendar; method=REQUEST\r\n\r\nBEGIN:VCALENDAR\r\nVERSION:2.0\r\nMETHOD:REQUEST\r\n"
      + "BEGIN:VEVENT\r\nUID:review-1\r\nDTSTART:20261210T100000Z\r\nDTEND:20261210T110000Z\r\nSUMMARY:Review\r\n"
      + "ORGANIZER:mailto:boss@example.test\r\nATTENDEE;RSVP=TRUE:mailto:" + mAccount.getName() + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    // Opened with 0 and closed when the block ends, after sendMessage returns and before the
    // device syncs.
    try (SmtpDelivery delivery = new SmtpDelivery(0))
    {
      new EmailTransport(new ProvisioningImp()).sendMessage(mAccount, new EmailMessage(new MimeMessage(
        Session.getInstance(new Properties()), new ByteArrayInputStream(invitation.getBytes(StandardCharsets.UTF_8)))));
    }
    String[] inbox = firstSync("PHONE1", "Inbox");
    Answer items = syncItems(inbox, "PHONE1");
    // Reads three tags in order, so the 0x0D text just before the request's class is that item's
    // id.
    List<String> synced = texts(items.mBody.toByteArray(), 0x0D, 0x213, 0x223);
    int request = synced.indexOf("213=IPM.Schedule.Meeting.Request");
    // The request's class text must be followed directly by the organizer's address.
    assertEquals(List.of("213=IPM.Schedule.Meeting.Request", "223=boss@example.test"), synced.subList(request, request + 2));
    // At least one Inbox item must still be classed IPM.Note.
    assertTrue(synced.contains("213=IPM.Note"), synced.toString());
    String messageId = synced.get(request - 1).substring("d=".length());

    // by the LongId a Search gives, by its id in the Inbox, and by an id nothing holds
    Answer byLongId = post("MeetingResponse", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x805);
      writer.writeTagWithContent(0x809);
      // Response "1", with the id sent in 0xF18. The reply must start with 80b=1, followed by an
      // 805 text.
      writer.writeTagWithContent(0x80C, "1");
      writer.writeTagWithContent(0xF18, messageId);
      writer.writeEndTag();
      writer.writeEndTag();
    }));
    List<String> answered = texts(byLongId.mBody.toByteArray(), 0x80B, 0x805);
    assertTrue(answered.get(0).equals("80b=1") && answered.get(1).startsWith("805="), answered.toString());
    // By folder and id: the message's id must give 80b=1, and "999", which no item holds, must
    // give 80b=2.
    for (String[] id : new String[][] { { messageId, "80b=1" }, { "999", "80b=2" } })
    {
      Answer byRequestId = post("MeetingResponse", "MailPassword1", wbxml(writer -> {
        writer.writeTagWithContent(0x805);
        writer.writeTagWithContent(0x809);
        writer.writeTagWithContent(0x80C, "3");
        writer.writeTagWithContent(0x806, inbox[0]);
        writer.writeTagWithContent(0x808, id[0]);
        writer.writeEndTag();
        writer.writeEndTag();
      }));
      assertEquals(id[1], texts(byRequestId.mBody.toByteArray(), 0x80B).get(0));
    }
  }

  @Test
  void aMessageSentAsAListTheUserIsDeniedLeavesWithTheUsersAddress() throws Exception
  {
    ProvisioningImp provisioning = new ProvisioningImp();
    String list = "team@" + mAccount.getDomainName();
    provisioning.createDistributionList(list, new HashMap<String, Object>());
    // The right is granted to the account with a leading "-", which this test treats as a denial.
    provisioning.grantRight("dl", Targetby.name, list, "usr", GrantedBy.name, mAccount.getName(),
      "-" + RightConstants.RT_sendAsDistList);
    // The MIME names the list as sender and is addressed to the account itself, so the sent copy
    // can be read from its Inbox.
    byte[] mime = ("From: " + list + "\r\nTo: " + mAccount.getName() + "\r\nSubject: From the team\r\n"
      + "Content-Type: text/plain\r\n\r\nSee you.\r\n").getBytes(StandardCharsets.UTF_8);
    try (SmtpDelivery delivery = new SmtpDelivery(0))
    {
      assertEquals(200, post("SendMail", "MailPassword1", wbxml(writer -> {
        writer.writeTagWithContent(0x1505);
        writer.writeTagWithContent(0x1511, "sent1");
        // The raw MIME goes in as a stream, with "sent1" as the client id.
        writer.writeTagWithContent(0x1510, new ByteArrayInputStream(mime));
        writer.writeEndTag();
      })).mStatus);
    }
    String[] inbox = firstSync("PHONE1", "Inbox");
    List<String> synced = texts(syncItems(inbox, "PHONE1").mBody.toByteArray(), 0x214, 0x218);
    int sent = synced.indexOf("214=From the team");
    assertTrue(sent >= 0, synced.toString());
    // No 0x218 text in the Inbox may contain the list address.
    assertFalse(synced.stream().anyMatch(text -> text.startsWith("218=") && text.contains(list)), synced.toString());
  }

  @Test
  void aLoopingDeviceIsRefusedWhileTheAntiDosSettingIsOn() throws Exception
  {
    AttributeList attributes = mInjector.getInstance(AttributeList.class);
    ConfigObjectAccessor config = mInjector.getInstance(ConfigObjectAccessor.class);
    // Enabled globally with a limit of 3; finally deletes both values so later tests run without
    // them.
    attributes.mobileAntiDosServiceEnabled.write(ObjectId.GLOBAL_ID, config, true);
    attributes.mobileAntiDosServiceMaxRequests.write(ObjectId.GLOBAL_ID, config, 3L);
    try
    {
      // Started after the settings are written.
      mInjector.getInstance(AntiDosService.class).start();
      Body folderSync = writer -> {
        writer.writeTagWithContent(0x716);
        writer.writeTagWithContent(0x712, "0");
        writer.writeEndTag();
      };
      List<Integer> statuses = new ArrayList<Integer>();
      // Five FolderSyncs from PHONE1: with a limit of 3, the first three get 200 and the fourth
      // and fifth get 503.
      for (int i = 0; i < 5; i++)
      {
        statuses.add(post("FolderSync", "MailPassword1", wbxml(folderSync)).mStatus);
      }
      assertEquals(List.of(200, 200, 200, 503, 503), statuses);
      // PHONE2, on the same account, still gets 200 after PHONE1 was refused.
      assertEquals(200, post("FolderSync", "MailPassword1", wbxml(folderSync), "PHONE2").mStatus);
    }
    finally
    {
      attributes.mobileAntiDosServiceEnabled.delete(ObjectId.GLOBAL_ID, config);
      attributes.mobileAntiDosServiceMaxRequests.delete(ObjectId.GLOBAL_ID, config);
    }
  }

  @Test
  void theCliPrintsTheEasFilters() throws Exception
  {
    // The handler's JSON goes through the CLI formatter, with false as its flag.
    String printed = new ZxResponseFormatter().format(mInjector.getInstance(GetAllEASFiltersHandler.class).handle(
      new ZEPAPIContext("test", "ZxMobile", "getAllEASFilters", new HashMap<String, String>(), null, true, true, false, null,
        new ProvisioningImp())).json(), false);
    // The contains rule named here must be among the filters present after setup.
    assertTrue(printed.contains("[type = contains; rule = samsung]"), printed);
  }

  @Test
  void anAccountLoggerWritesTheSyncOfItsAccount() throws Exception
  {
    Path file = Files.createTempFile("account", ".log");
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("accountName", mAccount.getName());
    // the level as the CLI sends it
    parameters.put("level", "INFORMATION");
    parameters.put("logFile", file.toString());
    assertTrue(mInjector.getInstance(DoAddAccountLoggerHandler.class).handle(new ZEPAPIContext("test", "ZxMobile",
      "doAddAccountLogger", parameters, null, true, true, false, null, new ProvisioningImp())).getOk());
    try
    {
      // The first synchronization of PHONE1 is the event the log line must record.
      firstSync("PHONE1", "Inbox");
      String logged = Files.readString(file);
      // Account and device appear inside the bracket, followed by the level written as "info".
      assertTrue(logged.contains("account=" + mAccount.getName() + ";id=PHONE1] info First synchronization"), logged);
    }
    finally
    {
      // Removes every logger through the id all_loggers, so the file can be deleted even when an
      // assertion failed.
      mInjector.getInstance(DoRemoveLoggerHandler.class).handle(new ZEPAPIContext("test", "ZxMobile", "doRemoveLogger",
        Map.of("id", "all_loggers"), null, true, true, false, null, new ProvisioningImp()));
      Files.delete(file);
    }
  }

  @Test
  void aWipedDeviceIsSentToProvisionForTheWipeThenRefused() throws Exception
  {
    Body folderSync = writer -> {
      writer.writeTagWithContent(0x716);
      writer.writeTagWithContent(0x712, "0");
      writer.writeEndTag();
    };
    // PHONE1 talks to the server once before the wipe is requested.
    assertEquals(200, post("FolderSync", "MailPassword1", wbxml(folderSync)).mStatus);
    Map<String, Object> adminAttributes = new HashMap<String, Object>();
    adminAttributes.put(ProvisioningImp.A_zimbraIsAdminAccount, "TRUE");
    ProvisioningImp provisioning = new ProvisioningImp();
    Account admin = provisioning.createAccount("wiper@" + mAccount.getDomainName(), "AdminPassword1", adminAttributes);
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("accountName", mAccount.getName());
    parameters.put("deviceId", "PHONE1");
    parameters.put("confirm", "true");
    // The admin account and its provisioning are passed in the context, unlike the other handler
    // calls.
    assertTrue(mInjector.getInstance(DoWipeDeviceHandler.class).handle(new ZEPAPIContext("test", "ZxMobile", "doWipeDevice",
      parameters, null, true, true, false, admin, provisioning)).getOk());

    // the device's next request is sent to Provision (144), which hands it the wipe
    assertEquals(List.of("70c=144"), texts(post("FolderSync", "MailPassword1", wbxml(folderSync)).mBody.toByteArray(), 0x70C));
    // The same policy request the attachments test sends.
    Answer wipe = post("Provision", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0xE05);
      writer.writeTagWithContent(0xE06);
      writer.writeTagWithContent(0xE07);
      writer.writeTagWithContent(0xE08, "MS-EAS-Provisioning-WBXML");
      for (int i = 0; i < 3; i++)
      {
        writer.writeEndTag();
      }
    }));
    // Every tag is collected, whether or not it has content, because only the presence of 0xE0C is
    // checked.
    ASWbxmlParser parser = new ASWbxmlParser(new ByteArrayInputStream(wipe.mBody.toByteArray()));
    List<Integer> tags = new ArrayList<Integer>();
    while (parser.hasNext())
    {
      tags.add(parser.next());
    }
    assertTrue(tags.contains(0xE0C), tags.toString());

    // The device acknowledges with "1" under 0xE0C; the answer is not checked.
    post("Provision", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0xE05);
      writer.writeTagWithContent(0xE0C);
      writer.writeTagWithContent(0xE0B, "1");
      writer.writeEndTag();
      writer.writeEndTag();
    }));
    // After the acknowledgement, the device is refused with 401.
    assertEquals(HttpServletResponse.SC_UNAUTHORIZED, post("FolderSync", "MailPassword1", wbxml(folderSync)).mStatus);
  }

  @Test
  void theRecoveryPasswordOfADeviceWithALongIdIsStored() throws Exception
  {
    // longer than the 64 characters the devices table keeps of an id
    String device = "PHONE" + "0123456789".repeat(7);
    // Sets the recovery password "Recover42" from the device with the long id.
    Answer set = post("Settings", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x1205);
      writer.writeTagWithContent(0x1214);
      writer.writeTagWithContent(0x1208);
      writer.writeTagWithContent(0x1215, "Recover42");
      for (int i = 0; i < 3; i++)
      {
        writer.writeEndTag();
      }
    }), device);
    assertEquals(200, set.mStatus);
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(mAccount);
    // Reading back by the full id, 5 + 70 = 75 characters, must find the device and its password.
    assertEquals("Recover42", mInjector.getInstance(DeviceDbManager.class).readDevicesInfo(mailbox, device).get(0).getRecoveryPassword());
  }

  @Test
  void aDeviceSuspendedByTheAdministratorIsRefused() throws Exception
  {
    Body folderSync = writer -> {
      writer.writeTagWithContent(0x716);
      writer.writeTagWithContent(0x712, "0");
      writer.writeEndTag();
    };
    // PHONE1 syncs once before it is suspended.
    assertEquals(200, post("FolderSync", "MailPassword1", wbxml(folderSync)).mStatus);

    Map<String, Object> adminAttributes = new HashMap<String, Object>();
    adminAttributes.put(ProvisioningImp.A_zimbraIsAdminAccount, "TRUE");
    ProvisioningImp provisioning = new ProvisioningImp();
    Account admin = provisioning.createAccount("admin@" + mAccount.getDomainName(), "AdminPassword1", adminAttributes);
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("accountName", mAccount.getName());
    parameters.put("deviceId", "PHONE1");
    // Suspension needs only the account and device names; the admin is passed in the context.
    assertTrue(mSuspend.handle(new ZEPAPIContext("test", "ZxMobile", "doSuspendDeviceSync", parameters, null, true, true,
      false, admin, provisioning)).getOk());

    Answer refused = post("FolderSync", "MailPassword1", wbxml(folderSync));
    assertEquals(HttpServletResponse.SC_UNAUTHORIZED, refused.mStatus);
    // The refusal writes nothing to the body.
    assertEquals(0, refused.mBody.size());
  }

  @Test
  void aChangeToAnAppointmentDeletedOnTheServerAnswersNotFound() throws Exception
  {
    String[] calendar = firstSync("PHONE1", "Calendar");
    Answer added = post("Sync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x05);
      writer.writeTagWithContent(0x1C);
      writer.writeTagWithContent(0x0F);
      writer.writeTagWithContent(0x0B, calendar[1]);
      writer.writeTagWithContent(0x12, calendar[0]);
      writer.writeTagWithContent(0x16);
      writer.writeTagWithContent(0x07);
      writer.writeTagWithContent(0x0C, "client1");
      writer.writeTagWithContent(0x1D);
      writer.writeTagWithContent(0x411, "20261201T090000Z");
      writer.writeTagWithContent(0x427, "20261210T100000Z");
      writer.writeTagWithContent(0x412, "20261210T110000Z");
      writer.writeTagWithContent(0x426, "Dentist");
      for (int i = 0; i < 7; i++)
      {
        writer.writeEndTag();
      }
    }));
    // The add answer holds the new sync key and the server id assigned to client1.
    List<String> addedTexts = texts(added.mBody.toByteArray(), 0x0B, 0x0D);
    String serverId = value(addedTexts, 0x0D);
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(mAccount);
    // Deleted straight from the mailbox, so the device still holds the item. ItemId.fromString
    // takes the item number out of the server id.
    mailbox.delete(mailbox.newOperationContext(), ItemId.fromString(serverId).getItemId(), (byte) 11);

    Answer changed = post("Sync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x05);
      writer.writeTagWithContent(0x1C);
      writer.writeTagWithContent(0x0F);
      // The key from the add answer, so this change is the next step of the same sync.
      writer.writeTagWithContent(0x0B, value(addedTexts, 0x0B));
      writer.writeTagWithContent(0x12, calendar[0]);
      writer.writeTagWithContent(0x16);
      writer.writeTagWithContent(0x08);
      writer.writeTagWithContent(0x0D, serverId);
      writer.writeTagWithContent(0x1D);
      writer.writeTagWithContent(0x426, "Dentist moved");
      for (int i = 0; i < 7; i++)
      {
        writer.writeEndTag();
      }
    }));
    List<String> answered = texts(changed.mBody.toByteArray(), 0x0D, 0x0E);
    // The 0x0E text right after this server id must be 8.
    assertEquals("e=8", answered.get(answered.indexOf("d=" + serverId) + 1), answered.toString());
  }

  /**
   * The phone adds a weekly review, Mondays 10:00 to 11:00 UTC from 7 December 2026, ten times;
   * the sync key and server id of the answer.
   */
  private List<String> addWeeklyReview(String[] calendar) throws Exception
  {
    Answer added = post("Sync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x05);
      writer.writeTagWithContent(0x1C);
      writer.writeTagWithContent(0x0F);
      writer.writeTagWithContent(0x0B, calendar[1]);
      writer.writeTagWithContent(0x12, calendar[0]);
      writer.writeTagWithContent(0x16);
      writer.writeTagWithContent(0x07);
      writer.writeTagWithContent(0x0C, "weekly1");
      writer.writeTagWithContent(0x1D);
      writer.writeTagWithContent(0x411, "20261201T090000Z");
      writer.writeTagWithContent(0x427, "20261207T100000Z");
      writer.writeTagWithContent(0x412, "20261207T110000Z");
      writer.writeTagWithContent(0x426, "Weekly review");
      writer.writeTagWithContent(0x41B);
      writer.writeTagWithContent(0x41C, "1");
      writer.writeTagWithContent(0x41F, "1");
      writer.writeTagWithContent(0x420, "2");
      writer.writeTagWithContent(0x41E, "10");
      for (int i = 0; i < 8; i++)
      {
        writer.writeEndTag();
      }
    }));
    // The key and the server id are picked from these texts with value.
    return texts(added.mBody.toByteArray(), 0x0B, 0x0D);
  }

  @Test
  void deletingOneOccurrenceOfAWeeklyMeetingKeepsTheSeriesWithThatOccurrenceCancelled() throws Exception
  {
    String[] calendar = firstSync("PHONE1", "Calendar");
    List<String> added = addWeeklyReview(calendar);
    // Sends the series' server id with a 0x112D time equal to one weekly start, 10:00 a week after
    // the first.
    post("Sync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x05);
      writer.writeTagWithContent(0x1C);
      writer.writeTagWithContent(0x0F);
      writer.writeTagWithContent(0x0B, value(added, 0x0B));
      writer.writeTagWithContent(0x12, calendar[0]);
      writer.writeTagWithContent(0x16);
      writer.writeTagWithContent(0x09);
      writer.writeTagWithContent(0x0D, value(added, 0x0D));
      writer.writeTagWithContent(0x112D, "20261214T100000Z");
      for (int i = 0; i < 6; i++)
      {
        writer.writeEndTag();
      }
    }));

    String[] other = firstSync("PHONE2", "Calendar");
    // PHONE2 must see the series subject, the removed occurrence's start, then a second subject
    // text, in that order.
    assertEquals(List.of("426=Weekly review", "416=20261214T100000Z", "426=Weekly review"),
      texts(syncItems(other, "PHONE2").mBody.toByteArray(), 0x426, 0x416));
  }

  @Test
  void anotherServerAskingWhenTheUserIsBusyGetsEachOccurrenceOfAWeeklyMeetingInThePeriod() throws Exception
  {
    addWeeklyReview(firstSync("PHONE1", "Calendar"));
    // 13 to 29 December 2026: the Mondays 14, 21 and 28, not the first one, on the 7th
    JSONObject request = new JSONObject().put("accountId", mAccount.getId())
      .put("start", 1797120000000L).put("end", 1798502400000L);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // The client socket is opened before accept in the resource list, so accept returns at once,
    // and a backlog of 1 covers the one connection.
    try (ServerSocket server = new ServerSocket(0, 1, loopback);
         Socket client = new Socket(loopback, server.getLocalPort());
         Socket accepted = server.accept())
    {
      // The handler writes its answer to the accepted end; the test reads it from the client end.
      mInjector.getInstance(GetFreeBusyHandler.class).exec(new ZELinkStream(accepted, "localhost"), request);
      ZELinkStream reply = new ZELinkStream(client, "localhost");
      // One packet is read, then the busy array is taken from its JSON.
      reply.readPacket();
      JSONArray busy = reply.getJSON().getJSONArray("busy");
      List<Long> starts = new ArrayList<Long>();
      for (int i = 0; i < busy.length(); i++)
      {
        starts.add(busy.getJSONObject(i).getLong("start"));
      }
      // Compared as a list, so the busy entries must come in this order.
      assertEquals(List.of(1797242400000L, 1797847200000L, 1798452000000L), starts);
    }
  }

  @Test
  void aFieldTheDeviceLeavesOutOfAContactChangeIsRemoved() throws Exception
  {
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(mAccount);
    Map<String, String> fields = new HashMap<String, String>();
    fields.put("firstName", "Ann");
    fields.put("company", "Acme");
    // The contact is created in folder 7 with both fields set.
    int contactId = mailbox.createContact(mailbox.newOperationContext(), new ParsedContact(fields), 7, null).getId();
    String[] contacts = firstSync("PHONE1", "Contacts");
    Answer items = syncItems(contacts, "PHONE1");
    // The item Sync supplies the key and the contact's server id for the change.
    List<String> synced = texts(items.mBody.toByteArray(), 0x0B, 0x0D);

    post("Sync", "MailPassword1", wbxml(writer -> {
      writer.writeTagWithContent(0x05);
      writer.writeTagWithContent(0x1C);
      writer.writeTagWithContent(0x0F);
      writer.writeTagWithContent(0x0B, value(synced, 0x0B));
      writer.writeTagWithContent(0x12, contacts[0]);
      writer.writeTagWithContent(0x16);
      writer.writeTagWithContent(0x08);
      writer.writeTagWithContent(0x0D, value(synced, 0x0D));
      writer.writeTagWithContent(0x1D);
      // The change sends only the first name and leaves the company out.
      writer.writeTagWithContent(0x11F, "Ann");
      for (int i = 0; i < 7; i++)
      {
        writer.writeEndTag();
      }
    }));
    Map<String, String> stored = mailbox.getContactById(mailbox.newOperationContext(), contactId).getFields();
    assertEquals("Ann", stored.get("firstName"));
    // The field the change left out must be gone from the stored contact.
    assertFalse(stored.containsKey("company"), stored.toString());
  }

  @Test
  void aDeviceOfAnAccountWithAttachmentsBlockedIsToldAttachmentsAreDisabled() throws Exception
  {
    // Attachments are blocked on the account itself.
    new ProvisioningImp().modifyAttrs(mAccount, Map.<String, Object>of(ProvisioningImp.A_zimbraAttachmentsBlocked, "TRUE"));
    AttributeList attributes = mInjector.getInstance(AttributeList.class);
    ConfigObjectAccessor config = mInjector.getInstance(ConfigObjectAccessor.class);
    // Enabled globally for this test and deleted again in finally.
    attributes.mobileDeviceManagementEnabled.write(ObjectId.GLOBAL_ID, config, true);
    try
    {
      Answer policies = post("Provision", "MailPassword1", wbxml(writer -> {
        writer.writeTagWithContent(0xE05);
        writer.writeTagWithContent(0xE06);
        writer.writeTagWithContent(0xE07);
        writer.writeTagWithContent(0xE08, "MS-EAS-Provisioning-WBXML");
        for (int i = 0; i < 3; i++)
        {
          writer.writeEndTag();
        }
      }));
      // Exactly one 0xE13 text, "0", in the policy answer.
      assertEquals(List.of("e13=0"), texts(policies.mBody.toByteArray(), 0xE13));
    }
    finally
    {
      attributes.mobileDeviceManagementEnabled.delete(ObjectId.GLOBAL_ID, config);
    }
  }

  @Test
  void anApplicationListPolicyIsSetAsGiven() throws Exception
  {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("targetType", "account");
    parameters.put("target", mAccount.getName());
    parameters.put("key", "UnapprovedInROMApplicationList");
    parameters.put("value", "Calc.exe,Notes");
    assertTrue(mInjector.getInstance(SetProvisioningHandler.class).handle(new ZEPAPIContext("test", "ZxMobile",
      "setProvisioning", parameters, null, true, true, false, null, new ProvisioningImp())).getOk());
    // Read back through a new provisioning, the attribute must hold the comma-joined list exactly
    // as given.
    assertEquals("Calc.exe,Notes", new ProvisioningImp().getAccountByName(mAccount.getName())
      .getAttr(ProvisioningImp.A_zimbraMobilePolicyUnapprovedInROMApplicationList, null));
  }
}
