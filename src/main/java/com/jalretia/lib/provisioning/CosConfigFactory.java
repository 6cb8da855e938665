package com.jalretia.lib.provisioning;

/**
 * Abstracts CosConfig construction so callers need not supply its injected dependencies.
 */
public interface CosConfigFactory {
    CosConfig create();
}
