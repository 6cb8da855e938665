/*
 * Stand-in for the host mail server's ZAL layer: the host's LdapToSearchParamsConverter, which
 * turns an LDAP search filter into a mailbox contact search (the query language of QueryResults).
 * Each attribute is looked up in the mapping to the contact fields it stands for; a value matches
 * when any of them contains it. Presence tests and attributes the mapping lacks match every
 * contact. The filter is parsed by the UnboundID SDK.
 */
package org.openzal.zal;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import org.openzal.zal.exceptions.ZimbraException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class LdapToSearchParamsConverter
{
  public static String convertToQueryString(Map<String, Collection<String>> mapping, String ldapFilter)
  {
    try
    {
      String query = convert(mapping, Filter.create(ldapFilter));
      return query == null ? "" : query;
    }
    catch (LDAPException e)
    {
      throw new ZimbraException("invalid LDAP filter " + ldapFilter, e);
    }
  }

  /*
   * The query of the filter, or null where the filter matches every contact.
   */
  private static String convert(Map<String, Collection<String>> mapping, Filter filter)
  {
    switch (filter.getFilterType())
    {
      case Filter.FILTER_TYPE_AND:
      case Filter.FILTER_TYPE_OR:
      {
        boolean and = filter.getFilterType() == Filter.FILTER_TYPE_AND;
        List<String> parts = new ArrayList<String>();
        for (Filter component : filter.getComponents())
        {
          String part = convert(mapping, component);
          if (part == null && !and)
          {
            return null;
          }
          if (part != null)
          {
            parts.add(part);
          }
        }
        return parts.isEmpty() ? null : "(" + String.join(and ? " AND " : " OR ", parts) + ")";
      }
      case Filter.FILTER_TYPE_NOT:
      {
        String part = convert(mapping, filter.getNOTComponent());
        return part == null ? null : "NOT " + part;
      }
      case Filter.FILTER_TYPE_EQUALITY:
      case Filter.FILTER_TYPE_APPROXIMATE_MATCH:
      case Filter.FILTER_TYPE_GREATER_OR_EQUAL:
      case Filter.FILTER_TYPE_LESS_OR_EQUAL:
        return match(mapping, filter.getAttributeName(), filter.getAssertionValue());
      case Filter.FILTER_TYPE_SUBSTRING:
      {
        String longest = filter.getSubInitialString() == null ? "" : filter.getSubInitialString();
        for (String any : filter.getSubAnyStrings())
        {
          longest = any.length() > longest.length() ? any : longest;
        }
        if (filter.getSubFinalString() != null && filter.getSubFinalString().length() > longest.length())
        {
          longest = filter.getSubFinalString();
        }
        return longest.isEmpty() ? null : match(mapping, filter.getAttributeName(), longest);
      }
      default:
        return null;
    }
  }

  private static String match(Map<String, Collection<String>> mapping, String attribute, String value)
  {
    Collection<String> fields = null;
    for (Map.Entry<String, Collection<String>> entry : mapping.entrySet())
    {
      if (entry.getKey().equalsIgnoreCase(attribute))
      {
        fields = entry.getValue();
      }
    }
    if (fields == null || fields.isEmpty() || value == null || value.isEmpty())
    {
      return null;
    }
    String quoted = "\"" + value.replace("\"", "") + "\"";
    List<String> terms = new ArrayList<String>();
    for (String field : fields)
    {
      terms.add("#" + field + ":" + quoted);
    }
    return "(" + String.join(" OR ", terms) + ")";
  }
}
