/*
 * Answers LDAP address-book searches across the mailboxes a user can see: the user's own account,
 * the domain's GAL accounts and the domain's configured HAB accounts. search builds one reference
 * per account and returns a lazily chained iterator, so each account is searched only once the
 * previous account's results are used up. An account on this server is searched in its local
 * mailbox. Any other account's search is sent over a link stream to its home server, where
 * MailboxSearchHandler handles it. getItemDetails makes the same local-or-remote split for a
 * single contact.
 */
package com.jalretia.modules.mobile.ldap;

import com.google.common.collect.Lists;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.jalretia.lib.Container;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.iterators.LazyIteratorChain;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.QueryResults;
import org.openzal.zal.Server;

@Singleton
public class MailboxSearchProxy
{

    private final Provisioning                   provisioning;
    private final MailboxManager mailboxManager;
    private final LdapAttributeConverter         ldapAttributeConverter;
    private final SearchParamsBuilder            searchParamsBuilder;
    private final MailboxSearchResultConverterFactory mailboxSearchResultConverterFactory;
    private final ZxLinkStreamProvider           zxLinkStreamProvider;
    /**
     * Read once at construction from the config provider. It is used to look up each domain's HAB
     * accounts and their folder ids.
     */
    private final DomainConfig                   domainConfig;

    /**
     * Names one mailbox to search. Its folder ids are passed to the query's folder filter, and its
     * folder prefix goes in front of each hit's folder path.
     */
    private static class AddressBookRef
    {
        private final String accountId;
        private final List<Long> folderIds;
        private final String folderPrefix;

        public AddressBookRef(String accountId, String folderPrefix) {
            this(accountId, Collections.emptyList(), folderPrefix);
        }

        public AddressBookRef(String accountId, List<Long> folderIds) {
            this(accountId, folderIds, accountId);
        }

        public AddressBookRef(String accountId, List<Long> folderIds, String folderPrefix) {
            this.accountId = accountId;
            this.folderIds = folderIds;
            this.folderPrefix = folderPrefix;
        }

        public String getAccountId() {
            return accountId;
        }

        public List<Long> getFolderIds() {
            return folderIds;
        }

        public String getFolderPrefix() {
            return folderPrefix;
        }
    }

    @Inject
    public MailboxSearchProxy(
        Provisioning provisioning,
        MailboxManager mailboxManager,
        LdapAttributeConverter ldapAttributeConverter,
        SearchParamsBuilder searchParamsBuilder,
        MailboxSearchResultConverterFactory mailboxSearchResultConverterFactory,
        ZxLinkStreamProvider zxLinkStreamProvider,
        ConfigProvider configProvider
    )
    {
        this.provisioning = provisioning;
        this.mailboxManager = mailboxManager;
        this.ldapAttributeConverter = ldapAttributeConverter;
        this.searchParamsBuilder = searchParamsBuilder;
        this.mailboxSearchResultConverterFactory = mailboxSearchResultConverterFactory;
        this.zxLinkStreamProvider = zxLinkStreamProvider;
        this.domainConfig = configProvider.getDomainConfig();
    }

