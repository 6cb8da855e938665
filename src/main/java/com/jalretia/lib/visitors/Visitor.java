package com.jalretia.lib.visitors;

/**
 * Visits elements one at a time, between onEnterVisit and onLeaveVisit; a child set with
 * setChild visits each element after this one.
 */
public interface Visitor<T>
{
  void onEnterVisit();

  void visit(T element) throws Exception;

  void onLeaveVisit();

  /**
   * Returns the child, so chains can be built.
   */
  Visitor setChild(Visitor visitor);
}
