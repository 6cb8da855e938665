/* Stand-in for the host mail server's ZAL layer: ParsedContact. */
package org.openzal.zal;

public class ParsedContact
{
}
