package com.jalretia.modules.backup.v2;

/**
 * What a write accessor did to an account, item or digest of its store.
 */
public enum StoreEvent
{
  NEW,
  UPDATE,
  DELETE,
  PURGE
}
