/*
 * Replicates a mailbox rename by writing the new name into the comment column of the mailbox row.
 * buildMessage reads the name from the redo operation through a RedoLogOutput reader and stores it
 * under NEW_NAME with the account id. internalReplicate binds that name and the local mailbox id
 * into a single UPDATE.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.sql.PreparedStatement;
import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.redolog.RedoLogOutput;
import org.openzal.zal.redolog.op.RedoableOp;

public class HARenameMailbox extends HAZimbraAction<RedoableOp>
{
  public static final String NAME = "renameMailbox";
  public static final String NEW_NAME = "new_name";
  /**
   * Besides setting the comment, the update resets last_backup_at to NULL for that mailbox.
   */
  private static final String UPDATE_MAILBOX_NAME =
    "UPDATE mailbox SET comment = ?, last_backup_at = NULL WHERE id = ?";
  private final ZimbraDatabaseHelper zimbraDatabaseHelper;

  @Inject
  public HARenameMailbox(
    MailboxManager mailboxManager,
    ZimbraDatabaseHelper zimbraDatabaseHelper,
    Provisioning provisioning
  )
  {
    super(mailboxManager, provisioning);
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
  }

  @Override
  protected void internalReplicate(
    IContainer message,
    Mailbox mbox
  )
  {
    String newName = (String) message.get( NEW_NAME );
    int mboxId = mbox.getId();

    // getOrThrow rethrows a database failure, so replicating this action fails rather than passing
    // silently.
    zimbraDatabaseHelper.withConnection( connection -> {
      try( PreparedStatement renameMailbox = connection.prepareStatement( UPDATE_MAILBOX_NAME ) )
      {
        renameMailbox.setString( 1, newName );
        renameMailbox.setInt( 2, mboxId );
        renameMailbox.execute();
      }
      return null;
    } ).getOrThrow();
  }

  @Override
  public Optional<IContainer> buildMessage(
    RedoableOp redoableOp
  )
  {
    IContainer container = new Container();
    container.put( "action", IContainer.Value.from( NAME ) );
    final Mailbox mailbox = mailboxManager.getMailboxById( redoableOp.getMailboxId() );
    container.put( ACCOUNT_ID, IContainer.Value.from( mailbox.getAccountId() ) );
    return Try.of( () -> {
      // Each value the reader receives is cast to String and stored under NEW_NAME, replacing any
      // earlier one. A non-String value, or any extraction failure, makes the Try end in an empty
      // result.
      redoableOp.extractData( new RedoLogOutput().addReader( (
        position,
        value
      ) -> {
        String rename = (String) value;
        container.put( NEW_NAME, IContainer.Value.from( rename ) );
      } ) );
      return Optional.of( container );
    } ).orElse( Optional.empty() );
  }
}
