/*
 * Declares a factory whose single create method returns a DomainConfig.
 */
package com.jalretia.lib.provisioning;

public interface DomainConfigFactory {
    DomainConfig create();
}
