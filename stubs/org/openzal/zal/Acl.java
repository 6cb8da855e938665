/*
 * Stand-in for the host mail server's ZAL layer: Acl, the shares of an item: one Grant for each
 * grantee. Rights are bits (r 1, w 2, i 4, d 8, x 16, a 32, p 64, f 128, s 256).
 */
package org.openzal.zal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Acl
{
  private static final String sRightLetters = "rwidxapfs";
  private static final String[] sTypeNames = {null, "usr", "grp", "dom", "cos", "all", "pub", "guest", "key"};

  private final List<Grant> mGrants = new ArrayList<Grant>();

  public Acl()
  {
  }

  public synchronized void grantAccess(String granteeId, byte granteeType, short rights, String password)
  {
    revokeAccess(granteeId);
    mGrants.add(new Grant(granteeId, granteeType, rights, password));
  }

  public synchronized boolean revokeAccess(String granteeId)
  {
    boolean revoked = false;
    for (Iterator<Grant> iterator = mGrants.iterator(); iterator.hasNext(); )
    {
      Grant grant = iterator.next();
      if (grant.getGranteeId() == null ? granteeId == null : grant.getGranteeId().equals(granteeId))
      {
        iterator.remove();
        revoked = true;
      }
    }
    return revoked;
  }

  /*
   * The rights granted to the account itself, or null where it has no grant.
   */
  public synchronized Short getGrantedRights(Account account)
  {
    for (Grant grant : mGrants)
    {
      if (account.getId().equals(grant.getGranteeId()))
      {
        return grant.getGrantedRights();
      }
    }
    return null;
  }

  public synchronized List<Grant> getGrants()
  {
    return new ArrayList<Grant>(mGrants);
  }

  public synchronized boolean isEmpty()
  {
    return mGrants.isEmpty();
  }

  public static String typeToString(byte type)
  {
    return type > 0 && type < sTypeNames.length ? sTypeNames[type] : null;
  }

  public static String rightsToString(short rights)
  {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < sRightLetters.length(); i++)
    {
      if ((rights & (1 << i)) != 0)
      {
        text.append(sRightLetters.charAt(i));
      }
    }
    return text.toString();
  }
}
