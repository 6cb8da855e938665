/*
 * Serves LDAP requests for one account over a Netty channel, and every search it answers ends with
 * a SearchResultDone message. An unbind disconnects the channel. A search that asks for
 * supportedControl is sent to the backing LDAPConnection, and the returned entries have their
 * supportedControl and supportedCapabilities values widened with fixed OID lists. A BASE search
 * whose DN reads "accountId/itemId" fetches one item's details. Other searches go through
 * MailboxSearchProxy; their results are cached per account and query, sorted by displayName and
 * optionally paged by a virtual list view control. Any other operation gets a PROTOCOL_ERROR
 * reply, and exceptionCaught closes the channel.
 */
package com.jalretia.modules.mobile.ldap;

import com.google.common.cache.Cache;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.SearchResultDoneProtocolOp;
import com.unboundid.ldap.protocol.SearchResultEntryProtocolOp;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.controls.VirtualListViewRequestControl;
import com.unboundid.ldap.sdk.controls.VirtualListViewResponseControl;
import com.unboundid.util.StaticUtils;
import com.jalretia.lib.Error.BackupLDAPException;
import com.jalretia.lib.Try;
import com.tordara.jalretia.lib.log.ZELog;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.LdapException;
import org.openzal.zal.ldap.LDAPConnection;
import org.openzal.zal.ldap.LdapServerType;
import org.openzal.zal.ldap.SearchScope;
import org.openzal.zal.ldap.ZimbraLdapConfig;

/**
 * Handles one connection; the connection, account and result cache are fixed when the handler is
 * built.
 */
public class LdapSocketHandler extends SimpleChannelInboundHandler<LDAPMessage>
{

  /**
   * This attribute name is matched case-sensitively against the requested attributes to choose the
   * proxied path, and case-insensitively when returned entries are rewritten.
   */
  private static final String SUPPORTED_CONTROL_STRING = "supportedControl";
  /**
   * These values are unioned into the supportedControl attribute of each proxied entry that
   * already has one.
   */
  private static final List<String> SUPPORTED_CONTROL_VALUES = Arrays.asList(
    "1.2.840.113556.1.4.319",
    "1.2.840.113556.1.4.801",
    "1.2.840.113556.1.4.473",
    "1.2.840.113556.1.4.528",
    "1.2.840.113556.1.4.417",
    "1.2.840.113556.1.4.619",
    "1.2.840.113556.1.4.841",
    "1.2.840.113556.1.4.529",
    "1.2.840.113556.1.4.805",
    "1.2.840.113556.1.4.521",
    "1.2.840.113556.1.4.970",
    "1.2.840.113556.1.4.1338",
    "1.2.840.113556.1.4.474",
    "1.2.840.113556.1.4.1339",
    "1.2.840.113556.1.4.1340",
    "1.2.840.113556.1.4.1413",
    "2.16.840.1.113730.3.4.9",
    "2.16.840.1.113730.3.4.10",
    "1.2.840.113556.1.4.1504",
    "1.2.840.113556.1.4.1852",
    "1.2.840.113556.1.4.802",
    "1.2.840.113556.1.4.1907",
    "1.2.840.113556.1.4.1948",
    "1.2.840.113556.1.4.1974",
    "1.2.840.113556.1.4.1341",
    "1.2.840.113556.1.4.2026",
    "1.2.840.113556.1.4.2064",
    "1.2.840.113556.1.4.2065"
  );

  private static final String SUPPORTED_CAPABILITIES_STRING = "supportedCapabilities";
  /**
   * These values are unioned into supportedCapabilities, and they are used alone when an entry has
   * no such attribute.
   */
  private static final List<String> SUPPORTED_CAPABILITIES_VALUES = Arrays.asList(
    "1.2.840.113556.1.4.800",
    "1.2.840.113556.1.4.1670",
    "1.2.840.113556.1.4.1791",
    "1.2.840.113556.1.4.1935",
    "1.2.840.113556.1.4.2080"
  );

  /**
   * Supplies both mailbox search results and single-item details.
   */
  private final MailboxSearchProxy              mailboxSearchProxy;
  /**
   * When this is null, search requests get no reply of any kind.
   */
  private final LDAPConnection                  connection;
  private final Account                         account;
  /**
   * Keyed by (account id, query string); each cached list is already sorted and is reused across
   * requests, which read it through subList and re-wrap its messages.
   */
  private final Cache<Pair<String, String>, List<LDAPMessage>> searchCache;
  private final Provisioning                    provisioning;

