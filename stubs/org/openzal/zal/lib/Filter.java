/*
 * Stand-in for the host mail server's ZAL layer: the host's Filter.
 */
package org.openzal.zal.lib;

public interface Filter<T> {
}
