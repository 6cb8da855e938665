/*
 * Builds and replays replication messages that carry several mail items of one mailbox.
 * buildMessage takes a Data value, looks up the mailbox and its account, and fills a container
 * with the action name, the account id, the local server name and the dumped items. For type 4 it
 * first replaces the requested ids with the ids returned by a mail_item query.
 * buildMessageWithParent packs one ready item after its dumped parent. On the receiving side,
 * internalReplicate walks the item list and passes each entry, with the source server name, to
 * restoreSingleItem.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.ha.BlobReplicaManager;
import com.jalretia.modules.ha.HAVolumesMapper;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraDatabase;

public class HAMultiItem extends HAZimbraItem<HAMultiItem.Data>
{

  public static final String NAME = "zimbraMultiItem";
  public static final String ITEMS = "items";
  /**
   * The first %s takes the mailbox group and the other two take the same placeholder list, so the
   * parameters are the mailbox id followed by the id list twice. A row matches when its parent id
   * or its own id is in the list, and HASetItemTags reuses this query.
   */
  public static final String RETRIEVE_MESSAGES_FROM_CONVERSATION =
    "SELECT id FROM mboxgroup%s.mail_item WHERE mailbox_id = ? AND ( parent_id IN %s OR id in %s )";

  /**
   * Input for buildMessage. The item list must be modifiable when the type is 4, because
   * buildMessage clears and refills it in place.
   */
  public static class Data
  {

    private final int mid;
    private final List<Integer> items;
    private final byte type;

    public Data(int mid, List<Integer> items, byte type)
    {
      this.mid = mid;
      this.items = items;
      this.type = type;
    }

    public int getMailboxId()
    {
      return mid;
    }

    public List<Integer> getItemIds()
    {
      return items;
    }

    public byte getType()
    {
      return type;
    }
  }

  @Inject
  public HAMultiItem(
    MailboxManager mailboxManager,
    Provisioning provisioning,
    ZimbraDatabaseHelper zimbraDatabaseHelper,
    HAVolumesMapper volumesMapper,
    BlobReplicaManager blobReplicaManager,
    MailItemDumper mailItemDumper,
    HAUpdateFlags updateFlags
  )
  {
    super(
      mailboxManager,
      provisioning,
      zimbraDatabaseHelper,
      volumesMapper,
      blobReplicaManager,
      mailItemDumper,
      updateFlags
    );
  }

  @Override
  protected void internalReplicate(
    IContainer message,
    Mailbox mbox
  )
  {
    String accountId = (String) message.get( ACCOUNT_ID );
    int mboxId = mbox.getId();
    // The item list arrives as a ContainerList, and source-server falls back to null when the
    // message lacks it.
    ContainerList<IContainer> items = (ContainerList<IContainer>) message.get( ITEMS );

    for( IContainer singleItem : items )
      restoreSingleItem( accountId, mbox, mboxId, singleItem, message.getOrDefault( "source-server", null )
      );
  }

  @Override
  public Optional<IContainer> buildMessage(
    Data data
  )
  {
    List<Integer> itemIds = data.getItemIds();
    int mid = data.getMailboxId();
    Mailbox mailbox = mailboxManager.getMailboxById( mid );
    Account account = mailbox.getAccount();

    IContainer container = new Container();
    container.put( "action", IContainer.Value.from( NAME ) );
    container.put( ACCOUNT_ID, IContainer.Value.from( account.getId() ) );
    container.put( "source-server", IContainer.Value.from( provisioning.getLocalServer().getName() ) );

    // 4 is the conversation item type: replicate its messages too
    if( 4 == data.getType() )
    {
      Set<Integer> children = new HashSet<>( itemIds.size() );
      // Ids are queried by absolute value, but only positive ids are added back afterwards. For
      // [-12, 30] the query uses 12 and 30, and the result is the rows found plus 30.
      List<Integer> absItemIds = itemIds.stream().map( Math::abs ).collect( Collectors.toList() );

      // The lambda's null result marks success and becomes true; a failure is logged and becomes
      // false.
      boolean queried = zimbraDatabaseHelper.withConnection( connection -> {
        String idsPlaceholders = ZimbraDatabase.suitableNumberOfVariables( absItemIds );
        final PreparedStatement preparedStatement = connection.prepareStatement(
          String.format(
            RETRIEVE_MESSAGES_FROM_CONVERSATION,
            ZimbraDatabase.getMailboxGroupFromMailboxId( mid ),
            idsPlaceholders,
            idsPlaceholders
          )
        );

        // Parameter 1 is the mailbox id. Each id goes to its slot in the first list and, size
        // places later, to the matching slot in the second. With ids 12 and 30, 12 fills slots 2
        // and 4 and 30 fills slots 3 and 5.
        int i = 0;
        final int size = absItemIds.size();
        preparedStatement.setInt( ++i, mid );
        for( int id : absItemIds ) {
          preparedStatement.setInt( ++i, id );
          preparedStatement.setInt( i + size, id );
        }

        final ResultSet resultSet = preparedStatement.executeQuery();
        while( resultSet.next() )
        {
          children.add( resultSet.getInt( 1 ) );
        }

        return null;
      } )
        .map( nothing -> true )
        .mapError( e -> {
          ZELog.ha.err( String.format( "Unable to retrieve conversation children mid %s\n%s", mid,
            ZEUtils.exceptionToString( e ) ) );
          return e;
        } )
        .getOrElse( () -> false );
      // Without the conversation's messages, no message is built.
      if( !queried )
        return Optional.empty();
      children.addAll( itemIds.stream().filter( id -> id > 0 ).collect( Collectors.toList() ) );
      // The caller's list is replaced by the set's contents, so duplicates are dropped and the
      // original order is not kept.
      itemIds.clear();
      itemIds.addAll( children );
    }

    // On success, the mailbox's store descriptors are added for the dumped items before they go
    // into the container. A failed dump is logged and yields an empty result.
    return mailItemDumper.dumpMailItems( itemIds, mid, true, true )
      .map( mailItems -> {
        blobReplicaManager.addStoreDescriptors( mailbox, mailItems );
        container.put( ITEMS, IContainer.Value.from( mailItems ) );
        return Optional.of( container );
      } )
      .mapError( e -> {
        ZELog.ha.err( String.format( "Unable to dump mid %s items %s\n%s", mid,
          itemIds.stream().map( Object::toString ).collect( Collectors.joining( ", " ) ),
          ZEUtils.exceptionToString( e ) ) );
        return e;
      } ).getOrElse( Optional::empty );
  }

  /**
   * Always returns a present container. If dumping the parent fails, the failure is logged and the
   * message carries only singleItemContainer; otherwise the parent comes first and the given item
   * second.
   */
  public Optional<IContainer> buildMessageWithParent(
    int itemId,
    int parentId,
    int mid,
    IContainer singleItemContainer
  )
  {
    Mailbox mailbox = mailboxManager.getMailboxById( mid );
    Account account = mailbox.getAccount();

    IContainer container = new Container();
    container.put( "action", IContainer.Value.from( NAME ) );
    container.put( ACCOUNT_ID, IContainer.Value.from( account.getId() ) );
    container.put( "source-server", IContainer.Value.from( provisioning.getLocalServer().getName() ) );

    return mailItemDumper.dumpMailItem( parentId, mid, true, true )
      .map( parentContainer -> {
        blobReplicaManager.addStoreDescriptors( mailbox, parentId, parentContainer );
        IContainerList<IContainer> containers = new ContainerList<>();
        containers.add( parentContainer );
        containers.add( singleItemContainer );
        container.put( ITEMS, IContainer.Value.from( containers ) );
        return Optional.of( container );
      } )
      .mapError( e -> {
        ZELog.ha.err( String.format( "Unable to dump parent %s of %s mid %s\n%s", parentId, itemId,
          mid, ZEUtils.exceptionToString( e ) ) );
        return e;
      } )
      .getOrElse( () -> {
        IContainerList<IContainer> containers = new ContainerList<>();
        containers.add( singleItemContainer );
        container.put( ITEMS, IContainer.Value.from( containers ) );
        return Optional.of( container );
      } );
  }
}
