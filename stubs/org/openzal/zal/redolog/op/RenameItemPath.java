/* Stand-in for the host mail server's ZAL layer: RenameItemPath. */
package org.openzal.zal.redolog.op;

public class RenameItemPath
{
}
