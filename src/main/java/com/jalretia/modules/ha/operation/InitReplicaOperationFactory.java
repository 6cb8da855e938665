/*
 * Assisted-inject factory for InitReplicaOperation: callers pass the per-request values, each
 * tagged with the same @Assisted name as in the operation's constructor, while the injector
 * supplies the remaining constructor dependencies.
 */
package com.jalretia.modules.ha.operation;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;

import org.openzal.zal.Server;

public interface InitReplicaOperationFactory {
  InitReplicaOperation create(
      @Assisted("additionalNotificationAddresses")
      final Set<String> additionalNotificationAddresses,
      @Assisted("origin")
      final String origin,
      @Assisted("requestAddress")
      final String requestAddress,
      @Assisted("accountRefs")
      final Set<String> accountRefs,
      @Assisted("destination")
      final Server destination,
      @Assisted("threads")
      final int threads,
      @Assisted("priority")
      final int priority,
      @Assisted("dryRun")
      final boolean dryRun
  );
}