  @Inject
  public LdapSocketHandler(
    Provisioning provisioning,
    MailboxSearchProxy mailboxSearchProxy,
    @Assisted LDAPConnection connection,
    @Assisted Account account,
    @Assisted Cache<Pair<String, String>, List<LDAPMessage>> searchCache
  )
  {
    this.provisioning = provisioning;
    this.mailboxSearchProxy = mailboxSearchProxy;
    this.connection = connection;
    this.account = account;
    this.searchCache = searchCache;
  }

  /**
   * Returns the value of the first displayName attribute, matched case-insensitively, or the empty
   * string, so entries without one sort ahead of all others.
   */
  private static String retrieveDisplayName( LDAPMessage message )
  {
    return message.getSearchResultEntryProtocolOp().getAttributes()
                  .stream()
                  .filter( attribute -> attribute.getName().equalsIgnoreCase( "displayName" ) )
                  .findFirst()
                  .map( Attribute::getValue )
                  .orElse( "" );
  }

  /**
   * Drains the proxy iterator into a list and orders it with String.compareTo, which is
   * case-sensitive, so "Zoe" sorts before "adam". The message id passed in is that of the request
   * that filled the cache.
   */
  private List<LDAPMessage> performSearch( int messageId, String searchParams )
  {
    Iterator<LDAPMessage> search = this.mailboxSearchProxy.search(
      this.account,
      messageId,
      searchParams
    );
    List<LDAPMessage> tree = new ArrayList<>();
    search.forEachRemaining( tree::add );
    tree.sort(
      ( lm1, lm2 ) ->
      {
        String displayName1 = retrieveDisplayName( lm1 );
        String displayName2 = retrieveDisplayName( lm2 );
        return displayName1.compareTo( displayName2 );
      }
    );
    return new ArrayList<>( tree );
  }

