/*
 * Replicates a change of a folder's URL. buildMessage decodes the folder id and the URL from the
 * redo operation and stores them with the account id. replicate looks up the account's mailbox and
 * calls setFolderUrl on it with a fresh operation context.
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
import org.openzal.zal.redolog.RedoLogOutput;
import org.openzal.zal.redolog.op.RedoableOp;

public class HASetFolderUrl extends HAZimbraAction<RedoableOp>
{
  public static final  String NAME        = "setFolderUrl";
  private static final String FOLDER_ID   = "folderId";
  private static final String FOLDER_URL  = "folderUrl";

  @Inject
  public HASetFolderUrl(MailboxManager mailboxManager, Provisioning provisioning)
  {
    super(mailboxManager, provisioning);
  }

  @Override
  public Try<Void> replicate(
    String accountId,
    IContainer message
  )
  {
    // The mailbox lookup stays outside Try.of, so only failures inside internalReplicate become a
    // failed Try.
    final Mailbox mbox = mailboxManager.getMailboxByAccountId( accountId, true );
    return Try.of( () -> {
      internalReplicate( message, mbox );
      return null;
    } );
  }

  @Override
  protected void internalReplicate(
    IContainer message,
    Mailbox mbox
  )
  {
    // buildMessage stores the folder id as a Long, so here it is cast back and narrowed to int;
    // any other type throws ClassCastException.
    int folderId = ((Long) message.get( FOLDER_ID )).intValue();

    String url = (String) message.get( FOLDER_URL );

    mbox.setFolderUrl( mbox.newOperationContext(), folderId, url );
  }

  @Override
  public Optional<IContainer> buildMessage(
    RedoableOp replicateObject
  )
  {
    IContainer container = new Container();
    container.put( "action", IContainer.Value.from( NAME ) );

    final Mailbox mailbox = mailboxManager.getMailboxById( replicateObject.getMailboxId() );
    container.put( ACCOUNT_ID, IContainer.Value.from( mailbox.getAccountId() ) );

    return Try.of( () -> {
      // The readers are registered folder id first, then URL. The id arrives as an Integer and is
      // widened to Long, and a cast failure or extraction error gives an empty result.
      replicateObject.extractData( new RedoLogOutput()
        .addReader( (position, value) -> container.put( FOLDER_ID, IContainer.Value.from( Long.valueOf( ((Integer) value).longValue() ) )))
        .addReader( (position, value) -> container.put( FOLDER_URL, IContainer.Value.from( (String) value )))
      );

      return Optional.of( container );
    }).orElse( Optional.empty() );
  }
}
