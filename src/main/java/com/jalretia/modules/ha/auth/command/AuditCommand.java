package com.jalretia.modules.ha.auth.command;

/**
 * A audit log change made on one server that its account's replicas repeat.
 */
public interface AuditCommand {
}
