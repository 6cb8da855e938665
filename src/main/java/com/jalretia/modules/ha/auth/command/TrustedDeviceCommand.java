package com.jalretia.modules.ha.auth.command;

/**
 * A trusted device change made on one server that its account's replicas repeat.
 */
public interface TrustedDeviceCommand {

  String getUserId();
}
