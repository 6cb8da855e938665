/* Stand-in for the host mail server's ZAL layer: MailItemType. */
package org.openzal.zal;

public enum MailItemType
{
}
