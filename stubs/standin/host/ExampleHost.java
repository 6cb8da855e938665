// Stand-in: the host's part of a run, as an example. It sets up the stand-in host (the ZAL layer
// in stubs/org/openzal/zal) with the domains and accounts of a small file, gives each account its
// mailbox, creates the extension's start class, starts it and keeps running until the process is
// killed, when it stops the extension. The host's settings come from the localconfig file named by
// the system property openzal.localconfig.
//
// The file holds one entry a line: a domain ("example.com"), or an account ("name@example.com",
// optionally followed by a space and its password), created in the order of the file, so a domain
// comes before its accounts. Blank lines and lines starting with '#' are skipped. A line
// "server <hostname>" names another mailbox server of the directory (a second host of the run);
// the accounts after it live on that server, until a "server" line names this host's own name
// again. A line "zimlet <name>" deploys that zimlet in the host (the suite's admin zimlet,
// com_jalretia_jalretia, is one the delegation of domain admins needs). A line "attr <account,
// domain or server> <attribute> <value>" sets an attribute of an account, domain or server the
// directory already has (as the host's administrator would, for example
// zimbraFeatureMobileSyncEnabled TRUE for ActiveSync, zimbraAuthMech custom:zx on a domain; an
// attribute written "+name" adds a value, such as +zimbraServiceEnabled docs on a server). Each account and domain of the file gets an id that follows from its name, so two hosts that load
// files with the same accounts agree on their ids, as the servers of one shared directory do.
// Once the extension is started, the host's SOAP endpoint (SoapEndpoint) and HTTP service
// (HttpEndpoint, the handlers the extension registered) listen on loopback.
// Before the extension starts, the host's mail delivery (SmtpDelivery) listens on loopback.
package standin.host;

import com.jalretia.boot.JalretiaExtension;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.openzal.zal.Account;
import org.openzal.zal.Entry;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.extension.ZalExtensionController;

public class ExampleHost
{
  public static void main(String[] args) throws Exception
  {
    if (args.length != 1)
    {
      System.err.println("usage: ExampleHost <accounts file>");
      System.exit(1);
    }
    // The host's JVM leaves RFC 2231 parameters raw, as the team chat reads "filename*"
    System.setProperty("mail.mime.decodeparameters", "false");
    loadAccounts(Paths.get(args[0]));
    final SmtpDelivery smtpDelivery = new SmtpDelivery(Integer.getInteger("openzal.smtp.port", 25));

    final JalretiaExtension extension = start();
    final SoapEndpoint soapEndpoint = new SoapEndpoint(Integer.getInteger("openzal.soap.port", 7070));
    final HttpEndpoint httpEndpoint = new HttpEndpoint(Integer.getInteger("openzal.http.port", 7071));
    final CountDownLatch stopped = new CountDownLatch(1);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      extension.shutdown();
      stopped.countDown();
    }));
    System.out.println("host stand-in running; the extension is started; SOAP on port " + soapEndpoint.getPort()
      + ", HTTP on port " + httpEndpoint.getPort());
    stopped.await();
  }

  public static JalretiaExtension start()
  {
    JalretiaExtension extension = new JalretiaExtension();
    extension.startup(new ZalExtensionController());
    return extension;
  }

  /**
   * Creates the domains and accounts of the file in the stand-in host and opens each account's
   * mailbox, which creates it.
   */
  public static void loadAccounts(Path file) throws IOException
  {
    Provisioning provisioning = new ProvisioningImp();
    MailboxManager mailboxManager = new MailboxManagerImp();
    List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
    Server home = provisioning.getLocalServer();
    for (String line : lines)
    {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#"))
      {
        continue;
      }
      String[] parts = line.split("\\s+", 2);
      String name = parts[0];
      if (name.equals("server") && parts.length > 1)
      {
        home = provisioning.getServerByName(parts[1].trim());
        if (home == null)
        {
          home = ((ProvisioningImp) provisioning).createServer(parts[1].trim(), new HashMap<String, Object>());
        }
        continue;
      }
      if (name.equals("zimlet") && parts.length > 1)
      {
        if (provisioning.getZimlet(parts[1].trim()) == null)
        {
          ((ProvisioningImp) provisioning).createZimlet(parts[1].trim(), new HashMap<String, Object>());
        }
        continue;
      }
      if (name.equals("attr") && parts.length > 1)
      {
        String[] attr = parts[1].trim().split("\\s+", 3);
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(attr[1], attr.length > 2 ? attr[2] : null);
        Entry entry = provisioning.getAccountByName(attr[0]);
        entry = entry != null ? entry : provisioning.getDomainByName(attr[0]);
        (entry != null ? entry : provisioning.getServerByName(attr[0])).modify(attrs);
        continue;
      }
      if (name.indexOf('@') < 0)
      {
        if (provisioning.getDomainByName(name) == null)
        {
          HashMap<String, Object> attrs = new HashMap<String, Object>();
          attrs.put(ProvisioningImp.A_zimbraId, UUID.nameUUIDFromBytes(("domain:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8)).toString());
          provisioning.createDomain(name, attrs);
        }
        continue;
      }
      Account account = provisioning.getAccountByName(name);
      if (account == null)
      {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(ProvisioningImp.A_zimbraId, UUID.nameUUIDFromBytes(("account:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8)).toString());
        attrs.put(ProvisioningImp.A_zimbraMailHost, home.getServerHostname());
        account = provisioning.createAccount(name, parts.length > 1 ? parts[1] : null, attrs);
      }
      if (provisioning.onLocalServer(account))
      {
        mailboxManager.getMailboxByAccount(account);
      }
    }
  }
}
