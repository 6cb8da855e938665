/*
 * Stand-in for the host mail server's ZAL layer: GrantedBy, how the grantee of a grant is named.
 */
package org.openzal.zal;

public enum GrantedBy
{
  id,
  name
}
