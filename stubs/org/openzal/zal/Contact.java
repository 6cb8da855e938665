/* Stand-in for the host mail server's ZAL layer: Contact. */
package org.openzal.zal;

public class Contact
{
}
