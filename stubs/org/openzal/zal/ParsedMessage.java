/* Stand-in for the host mail server's ZAL layer: ParsedMessage. */
package org.openzal.zal;

public class ParsedMessage
{
}
