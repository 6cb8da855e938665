/*
 * Callback that receives one element of type T for each visit.
 */
package com.jalretia.lib;

public interface Visitor<T> {
  void visit(final T el);
}
