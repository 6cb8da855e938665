/* Stand-in for the host mail server's ZAL layer: Operation. */
package org.openzal.zal;

public class Operation
{
}
