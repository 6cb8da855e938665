/* Stand-in for the host mail server's ZAL layer: CreateFolder. */
package org.openzal.zal.redolog.op;

public class CreateFolder
{
}
