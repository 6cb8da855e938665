/* Stand-in for the host mail server's ZAL layer: SortedBy. */
package org.openzal.zal;

public enum SortedBy
{
}
