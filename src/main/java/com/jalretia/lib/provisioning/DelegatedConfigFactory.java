package com.jalretia.lib.provisioning;

/**
 * Abstracts DelegatedConfig construction so callers need not supply its injected dependencies.
 */
public interface DelegatedConfigFactory {
    DelegatedConfig create();
}
