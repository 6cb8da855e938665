/*
 * Declares the assisted-inject factory for InitOrApplyVolumeOperation, so each call supplies the
 * request's own values and the injector supplies the operation's remaining dependencies.
 */
package com.jalretia.modules.sproxyd.operation;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;

import org.openzal.zal.Server;

/**
 * Assisted-inject factory: the request's values are passed per call.
 */
public interface InitOrApplyVolumeOperationFactory
{
  InitOrApplyVolumeOperation create(
    @Assisted("origin") String origin,
    @Assisted("requester") String requesterAddress,
    @Assisted("current") boolean current,
    @Assisted("centralized") boolean centralized,
    short volumeType,
    Set<Server> servers
  );
}
