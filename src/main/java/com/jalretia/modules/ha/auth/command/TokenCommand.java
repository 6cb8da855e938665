package com.jalretia.modules.ha.auth.command;

/**
 * A token change made on one server that its account's replicas repeat.
 */
public interface TokenCommand {
}
