/*
 * Copies one tag definition into the local tag table. buildMessage copies the tag container and
 * adds the account id and the action name. internalReplicate writes the tag as a single REPLACE
 * into the tag table of the mailbox's schema group, then commits. Color and policy are optional
 * and are stored as NULL when absent; every other field must be present with the expected type.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class HAZimbraTags extends HAZimbraAction<Pair<Account, IContainer>>
{
  public static final String NAME = "zimbraTagForScan";
  /**
   * %s is the mailbox's schema group id; group 3, for example, targets mboxgroup3.tag. The nine
   * placeholders follow the column order.
   */
  private static final String TAG_QUERY = "REPLACE INTO mboxgroup%s.tag"
    + " (mailbox_id, id, name, color, item_count, unread, listed, sequence, policy) VALUES "
    + "(?, ?, ?, ?, ?, ?, ?, ?, ?)";
  private final ZimbraDatabaseHelper zimbraDatabaseHelper;

  @Inject
  public HAZimbraTags( MailboxManager mailboxManager,
                       ZimbraDatabaseHelper zimbraDatabaseHelper,
                       Provisioning provisioning
  )
  {
    super( mailboxManager, provisioning );
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
  }

  @Override
  protected void internalReplicate( IContainer message, Mailbox mbox )
  {
    zimbraDatabaseHelper.withConnection( ( connection ) -> {
      String query = String.format( TAG_QUERY, mbox.getSchemaGroupId() );
      PreparedStatement preparedStatement = null;
      try {
        preparedStatement = connection.prepareStatement( query );
        // i is pre-incremented from 0, so the binds take slots 1 to 9 in column order.
        int i = 0;
        preparedStatement.setInt( ++i, mbox.getId() );
        preparedStatement.setInt( ++i, ((Long) message.get( "id" )).intValue() );
        preparedStatement.setString( ++i, (String) message.get( "name" ) );
        // Without a "color" key the column gets a BIGINT NULL, and the slot is still used so later
        // columns stay aligned.
        if( message.has( "color" ) ) {
          preparedStatement.setLong( ++i, (Long) message.get( "color" ) );
        } else {
          preparedStatement.setNull( ++i, Types.BIGINT );
        }
        preparedStatement.setInt( ++i, ((Long) message.get( "item_count" )).intValue());
        preparedStatement.setInt( ++i, ((Long) message.get( "unread" )).intValue() );
        // "listed" must be stored as a Boolean in the container, or the cast throws.
        preparedStatement.setBoolean( ++i, (Boolean) message.get( "listed" ) );
        preparedStatement.setInt( ++i, ((Long) message.get( "sequence" )).intValue() );
        if( message.has( "policy" ) ) {
          preparedStatement.setString( ++i, (String) message.get( "policy" ) );
        } else {
          preparedStatement.setNull( ++i, Types.VARCHAR );
        }

        preparedStatement.execute();
      } finally {
        ZEUtils.closeQuietly( preparedStatement );
      }
      // Reached only if execute succeeded; an exception skips the commit and surfaces through
      // getOrThrow.
      connection.commit();
      return null;
    } ).getOrThrow();
  }

  @Override
  public Optional<IContainer> buildMessage( Pair<Account, IContainer> message )
  {
    String accountId = message.getLeft().getId();
    IContainer result = ContainerUtils.buildContainer( message.getRight() );
    result.put( "accountId", IContainer.Value.from( accountId ) );
    result.put( "action", IContainer.Value.from( NAME ) );
    return Optional.of( result );
  }
}
