/*
 * Turns the filter of an LDAP search request into a query string for the mail store's search, and
 * can narrow a query to a set of folders. Both build methods wrap a query in SearchParams with the
 * same fixed type list. buildQueryString reads the request's filter, renders it with
 * Filter.toString, and hands it to LdapToSearchParamsConverter together with a table mapping LDAP
 * attribute names to contact field names. addFolderFilterToQuery appends an OR group of in: terms
 * built from folder paths looked up in the given mailbox.
 */
package com.jalretia.modules.mobile.ldap;

import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.sdk.Filter;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Domain;
import org.openzal.zal.Folder;
import org.openzal.zal.LdapToSearchParamsConverter;
import org.openzal.zal.Mailbox;
import org.openzal.zal.SearchParams;

public class SearchParamsBuilder {
    /**
     * Keys are LDAP attribute names a client may filter on, and values are the contact fields each
     * one is matched against. Name-like attributes such as cn, displayName and sAMAccountName fan
     * out to fullName through fullName10, while mail and userPrincipalName fan out to email
     * through email16.
     */
    private static final Map<String, Collection<String>> SEARCH_MAPPING = new HashMap<String, Collection<String>>() {{
        put("dn", Arrays.asList("fullName", "fullName2", "fullName3", "fullName4", "fullName5", "fullName6", "fullName7", "fullName8", "fullName9", "fullName10"));
        put("physicalDeliveryOfficeName", Collections.singleton("folderName"));
        put("cn", Arrays.asList("fullName", "fullName2", "fullName3", "fullName4", "fullName5", "fullName6", "fullName7", "fullName8", "fullName9", "fullName10"));
        put("sn", Collections.singleton("lastName"));
        put("l", Collections.singleton("city"));
        put("st", Collections.singleton("workState"));
        put("title", Collections.singleton("jobTitle"));
        put("description", Collections.singleton("notes"));
        put("postalCode", Collections.singleton("workPostalCode"));
        put("telephoneNumber", Collections.singleton("workPhone"));
        put("facsimileTelephoneNumber", Collections.singleton("workFax"));
        put("givenName", Collections.singleton("firstName"));
        put("initials", Collections.singleton("initials"));
        put("distinguishedName", Arrays.asList("fullName", "fullName2", "fullName3", "fullName4", "fullName5", "fullName6", "fullName7", "fullName8", "fullName9", "fullName10"));
        put("whenCreated", Collections.singleton("createTimeStamp"));
        put("whenChanged", Collections.singleton("modifyTimeStamp"));
        put("displayName", Arrays.asList("fullName", "fullName2", "fullName3", "fullName4", "fullName5", "fullName6", "fullName7", "fullName8", "fullName9", "fullName10"));
        put("info", Collections.singleton("notes"));
        put("co", Collections.singleton("workCountry"));
        put("company", Collections.singleton("company"));
        put("streetAddress", Collections.singleton("workStreet"));
        put("name", Collections.singleton("fullName"));
        put("objectGUID", Collections.singleton("zimbraId"));
        put("objectSid", Collections.singleton("zimbraId"));
        put("sAMAccountName", Arrays.asList("fullName", "fullName2", "fullName3", "fullName4", "fullName5", "fullName6", "fullName7", "fullName8", "fullName9", "fullName10"));
        put("userPrincipalName", Arrays.asList("email", "email2", "email3", "email4", "email5", "email6", "email7", "email8", "email9", "email10", "email11", "email12", "email13", "email14", "email15", "email16"));
        put("mail", Arrays.asList("email", "email2", "email3", "email4", "email5", "email6", "email7", "email8", "email9", "email10", "email11", "email12", "email13", "email14", "email15", "email16"));
        put("homePhone", Collections.singleton("homePhone"));
        put("mobile", Collections.singleton("mobilePhone"));
        put("pager", Collections.singleton("pager"));
        put("mailNickname", Collections.singleton("fullName"));
        put("msExchWhenMailboxCreated", Collections.singleton("createTimeStamp"));
    }};

    private static final String OR = " OR ";

    public static final String IN_FOLDER_FILTER = "in:";

    public SearchParamsBuilder() {
    }

    /**
     * Builds the query from the message's filter, so the message must carry a search request,
     * since getSearchRequestProtocolOp is read from it.
     */
    public SearchParams build(Domain domain, LDAPMessage ldapMessage) {
        SearchParams searchParams = new SearchParams();
        searchParams.setTypes(new byte[]{6});
        searchParams.setQueryString(buildQueryString(ldapMessage, domain));

        return searchParams;
    }

    /**
     * Uses the same type list as the other build, but takes a caller-supplied query as is.
     */
    public SearchParams build(String query) {
        SearchParams searchParams = new SearchParams();
        searchParams.setTypes(new byte[]{6});
        searchParams.setQueryString(query);

        return searchParams;
    }

    public static String buildQueryString(LDAPMessage ldapMessage, Domain domain) {
        Filter filter = ldapMessage.getSearchRequestProtocolOp().getFilter();

        // The converter receives the filter in its string form as produced by the UnboundID Filter
        // class, along with the attribute table.
        return LdapToSearchParamsConverter.convertToQueryString(SEARCH_MAPPING, filter.toString());
    }

    /**
     * Example: query q with folders 5 and 7, whose paths are /Contacts and /My "Team", gives q
     * (in:"/Contacts" OR in:"/My \"Team\""). The query comes back unchanged when the list is
     * empty, when it contains folder 1, or when no folder could be read.
     */
    public static String addFolderFilterToQuery(String query, List<Long> folderIds, Mailbox mbox) {
        if(!folderIds.isEmpty() && doesNotContainsUserRoot(folderIds)) {
            boolean fileterAdded = false;
            StringBuilder stringBuilder = new StringBuilder(" (");
            for (Long folderId : folderIds) {
                try {
                        Folder folder = mbox.getFolderById(mbox.newOperationContext(),  folderId.intValue());
                        // Backslashes are doubled before quotes are escaped; in the other order,
                        // the backslashes added for the quotes would be doubled as well.
                        stringBuilder.append(IN_FOLDER_FILTER).append('"').append(folder.getPath().replace("\\", "\\\\").replace("\"", "\\\"")).append('"').append(OR);
                        fileterAdded = true;
                } catch (Exception e) {
                    ZELog.mobile.warn(String.format("Unable to retrieve folder %s of mailbox %s\n%s", folderId, mbox.getId(), ZEUtils.exceptionToString(e)));
                }
            }
            if(fileterAdded) {
                // Drops the trailing " OR " left after the last term before closing the group.
                stringBuilder.setLength(stringBuilder.length() - OR.length());
                stringBuilder.append(")");
                query = query + stringBuilder.toString();
            }
        }
        return query;
    }

    /**
     * Returns true when folder id 1 is absent; only then does the caller add a folder filter.
     */
    private static boolean doesNotContainsUserRoot(List<Long> folderIds) {
        return !folderIds.contains(1L);
    }
}
