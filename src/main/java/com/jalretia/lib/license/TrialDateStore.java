/*
 * Keeps one trial start date in two places, a custom metadata entry on folder 2 of a chosen local
 * mailbox and a key in ZEConfig, and hands back the later of the two. The mailbox is chosen anew
 * on every read and write by getBestMailboxMatch. Writing through writeTrialDate also registers a
 * listener on that mailbox, so deleting it rewrites the remembered date into whichever mailbox is
 * chosen next.
 */
package com.jalretia.lib.license;

import com.jalretia.lib.ZEConfig;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.MailboxManagerListener;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.exceptions.ZimbraException;

public class TrialDateStore
{

  /**
   * Remembers one admin account id between calls and scans the admin list again only when that id
   * stops leading to an account flagged as admin.
   */
  private class AdminFinder
  {
    private String mCurrentAccountAdmin = null;

    /**
     * If the lookup throws, finds nothing, or finds an account without the admin flag, the id is
     * refreshed and looked up again, so the result can still be null or unflagged when the refresh
     * found no flagged account.
     */
    public Account getRealAdminUser() throws ZimbraException
    {
      Account adminAccount = null;

      try
      {
        adminAccount = mProvisioning.getAccountById(mCurrentAccountAdmin);
      }
      catch( Exception exception ) { }

      if( adminAccount == null || !adminAccount.getBooleanAttr( ProvisioningImp.A_zimbraIsAdminAccount, false ) )
      {
        updateAdminUser();
        adminAccount = mProvisioning.getAccountById(mCurrentAccountAdmin);
      }

      return adminAccount;
    }

    /**
     * Takes the first account from getAllAdminAccounts whose admin flag is true and stores its id;
     * when none qualifies, mCurrentAccountAdmin keeps its previous value.
     */
    public void updateAdminUser() throws ZimbraException
    {
      Account adminAccount = null;

      try
      {
        adminAccount = mProvisioning.getAccountByName(mCurrentAccountAdmin);
      }
      catch( Exception exception ) { }

      if( adminAccount == null || !adminAccount.getBooleanAttr( ProvisioningImp.A_zimbraIsAdminAccount, false ) )
      {
        List<Account> adminList = mProvisioning.getAllAdminAccounts();

        for(Account tmpAdmin : adminList)
        {
          if(tmpAdmin.getBooleanAttr(ProvisioningImp.A_zimbraIsAdminAccount, false))
          {
            adminAccount = tmpAdmin;
            mCurrentAccountAdmin = adminAccount.getId();
            break;
          }
        }
      }
    }
  }

  /**
   * Reacts only to deletion of the mailbox holding the stored date; the other three callbacks do
   * nothing.
   */
  private class TrialMailboxDeletionListener implements MailboxManagerListener
  {
    private final MailboxManager mMailboxManager;
    private final int            mMailboxId;

    TrialMailboxDeletionListener( int mailboxId, @Nonnull MailboxManager mailboxManager )
    {
      mMailboxId = mailboxId;
      mMailboxManager = mailboxManager;
    }

    @Override
    public void mailboxAvailable(Mailbox mbox) {
      //We don't care about this event
    }

    @Override
    public void mailboxLoaded(Mailbox mbox) {
      //We don't care about this event
    }

    @Override
    public void mailboxCreated(Mailbox mbox) {
      //We don't care about this event
    }

    @Override
    public void mailboxDeleted( String accountId )
    {
      try
      {
        Account account = mProvisioning.getAccountById(accountId);
        if(account != null && mProvisioning.onLocalServer(account))
        {
          // Any failure here, such as the mailbox no longer being found, lands in the catch and
          // nothing is written.
          int mailboxId = mMailboxManager.getMailboxByAccountId( accountId ).getId();
          if( mMailboxId == mailboxId )
          {
            // Rewrites the remembered date, which picks a mailbox again and swaps this listener
            // for one on the new mailbox.
            writeCurrentTrialDate();
          }
        }
      }
      catch( Exception exception )
      {
        //mailbox was not found or could not be get
      }
    }
  }

