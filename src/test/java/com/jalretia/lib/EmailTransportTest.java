/*
 * Sends one report mail through EmailTransport and checks that it lands in the recipient's
 * mailbox. A domain and an admin account are created in provisioning, the host's SMTP delivery
 * runs on a free port while the message is sent, and the inbox is then read back.
 */
package com.jalretia.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.ProvisioningImp;

import standin.host.SmtpDelivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EmailTransportTest
{
  /**
   * Folder id that is read as the inbox; the assertions expect the report to be filed there.
   */
  private static final int sInboxId = 2;

  @Test
  void aReportMailReachesTheLocalRecipientsInbox() throws Exception
  {
    ProvisioningImp provisioning = new ProvisioningImp();
    provisioning.createDomain("mta.example.com", new HashMap<String, Object>());
    Account admin = provisioning.createAccount("admin@mta.example.com", "Password1", new HashMap<String, Object>());
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(admin);
    EmailTransport transport = new EmailTransport(provisioning);

    // the host's mail delivery on a free port, which it records as the local server's zimbraSmtpPort
    try (SmtpDelivery delivery = new SmtpDelivery(0))
    {
      // Sender and recipient are the same local account; the delivery is closed when the try block
      // ends, so the message must already be delivered by then.
      transport.sendMessage(admin, new EmailMessage(ZEUtils.createMimeMessage("admin@mta.example.com", "admin@mta.example.com",
        "Report in the attached file.", "Report for month 11/2026", "no actions", "text/plain", "report_11_2026.txt")));
    }

    List<Integer> inbox = new ArrayList<Integer>();
    mailbox.getItemIds(mailbox.newOperationContext(), sInboxId).forEachRemaining(inbox::add);
    // The mailbox was new, so exactly one item shows the mail was delivered once, neither lost nor
    // duplicated.
    assertEquals(1, inbox.size());
    assertEquals("Report for month 11/2026", mailbox.getMessageById(mailbox.newOperationContext(), inbox.get(0)).getSubject());
  }
}
