/* Stand-in for the host mail server's ZAL layer: OperationContext. */
package org.openzal.zal;

public class OperationContext
{
}
