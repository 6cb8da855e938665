/*
 * Replicates a change of tags and flags on mail items. buildMessage decodes the redo operation,
 * turns conversation ids into the ids of their messages, and loads full info for each item. It
 * stores each item's id, sequence, change date, flags and unread count, along with the operation's
 * flags and tag names. internalReplicate writes each item's values straight into its mail_item
 * row, calls updateFlags with the operation-level flags, and commits once after every item is
 * written.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.redolog.RedoLogOutput;
import org.openzal.zal.redolog.op.RedoableOp;

public class HASetItemTags extends HAZimbraAction<RedoableOp>
{
  public static final  String NAME           = "setItemTags";
  public static final  String TAGS           = "tagNames";
  public static final  String TAG_NAME       = "tagName";
  public static final  String TAGGED         = "tagged";
  public static final  String TAGGED_ITEMS   = "items";
  public static final  String FLAGS          = "flags";
  public static final  String UNREAD         = "unread";
  private final HAUpdateFlags updateFlags;
  private final ZimbraDatabaseHelper zimbraDatabaseHelper;
  private final DatabaseAccessor databaseAccessor;
  /**
   * The %s takes the mailbox group. The parameters are unread, flags, mod_metadata, change date in
   * seconds, mailbox id and item id, in that order.
   */
  private static final String UPDATE_MAIL_ITEM =
    "UPDATE mboxgroup%s.mail_item SET unread = ?, flags = ?, mod_metadata = ?, change_date = ? WHERE mailbox_id = ? AND id = ?";

  @Inject
  public HASetItemTags(
    MailboxManager mailboxManager,
    ZimbraDatabaseHelper zimbraDatabaseHelper,
    DatabaseAccessor databaseAccessor,
    HAUpdateFlags updateFlags,
    Provisioning provisioning
  )
  {
    super(mailboxManager, provisioning);
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
    this.databaseAccessor = databaseAccessor;
    this.updateFlags = updateFlags;
  }


  @Override
  protected void internalReplicate(
    IContainer message,
    Mailbox mailbox
  )
  {
    List<Container> items = (List<Container>) message.get( TAGGED_ITEMS );

    // These operation-level flags go only to updateFlags; the UPDATE binds each item's own FLAGS
    // value.
    final int flags = ((Long) message.get( FLAGS ))
      .intValue();

    // Tags are optional, because buildMessage omits them when every name is blank; in that case
    // the empty string remains.
    String tags = "";
    if( message.has( TAGS ) )
      tags = (String) message.get( TAGS );
    // The mailbox's cached items are dropped before the rows are rewritten through SQL below.
    mailbox.clearItemCache();
    // All items share one connection and one commit after the loop. A failure on any item throws
    // before connection.commit() runs, and getOrThrow rethrows it.
    zimbraDatabaseHelper.<Void>withConnection( connection -> {
      for( Container it : items )
      {
        // A missing change date becomes 0. Below it is divided by 1000, so 5000 is stored as 5.
        final long changeDate = (long) it.getOrDefault( CHANGE_DATE, 0L );
        // A missing item id or mod metadata throws, which stops the loop before the commit below.
        final int itemId = Objects.requireNonNull( (Long) it.get( ITEM_ID ) ).intValue();
        final int modMetadata = Objects.requireNonNull( (Long) it.get( MOD_METADATA ) ).intValue();
        final PreparedStatement updateMailItemStatement = connection.prepareStatement(
          String.format(
            UPDATE_MAIL_ITEM,
            ZimbraDatabase.getMailboxGroupFromMailboxId( mailbox.getId() )
          )
        );
        int i = 0;

        // UNREAD and FLAGS here are the per-item values taken from buildFullItemInfo; a missing
        // key makes the unboxing throw.
        updateMailItemStatement.setInt( ++i, ((Long) it.get( UNREAD )).intValue() );
        updateMailItemStatement.setInt( ++i, ((Long) it.get( FLAGS )).intValue() );
        updateMailItemStatement.setInt( ++i, modMetadata );
        updateMailItemStatement.setLong( ++i, changeDate / 1000 );
        updateMailItemStatement.setInt( ++i, mailbox.getId() );
        updateMailItemStatement.setInt( ++i, itemId );
        updateMailItemStatement.execute();
        updateMailItemStatement.close();

        // updateFlags receives the operation-level flags together with this item's unread value.
        updateFlags.updateFlags( connection, mailbox, itemId, flags, ((Long) it.get( UNREAD )).intValue() );
      }
      connection.commit();
      return null;
    } ).getOrThrow();
  }

  @Override
  public Optional<IContainer> buildMessage(
    RedoableOp alterItemTag
  )
  {
    // The mailbox lookup is outside Try.of, so its exceptions escape this method; every step after
    // it turns a failure into an empty result.
    final Mailbox mailbox = mailboxManager.getMailboxById( alterItemTag.getMailboxId() );
    final Account acc = mailbox.getAccount();

    return Try.of( () -> {
      IContainer container = new Container();
      final RedoLogOutput redoLogOutput = new RedoLogOutput();
      // The type is held in an AtomicReference because the reader lambda cannot assign a local
      // variable.
      AtomicReference<Byte> mailItemType = new AtomicReference<>();

      // Position 1 carries the item type and position 2 the flags, which are widened to Long. The
      // positionless reader takes the tag names and joins them with spaces, so {"red", "work"}
      // becomes "red work"; all-blank names leave TAGS unset.
      redoLogOutput
        .addReader( 1, (position, value) -> mailItemType.set( (Byte) value ))
        .addReader( 2, (position, value) -> {
          final Integer flags = (Integer) value;
          container.put( FLAGS, IContainer.Value.from( Long.valueOf( flags.longValue() ) ) );
        })
        .addReader( (position, value) -> {
          String[] tagNames = (String[]) value;
          if( !StringUtils.isAllBlank( tagNames ) )
          {
            container.put( TAGS, IContainer.Value.from( StringUtils.join( tagNames, " " ) ) );
          }
        } );

      // when the flag is set, the following field is skipped
      redoLogOutput.addReader( (position, value) -> {
        if( (boolean) value )
          redoLogOutput.addSkip( position + 1 );
      } );
      List<Integer> ids = new ArrayList<>();
      // the count is followed by that many item ids
      redoLogOutput.addReader( (position, value) -> {
        // A count of 3 read at position p registers readers at p+1, p+2 and p+3, and each one
        // appends one id.
        for( int i = 0; i < (int) value; i++ )
          redoLogOutput.addReader( position + i + 1, (position1, value1) -> ids.add( (Integer) value1 ) );
      });
      // If the data holds no type, mailItemType stays null and the type check below throws on
      // unboxing, ending in an empty result.
      alterItemTag.extractData( redoLogOutput );

      // 4 is the conversation item type: tag its messages too
      if( 4 == mailItemType.get() )
      {
        // Unlike HAMultiItem, the ids are replaced by the query results alone. The conversation
        // rows themselves stay only because the query also matches on id.
        final List<Integer> children = new ArrayList<>(ids.size());
        final List<Integer> collect = ids.stream()
          .map( Math::abs )
          .collect( Collectors.toList() );

        // A query failure is rethrown inside Try.of and so makes buildMessage return empty.
        zimbraDatabaseHelper.<Void>withConnection( connection -> {
          final String idsPlaceholders = ZimbraDatabase.suitableNumberOfVariables(collect);

          final PreparedStatement preparedStatement = connection.prepareStatement(
            String.format(
              HAMultiItem.RETRIEVE_MESSAGES_FROM_CONVERSATION,
              ZimbraDatabase.getMailboxGroupFromMailboxId( mailbox.getId() ),
              idsPlaceholders,
              idsPlaceholders
            )
          );

          // Binding follows HAMultiItem: the mailbox id first, then each id in both lists, with
          // the second copy size places later.
          int i = 0;
          final int size = collect.size();
          preparedStatement.setInt( ++i, mailbox.getId() );
          for( int id : collect ) {
            preparedStatement.setInt( ++i, id );
            preparedStatement.setInt( i + size, id );
          }

          final ResultSet resultSet = preparedStatement.executeQuery();
          while( resultSet.next() )
          {
            children.add( resultSet.getInt( 1 ) );
          }
          resultSet.close();
          preparedStatement.close();

          return null;

        }).getOrThrow();

        ids.clear();
        ids.addAll( children );
      }

      // Each item's full info becomes one container with the keys internalReplicate reads. Every
      // number is boxed as a Long so that its casts succeed.
      container.put( TAGGED_ITEMS, IContainer.Value.from(
          new ContainerList( Lists.newArrayList( databaseAccessor.buildFullItemInfo( mailbox, ids ) )
            .stream()
            .map(
              info ->
              {
                Container item = new Container();
                item.put(
                  ITEM_ID,
                  IContainer.Value.from(Long.valueOf(info.itemId))
                );
                item.put(
                  MOD_METADATA,
                  IContainer.Value.from(Long.valueOf(info.sequence))
                );
                item.put(
                  CHANGE_DATE,
                  IContainer.Value.from(Long.valueOf(info.dateChanged))
                );
                item.put(
                  HASetItemTags.FLAGS,
                  IContainer.Value.from(Long.valueOf(info.flags))
                );

                item.put(
                  HASetItemTags.UNREAD,
                  IContainer.Value.from(Long.valueOf(info.unreadCount))
                );

                return item;
              }
            )
            .collect( Collectors.toList() ))
      ));
      container.put( ACCOUNT_ID, IContainer.Value.from( acc.getId() ) );
      container.put( "action", IContainer.Value.from( NAME ) );
      return Optional.of( container );
    } ).orElse( Optional.empty() );
  }
}
