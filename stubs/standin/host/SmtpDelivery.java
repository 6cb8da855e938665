// Stand-in: the host's mail delivery (its MTA), for runs. The SMTP protocol is
// SubEthaSMTP's; each message is delivered, unread, into the Inbox of each recipient that is an
// account of this server, through the stand-in mailbox (an invitation, a text/calendar part of
// method REQUEST, is also added to the recipient's Calendar); any other recipient is refused at RCPT
// with 550. The port it listens on is recorded as the local server's zimbraSmtpPort, the setting
// the program sends its mail to. It listens on the local server's hostname, where the program
// sends. Port: system property openzal.smtp.port (default 25; 0 picks a free one); ExampleHost
// starts it before the extension.
package standin.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Account;
import org.openzal.zal.Flag;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.Message;
import org.openzal.zal.ParsedMessage;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.calendar.Invite;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

public class SmtpDelivery implements AutoCloseable
{
  private static final String A_zimbraSmtpPort = "zimbraSmtpPort";

  private static final int sInboxId    = 2;
  private static final int sCalendarId = 10;

  private final SMTPServer     mServer;
  private final Provisioning   mProvisioning;
  private final MailboxManager mMailboxManager;

  public SmtpDelivery(int port) throws IOException
  {
    mProvisioning = new ProvisioningImp();
    mMailboxManager = new MailboxManagerImp();
    mServer = SMTPServer.port(port)
      .bindAddress(InetAddress.getByName(mProvisioning.getLocalServer().getServerHostname()))
      .softwareName("host stand-in")
      .messageHandlerFactory(Delivery::new)
      .build();
    mServer.start();
    mProvisioning.getLocalServer().modify(Collections.singletonMap(A_zimbraSmtpPort, String.valueOf(getPort())));
  }

  public int getPort()
  {
    return mServer.getPortAllocated();
  }

  @Override
  public void close()
  {
    mServer.stop();
  }

  private class Delivery implements MessageHandler
  {
    private final List<Account> mRecipients = new ArrayList<Account>();

    Delivery(MessageContext context)
    {
    }

    @Override
    public void from(String from)
    {
    }

    @Override
    public void recipient(String recipient) throws RejectException
    {
      Account account = mProvisioning.getAccountByName(recipient);
      if (account == null || !mProvisioning.onLocalServer(account))
      {
        throw new RejectException(550, "<" + recipient + "> is not an account of this server");
      }
      mRecipients.add(account);
    }

    @Override
    public String data(InputStream data) throws IOException
    {
      byte[] raw = data.readAllBytes();
      StringBuilder delivered = new StringBuilder("delivered");
      for (Account account : mRecipients)
      {
        Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
        Message message = mailbox.addMessage(mailbox.newOperationContext(), new ByteArrayInputStream(raw), raw.length,
          System.currentTimeMillis(), sInboxId, false, Flag.BITMASK_UNREAD, null, -1, null, null);
        for (Invite invite : invitations(raw))
        {
          mailbox.addInvite(mailbox.newOperationContext(), invite, sCalendarId, new ParsedMessage(message.getMimeMessage(), false),
            true, false, false);
        }
        delivered.append(' ').append(account.getName()).append(':').append(message.getId());
      }
      System.out.println("SMTP stand-in: " + delivered);
      return delivered.toString();
    }

    /** The invitations the message holds, each added to the recipient's calendar, as the host does. */
    private List<Invite> invitations(byte[] raw) throws IOException
    {
      try
      {
        return Invite.requestsOf(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw)));
      }
      catch (MessagingException e)
      {
        throw new IOException(e);
      }
    }

    @Override
    public void done()
    {
    }
  }
}
