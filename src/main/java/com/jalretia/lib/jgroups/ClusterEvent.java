/*
 * Serializable typed event passed between cluster nodes, tagged with its Type.
 */
package com.jalretia.lib.jgroups;

import java.io.Serializable;

public interface ClusterEvent<T> extends Serializable
{
  Type getType();
  T getContent();


  enum Type
  {
    MESSAGE,
    CONFIG,
    SYNC_REQUEST,
    SYNC_RESPONSE,
    DATA
  }
}
