/* Stand-in for the host mail server's ZAL layer: ZalBlob. */
package org.openzal.zal;

public class ZalBlob
{
}
