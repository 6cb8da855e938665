/* Stand-in for the host mail server's ZAL layer: MetadataList. */
package org.openzal.zal;

public class MetadataList
{
}
