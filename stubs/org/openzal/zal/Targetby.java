/*
 * Stand-in for the host mail server's ZAL layer: Targetby, how the target of a grant is named.
 */
package org.openzal.zal;

public enum Targetby
{
  id,
  name
}
