/*
 * Guice assisted-injection factory for AnonymousAccess; its @Assisted names must match the
 * constructor's.
 */
package com.jalretia.modules.auth.entities;

import com.google.inject.assistedinject.Assisted;

public interface AnonymousAccessFactory {
  AnonymousAccess create(
    @Assisted("accessResourceId") String accessResourceId,
    @Assisted("accountIdOwner") String accountIdOwner,
    @Assisted("redirectUrl") String redirectUrl);
}
