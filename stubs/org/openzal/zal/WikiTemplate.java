/* Stand-in for the host mail server's ZAL layer: WikiTemplate. */
package org.openzal.zal;

public class WikiTemplate
{
}
