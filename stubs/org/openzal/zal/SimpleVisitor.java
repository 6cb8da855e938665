/* Stand-in for the host mail server's ZAL layer: SimpleVisitor. */
package org.openzal.zal;

public interface SimpleVisitor<T>
{
}
