/*
 * Defines a pair of operations: build an optional message from an input of type A, and replay a
 * received message for one account.
 */
package com.jalretia.modules.ha.actions;

import com.jalretia.lib.Try;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Optional;

public interface HAAction<A> {
  Try<Void> replicate(String accountId, IContainer action);

  Optional<IContainer> buildMessage(A redoableOp);
}
