/* Stand-in for the host mail server's ZAL layer: SearchFolder. */
package org.openzal.zal;

public class SearchFolder
{
}
