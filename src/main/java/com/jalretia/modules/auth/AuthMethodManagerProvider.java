/*
 * Maps each authentication method to the manager that handles it. Callers add managers through
 * register, and the lookup reads the method from a login request's auth payload. A method with no
 * registered manager is logged as an error and handled by the injected NoAuthManager, so the
 * lookup never returns null for an unregistered method.
 */
package com.jalretia.modules.auth;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.AuthenticationError;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.httprequest.v1.LoginRequest;
import com.jalretia.modules.auth.methods.AbsAuthManager;
import com.jalretia.modules.auth.methods.NoAuthManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class AuthMethodManagerProvider {

  /**
   * This is a concurrent map, so registration and lookup can run on different threads. Registering
   * the same method again replaces the earlier manager.
   */
  private final Map<AuthMethods, AbsAuthManager> mManagers;
  private final NoAuthManager noAuthManager;

  @Inject
  public AuthMethodManagerProvider(final NoAuthManager noAuthManager) {
    this.noAuthManager = noAuthManager;
    mManagers = new ConcurrentHashMap<>();
  }

  public void register(final AuthMethods authMethod, final AbsAuthManager manager) {
    mManagers.put(authMethod, manager);
  }

  public AbsAuthManager getAuthenticationManager(final LoginRequest request)
  throws AuthenticationError {
    final AuthMethods authMethod = request.getAuthPayload().getAuthMethod();
    // Entries are never removed here, so a key that passes containsKey is still present for the
    // get below.
    if (!mManagers.containsKey(authMethod)) {
      ZELog.auth.err("Unsupported authentication mechanism " + authMethod.getName());
      return noAuthManager;
    }
    return mManagers.get(authMethod);
  }
}
