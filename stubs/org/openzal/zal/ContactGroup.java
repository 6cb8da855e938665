/* Stand-in for the host mail server's ZAL layer: ContactGroup. */
package org.openzal.zal;

public class ContactGroup
{
}
