/*
 * Turns a JSON container into a value of type A, reporting failure through Try.
 */
package com.jalretia.modules.ha.auth;

import com.jalretia.lib.Try;
import com.tordara.jalretia.lib.container.contracts.IContainer;

public interface JsonDecoder<A> {

  Try<A> decode(IContainer json);
}