    /**
     * The domain lookup and every HAB account lookup happen here, eagerly. A missing domain or HAB
     * account therefore throws from this call before any result is produced; only the mailbox
     * searches are deferred.
     */
    public Iterator<LDAPMessage> search( final Account account, final int ldapMessageId, final String convertedQuery )
    {
        Domain domain = provisioning.getDomain(account);
        if(Objects.isNull(domain)) {
            throw new RuntimeException("Unable to find domain related to account " + account.getId());
        }

        List<String> galAccountIds = domain.getGalAccountIds();
        // The insertion order fixes the result order: the own account with an empty prefix first,
        // then each GAL account with prefix "GAL", then the HAB accounts. The initial capacity
        // covers the own account plus the GAL accounts; HAB entries simply grow the list.
        List<AddressBookRef> accountIds = new ArrayList<>(galAccountIds.size() + 1);
        accountIds.add( new AddressBookRef(account.getId(), "") );
        galAccountIds.stream()
                .map(galAccountId -> new AddressBookRef(galAccountId, "GAL"))
                .forEach(accountIds::add);

        // Each HAB key is an account id whose value lists folder ids; a key with no list gets an
        // empty one. The prefix is that account's display name, so a HAB account shown as "Sales"
        // with folder path "/Contacts" reports "Sales/Contacts".
        Container habs = domainConfig.getHABs(domain);
        for(String accountId : habs.keySet()) {
            accountIds.add(new AddressBookRef(
                    accountId,
                    Lists.newArrayList(habs.optListLong(accountId, Collections.emptyList())),
                    provisioning.assertAccountById(accountId).getDisplayName()
            ));
        }
        return new LazyIteratorChain<LDAPMessage>()
        {
            // Held in the anonymous chain so that every deferred search reuses the caller's
            // message id and query.
            private final int messageId = ldapMessageId;
            private final String query = convertedQuery;

            @Override
            protected Iterator<? extends LDAPMessage> nextIterator( int counter )
            {
                // LazyIteratorChain calls this with a counter that starts at 1, so entry counter -
                // 1 is searched. With three references, calls 1 to 3 run searches and call 4
                // returns null, which ends the chain.
                if( counter > accountIds.size() )
                    return null;

                AddressBookRef addressBookRef = accountIds.get( counter - 1 );
                return executeSearchRequest( addressBookRef.getAccountId(), messageId, query, addressBookRef.getFolderIds(), addressBookRef.getFolderPrefix() ).iterator();
            }
        };
    }

    /**
     * Routes by where the account lives: a local account is searched in this server's mailbox, and
     * any other is forwarded to its server. An unknown id throws from the lookup while the chain
     * is being iterated.
     */
    private Iterable<LDAPMessage> executeSearchRequest( String accountId, int messageId, String query, List<Long> folderIds, String folderPrefix )
    {
        Account account = provisioning.assertAccountById( accountId );
        if( account.isLocalAccount() )
            return executeLocalSearch( account, messageId, query, folderIds, folderPrefix );
        else
            return executeRemoteSearch( account, messageId, query, folderIds, folderPrefix );
    }

    /**
     * Empty when provisioning returns no server for the account, which makes the remote paths
     * return no results.
     */
    private Optional<Server> getServerForAccount( Account account )
    {
        return Optional.ofNullable( provisioning.getServer( account ) );
    }

