/* Stand-in for the host mail server's ZAL layer: MPartInfo. */
package org.openzal.zal;

public class MPartInfo
{
}