  @Override
  protected void channelRead0(
    final ChannelHandlerContext ctx, final LDAPMessage ldapMessage
  ) throws Exception
  {
    // The id is echoed in every reply so the client can match the replies to this request.
    final int messageID = ldapMessage.getMessageID();
    ZELog.mobile.info(
      "LDAP request " + messageID + " received from "
      + ctx.channel().remoteAddress() + ". " + ldapMessage.toString()
    );

    // Built for every message; it only supplies the server URL reported when a proxied search
    // fails.
    ZimbraLdapConfig ldapConfig = new ZimbraLdapConfig( LdapServerType.MASTER );
    switch( ldapMessage.getProtocolOpType() )
    {
      // LDAP unbind has no response, so the channel is just disconnected.
      case LDAPMessage.PROTOCOL_OP_TYPE_UNBIND_REQUEST:
      {
        ctx.disconnect();
        return;
      }

      case LDAPMessage.PROTOCOL_OP_TYPE_SEARCH_REQUEST:
      {
        // With no backing connection the search is dropped: no entries and no SearchResultDone are
        // written.
        if( connection != null )
        {
          try
          {
            SearchScope searchScope;
            // BASE and ONE map directly; any other scope name, including subordinate subtree,
            // becomes SUB.
            switch( ldapMessage.getSearchRequestProtocolOp().getScope().getName() )
            {
              case "BASE":
              {
                searchScope = SearchScope.BASE;
                break;
              }
              case "ONE":
              {
                searchScope = SearchScope.ONE;
                break;
              }
              default:
              {
                searchScope = SearchScope.SUB;
                break;
              }
            }
            // The test uses exact, case-sensitive equality, so a request for "supportedcontrol"
            // takes the mailbox search path instead.
            if( ldapMessage.getSearchRequestProtocolOp()
                           .getAttributes()
                           .stream()
                           .anyMatch( it -> it.equals( SUPPORTED_CONTROL_STRING ) ) )
            {
              // The base DN, filter text and attribute list are forwarded unchanged, and each
              // returned entry is written back in the order the result lists it.
              connection.search(
                ldapMessage.getSearchRequestProtocolOp().getBaseDN(),
                searchScope,
                ldapMessage.getSearchRequestProtocolOp().getFilter().toString(),
                ldapMessage.getSearchRequestProtocolOp()
                           .getAttributes()
                           .toArray(
                             new String[ldapMessage.getSearchRequestProtocolOp()
                                                   .getAttributes()
                                                   .size()]
                           )
              )
                         .getSearchEntries()
                         .forEach(
                           entry ->
                           {
                             // Attributes are rebuilt from getBaseName, which drops attribute
                             // options such as ";binary" from the name but keeps all of the
                             // values.
                             List<Attribute> attributesResponse = entry.getAttributes()
                                                                       .stream()
                                                                       .map( attribute -> new Attribute(
                                                                         attribute.getBaseName(),
                                                                         attribute.getValues()
                                                                       ) )
                                                                       .collect(
                                                                         Collectors.toList()
                                                                       );
                             // These holders let the lambdas below publish results, because locals
                             // captured by a lambda must be effectively final.
                             AtomicReference<Attribute> newSupportedControl = new AtomicReference<>();
                             AtomicReference<Attribute> newSupportedCapabilities = new AtomicReference<>();
                             // A HashSet merges the entry's values with the fixed list, so
                             // duplicates collapse and value order is lost; an entry without the
                             // attribute gets nothing here.
                             attributesResponse.stream()
                                               .filter( it -> it.getName()
                                                                .equalsIgnoreCase(
                                                                  SUPPORTED_CONTROL_STRING
                                                                ) )
                                               .findFirst()
                                               .ifPresent(
                                                 it ->
                                                 {
                                                   String[] supportedControlValues = it.getValues();
                                                   Set<String> values = new HashSet<>();
                                                   values.addAll(
                                                     Arrays.asList(
                                                       supportedControlValues
                                                     )
                                                   );
                                                   values.addAll(
                                                     SUPPORTED_CONTROL_VALUES
                                                   );
                                                   newSupportedControl
                                                     .set( new Attribute(
                                                       SUPPORTED_CONTROL_STRING,
                                                       values
                                                     ) );
                                                 }
                                               );
                             // Unlike supportedControl, this is always set: the merged values when
                             // the attribute is present, otherwise the fixed list alone.
                             newSupportedCapabilities
                               .set( attributesResponse
                                 .stream()
                                 .filter( it -> it.getName()
                                                  .equalsIgnoreCase(
                                                    SUPPORTED_CAPABILITIES_STRING
                                                  ) )
                                 .findFirst()
                                 .map( it -> {
                                   String[] supportedCapabilitiesValues = it.getValues();
                                   Set<String> values = new HashSet<>();
                                   values.addAll(
                                     Arrays.asList(
                                       supportedCapabilitiesValues
                                     )
                                   );
                                   values.addAll(
                                     SUPPORTED_CAPABILITIES_VALUES
                                   );
                                   return new Attribute(
                                     SUPPORTED_CAPABILITIES_STRING,
                                     values
                                   );
                                 } ).orElse(
                                   new Attribute(
                                     SUPPORTED_CAPABILITIES_STRING,
                                     SUPPORTED_CAPABILITIES_VALUES
                                   )
                                 ) );

                             // Because newSupportedCapabilities is never null at this point, this
                             // block runs for every entry. It removes both special attributes in
                             // any letter case and appends the rebuilt ones at the end.
                             if( newSupportedControl.get() != null ||
                                 newSupportedCapabilities.get() != null )
                             {
                               attributesResponse = attributesResponse.stream()
                                                                      .filter( it -> !it.getName().equalsIgnoreCase( SUPPORTED_CONTROL_STRING ) &&
                                                                                     !it.getName().equalsIgnoreCase( SUPPORTED_CAPABILITIES_STRING ) )
                                                                      .collect( Collectors.toCollection( ArrayList::new ) );
                               if( newSupportedControl.get() != null )
                               {
                                 attributesResponse.add( newSupportedControl.get() );
                               }
                               if( newSupportedCapabilities.get() != null )
                               {
                                 attributesResponse.add( newSupportedCapabilities.get() );
                               }
                             }
                             ZELog.mobile.debug(
                               "ldap address book entry (" + entry.getDn() + ")"
                             );
                             LDAPMessage responseLdapMessage = new LDAPMessage(
                               ldapMessage.getMessageID(),
                               new SearchResultEntryProtocolOp(
                                 entry.getDn(),
                                 attributesResponse
                               )
                             );
                             ctx.writeAndFlush( responseLdapMessage );
                           }
                         );
              // A single SUCCESS done message with no controls follows all of the entry messages.
              writeSuccessfulSearchMessage(
                ctx,
                ldapMessage.getMessageID(),
                Arrays.asList( StaticUtils.NO_CONTROLS )
              );
            }
            else
            {
              // A BASE-scope search whose DN splits into "accountId/itemId" fetches one item; any
              // other search runs a mailbox search.
              if( this.isItemDetailsRequest( ldapMessage ) )
              {
                // The requester is this handler's account, while the target account is taken from
                // the DN.
                this.executeGetItemDetailsRequest(
                  ctx, this.account.getId(),
                  ldapMessage.getSearchRequestProtocolOp().getBaseDN(), ldapMessage.getMessageID()
                );
              }
              else
              {
                this.executeSearchRequest( ctx, ldapMessage );
              }
            }
          }
          catch( LdapException e )
          {
            // Failures from the backing connection are rethrown with the master server URL; Netty
            // passes the thrown exception to exceptionCaught, which closes the channel.
            throw new BackupLDAPException( e, ldapConfig.getLdapURL() );
          }
        }
        break;
      }

      // Any other operation, bind included, gets a PROTOCOL_ERROR done message and is then thrown,
      // so exceptionCaught logs it and closes the connection.
      default:
      {
        ctx.writeAndFlush(
          new LDAPMessage(
            ldapMessage.getMessageID(),
            new SearchResultDoneProtocolOp(
              ResultCode.PROTOCOL_ERROR.intValue(),
              null, null, null
            ),
            StaticUtils.NO_CONTROLS
          )
        );
        throw new UnsupportedOperationException(
          "Ldap unsupported request: " + ldapMessage.getProtocolOpType()
        );
      }
    }
  }

