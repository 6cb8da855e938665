/* Stand-in for the host mail server's ZAL layer: CreateFolderPath. */
package org.openzal.zal.redolog.op;

public class CreateFolderPath
{
}
