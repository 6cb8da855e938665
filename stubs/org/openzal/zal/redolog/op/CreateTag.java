/* Stand-in for the host mail server's ZAL layer: CreateTag. */
package org.openzal.zal.redolog.op;

public class CreateTag
{
}
