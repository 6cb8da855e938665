/*
 * Stand-in for the host mail server's ZAL layer: SimpleVisitor, called once for each entry a walk
 * visits.
 */
package org.openzal.zal;

public interface SimpleVisitor<T>
{
  void visit(T entry);
}