    /**
     * Sends a search for the account to its home server and turns the returned JSON maps into LDAP
     * messages carrying the caller's message id. No server, no reply packet, a not-ok reply or an
     * exception each end in an empty list, so one unreachable account does not stop the chained
     * search over the others.
     */
    private Iterable<LDAPMessage> executeRemoteSearch( Account account, int messageId, String query, List<Long> folderIds, String folderPrefix )
    {
        MailboxSearchResultConverter mailboxSearchResultConverter = mailboxSearchResultConverterFactory.create(account);
        return getServerForAccount( account ).map( server -> {
            String serverHostname = server.getServerHostname();
            try {
                ZELinkStream stream = zxLinkStreamProvider.getStreamTo( serverHostname );
                try {
                    String accountId = account.getId();
                    JSONObject request = new JSONObject();
                    request.put( "module", "ZxMobile" );
                    request.put( "action", MailboxSearchHandler.REQUEST );
                    request.put( MailboxSearchHandler.ACCOUNT_ID_PARAM, accountId );
                    request.put( MailboxSearchHandler.QUERY_PARAM, query );
                    // Folder ids travel as a set of strings; the handler parses them back to
                    // longs.
                    request.put( MailboxSearchHandler.FOLDER_IDS, folderIds.stream().map(Object::toString).collect(Collectors.toSet()) );
                    request.put( MailboxSearchHandler.FOLDER_PREFIX, folderPrefix );
                    request.put( "zxlink", "false" );

                    stream.writeHeader( request );
                    stream.writeEndOfPacket();

                    // With no reply packet, the stream is closed and nulled instead of going back
                    // to the provider, so a stream in an unknown state is not reused.
                    if( !stream.readPacket() ) {
                        ZELog.mobile.info( "Unable to perform remote search on server " + serverHostname + " for account " + accountId );
                        stream.close();
                        stream = null;
                        return Collections.<LDAPMessage>emptyList();
                    }

                    JSONObject json = stream.getJSON();
                    // A reply without an "ok" field counts as a failure.
                    if( json.optBoolean( "ok", false ) ) {

                        final JSONArray jsonArray = json.getJSONArray( MailboxSearchHandler.OK_RESPONSE_ARRAY );
                        List<LDAPMessage> messages = new ArrayList<>(jsonArray.size());
                        // The attribute map is built from the account's domain once per reply and
                        // shared by every entry in it.
                        Map<String, Set<String>> zimbraGal = ldapAttributeConverter.buildResponseLdapAttributeMap( provisioning.getDomain( account ) );
                        for( Object o : jsonArray ) {
                            messages.add( mailboxSearchResultConverter.jsonToLdapMessage( (JSONObject) o, messageId, zimbraGal ) );
                        }
                        return messages;
                    }
                    else {
                        ZELog.mobile.warn( "Unable to perform remote search on " + serverHostname + "\n" + json.getString( MailboxSearchHandler.ERROR_RESPONSE) );
                    }

                } catch ( Exception e ) {
                    ZELog.mobile.err( ZEUtils.exceptionToString( e ) );
                } finally {
                    // The stream goes back to the provider unless it was closed above.
                    if( stream != null )
                        zxLinkStreamProvider.pushStream( stream, serverHostname );
                }
            } catch (Exception e) {
                ZELog.mobile.warn( "Unable to communicate with server " + getServerForAccount( account ).get().getServerHostname() );
            }

            return Collections.<LDAPMessage>emptyList();

        }).orElse(Collections.emptyList() );
    }

    /**
     * Runs the folder-filtered query in this server's mailbox and converts the hits straight to
     * LDAP messages, with none of the JSON step the remote path needs.
     */
    private Iterable<LDAPMessage> executeLocalSearch( Account account, int messageId, String query, List<Long> folderIds, String folderPrefix )
    {
        MailboxSearchResultConverter mailboxSearchResultConverter = mailboxSearchResultConverterFactory.create(account);
        Mailbox mbox = mailboxManager.getMailboxByAccount( account );
        Map<String, Set<String>> attributesMap = ldapAttributeConverter.buildResponseLdapAttributeMap( provisioning.getDomain( account ) );
        QueryResults res = mbox.search(
            mbox.newOperationContext(),
            searchParamsBuilder.build( SearchParamsBuilder.addFolderFilterToQuery( query, folderIds, mbox ) )
        );

        return mailboxSearchResultConverter.convertToLdapMessageList( res, messageId, attributesMap, account.getId(), folderPrefix );
    }

    /**
     * Fetches one contact of accountId as an LDAP entry. The folder prefix comes from the
     * requester's domain. It is "GAL" when the account is one of that domain's GAL accounts and
     * the display name when it is one of its HAB accounts; otherwise it is empty. These match the
     * prefixes search uses, so folder names agree between the two calls. Both account lookups
     * throw on an unknown id.
     */
    public Optional<LDAPMessage> getItemDetails( String requesterId, String accountId, int itemId, int messageId )
    {
        Account requester = provisioning.assertAccountById(requesterId);
        Account account = provisioning.assertAccountById( accountId );

        String folderPrefix = "";
        Domain domain = provisioning.assertDomainById(requester.getDomainId());
        if(domain.getGalAccountIds().contains(account.getId())) {
            folderPrefix = "GAL";
        }
        else if(domainConfig.getHABs(domain).keySet().contains(account.getId())) {
            folderPrefix = account.getDisplayName();
        }

        if( account.isLocalAccount() )
            return executeLocalGetItemDetails( account, itemId, messageId, folderPrefix );
        else
            return executeRemoteGetItemDetails( account, itemId, messageId, folderPrefix );
    }

