/* Stand-in for the host mail server's ZAL layer: RetentionPolicy. */
package org.openzal.zal;

public class RetentionPolicy
{
}
