/*
 * Keeps a fixed set of user-level right names, each also in a '-' prefixed form. The set is used
 * to split collections of ACE strings into user-right grants and the rest. Both filters parse each
 * string with ZxZimbraACE and rewrite the caller's collection in place.
 */
package com.jalretia.modules.admin;

import com.jalretia.lib.Error.ZxError;

import java.util.Collection;
import java.util.HashSet;

import org.openzal.zal.RightConstants;

public class ZxUserACEs
{
  private static final Collection<String> userRights;

  static
  {
    userRights = new HashSet<String>();
    userRights.add("invite");
    userRights.add("viewFreeBusy");
    userRights.add(RightConstants.RT_loginAs);
    userRights.add(RightConstants.RT_sendAs);
    userRights.add("sendOnBehalfOf");
    userRights.add("sendAsDistList");
    userRights.add("sendOnBehalfOfDistList");
    userRights.add("sendToDistList");
    userRights.add("viewDistList");
    userRights.add("createDistList");
    userRights.add("ownDistList");

    userRights.add("-invite");
    userRights.add("-viewFreeBusy");
    userRights.add("-" + RightConstants.RT_loginAs);
    userRights.add("-" + RightConstants.RT_sendAs);
    userRights.add("-sendOnBehalfOf");
    userRights.add("-sendAsDistList");
    userRights.add("-sendOnBehalfOfDistList");
    userRights.add("-sendToDistList");
    userRights.add("-viewDistList");
    userRights.add("-createDistList");
    userRights.add("-ownDistList");
  }

  public static boolean isUserRight(String right)
  {
    return userRights.contains(right);
  }
  public static String[] toArray() {
    return userRights.toArray(new String[userRights.size()]);
  }
  /**
   * Returns the shared set itself, so a caller that changes it also changes what isUserRight
   * accepts.
   */
  public static Collection<String> getAll()
  {
    return userRights;
  }

  /**
   * Drops well-formed ACEs granted to grantee type usr whose right is a user right. For example,
   * "abc usr -invite" parses to right invite and is dropped. Unparseable strings are kept. Because
   * the result passes through a HashSet, duplicates collapse and order is lost.
   */
  public static void removeUserACEsFromCollection(Collection<String> aces)
  {
    Collection<String> newAces = new HashSet<String>();
    for (String aceString : aces)
    {
      try
      {
        ZxZimbraACE zxAce = new ZxZimbraACE(aceString);
        if (zxAce.getGranteeType().equalsIgnoreCase("usr") && isUserRight(zxAce.getRightName())) {
          continue;
        }
        newAces.add(aceString);
      }
      catch (ZxError invalidACE)
      {
        newAces.add(aceString);
      }
    }
    aces.clear();
    aces.addAll(newAces);
  }

  /**
   * Keeps only parseable ACEs whose right is a user right, whatever the grantee type, and drops
   * unparseable strings. In both filters, a null entry makes ZxZimbraACE throw
   * NullPointerException, which is not caught.
   */
  public static void removeNONUserACEsFromCollection(Collection<String> aces)
  {
    Collection<String> newAces = new HashSet<String>();
    for (String aceString : aces)
    {
      try
      {
        ZxZimbraACE zxAce = new ZxZimbraACE(aceString);
        if (!isUserRight(zxAce.getRightName())) {
          continue;
        }
        newAces.add(aceString);
      }
      catch (ZxError ignored)
      {
      }
    }
    aces.clear();
    aces.addAll(newAces);
  }
}
