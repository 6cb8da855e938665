/* Stand-in for the host mail server's ZAL layer: FullItemInfo. */
package org.openzal.zal;

public class FullItemInfo
{
}
