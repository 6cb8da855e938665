/*
 * Turns contact items found by a mailbox search into field maps, JSON objects or LDAP search
 * result entries. Each item becomes a map of its contact fields plus "folderName" (the prefix
 * followed by the folder path) and "baseDN" (the mailbox account id, a slash, then the item id).
 * The JSON form is what the remote handler sends back, and jsonToLdapMessage rebuilds the same map
 * from it. Local and remote searches therefore both end in mapToLdapMessage, which picks an
 * encoder by resource or contact type.
 */
package com.jalretia.modules.mobile.ldap;

import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.SearchResultEntryProtocolOp;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Contact;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.QueryResults;
import org.openzal.zal.SearchHit;
import org.openzal.zal.Utils;

public class MailboxSearchResultConverter {

    private final Account account;
    private final ContactLDAPDataEncoder contactLDAPDataEncoder;
    private final LocationLDAPDataEncoder locationLDAPDataEncoder;
    private final EquipmentLDAPDataEncoder equipmentLDAPDataEncoder;
    private final GroupLDAPDataEncoder groupLDAPDataEncoder;

    @Inject
    public MailboxSearchResultConverter(
            @Assisted Account account,
            ContactLDAPDataEncoder contactLDAPDataEncoder,
            LocationLDAPDataEncoder locationLDAPDataEncoder,
            EquipmentLDAPDataEncoder equipmentLDAPDataEncoder,
            GroupLDAPDataEncoder groupLDAPDataEncoder
    ) {
        this.account = account;
        this.contactLDAPDataEncoder = contactLDAPDataEncoder;
        this.locationLDAPDataEncoder = locationLDAPDataEncoder;
        this.equipmentLDAPDataEncoder = equipmentLDAPDataEncoder;
        this.groupLDAPDataEncoder = groupLDAPDataEncoder;
    }

    /**
     * Drains every result. A hit that throws is logged and skipped, and a hit with no mail item or
     * a failed conversion adds nothing, so the list can be shorter than the hit count.
     */
    public List<JSONObject> convertToJSONList(QueryResults res, String accountId, String folderPrefix ) {
        ArrayList<JSONObject> jsonList = new ArrayList<>();
        while (res.hasNext())
        {
            try
            {
                SearchHit next = res.getNext();
                next.getMailItem().flatMap(it -> convertToJSON(it, folderPrefix, accountId)).ifPresent(jsonList::add);
            }
            catch(Exception e)
            {
                ZELog.mobile.warn("Exception retrieving query result\n" + ZEUtils.exceptionToString(e));
            }
        }
        return jsonList;
    }

    /**
     * Item 257 in a mailbox whose account id is "a1" gets baseDN "a1/257". Any exception raised
     * while building the map yields an empty Optional after a warning.
     */
    public Optional<JSONObject> convertToJSON(Item item, String folderPrefix, String accountId) {
        try
        {
            return itemToMap( item, folderPrefix )
                .map( map -> {
                    map.put( "baseDN", item.getMailbox().getAccountId() + "/" + item.getId() );
                    return map;
                }).map( this::toJSON );
        }
        catch(Exception e)
        {
            ZELog.mobile.warn( String.format(
                    "AddressBook Item not found for account %s: %d",
                    accountId, item.getId() ) );
            return Optional.empty();
        }
    }

    /**
     * Unlike convertToJSONList, this does not catch exceptions thrown by the results, so one ends
     * the call. A hit that yields no message is logged by item id and skipped.
     */
    public List<LDAPMessage> convertToLdapMessageList(QueryResults res, int messageID, Map<String, Set<String>> attributesMap, String accountId, String folderPrefix ) {

        ArrayList<LDAPMessage> messages = new ArrayList<>();
        while (res.hasNext())
        {
            SearchHit next = res.getNext();
            final Optional<LDAPMessage> ldapMessage = next
                .getMailItem()
                .flatMap( it -> Optional.ofNullable( itemToLdapMessage( it, messageID, attributesMap, folderPrefix ) ) );

            if ( ldapMessage.isPresent() )
            {
                messages.add( ldapMessage.get() );
            }
            else
            {
                ZELog.mobile.warn( String.format(
                    "AddressBook Item not found for account %s: %d",
                    accountId, next.getItemId() ) );
            }
        }
        return messages;
    }

