/* Stand-in for the host mail server's ZAL layer: SearchParams. */
package org.openzal.zal;

public class SearchParams
{
}
