/*
 * Stand-in for the host mail server's ZAL layer: the host's RemoteSoapProvisioning, directory
 * requests answered by another server. The stand-in's servers share one directory and one store,
 * so a server's quota usage is read from them: each account whose mail host is that server, with
 * the size of its mailbox (0 before it has one) and its mail quota.
 */
package org.openzal.zal.soap;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.Mailbox;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.QuotaUsage;
import org.openzal.zal.Server;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.NoSuchServerException;

import java.util.ArrayList;
import java.util.List;

public class RemoteSoapProvisioning
{
  public static List<QuotaUsage> getQuotaUsage(String serverName)
  {
    ProvisioningImp provisioning = new ProvisioningImp();
    final Server server = provisioning.getServerByName(serverName);
    if (server == null)
    {
      throw new NoSuchServerException(serverName);
    }
    final MailboxManagerImp mailboxManager = new MailboxManagerImp();
    final List<QuotaUsage> usages = new ArrayList<QuotaUsage>();
    provisioning.visitAllAccounts(new SimpleVisitor<Account>()
    {
      @Override
      public void visit(Account account)
      {
        if (server.getServerHostname() != null && server.getServerHostname().equalsIgnoreCase(account.getMailHost()))
        {
          Mailbox mailbox = mailboxManager.getMailboxByAccountId(account.getId(), false);
          usages.add(new QuotaUsage(account.getName(), account.getId(), mailbox == null ? 0 : mailbox.getSize(), account.getMailQuota()));
        }
      }
    });
    return usages;
  }
}
