/* Stand-in for the host mail server's ZAL layer: RedoableOp. */
package org.openzal.zal.redolog.op;

public class RedoableOp
{
}
