/* Stand-in for the host mail server's ZAL layer: SearchHit. */
package org.openzal.zal;

public class SearchHit
{
}
