/* Stand-in for the host mail server's ZAL layer: WikiPage. */
package org.openzal.zal;

public class WikiPage
{
}
