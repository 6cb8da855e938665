/*
 * Guice assisted-injection factory for PromoteAccountsOperation. Each @Assisted name must match
 * the constructor's exactly, including "requestAddress", or binding fails.
 */
package com.jalretia.modules.ha.operation;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Server;

public interface PromoteAccountsOperationFactory {

  PromoteAccountsOperation create(
      @Assisted("additionalNotificationAddresses") Set<String> additionalNotificationAddresses,
      @Assisted("origin") String origin,
      @Assisted("requestAddress") String requesterAddress,
      @Assisted("accounts") Set<Account> accounts,
      @Assisted("destination") Server destination,
      @Assisted("threads") int threads,
      @Assisted("dryRun") boolean dryRun
  );
}