    /**
     * When the Try fails, for example on an item that cannot be turned into a contact or a folder
     * that cannot be read, the fallback logs the mailbox and item and returns an empty Optional.
     */
    private Optional<Map<String, String>> itemToMap( Item item, String folderPrefix )
    {
        return Try.of(() -> {
            Contact contact = item.toContact();
            Map<String, String> allFields = contact.getAllFields();

            int folderId = item.getFolderId();
            Mailbox mailbox = item.getMailbox();
            String folderPath = item.getMailbox().getFolderById( mailbox.newOperationContext(), folderId ).getPath();
            // The prefix is joined to the path with no separator. Prefix "GAL" and path
            // "/Contacts" give "GAL/Contacts", while the empty prefix used for the user's own
            // account leaves the path unchanged.
            allFields.put( "folderName", folderPrefix + folderPath );
            return Optional.of(allFields);
        }).getOrElse(() -> {
            ZELog.mobile.warn(String.format(
                    "Unable to retrieve item information %s item %s",
                    item.getMailbox().getMailboxData().toString(), item.getId()
            ));
            return Optional.empty();
        });
    }

    private JSONObject toJSON(Map<String, String> fields) {
        return new JSONObject(fields);
    }

    /**
     * Rebuilds the field map from a JSON object made by convertToJSON by reading every key as a
     * string, then encodes it as a local item would be.
     */
    public LDAPMessage jsonToLdapMessage( JSONObject jsonObject, int messageId, Map<String, Set<String>> zimbraGalLdapAttrMap )
    {
        return mapToLdapMessage(jsonObject.keySet().stream()
                .map( key -> Pair.of(key, jsonObject.getString(key)))
                .collect(Collectors.toMap( Pair::getKey, Pair::getValue )), messageId, zimbraGalLdapAttrMap);
    }

    /**
     * Checks in a fixed order: zimbraCalResType "location", then "equipment", both
     * case-insensitive, then type "group". Anything else, including an entry missing these fields,
     * is encoded as a contact. An entry with zimbraCalResType "Location" and type "group"
     * therefore becomes a location. An encoder failure returns null, which callers treat as no
     * message.
     */
    private LDAPMessage mapToLdapMessage( Map<String, String> fields, int messageID, Map<String, Set<String>> zimbraGalLdapAttrMap )
    {
        try {
            if("location".equalsIgnoreCase( fields.get( "zimbraCalResType" ) )) {
                return new LDAPMessage(messageID, new SearchResultEntryProtocolOp( locationLDAPDataEncoder.toDn(fields), locationLDAPDataEncoder.toAttributes(fields) ) );
            }
            else if("equipment".equalsIgnoreCase( fields.get( "zimbraCalResType" ) )) {
                return new LDAPMessage(messageID,
                        new SearchResultEntryProtocolOp(equipmentLDAPDataEncoder.toDn(fields),
                                equipmentLDAPDataEncoder.toAttributes(fields)));
            }
            else if("group".equalsIgnoreCase( fields.get( "type" ) )) {
                return new LDAPMessage(messageID, new SearchResultEntryProtocolOp( groupLDAPDataEncoder.toDn(fields), groupLDAPDataEncoder.toAttributes(fields) ) );
            }
            else
                return new LDAPMessage(messageID, new SearchResultEntryProtocolOp( contactLDAPDataEncoder.toDn(fields), contactLDAPDataEncoder.toAttributes(fields) ) );
        } catch (Exception e) {
            ZELog.mobile.warn( Utils.exceptionToString(e) );
            return null;
        }
    }

    /**
     * Returns null rather than an empty Optional when the item is not a usable contact or cannot
     * be encoded, which is why callers wrap the result with Optional.ofNullable.
     */
    public LDAPMessage itemToLdapMessage( Item item, int messageID, Map<String, Set<String>> zimbraGalLdapAttrMap, String folderPrefix )
    {
        try
        {
            return itemToMap( item, folderPrefix )
                    .map(map -> {
                        map.put("baseDN", item.getMailbox().getAccountId() + "/" + item.getId());
                        return map;
                    }).map(map -> mapToLdapMessage(map, messageID, zimbraGalLdapAttrMap)).orElse(null);
        }
        catch(Exception e)
        {
            ZELog.mobile.warn(Utils.exceptionToString(e));
            return null;
        }
    }
}
