package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.modules.powerstore.ZEPowerstoreUtils;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * The mailboxes of this server, from its database, and what is known of each: whether its account
 * lives here and the notes a mailbox move left in its MAILBOX_MOVED section.
 */
@Singleton
public class MailboxInfoProvider
{
  private final MailboxManager mMailboxManager;
  private final Provisioning   mProvisioning;

  @Inject
  public MailboxInfoProvider(
    MailboxManager mailboxManager,
    Provisioning provisioning
  )
  {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
  }

  public List<Integer> getMailboxes() throws ZxError
  {
    Connection connection = null;
    try
    {
      connection = ZimbraDatabase.getConnectionLegacy();
      List<Integer> mailboxes = new ArrayList<>();
      for (ZxPair<Integer, Integer> idAndGroup : ZEPowerstoreUtils.getMailboxIds(connection))
      {
        mailboxes.add(idAndGroup.getFirst());
      }
      return mailboxes;
    }
    catch (SQLException e)
    {
      throw new GenericError(e);
    }
    finally
    {
      DatabaseAccessor.quietClose(connection);
    }
  }

  /**
   * An account that is not found, or lives on another server, is not local. The move notes come
   * from the mailbox; a mailbox that cannot be loaded has none.
   */
  public MailboxInfo getMailboxInfo(String accountId, int mailboxId)
  {
    Account account = mProvisioning.getAccountById(accountId);
    boolean local = account != null && account.isLocalAccount();
    String accountName = account == null ? null : account.getName();

    Container moveNotes;
    try
    {
      Mailbox mailbox = mMailboxManager.getMailboxById(mailboxId, true);
      moveNotes = ZEUtils.buildContainer(mailbox.rawGetConfig(MailboxMoveHandlerHelper.sMAILBOX_MOVE_SECTION));
    }
    catch (Exception e)
    {
      // a mailbox that cannot be loaded, or has no move section, has no notes
      moveNotes = new ContainerImpl();
    }
    return new MailboxInfo(mailboxId, accountId, accountName, local, moveNotes);
  }
}
