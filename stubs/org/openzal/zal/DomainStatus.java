/*
 * Stand-in for the host mail server's ZAL layer: DomainStatus, the state of a domain (its
 * zimbraDomainStatus attribute).
 */
package org.openzal.zal;

public class DomainStatus
{
  public static final String DOMAIN_STATUS_ACTIVE = "active";

  private final String mStatus;

  public DomainStatus(String status)
  {
    mStatus = status;
  }

  @Override
  public String toString()
  {
    return mStatus;
  }
}
