/*
 * Stand-in for the host mail server's ZAL layer: MailboxManagerImp. The mailboxes are kept for the
 * whole process: every instance sees the same ones. A mailbox is found by its row in the host
 * database's zimbra.mailbox table and created on first use for an account (with the next free id,
 * its system folders, and its index on the current index volume); then the listeners are told.
 * sTABLES names the host tables that hold a mailbox's data, in the order they are copied.
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.NoSuchMailboxException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class MailboxManagerImp implements MailboxManager
{
  public static final String[] sTABLES = {
    "zimbra.mailbox",
    "zimbra.mailbox_metadata",
    "mail_item",
    "mail_item_dumpster",
    "revision",
    "revision_dumpster",
    "tag",
    "tagged_item"
  };

  private static final Map<Integer, Mailbox>              sMailboxes      = new HashMap<Integer, Mailbox>();
  private static final List<MailboxManagerListener>       sListeners      = new CopyOnWriteArrayList<MailboxManagerListener>();
  private static final List<AdditionalQuotaProvider>      sQuotaProviders = new CopyOnWriteArrayList<AdditionalQuotaProvider>();
  private static final Map<Integer, MailboxMaintenance>   sMaintenance    = new HashMap<Integer, MailboxMaintenance>();

  public MailboxManagerImp()
  {
  }

  // ---------------------------------------------------------------- the shared store

  /**
   * The mailbox with the id; with checkAccount its account must exist.
   */
  static Mailbox mailboxById(int mailboxId, boolean checkAccount)
  {
    Mailbox mailbox;
    boolean loaded = false;
    synchronized (sMailboxes)
    {
      mailbox = sMailboxes.get(mailboxId);
      if (mailbox == null)
      {
        MailboxData data = readData("id = ?", mailboxId);
        if (data == null)
        {
          throw new NoSuchMailboxException("no mailbox " + mailboxId);
        }
        mailbox = new Mailbox(data.getId(), data.getAccountId(), data.getIndexVolumeId(), false);
        sMailboxes.put(mailboxId, mailbox);
        loaded = true;
      }
    }
    if (loaded)
    {
      for (MailboxManagerListener listener : sListeners)
      {
        listener.mailboxLoaded(mailbox);
      }
    }
    if (checkAccount)
    {
      mailbox.getAccount();
    }
    return mailbox;
  }

  /**
   * The account's mailbox; without autoCreate null when it has none.
   */
  static Mailbox mailboxByAccountId(String accountId, boolean autoCreate)
  {
    Mailbox created = null;
    Mailbox mailbox;
    synchronized (sMailboxes)
    {
      MailboxData data = readData("account_id = ?", accountId);
      if (data != null)
      {
        return mailboxById(data.getId(), false);
      }
      if (!autoCreate)
      {
        return null;
      }
      new ProvisioningImp().assertAccountById(accountId);
      int id = nextMailboxId();
      mailbox = new Mailbox(id, accountId, VolumeManager.currentIndexVolumeId(), false);
      mailbox.create();
      sMailboxes.put(id, mailbox);
      created = mailbox;
    }
    for (MailboxManagerListener listener : sListeners)
    {
      listener.mailboxCreated(created);
    }
    return mailbox;
  }

  static void forget(Mailbox mailbox)
  {
    synchronized (sMailboxes)
    {
      sMailboxes.remove(mailbox.getId());
    }
  }

  /**
   * Empties the item cache of every mailbox loaded so far.
   */
  static void clearAllItemCaches()
  {
    List<Mailbox> mailboxes;
    synchronized (sMailboxes)
    {
      mailboxes = new java.util.ArrayList<Mailbox>(sMailboxes.values());
    }
    for (Mailbox mailbox : mailboxes)
    {
      mailbox.clearItemCache();
    }
  }

  /**
   * Forgets the deleted mailbox and tells the listeners.
   */
  static void deleted(Mailbox mailbox)
  {
    forget(mailbox);
    for (MailboxManagerListener listener : sListeners)
    {
      listener.mailboxDeleted(mailbox.getAccountId());
    }
  }

  /**
   * What the providers add to the mailbox's size when its quota is checked.
   */
  static long additionalQuota(Mailbox mailbox)
  {
    long total = 0;
    for (AdditionalQuotaProvider provider : sQuotaProviders)
    {
      total += provider.getAdditionalQuota(mailbox);
    }
    return total;
  }

  private static int nextMailboxId()
  {
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      ResultSet resultSet = connection.prepareStatement("SELECT MAX(id) FROM zimbra.mailbox").executeQuery();
      return resultSet.next() ? resultSet.getInt(1) + 1 : 1;
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to read the mailboxes", e);
    }
  }

  private static MailboxData readData(String condition, Object value)
  {
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      PreparedStatement statement = connection.prepareStatement(
        "SELECT id, account_id, group_id, index_volume_id FROM zimbra.mailbox WHERE " + condition);
      statement.setObject(1, value);
      ResultSet resultSet = statement.executeQuery();
      if (!resultSet.next())
      {
        return null;
      }
      return new MailboxData(resultSet.getInt(1), resultSet.getString(2), resultSet.getInt(3), resultSet.getShort(4));
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to read the mailboxes", e);
    }
  }

  private static List<Integer> readIds()
  {
    List<Integer> ids = new ArrayList<Integer>();
    try (Connection connection = ZimbraDatabase.getConnectionLegacy())
    {
      ResultSet resultSet = connection.prepareStatement("SELECT id FROM zimbra.mailbox ORDER BY id").executeQuery();
      while (resultSet.next())
      {
        ids.add(resultSet.getInt(1));
      }
    }
    catch (SQLException e)
    {
      throw new ZimbraException("unable to read the mailboxes", e);
    }
    return ids;
  }

  // ---------------------------------------------------------------- MailboxManager

  @Override
  public Mailbox getMailboxByAccount(Account account)
  {
    return mailboxByAccountId(account.getId(), true);
  }

  @Override
  public Mailbox getMailboxByAccountId(String accountId)
  {
    return mailboxByAccountId(accountId, true);
  }

  @Override
  public Mailbox getMailboxByAccountId(String accountId, boolean autoCreate)
  {
    return mailboxByAccountId(accountId, autoCreate);
  }

  @Override
  public Mailbox getMailboxById(int mailboxId)
  {
    return mailboxById(mailboxId, true);
  }

  @Override
  public Mailbox getMailboxById(long mailboxId)
  {
    return mailboxById((int) mailboxId, true);
  }

  /**
   * As getMailboxById; the account isn't required to live on this server.
   */
  @Override
  public Mailbox getMailboxById(int mailboxId, boolean skipMailHostCheck)
  {
    // skipMailHostCheck is ignored in this stub, so the lookup is the same as getMailboxById(int).
    // In the host server, setting skipMailHostCheck skips the check that the account lives on this
    // server.
    return mailboxById(mailboxId, true);
  }

  @Override
  public MailboxData getMailboxData(int mailboxId)
  {
    MailboxData data = readData("id = ?", mailboxId);
    if (data == null)
    {
      throw new NoSuchMailboxException("no mailbox " + mailboxId);
    }
    return data;
  }

  @Override
  public MailboxData getMailboxData(long mailboxId)
  {
    return getMailboxData((int) mailboxId);
  }

  @Override
  public int getMailboxCount()
  {
    return readIds().size();
  }

  @Override
  public int[] getMailboxIds()
  {
    return readIds().stream().mapToInt(Integer::intValue).toArray();
  }

  @Override
  public Collection<Integer> getMailboxIdsSet()
  {
    return new TreeSet<Integer>(readIds());
  }

  @Override
  public Set<Integer> getMailboxGroupSet()
  {
    Set<Integer> groups = new TreeSet<Integer>();
    for (int id : readIds())
    {
      groups.add(ZimbraDatabase.getMailboxGroupFromMailboxId(id));
    }
    return groups;
  }

  @Override
  public void cleanCache(Mailbox mailbox)
  {
    forget(mailbox);
  }

  @Override
  public Mailbox cleanCacheAndGetUpdatedMailbox(Mailbox mailbox)
  {
    forget(mailbox);
    return mailboxById(mailbox.getId(), true);
  }

  /**
   * Deletes the mailbox's rows even when its account no longer exists.
   */
  @Override
  public void forceDeleteMailbox(MailboxData data)
  {
    new Mailbox(data.getId(), data.getAccountId(), data.getIndexVolumeId(), false).deleteMailboxButStore();
  }

  @Override
  public MailboxMaintenance beginMaintenance(String accountId, int mailboxId)
  {
    synchronized (sMaintenance)
    {
      if (sMaintenance.containsKey(mailboxId))
      {
        throw new ZimbraException("mailbox " + mailboxId + " is already in maintenance");
      }
      MailboxMaintenance maintenance = new MailboxMaintenance(accountId, mailboxId);
      sMaintenance.put(mailboxId, maintenance);
      return maintenance;
    }
  }

  /**
   * Ends the maintenance; removeFromCache makes the next lookup read the mailbox again.
   */
  @Override
  public void endMaintenance(MailboxMaintenance maintenance, boolean success, boolean removeFromCache)
  {
    synchronized (sMaintenance)
    {
      sMaintenance.remove(maintenance.getMailboxId());
    }
    if (removeFromCache)
    {
      synchronized (sMailboxes)
      {
        sMailboxes.remove(maintenance.getMailboxId());
      }
    }
  }

  @Override
  public void addListener(MailboxManagerListener listener)
  {
    sListeners.add(listener);
  }

  @Override
  public void removeListener(MailboxManagerListener listener)
  {
    sListeners.remove(listener);
  }

  @Override
  public void registerAdditionalQuotaProvider(AdditionalQuotaProvider provider)
  {
    sQuotaProviders.add(provider);
  }

  @Override
  public void removeAdditionalQuotaProvider(AdditionalQuotaProvider provider)
  {
    sQuotaProviders.remove(provider);
  }
}
