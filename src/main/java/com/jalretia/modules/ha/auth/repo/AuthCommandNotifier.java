package com.jalretia.modules.ha.auth.repo;

/**
 * Told of each authentication command made on this server, so that it reaches the replicas.
 */
public interface AuthCommandNotifier<T> {

  void notify(T command);
}
