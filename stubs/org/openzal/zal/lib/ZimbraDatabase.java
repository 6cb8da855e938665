/* Stand-in for the host mail server's ZAL layer: ZimbraDatabase. */
package org.openzal.zal.lib;

public class ZimbraDatabase
{
}
