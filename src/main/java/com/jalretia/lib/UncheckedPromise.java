/*
 * Promise subclass that passes Exception.class to its superclass constructor.
 */
package com.jalretia.lib;

import com.tordara.jalretia.lib.future.Promise;

public class UncheckedPromise<V> extends Promise<V, Exception> {
  public UncheckedPromise() {
    super(Exception.class);
  }
}
