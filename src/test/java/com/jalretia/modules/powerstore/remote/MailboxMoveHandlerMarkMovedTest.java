/*
 * Loads one domain and account into ExampleHost from a temp file. It then sends two markMoved
 * requests for that account to the handler, "set" and then "get", each over a real loopback socket
 * pair. The response object of the "get" reply must carry the source host that the "set" request
 * named.
 */
package com.jalretia.modules.powerstore.remote;

import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.lib.ActualClock;

import standin.host.ExampleHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The "markMoved" link request on the server a mailbox was moved to: "get" reads what "set" wrote.
 */
class MailboxMoveHandlerMarkMovedTest
{
  @TempDir
  Path mDir;

  /**
   * Builds the request JSON, opens a one-connection server on an ephemeral loopback port, connects
   * a client and hands the accepted side to the handler. The reply is then read as one packet on
   * the client side, and all three sockets close when the method returns.
   */
  private static JSONObject send(MailboxMoveHandlerMarkMoved handler, String accountId, String command) throws Exception
  {
    JSONObject request = new JSONObject();
    request.put("accountId", accountId);
    request.put("sourceHost", "source.example.com");
    request.put("command", command);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    try (ServerSocket server = new ServerSocket(0, 1, loopback);
         Socket client = new Socket(loopback, server.getLocalPort());
         Socket accepted = server.accept())
    {
      // exec runs on this thread before the client reads anything, so its whole reply must fit in
      // the socket buffers.
      handler.exec(new ZELinkStream(accepted, "localhost"), request);
      ZELinkStream reply = new ZELinkStream(client, "localhost");
      reply.readPacket();
      return reply.getJSON();
    }
  }

  @Test
  void getReturnsTheNotesThatSetRecorded() throws Exception
  {
    Path accounts = mDir.resolve("accounts.txt");
    // One line for the domain and one for the account address.
    Files.writeString(accounts, "markmoved.example.com\nmoved@markmoved.example.com\n");
    ExampleHost.loadAccounts(accounts);
    Provisioning provisioning = new ProvisioningImp();
    MailboxMoveHandlerMarkMoved handler = new MailboxMoveHandlerMarkMoved(
      new MailboxMoveHandlerHelper(provisioning, new ActualClock()), new MailboxManagerImp(), provisioning);
    String accountId = provisioning.getAccountByName("moved@markmoved.example.com").getId();

    // The "set" reply is discarded; only the "get" reply is checked.
    send(handler, accountId, "set");
    JSONObject notes = send(handler, accountId, "get").getJSONObject("response");

    assertEquals("source.example.com", notes.getString("source_host"));
  }
}
