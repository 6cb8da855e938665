/* Stand-in for the host mail server's ZAL layer: ParsedDocument. */
package org.openzal.zal;

public class ParsedDocument
{
}
