/*
 * Turns a value of type A into a JSON container, the reverse of JsonDecoder.
 */
package com.jalretia.modules.ha.auth;

import com.tordara.jalretia.lib.container.contracts.IContainer;

public interface JsonEncoder<A> {

  IContainer encode(A object);
}
