/*
 * Tests the blob-fetch HTTP handler through a Netty EmbeddedChannel. Each test provisions a domain
 * and an account, stores content in the account's mailbox, then sends GET requests to
 * /zx/fetchblob and reads back the one response written. A request is built from an item id
 * carrying account, item and revision. The first test expects 200 with the bytes and their length
 * for a stored message, and 404 for an unknown item. The second expects two revisions of one
 * document to return different content.
 */
package com.jalretia.modules.ha.services;

import com.jalretia.lib.HttpServerService;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.openzal.zal.Account;
import org.openzal.zal.Document;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.Message;
import org.openzal.zal.ParsedDocument;
import org.openzal.zal.ProvisioningImp;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FetchBlobHttpServiceTest
{
  /**
   * The byte length of this array is both the size passed to addMessage and the expected
   * X-Content-Length value.
   */
  private static final byte[] MESSAGE = "Subject: replicated\r\n\r\nthe blob a replica fetches\r\n".getBytes(StandardCharsets.UTF_8);

  @Test
  void theBlobOfAnItemRevisionIsServedAndAnUnknownItemIsNotFound()
  {
    ProvisioningImp provisioning = new ProvisioningImp();
    provisioning.createDomain("fetch.example.com", new HashMap<String, Object>());
    Account account = provisioning.createAccount("source@fetch.example.com", null, new HashMap<String, Object>());
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(account);
    // Folder 2 is the same value the endpoint test names INBOX.
    Message message = mailbox.addMessage(mailbox.newOperationContext(), new ByteArrayInputStream(MESSAGE), MESSAGE.length,
      System.currentTimeMillis(), 2, false, 0, null, -1, null, null);
    // The service gets its own MailboxManagerImp, not the one that created the mailbox, so it
    // reaches the item only through the ids in the request.
    FetchBlobHttpService service = new FetchBlobHttpService(new HttpServerService(null), new MailboxManagerImp());

    // The revision is the message's modified sequence, which fetch also sends as the revision
    // parameter.
    FullHttpResponse found = fetch(service, new BackupZimbraItemId(account.getId(), message.getId(), message.getModifiedSequence()), account);
    assertEquals(200, found.status().code());
    assertEquals(String.valueOf(MESSAGE.length), found.headers().get("X-Content-Length"));
    assertEquals(new String(MESSAGE, StandardCharsets.UTF_8), found.content().toString(StandardCharsets.UTF_8));

    // A fresh mailbox holding one message is expected to have no item 9999, so the answer must be
    // 404.
    assertEquals(404, fetch(service, new BackupZimbraItemId(account.getId(), 9999, 1), account).status().code());
  }

  @Test
  void eachRevisionOfADocumentServesItsOwnContent()
  {
    ProvisioningImp provisioning = new ProvisioningImp();
    provisioning.createDomain("revisions.example.com", new HashMap<String, Object>());
    Account account = provisioning.createAccount("source@revisions.example.com", null, new HashMap<String, Object>());
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(account);
    Document first = mailbox.createDocument(mailbox.newOperationContext(), 16, new ParsedDocument(
      new ByteArrayInputStream("first text".getBytes(StandardCharsets.UTF_8)), "notes.txt", "text/plain", System.currentTimeMillis(), "me", ""), (byte) 8, 0);
    // Captured before the second revision is added, so the older content can still be addressed by
    // its own sequence.
    int firstRevision = first.getSavedSequence();
    Document second = mailbox.addDocumentRevision(mailbox.newOperationContext(), first.getId(), new ParsedDocument(
      new ByteArrayInputStream("second text".getBytes(StandardCharsets.UTF_8)), "notes.txt", "text/plain", System.currentTimeMillis(), "me", ""));
    FetchBlobHttpService service = new FetchBlobHttpService(new HttpServerService(null), new MailboxManagerImp());

    // The older sequence must return the first text, not the current one.
    FullHttpResponse older = fetch(service, new BackupZimbraItemId(account.getId(), first.getId(), firstRevision), account);
    assertEquals(200, older.status().code());
    assertEquals("first text", older.content().toString(StandardCharsets.UTF_8));
    FullHttpResponse current = fetch(service, new BackupZimbraItemId(account.getId(), second.getId(), second.getSavedSequence()), account);
    assertEquals(200, current.status().code());
    assertEquals("second text", current.content().toString(StandardCharsets.UTF_8));
  }

  /**
   * Wraps the service in a new channel for each call, writes one full GET, and returns the first
   * outbound message. The result is null if the handler wrote nothing, and the callers would then
   * fail on status().
   */
  private static FullHttpResponse fetch(FetchBlobHttpService service, BackupZimbraItemId id, Account account)
  {
    EmbeddedChannel channel = new EmbeddedChannel(service);
    // The query carries the account id and the revision next to the typed encoding of the id.
    channel.writeInbound(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/zx/fetchblob?id="
      + id.encodeToStringWithType() + "&accountId=" + account.getId() + "&revision=" + id.getRevision()));
    return channel.readOutbound();
  }
}
