package com.jalretia.modules.ha.auth.command;

/**
 * A credential change made on one server that its account's replicas repeat.
 */
public interface CredentialCommand {
}
