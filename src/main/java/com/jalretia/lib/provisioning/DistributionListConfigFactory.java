package com.jalretia.lib.provisioning;

/**
 * Abstracts DistributionListConfig construction so callers need not supply its injected
 * dependencies.
 */
public interface DistributionListConfigFactory {
    DistributionListConfig create();
}
