/*
 * Callback applied to one item at a time, with no result.
 */
package com.tordara.jalretia.lib;

public interface Visitor <T> {
    void visit(T item);
}