    /**
     * Same exchange as executeRemoteSearch, but it sends an item id instead of a query and expects
     * a single "response" object. Every failure yields an empty Optional.
     */
    private Optional<LDAPMessage> executeRemoteGetItemDetails( Account account, int itemId, int messageId, String folderPrefix )
    {
        MailboxSearchResultConverter mailboxSearchResultConverter = mailboxSearchResultConverterFactory.create(account);
        return getServerForAccount( account ).map( server -> {
            String serverHostname = server.getServerHostname();
            try {
                ZELinkStream stream = zxLinkStreamProvider.getStreamTo( serverHostname );
                try {
                    String accountId = account.getId();
                    JSONObject request = new JSONObject();
                    request.put( "module", "ZxMobile" );
                    request.put( "action", "remoteGetItemDetails" );
                    request.put( MailboxSearchHandler.ACCOUNT_ID_PARAM, accountId );
                    request.put( MailboxSearchHandler.FOLDER_PREFIX, folderPrefix );
                    request.put( "itemId", itemId );
                    request.put( "zxlink", "false" );

                    stream.writeHeader( request );
                    stream.writeEndOfPacket();

                    if( !stream.readPacket() ) {
                        ZELog.mobile.info( "Unable to perform remote search on server " + serverHostname + " for account " + accountId );
                        stream.close();
                        stream = null;
                        return Optional.<LDAPMessage>empty();
                    }

                    JSONObject json = stream.getJSON();
                    if( json.optBoolean( "ok", false ) ) {
                        Map<String, Set<String>> zimbraGal = ldapAttributeConverter.buildResponseLdapAttributeMap( provisioning.getDomain( account ) );
                        // A null from the converter, which happens when the entry cannot be
                        // encoded, becomes an empty Optional.
                        return Optional.ofNullable( mailboxSearchResultConverter.jsonToLdapMessage( json.getJSONObject( "response" ), messageId, zimbraGal ) );
                    }
                    else {
                        ZELog.mobile.warn( "Unable to perform remote search on " + serverHostname + "\n" + json.getString( MailboxSearchHandler.ERROR_RESPONSE ) );
                    }

                } catch ( Exception e ) {
                    ZELog.mobile.err( ZEUtils.exceptionToString( e ) );
                } finally {
                    if( stream != null )
                        zxLinkStreamProvider.pushStream( stream, serverHostname );
                }
            } catch (Exception e) {
                ZELog.mobile.warn( "Unable to communicate with server " + getServerForAccount( account ).get().getServerHostname() );
            }

            return Optional.<LDAPMessage>empty();

        }).orElse(Optional.empty() );
    }

    /**
     * Reads the item directly from this server's mailbox. A null from the converter becomes an
     * empty Optional.
     */
    private Optional<LDAPMessage> executeLocalGetItemDetails( Account account, int itemId, int messageId, String folderPrefix )
    {
        MailboxSearchResultConverter mailboxSearchResultConverter = mailboxSearchResultConverterFactory.create(account);
        Mailbox mbox = mailboxManager.getMailboxByAccount( account );
        Map<String, Set<String>> attributesMap = ldapAttributeConverter.buildResponseLdapAttributeMap( provisioning.getDomain( account ) );
        // item type 6: contact
        final Item item = mbox.getItemById( mbox.newOperationContext(), itemId, (byte) 6 );
        return Optional.ofNullable(mailboxSearchResultConverter.itemToLdapMessage( item, messageId, attributesMap, folderPrefix ));
    }
}
