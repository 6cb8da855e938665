/* Stand-in for the host mail server's ZAL layer: Blob. */
package org.openzal.zal;

public class Blob
{
}
