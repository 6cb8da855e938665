/* Stand-in for the host mail server's ZAL layer: Document. */
package org.openzal.zal;

public class Document
{
}
