/*
 * Stand-in for the host mail server's ZAL layer: Grants, the rights granted on one target.
 */
package org.openzal.zal;

import java.util.Set;

public class Grants
{
  private final Set<ACE> mACEs;

  Grants(Set<ACE> aces)
  {
    mACEs = aces;
  }

  public Set<ACE> getACEs()
  {
    return mACEs;
  }
}