  /**
   * Answers an item-details lookup. If the target account from the DN does not exist, a
   * PROTOCOL_ERROR done message is written and the proxy is never called.
   */
  private void executeGetItemDetailsRequest(
    ChannelHandlerContext ctx, String requesterId, String baseDN, int messageId
  )
  {
    // Parsing cannot fail here, because isItemDetailsRequest has already accepted the same DN.
    Pair<String, Integer> accountAndItemId = this.parseAccountAndItemId( baseDN );
    String accountId = accountAndItemId.getLeft();
    // This local shadows the field and only confirms that the target account exists.
    Account account = provisioning.getAccountById( accountId );

    if( Objects.isNull( account ) )
    {
      writeErrorSearchMessage( ctx, messageId );
      return;
    }
    int itemId = accountAndItemId.getRight();
    Optional<LDAPMessage> itemDetails =
      this.mailboxSearchProxy.getItemDetails(
        requesterId,
        accountId,
        itemId,
        messageId
      );
    // If the proxy returns an empty Optional, orElseGet writes the PROTOCOL_ERROR done message.
    itemDetails.map(
      message ->
      {
        ctx.writeAndFlush( message );
        writeSuccessfulSearchMessage(
          ctx, messageId, Arrays.asList( StaticUtils.NO_CONTROLS )
        );
        return null;
      }
    ).orElseGet(
      () -> {
        writeErrorSearchMessage( ctx, messageId );
        return null;
      }
    );
  }