  private final Provisioning             mProvisioning;
  private final AdminFinder              mAdminFinder;
  private final MailboxManager           mMailboxManager;
  private       int                      mTrialMailboxId;
  private       TrialMailboxDeletionListener mTrialMailboxDeletionListener;
  private final static String KEY_JALRETIA_SECTION = "fg";
  private final static String KEY_JALRETIA_VALUE   = "vt13";
  /**
   * Set before the first listener is registered, so a listener never rewrites a null date.
   */
  private       Calendar                 mCurrentTrialDate;

  public TrialDateStore(
    @Nonnull Provisioning provisioning,
    @Nonnull MailboxManager mailboxManager )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mAdminFinder = new AdminFinder();
  }

  /**
   * Prefers the account named by the zimbraSpamIsSpamAccount config attribute, falling back to the
   * admin account when that lookup throws or the account lives on another server; a result still
   * not on the local server becomes null.
   */
  private @Nullable
  Account getBestAccountMatch()
    throws ZimbraException
  {
    String accountName = mProvisioning.getConfig().getAttr( ProvisioningImp.A_zimbraSpamIsSpamAccount  );
    Account account;
    try
    {
      account = mProvisioning.getAccountByName( accountName );

      if( ! mProvisioning.onLocalServer( account ) )
        account = mAdminFinder.getRealAdminUser();
    }
    catch( Throwable ex )
    {
      account = mAdminFinder.getRealAdminUser();
    }

    if( !mProvisioning.onLocalServer(account) )
    {
      account = null;
    }

    return account;
  }

  /**
   * Without a best account, uses the smallest mailbox id: ids {12, 3, 7} sort to {3, 7, 12} and
   * mailbox 3 is used. An empty id list or any exception gives null.
   */
  private @Nullable Mailbox getBestMailboxMatch()
  {
    try
    {
      Account bestAccount = getBestAccountMatch();
      Mailbox mbox = null;

      if( bestAccount != null )
      {
        mbox = Mailbox.getByAccount(bestAccount);
      }
      else
      {
        MailboxManagerImp manager = new MailboxManagerImp();
        int[] ids = manager.getMailboxIds();
        if( ids.length > 0 )
        {
          Arrays.sort( ids );
          int lower = ids[0];
          mbox = Mailbox.getById( lower );
        }
      }

      return mbox;
    }
    catch( Exception ex )
    {
      return null;
    }
  }

  /**
   * Removes the previous listener before adding the new one, so this store keeps at most one
   * registered.
   */
  private void refreshMailboxDeletionListener(@Nonnull Mailbox mbox)
  {
    mTrialMailboxId = mbox.getId();

    if( mTrialMailboxDeletionListener != null )
      mMailboxManager.removeListener( mTrialMailboxDeletionListener );
    mTrialMailboxDeletionListener = new TrialMailboxDeletionListener( mTrialMailboxId, mMailboxManager );
    mMailboxManager.addListener( mTrialMailboxDeletionListener );
  }

  /**
   * Null when no mailbox is chosen, the metadata section or value is missing or empty, or the
   * value is not a decimal long; otherwise the value is taken as epoch milliseconds.
   */
  private @Nullable
  Calendar getTrialDateFromMailbox()
  {
    try
    {
      Mailbox mbox = getBestMailboxMatch();
      if( mbox == null )
        return null;

      OperationContext zContext = mProvisioning.createZContext();

      // folder id 2 is the inbox
      Folder inbox = mbox.getFolderById( zContext, 2 );
      Item.CustomMetadata customMetadata = inbox.getCustomData( KEY_JALRETIA_SECTION );

      if( customMetadata == null )
        return null;

      String value = customMetadata.get(KEY_JALRETIA_VALUE);
      if( value == null || value.length() <= 0  )
        return null;

      long milliseconds = Long.parseLong(value);
      GregorianCalendar date = new GregorianCalendar(  );
      date.setTimeInMillis(milliseconds);

      return date;
    }
    catch(Exception e)
    {
      return null;
    }
  }

  private void writeTrialDateInMailbox( @Nonnull Calendar calendar )
  {
    try
    {
      Mailbox mbox = getBestMailboxMatch();
      if( mbox == null )
      {
        return;
      }

      // Done before writing, so the mailbox is watched even if setCustomData then fails; only
      // ZimbraException is swallowed here.
      refreshMailboxDeletionListener( mbox );

      Item.CustomMetadata newMetadata = new Item.CustomMetadata( KEY_JALRETIA_SECTION );
      // Stored as decimal epoch milliseconds in the same folder 2 that getTrialDateFromMailbox
      // reads.
      newMetadata.put(KEY_JALRETIA_VALUE, String.valueOf(calendar.getTimeInMillis()));

      OperationContext zContext = mProvisioning.createZContext();
      mbox.setCustomData(zContext, 2, ( byte )1, newMetadata);
    }
    catch( ZimbraException e )
    {
    }
  }

  private @Nullable Calendar getTrialDateFromConfig()
  {
    try
    {
      String value = ZEConfig.get(KEY_JALRETIA_VALUE, null);
      if( value == null || value.length() <= 0  )
        return null;

      long milliseconds = Long.parseLong(value);
      GregorianCalendar date = new GregorianCalendar(  );
      date.setTimeInMillis(milliseconds);

      return date;
    }
    catch(Exception e)
    {
      return null;
    }
  }

  private void writeTrialDateInConfig( @Nonnull Calendar calendar )
  {
    // Uses the same key that getTrialDateFromConfig and isTrialDateStored read, then flushes
    // ZEConfig.
    ZEConfig.set(KEY_JALRETIA_VALUE, String.valueOf(calendar.getTimeInMillis()));
    ZEConfig.flush();
  }

  private void writeCurrentTrialDate()
  {
    writeTrialDate(mCurrentTrialDate);
  }

  public void writeTrialDate(@Nonnull Calendar calendar )
  {
    // Cloned so later changes to the caller's Calendar do not alter what the listener writes back.
    mCurrentTrialDate = (Calendar)calendar.clone();
    writeTrialDateInMailbox(calendar);
    writeTrialDateInConfig(calendar);
  }

  public boolean hasTrialDate()
  {
    Calendar mboxDate = this.getTrialDateFromMailbox();
    Calendar mboxFromConfig = this.getTrialDateFromConfig();
    // Unlike isTrialDateStored, the config side here is read through ZEConfig.get rather than from
    // the file.
    return mboxDate != null || mboxFromConfig != null;
  }

  /**
   * Whether the date can be read back as the next start reads it: from the mailbox, or from the
   * config file on disk (ZEConfig keeps what it could not save in memory only).
   */
  public boolean isTrialDateStored()
  {
    if( getTrialDateFromMailbox() != null )
      return true;

    // Expects the file to hold one serialized Map; a missing file, another format or any read
    // error gives false.
    try( ObjectInputStream inStream = new ObjectInputStream( new FileInputStream( ZEConfig.getFile( "config" ) ) ) )
    {
      return ( (Map<?, ?>) inStream.readObject() ).get( KEY_JALRETIA_VALUE ) != null;
    }
    catch( Exception e )
    {
      return false;
    }
  }

  /**
   * Never returns null: with neither copy present it returns a date built from all-zero fields,
   * far earlier than any stored value.
   */
  public @Nonnull Calendar getTrialDate()
  {
    Calendar mboxDate = this.getTrialDateFromMailbox();
    Calendar mboxFromConfig = this.getTrialDateFromConfig();
    Calendar latest;

    // The mailbox date wins only when strictly later, so a tie returns the config copy; mailbox
    // 1000 ms and config 2000 ms give the config date.
    if(mboxDate != null && mboxFromConfig != null)
      latest = mboxDate.compareTo(mboxFromConfig) > 0 ? mboxDate : mboxFromConfig;
    else if(mboxDate == null && mboxFromConfig == null)
      latest = new GregorianCalendar(0, 0, 0, 0, 0, 0);
    else
      latest = mboxDate != null ? mboxDate : mboxFromConfig;

    return latest;
  }
}
