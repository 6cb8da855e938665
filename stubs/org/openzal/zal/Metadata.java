/* Stand-in for the host mail server's ZAL layer: Metadata. */
package org.openzal.zal;

public class Metadata
{
}