  /**
   * Serves a mailbox search from the per-account cache, optionally paged by a virtual list view
   * control.
   */
  private void executeSearchRequest( ChannelHandlerContext ctx, LDAPMessage ldapMessage ) throws
    ExecutionException
  {
    // The control is found by its OID and decoded; if decoding fails, a RuntimeException is thrown
    // and reaches exceptionCaught.
    Optional<VirtualListViewRequestControl> vlvc = ldapMessage
      .getControls()
      .stream()
      .filter(
        c -> c.getOID().equalsIgnoreCase( "2.16.840.1.113730.3.4.9" )
      )
      .findFirst()
      .map(
        c ->
        {
          try
          {
            return new VirtualListViewRequestControl( c );
          }
          catch( LDAPException e )
          {
            throw new RuntimeException( e );
          }
        }
      );
    // Both bounds stay 0 without a control, and they are only read when a control is present.
    int begin = 0, end = 0;
    if( vlvc.isPresent() )
    {
      // Example: target offset 5, before count 2 and after count 3 give begin 3 and end 8.
      begin = vlvc.get().getTargetOffset() - vlvc.get().getBeforeCount();
      end = vlvc.get().getTargetOffset() + vlvc.get().getAfterCount();
    }
    Optional<VirtualListViewRequestControl> innervlvc = vlvc;
    // Together with the account id, this query string, built from the request and the account's
    // domain, is the cache key, so an identical search from the same account reuses the sorted
    // list.
    String searchParams = SearchParamsBuilder.buildQueryString(
      ldapMessage,
      this.provisioning.getDomain(this.account)
    );
    // The loader runs only on a cache miss; Guava wraps a loader failure in ExecutionException,
    // which this method declares.
    List<LDAPMessage> list = this.searchCache.get(
      Pair.of( this.account.getId(), searchParams ),
      () -> this.performSearch( ldapMessage.getMessageID(), searchParams )
    );
    // The full result count is taken before paging and is reported as the content count.
    int size = list.size();
    List<Control> controls = new ArrayList<>();
    if( innervlvc.isPresent() )
    {
      // When both bounds are -1, the whole list is sent and the control reports size as both
      // target position and content count.
      if( begin == -1 && end == -1 )
      {
        controls.add(
          new VirtualListViewResponseControl(
            size,
            size,
            ResultCode.SUCCESS,
            vlvc.map( VirtualListViewRequestControl::getContextID ).orElse( null )
          )
        );
      }
      else
      {
        if( begin <= size )
        {
          // The offset is 1-based, so begin - 1 is the 0-based start and a start below 0 is
          // clamped to 0. With begin 3, end 8 and size 6, this is subList(2, 6), the third to
          // sixth entries.
          list = list.subList( Math.max( begin - 1, 0 ), Math.min( end, size ) );
        }
        else
        {
          // A window that starts past the end yields no entries, but the done message is still
          // sent.
          list = new ArrayList<>();
        }
        // The target position reported is size when the window reaches the end: offset 5 plus
        // after count 3 is at least size 6, so 6 is sent. Otherwise the requested offset is echoed
        // back.
        controls.add(
          new VirtualListViewResponseControl(
            vlvc.get().getTargetOffset() + vlvc.get().getAfterCount() >= size ?
              size :
              vlvc.get().getTargetOffset(),
            size, ResultCode.SUCCESS,
            vlvc.map( VirtualListViewRequestControl::getContextID ).orElse( null )
          )
        );
      }
    }
    // Without a VLV control, no response controls are attached.
    if( controls.isEmpty() )
    {
      controls.addAll( Arrays.asList( StaticUtils.NO_CONTROLS ) );
    }
    // Cached messages carry the id of the request that filled the cache, so each protocol op is
    // re-wrapped with the current id and with the same controls.
    list
      .stream()
      .map(
        message -> new LDAPMessage( ldapMessage.getMessageID(), message.getProtocolOp(), controls )
      )
      .forEach( ctx::writeAndFlush );
    writeSuccessfulSearchMessage( ctx, ldapMessage.getMessageID(), controls );
  }

  /**
   * Ends a search with SUCCESS and attaches the given controls to this final message too.
   */
  private static void writeSuccessfulSearchMessage(
    ChannelHandlerContext ctx, int messageId, List<Control> controls
  )
  {
    ctx.writeAndFlush(
      new LDAPMessage(
        messageId,
        new SearchResultDoneProtocolOp(
          ResultCode.SUCCESS_INT_VALUE,
          null, null, null
        ),
        controls
      )
    );
  }

  /**
   * Ends a search with PROTOCOL_ERROR and no controls; it is used for unknown target accounts and
   * for missing item details.
   */
  private static void writeErrorSearchMessage(
    ChannelHandlerContext ctx, int messageId
  )
  {
    ctx.writeAndFlush(
      new LDAPMessage(
        messageId,
        new SearchResultDoneProtocolOp(
          ResultCode.PROTOCOL_ERROR.intValue(),
          null,
          null,
          null
        ),
        StaticUtils.NO_CONTROLS
      )
    );
  }

  /**
   * Receives exceptions raised while a message is being handled, logs the full trace and closes
   * the channel, which ends the session.
   */
  @Override
  public void exceptionCaught( final ChannelHandlerContext ctx, final Throwable cause )
  {
    ZELog.mobile.err( Utils.exceptionToString( cause ) );
    ctx.close();
  }

  /**
   * Returns true only for BASE scope with a DN that parseAccountAndItemId accepts; Try turns any
   * parse exception into false.
   */
  private boolean isItemDetailsRequest( LDAPMessage ldapMessage )
  {
    return "BASE".equals( ldapMessage.getSearchRequestProtocolOp().getScope().getName() ) &&
           Try.of( () -> this.parseAccountAndItemId(
             ldapMessage.getSearchRequestProtocolOp().getBaseDN()
           ) ).isSuccess();

  }

  /**
   * Splits a DN such as "abc/12" into ("abc", 12). "a/b/c", "abc/" or a DN without "/" throws
   * UnsupportedOperationException, and a non-numeric second part throws NumberFormatException.
   */
  private Pair<String, Integer> parseAccountAndItemId( String baseDN )
  {
    final String[] split = baseDN.split( "/" );
    if( split.length != 2 )
    {
      throw new UnsupportedOperationException();
    }
    return Pair.of( split[0], Integer.parseInt( split[1] ) );
  }
}
