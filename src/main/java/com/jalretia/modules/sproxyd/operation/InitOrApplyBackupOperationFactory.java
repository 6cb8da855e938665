package com.jalretia.modules.sproxyd.operation;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;

import org.openzal.zal.Server;

/**
 * Assisted-inject factory: the request's values are passed per call.
 */
public interface InitOrApplyBackupOperationFactory
{
  InitOrApplyBackupOperation create(
    @Assisted("origin") String origin,
    @Assisted("requester") String requesterAddress,
    boolean migrate,
    Set<Server> servers
  );
}
