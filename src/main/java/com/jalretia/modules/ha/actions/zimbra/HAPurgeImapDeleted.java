/*
 * Replicates a purge of IMAP-deleted messages. buildMessage records only the action name and the
 * account id of the redo operation's mailbox. replicate looks up that account's mailbox and calls
 * purgeImapDeleted with a fresh operation context.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.Try;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.redolog.op.RedoableOp;

public class HAPurgeImapDeleted extends HAZimbraAction<RedoableOp>
{
  public static final String NAME = "purgeImapDeleted";

  @Inject
  public HAPurgeImapDeleted(
    MailboxManager mailboxManager,
    Provisioning provisioning
  )
  {
    super(mailboxManager, provisioning);
  }

  @Override
  public Try<Void> replicate(
    String accountId,
    IContainer message
  )
  {
    // The mailbox lookup runs outside Try.of, so an exception it throws is not turned into a
    // failed Try.
    final Mailbox mbox = mailboxManager.getMailboxByAccountId( accountId, true );
    return Try.of( () -> {
      // The message holds nothing that internalReplicate reads, so null is passed.
      internalReplicate( null, mbox );
      return null;
    } );
  }

  @Override
  protected void internalReplicate(
    IContainer message,
    Mailbox mbox
  )
  {
    mbox.purgeImapDeleted( mbox.newOperationContext() );
  }

  @Override
  public Optional<IContainer> buildMessage(
    RedoableOp replicateObject
  )
  {
    IContainer container = new Container();
    container.put( "action", IContainer.Value.from( NAME ) );
    Mailbox mailbox = mailboxManager.getMailboxById( replicateObject.getMailboxId() );
    container.put( ACCOUNT_ID, IContainer.Value.from( mailbox.getAccountId() ) );
    return Optional.of( container );
  }
}
