package com.jalretia.modules.ha.auth.command;

/**
 * A one-time password change made on one server that its account's replicas repeat.
 */
public interface OtpCommand {
}
